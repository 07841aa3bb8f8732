/*
 * Process-wide event hub: listeners register under one of five interfaces, and invoke_ methods fan
 * an event out to every listener in that interface's list. Dispatch is synchronous, runs on the
 * caller's thread in registration order, and has no return value or error handling, so an
 * exception from one listener stops delivery to the rest. The lists are plain ArrayLists with no
 * locking, so callers must keep registration and dispatch on one thread. A listener must not add
 * or remove itself on the same list during delivery, because the for-each iterator then throws
 * ConcurrentModificationException.
 */
package de.dordaren.couplar.events;

import de.dordaren.couplarsdk.models.Book;
import de.dordaren.couplarsdk.models.BookPageContent;

import java.util.ArrayList;
import java.util.List;

public class GlobalEventEmitter {
    private static volatile GlobalEventEmitter sInstance = null;
    /**
     * Receives loaded, closed and VIP-login events.
     */
    private List<ICustomEventWebViewLifeCycle> customEventWebViewLifeCycleListenersList;
    /**
     * This list holds every ICustomEventUpdateViewsState listener. It receives
     * bottom-sheet, recognition, menu, clear-cache and book-list events.
     */
    private List<ICustomEventUpdateViewsState> customEventUpdateViewsStateList;
    /**
     * Receives screen navigation, history, language, menu, dialog and barrier events.
     */
    private List<ICustomEventWebViewScreens> customEventWebViewScreensList;
    /**
     * Receives book, page, content-list, download-status and spinner events.
     */
    private List<ICustomEventLibrary> customEventLibraryList;
    private List<ICustomEventContents> customEventContents;


    private GlobalEventEmitter() {
        customEventWebViewLifeCycleListenersList = new ArrayList<>();
        customEventUpdateViewsStateList = new ArrayList<>();
        customEventWebViewScreensList = new ArrayList<>();
        customEventLibraryList = new ArrayList<>();
        customEventContents = new ArrayList<>();
        // Throws if an instance already exists, so the only instance is the one getInstance
        // stores.
        if (sInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists.
     * The second check inside the lock stops two threads that both saw null from each constructing
     * one, and volatile on sInstance makes the published object fully built.
     */
    public static GlobalEventEmitter getInstance() {
        if (sInstance == null) {
            synchronized (GlobalEventEmitter.class) {
                if (sInstance == null) {
                    sInstance = new GlobalEventEmitter();
                }
            }
        }
        return sInstance;
    }

    /**
     * Duplicates are allowed, so a listener added twice gets every event twice; remove drops only
     * one occurrence, matched by equals.
     */
    public void add_WebViewLifeCycleEventListener(ICustomEventWebViewLifeCycle customEventWebViewLifeCycle) {
        this.customEventWebViewLifeCycleListenersList.add(customEventWebViewLifeCycle);
    }

    public void remove_WebViewLifeCycleEventListener(ICustomEventWebViewLifeCycle customEventWebViewLifeCycle) {
        this.customEventWebViewLifeCycleListenersList.remove(customEventWebViewLifeCycle);
    }

    /**
     * With no listeners registered, the loop runs zero times and the event is dropped.
     */
    public void invoke_OnWebViewLoaded() {
        for (ICustomEventWebViewLifeCycle customEventWebViewLifeCycle : this.customEventWebViewLifeCycleListenersList) {
            customEventWebViewLifeCycle.OnWebViewLoaded();
        }
    }

    public void invoke_OnWebViewClosed(String currentBook) {
        for (ICustomEventWebViewLifeCycle customEventWebViewLifeCycle : this.customEventWebViewLifeCycleListenersList) {
            customEventWebViewLifeCycle.OnWebViewClosed(currentBook);
        }
    }

    /**
     * Delivered through the screens list, so only ICustomEventWebViewScreens listeners see menu
     * changes.
     */
    public void invoke_OnSetMenuDynamic(String menuParams) {
        for (ICustomEventWebViewScreens customEventWebViewScreens : this.customEventWebViewScreensList) {
            customEventWebViewScreens.OnSetMenuDynamic(menuParams);
        }
    }

    /**
     * Despite the name, a listener added here receives all five ICustomEventUpdateViewsState
     * callbacks, not only bottom-sheet changes.
     */
    public void add_BottomSheetStateEventListener(ICustomEventUpdateViewsState customEventUpdateViewsState) {
        this.customEventUpdateViewsStateList.add(customEventUpdateViewsState);
    }

    public void remove_BottomSheetStateEventListener(ICustomEventUpdateViewsState customEventUpdateViewsState) {
        this.customEventUpdateViewsStateList.remove(customEventUpdateViewsState);
    }

    public void invoke_UpdateBottomSheetState(int newState) {
        for (ICustomEventUpdateViewsState customEventUpdateViewsState : this.customEventUpdateViewsStateList) {
            customEventUpdateViewsState.OnNewBottomSheetState(newState);
        }
    }

    public void add_WebViewScreensEventListener(ICustomEventWebViewScreens customEventWebViewScreens) {
        this.customEventWebViewScreensList.add(customEventWebViewScreens);
    }

    public void remove_WebViewScreensEventListener(ICustomEventWebViewScreens customEventWebViewScreens) {
        this.customEventWebViewScreensList.remove(customEventWebViewScreens);
    }

    /**
     * params is passed through unchanged, and each screens listener interprets it together with
     * the screen name.
     */
    public void invoke_SetNewScreen(String newScreen, String params) {
        for (ICustomEventWebViewScreens customEventWebViewScreens : this.customEventWebViewScreensList) {
            customEventWebViewScreens.OnLoadSpecificScreen(newScreen, params);
        }
    }

    public void invoke_ClearScreenHistory() {
        for (ICustomEventWebViewScreens customEventWebViewScreens : this.customEventWebViewScreensList) {
            customEventWebViewScreens.OnClearScreenHistory();
        }
    }

    public void invoke_SetLanguageCodeWebView(String languageCode) {
        for (ICustomEventWebViewScreens customEventWebViewScreens : this.customEventWebViewScreensList) {
            customEventWebViewScreens.OnLanguageCodeUpdate(languageCode);
        }
    }

    public void invoke_WebViewPreviousScreen() {
        for (ICustomEventWebViewScreens customEventWebViewScreens : this.customEventWebViewScreensList) {
            customEventWebViewScreens.OnPreviousScreen();
        }
    }


    public void add_CustomEventLibraryEventListener(ICustomEventLibrary customEventLibrary) {
        this.customEventLibraryList.add(customEventLibrary);
    }

    public void remove_CustomEventLibraryEventListener(ICustomEventLibrary customEventLibrary) {
        this.customEventLibraryList.remove(customEventLibrary);
    }

    /**
     * Book data travels as a raw string here, whereas invoke_UpdateBookList passes parsed Book
     * objects to a different list.
     */
    public void invoke_SetBookList(String bookList) {
        for (ICustomEventLibrary customEventLibrary : customEventLibraryList) {
            customEventLibrary.OnNewBookListSet(bookList);
        }
    }

    public void invoke_SetNewBookId(String newBookId) {
        for (ICustomEventLibrary customEventLibrary : customEventLibraryList) {
            customEventLibrary.OnNewBookIdSet(newBookId);
        }
    }

    public void invoke_SetBookPageList(String bookPageList) {
        for (ICustomEventLibrary customEventLibrary : customEventLibraryList) {
            customEventLibrary.OnNewBookPageListSet(bookPageList);
        }
    }

    public void invoke_SetBookPageContentList(String bookPageId, String bookPageContentList) {
        for (ICustomEventLibrary customEventLibrary : customEventLibraryList) {
            customEventLibrary.OnNewBookPageContentListSet(bookPageId, bookPageContentList);
        }
    }

    public void add_CustomEventContentsEventListener(ICustomEventContents customEventContents) {
        this.customEventContents.add(customEventContents);
    }

    public void remove_CustomEventContentsEventListener(ICustomEventContents customEventContents) {
        this.customEventContents.remove(customEventContents);
    }

    /**
     * Contents listeners receive the same BookPageContent object, in registration order.
     */
    public void invoke_ContentExecuted(BookPageContent bookPageContent) {
        for (ICustomEventContents customEventContents : this.customEventContents) {
            customEventContents.OnContentExecuted(bookPageContent);
        }
    }

    public void invoke_SetDownloadingStatus(String bookId, String bookPageId, String bookPageContentId, Integer downloadStatus) {
        for (ICustomEventLibrary customEventLibrary : customEventLibraryList) {
            customEventLibrary.OnDownloadStatusChanged(bookId, bookPageId, bookPageContentId, downloadStatus);
        }
    }

    /**
     * Spinner visibility goes to the library listeners, not to the view-state ones.
     */
    public void invoke_ShowSpinner() {
        for (ICustomEventLibrary customEventLibrary : customEventLibraryList) {
            customEventLibrary.OnShowSpinner();
        }
    }

    public void invoke_HideSpinner() {
        for (ICustomEventLibrary customEventLibrary : customEventLibraryList) {
            customEventLibrary.OnHideSpinner();
        }
    }

    public void invoke_OnShowDialog(String dialogParams) {
        for (ICustomEventWebViewScreens customEventWebViewScreens : this.customEventWebViewScreensList) {
            customEventWebViewScreens.OnShowDialog(dialogParams);
        }
    }

    /**
     * activateRecognition is forwarded as is, and both true and false arrive through the same
     * callback.
     */
    public void invoke_InitRecognition(boolean activateRecognition) {
        for (ICustomEventUpdateViewsState customEventUpdateViewsState : this.customEventUpdateViewsStateList) {
            customEventUpdateViewsState.OnInitRecognition(activateRecognition);
        }
    }

    public void invoke_MenuOpenStatus(boolean isOpen) {
        for (ICustomEventUpdateViewsState customEventUpdateViewsState : this.customEventUpdateViewsStateList) {
            customEventUpdateViewsState.OnMenuOpen(isOpen);
        }
    }

    /**
     * Sent to screens listeners as OnUpdateBarrierInWebview, with the book reference first and the
     * barrier type second.
     */
    public void invoke_SetCurrentBookBarrierResolveStatus(String bookRefid, String barrierType) {
        for (ICustomEventWebViewScreens customEventWebViewScreens : this.customEventWebViewScreensList) {
            customEventWebViewScreens.OnUpdateBarrierInWebview(bookRefid, barrierType);
        }
    }
    /**
     * This notification goes only to the view-state listeners and does not itself touch stored
     * preferences.
     */
    public void invoke_clearCache() {
        for (ICustomEventUpdateViewsState customEventUpdateViewsState : customEventUpdateViewsStateList) {
            customEventUpdateViewsState.OnClearCache();

        }
    }
    /**
     * Sent to lifecycle listeners, with the menu name passed through unchanged.
     */
    public void invoke_OnShowVipLogin(String menuName) {
        for ( ICustomEventWebViewLifeCycle customEventWebViewLifeCycle: this.customEventWebViewLifeCycleListenersList) {
            customEventWebViewLifeCycle.OnShowVipLogin(menuName);
        }
    }

    /**
     * Unlike invoke_SetBookList, this hands over the list object itself, so the caller and every
     * listener share it.
     */
    public void invoke_UpdateBookList(List<Book> bookList) {
        for (ICustomEventUpdateViewsState customEventUpdateViewsState : customEventUpdateViewsStateList) {
            customEventUpdateViewsState.UpdateBookList(bookList);

        }
    }
}
