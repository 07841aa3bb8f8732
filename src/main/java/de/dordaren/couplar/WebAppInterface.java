/*
 * Bridges a WebView page and the native app in both directions. Native events reach it through the
 * global event emitter, which calls the On… methods, and these forward to the page by running
 * functions on the page's Window['WEB_FUNCTIONS'] object. Page calls arrive through the
 * @JavascriptInterface methods with JSON strings; these are parsed with Gson into SDK models,
 * handed to the SDK local-state handler or the emitter, and any follow-up UI work is posted to the
 * main looper. The requestedPage field ties the two sides together: a screen load sets it, and
 * cancel_barrier_popup reads it later.
 */
package de.dordaren.couplar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.dordaren.couplar.access.AppPageModel;
import de.dordaren.couplar.access.AppPagesRequestHandler;
import de.dordaren.couplar.access.ICallbackAppPageHandler;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplar.events.ICustomEventWebViewScreens;
import de.dordaren.couplar.utils.ReportHelper;
import de.dordaren.couplar.views.webviewsmodels.WebView_PageRequestModel;
import de.dordaren.couplar.views.webviewsmodels.Webview_popup_messageHelper;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.ICouplARLocalStatesHandler;
import de.dordaren.couplarsdk.access.cloud.ICallbackIsOnline;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.models.Barrier;
import de.dordaren.couplarsdk.models.Book;
import de.dordaren.couplarsdk.models.BookPage;
import de.dordaren.couplarsdk.models.BookPageContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Response;

public class WebAppInterface implements ICustomEventWebViewScreens {

    /**
     * The context is used for toasts, string resources, the main looper, shared preferences,
     * popups and starting activities, so it must outlive any callback still pending from the SDK.
     */
    Context mContext;
    private WebView webView;
    /**
     * Taken from the SDK singleton at construction; several methods instead fetch the handler
     * again from CouplARSDK.getInstance() at call time.
     */
    final ICouplARLocalStatesHandler couplARLocalStatesHandler;
    /**
     * Starts as an empty string rather than null, so the equals("MENU") check in
     * cancel_barrier_popup works before any screen has been loaded.
     */
    private String requestedPage = "";

    /**
     * Action names passed to handleBookmarkOrDownloadContent and handleMyList to choose what the
     * SDK does with one content item or one list entry.
     */
    private static final String STORE = "store";
    private static final String BOOKMARK = "bookmark";
    private static final String UNBOOKMARK = "unbookmark";
    private static final String CLEAR = "clear";
    private static final String ADDLIST = "add_list";
    private static final String REMOVELIST = "remove_list";


    /**
     * Keys passed to loadOrFetchCouple and loadOrFetchContent to choose which stored collection is
     * read or fetched.
     */
    private static final String KEY_CONTENTKEY = "contentKey";
    private static final String KEY_COUPLEPACKAGEKEY = "couplePackageKey";
    private static final String KEY_COUPLEKEY = "coupleKey";

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c, WebView webView) {
        mContext = c;
        this.webView = webView;
        couplARLocalStatesHandler = CouplARSDK.getInstance(c).couplARLocalStatesHandler;
        // Registering here is what makes the On… callbacks below reach this instance; until then,
        // native screen, language and barrier events do not reach the page.
        GlobalEventEmitter.getInstance().add_WebViewScreensEventListener(this);

    }

    @Override
    protected void finalize() {


        // Undoes the registration made in the constructor, so the emitter stops calling this
        // instance.
        GlobalEventEmitter.getInstance().remove_WebViewScreensEventListener(this);


    }

    @Override
    public void OnLoadSpecificScreen(String pageName, String routParams) {

        // Remembered so that cancel_barrier_popup can tell whether the barrier popup was dismissed
        // while the menu screen was requested.
        requestedPage = pageName;
        toWebView_LoadSpecificScreen(pageName, routParams);

    }

    @Override
    public void OnClearScreenHistory() {
        toWebView_ClearScreenHistory();

    }

    @Override
    public void OnLanguageCodeUpdate(String lang) {
        toWebView_SetLanguageCode(lang);
    }

    @Override
    public void OnPreviousScreen() {
        toWebView_OpenPreviousScreen();
    }

    @Override
    public void OnShowDialog(String dialogParams) {
        toWebView_ShowDialog(dialogParams);
    }

    @Override
    public void OnSetMenuDynamic(String params){

        toWebView_SetMenuDynamic(params);
    }

    @Override
    public void OnUpdateBarrierInWebview(String bookId, String barrierType) {
        toWebView_SetCurrentBookBarrierResolveStatus(bookId,barrierType);
    }


    /**
     * The only outgoing call that is posted through webView.post, so it can be triggered from any
     * thread; the others run on the calling thread.
     */
    public void toWebView_ShowDialog(String dialogParams) {

        webView.post(new Runnable() {

            @Override
            public void run() {
                // dialogParams is pasted in without quoting, so it must already be a valid
                // JavaScript expression such as a JSON object literal; a plain word would be read
                // as a variable name.
                webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].OPEN_DIALOG(" + dialogParams + ")");
            }

        });



    }

    private void toWebView_SetMenuDynamic(String params){

        // Like the dialog call, params is inserted raw and must be a JavaScript literal. Here
        // loadUrl with a javascript: URL is used instead of evaluateJavascript, so no result comes
        // back.
        webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].SET_MENU_LINKS( " + params + " )");

    }

    private void toWebView_SetMenuPageDataDynamic(String keyName, String pageData){

        // pageData is inserted raw (callers pass Gson JSON), while keyName is quoted through
        // jsString. For keyName "contact" and pageData {"a":1}, the page receives
        // {pageData:{"a":1},keyName:"contact"}.
        webView.evaluateJavascript("Window['WEB_FUNCTIONS'].SET_MENU_PAGE_DATA_DYNAMIC({pageData:"+pageData+",keyName:"+jsString(keyName)+"})", null);

    }

    /**
     * Tells the page which barrier type of which book is now resolved. Both values are quoted, so
     * ids containing quotes cannot break the script.
     */
    private void toWebView_SetCurrentBookBarrierResolveStatus(String bookId, String resolvedBarrierType){

        webView.evaluateJavascript("Window['WEB_FUNCTIONS'].SET_CURRENT_BOOK_BARRIERS_RESOLVED_STATUS({bookId:"+jsString(bookId)+",resolvedBarrier:"+jsString(resolvedBarrierType)+"})", null);

    }

    private void toWebView_SetLanguageCode(String lang) {
        webView.evaluateJavascript("Window['WEB_FUNCTIONS'].SET_CURRENT_LANG_CODE({languageOption:"+jsString(lang)+"})", null);
    }

    private void toWebView_LoadSpecificScreen(String pageName, String routParams) {
        // routParams goes through jsString, so it arrives in the page as a string, not as an
        // object. Any structure inside it has to be parsed on the page side.
        webView.evaluateJavascript("Window['WEB_FUNCTIONS'].LOAD_SPECIFIC_URL({route:"+jsString(pageName)+",params:"+jsString(routParams)+"})", null);
    }

    /**
     * Turns any value into a quoted JavaScript string literal by JSON-encoding it: MENU becomes
     * "MENU", and a"b becomes "a\"b". Because of String.valueOf, a null argument becomes the
     * four-letter string "null", not a JavaScript null.
     */
    private static String jsString(String value) {
        return new Gson().toJson(String.valueOf(value));
    }

    private void toWebView_ClearScreenHistory() {
        webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].CLEAR_PAGE_HISTORY()");
    }

    private void toWebView_OpenPreviousScreen() {
        webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].open_previous_page()");
    }

    /**
     * CALLBACK METHODS
     * Callbacks from web interface
     */

    @JavascriptInterface
    public void add_book_to_list(String book_string) {
        // The JSON only needs to carry the book id, because handleMyList receives nothing else
        // from it.
        final Book book = new Gson().fromJson(book_string, Book.class);

        // Failure and raw-response callbacks are empty, so a failed add shows nothing; only a
        // completed model build shows the confirmation toast.
        couplARLocalStatesHandler.handleMyList(book.getId(),ADDLIST,new ICallbackModelResponse() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }

            @Override
            public void onModelBuildSuccess(List<?> list) {

                Toast.makeText(mContext, R.string.added_to_list_message, Toast.LENGTH_LONG).show();
            }
        });


    }

    @JavascriptInterface
    public void remove_book_from_list(String book_string) {
        final Book book = new Gson().fromJson(book_string, Book.class);

        couplARLocalStatesHandler.handleMyList(book.getId(),REMOVELIST,new ICallbackModelResponse() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }

            @Override
            public void onModelBuildSuccess(List<?> list) {
                Toast.makeText(mContext, R.string.removed_from_list_message, Toast.LENGTH_LONG).show();
            }
        });

    }

    @JavascriptInterface
    public void content_unbookmark(String book_string) {

        // Stored files are cleared before the bookmark is removed, so unbookmarking a book also
        // deletes its downloaded content and shows the clear toast once every item has been
        // cleared.
        clear_content(book_string);
        final Book book = new Gson().fromJson(book_string, Book.class);
        final ICouplARLocalStatesHandler couplARLocalStatesHandler = CouplARSDK.getInstance().couplARLocalStatesHandler;

        // One SDK request is made per content item across all pages. The unbookmark toast and the
        // report are therefore issued once for each item, not once for the book.
        book.getPages().forEach(bookPage -> bookPage.getContents().forEach(bookPageContent -> {
            couplARLocalStatesHandler.handleBookmarkOrDownloadContent(
                    mContext,
                    book,
                    bookPage,
                    bookPageContent,
                    UNBOOKMARK,
                    new ICallbackModelResponse() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                        }

                        @Override
                        public void onModelBuildSuccess(List<?> list) {
                            // Reporting and the toast depend on the captured bookPageContent from
                            // this iteration, which is why each item gets its own callback object.
                            ReportHelper.INSTANCE.channelUnBookmarked(bookPageContent.getId(), bookPageContent.getTitle(), bookPageContent.getContentType());

                            // Toasts must be shown on the main thread, and SDK callbacks are not
                            // assumed to arrive there, so the toast is posted to the context's
                            // main looper.
                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.unbookmark_message, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });

        }));

    }

    @JavascriptInterface
    public void content_bookmark(String book_string) {

        final Book book = new Gson().fromJson(book_string, Book.class);
        final ICouplARLocalStatesHandler couplARLocalStatesHandler = CouplARSDK.getInstance().couplARLocalStatesHandler;

        // Mirrors content_unbookmark with the BOOKMARK action and without clearing first. A book
        // with 3 items yields 3 requests, 3 reports and up to 3 toasts.
        book.getPages().forEach(bookPage -> bookPage.getContents().forEach(bookPageContent -> {
            couplARLocalStatesHandler.handleBookmarkOrDownloadContent(
                    mContext,
                    book,
                    bookPage,
                    bookPageContent,
                    BOOKMARK,
                    new ICallbackModelResponse() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                        }

                        @Override
                        public void onModelBuildSuccess(List<?> list) {
                            ReportHelper.INSTANCE.channelBookmarked(bookPageContent.getId(), bookPageContent.getTitle(), bookPageContent.getContentType());

                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.bookmark_message, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });

        }));

    }

    @JavascriptInterface
    public void close_webview(String currentBook){
        Log.d("FIXTEST!!", "close webview: " + currentBook);

        // The raw string from the page is passed on unchanged; listeners of the emitter decide how
        // to read it.
        GlobalEventEmitter.getInstance().invoke_OnWebViewClosed(currentBook);
    }

    @JavascriptInterface
    public void on_webview_load () {
        // Lets native listeners know that the page's script bridge is ready to receive calls.
        GlobalEventEmitter.getInstance().invoke_OnWebViewLoaded();
    }

    @JavascriptInterface
    public void get_book_pages (String bookJson) {

        Log.d("FIXTEST!!", "get_book_pages webview: " + bookJson);
        Book book = new Gson().fromJson(bookJson, Book.class);
        // Only the book id is used. It is looked up under the couple-package key with false for
        // the boolean flag, whereas book_all_contents passes true for the same lookup.
        couplARLocalStatesHandler.loadOrFetchCouple(book.getId(), KEY_COUPLEPACKAGEKEY, false, new ICallbackModelResponse() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }

            @Override
            public void onModelBuildSuccess(final List<?> list) {
                // The list is serialized on the main thread and sent through the emitter, which is
                // what fills the native page list. The bottom sheet is expanded only after the
                // data has been handed over.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        GlobalEventEmitter.getInstance().invoke_SetBookPageList(new Gson().toJson(list));
                        GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });

            }
        });
    }

    @JavascriptInterface
    public void get_book_page_content (String book_page) {

        Log.d("FIXTEST!!", "get_book_page_content webview: " + book_page);
        BookPage bookPage = new Gson().fromJson(book_page, BookPage.class);

        // Contents are looked up by page id under the couple key, and the list that comes back
        // holds BookPageContent objects.
        couplARLocalStatesHandler.loadOrFetchContent(bookPage.getId(), KEY_COUPLEKEY, false, new ICallbackModelResponse() {
            @Override
            public void onModelBuildSuccess(final List<?> list) {

                // only native and local content keeps its downloadable flag
                list.stream().parallel().map(content -> {
                    // Only the four listed types keep whatever downloadable value they already
                    // have; any other type, for example one that is not native or local, is forced
                    // to false. The cast assumes every element is a BookPageContent.
                    if (((BookPageContent)content).getContentType().equals("web.audio.native")
                            || ((BookPageContent)content).getContentType().equals("web.document.native")
                            || ((BookPageContent)content).getContentType().equals("web.video.native")
                            || ((BookPageContent)content).getContentType().equals("web.local")
                    ) {
                        ((BookPageContent)content).setDownloadable(((BookPageContent)content).getDownloadable());

                    }else{

                        ((BookPageContent)content).setDownloadable(false);
                    }

                    // The same object is returned, so the change happens in place on the list's
                    // elements. The collected list is dropped, and the later Gson call serializes
                    // the original list with the updated flags.
                    return content;
                }).collect(Collectors.toList());

                // The page id and content JSON go to native listeners on the main thread, and then
                // the bottom sheet is expanded, matching the order used in get_book_pages.
                new Handler(mContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        GlobalEventEmitter.getInstance().invoke_SetBookPageContentList(bookPage.getId(), new Gson().toJson(list));
                        GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);

                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }

    @JavascriptInterface
    public void play_content(String bookPageContentJson) {
        // The spinner is requested before the input is checked, so it is shown even when the JSON
        // is empty and nothing else happens.
        GlobalEventEmitter.getInstance().invoke_ShowSpinner();


        // Null or empty input is ignored without any error reaching the page.
        if (bookPageContentJson != null && !bookPageContentJson.isEmpty()) {
            try {

                // Malformed JSON or a missing field throws inside this try block and is only
                // printed, so the page gets no signal that playback failed.
                final BookPageContent bookPageContent = new GsonBuilder().create().fromJson(bookPageContentJson, BookPageContent.class);

                // The report is sent before the emitter event, so an item is counted as executed
                // even if a listener fails to start it.
                ReportHelper.INSTANCE.contentExecuted(bookPageContent.getId(), bookPageContent.getTitle(), bookPageContent.getContentType());
                GlobalEventEmitter.getInstance().invoke_ContentExecuted(bookPageContent);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }



    @JavascriptInterface
    public void start_downloading(String bookJson) {

        final Book book = new Gson().fromJson(bookJson, Book.class);

        // One-element arrays let the lambdas below update counters that would otherwise have to be
        // effectively final.
        final int[] count = {0};
        final int[] totalContentCount = {0};

        // get content count...
        book.getPages().stream().forEach(page -> totalContentCount[0] += page.getContents().size());

        // Every content item is first marked as in progress, then stored through the SDK with the
        // STORE action, so the page can show per-item progress before any result arrives.
        book.getPages().forEach(bookPage ->
                bookPage.getContents().forEach(bookPageContent -> {

                    GlobalEventEmitter.getInstance().invoke_SetDownloadingStatus(book.getId(),
                            bookPage.getId(),
                            bookPageContent.getId(),
                            CouplArConstants.DownloadStatuses.INPROGRESSDOWNLOADED);

                    CouplARSDK.getInstance().couplARLocalStatesHandler
                            .handleBookmarkOrDownloadContent(mContext,
                                    book,
                                    bookPage,
                                    bookPageContent,
                                    STORE,
                                    new ICallbackModelResponse() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {

                                            // On failure the item goes back to NOTDOWNLOADED, and
                                            // a no-internet toast is shown for each item that
                                            // failed.
                                            GlobalEventEmitter.getInstance().invoke_SetDownloadingStatus(book.getId(),
                                                    bookPage.getId(),
                                                    bookPageContent.getId(),
                                                    CouplArConstants.DownloadStatuses.NOTDOWNLOADED);

                                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    Toast.makeText(mContext, mContext.getString(R.string.a2m_alertdialog_no_internet_text), Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                        }

                                        @Override
                                        public void onModelBuildSuccess(List<?> list) {

                                            // send report
                                            ReportHelper.INSTANCE.channelStored(bookPageContent.getId(), bookPageContent.getTitle(), bookPageContent.getContentType());
                                            // The success count only grows on success. With 2
                                            // pages holding 3 and 2 items the total is 5, so the
                                            // stored toast appears after the fifth success; if any
                                            // item fails, the count never reaches 5 and that toast
                                            // is not shown.
                                            count[0] = count[0] + 1;
                                            GlobalEventEmitter.getInstance().invoke_SetDownloadingStatus(book.getId(),
                                                    bookPage.getId(),
                                                    bookPageContent.getId(),
                                                    CouplArConstants.DownloadStatuses.DOWNLOADED);

                                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The comparison is made inside the posted runnable,
                                                    // so it reads the count at the time the runnable
                                                    // runs on the main thread.
                                                    if (count[0] == totalContentCount[0]) {
                                                        Toast.makeText(mContext, mContext.getString(R.string.stored_message), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });


                                        }
                                    });
                }));
    }

    @JavascriptInterface
    public void download_content(String bookJson) {
        // An AtomicLong is used because a lambda cannot reassign a captured local variable. The
        // total is passed to the popup as the object itself, not as its value.
        final AtomicLong sizeKb = new AtomicLong();
        final Book book = new Gson().fromJson(bookJson, Book.class);

        book.getPages().forEach(bookPage -> bookPage.getContents().forEach(bookPageContent -> {
            bookPageContent.getFileBundle().forEach(f -> {
                // Each file is divided by 1024 before adding, so remainders are dropped per file.
                // Two files of 1000 bytes each add 0 + 0 = 0 KB, and a 3000-byte file adds 2.
                sizeKb.addAndGet(f.getFileSize() / 1024);
            });
        }));

        // Nothing is downloaded here; the popup receives the book and the size estimate, and any
        // download starts from there.
        Webview_popup_messageHelper.showDownloadPopup(mContext, book, sizeKb );

    }


    @JavascriptInterface
    public void clear_content(String bookJson) {
        final Book book = new Gson().fromJson(bookJson, Book.class);
        final ICouplARLocalStatesHandler couplARLocalStatesHandler = CouplARSDK.getInstance().couplARLocalStatesHandler;

        // These counters work like those in start_downloading, but this time they count cleared
        // items.
        final int[] count = {0};
        final int[] totalContentCount = {0};


        // The total is computed before any clear request is sent, so it also covers items whose
        // clear later fails.
        book.getPages().stream().forEach(page -> totalContentCount[0] += page.getContents().size());

        book.getPages().forEach(bookPage -> bookPage.getContents().forEach(bookPageContent -> {

            // Each item is cleared with the CLEAR action, and on success it is reported and set to
            // NOTDOWNLOADED through the emitter.
            couplARLocalStatesHandler.handleBookmarkOrDownloadContent(
                    mContext,
                    book,
                    bookPage,
                    bookPageContent,
                    CLEAR,
                    new ICallbackModelResponse() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                        }

                        @Override
                        public void onModelBuildSuccess(List<?> list) {

                            // send report
                            ReportHelper.INSTANCE.channelCleared(bookPageContent.getId(), bookPageContent.getTitle(), bookPageContent.getContentType());

                            count[0] = count[0] + 1;
                            GlobalEventEmitter.getInstance().invoke_SetDownloadingStatus(book.getId(),
                                    bookPage.getId(),
                                    bookPageContent.getId(),
                                    CouplArConstants.DownloadStatuses.NOTDOWNLOADED);

                            // The clear toast shows only when every item has succeeded. Failures
                            // are ignored silently and keep the count below the total. A book with
                            // no contents sends no requests and shows no toast.
                            if (count[0] == totalContentCount[0]) {
                                Toast.makeText(mContext, mContext.getString(R.string.clear_message), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }));
    }

    @JavascriptInterface
    public void book_all_contents(String bookObjectString) {



        final Book book = new Gson().fromJson(bookObjectString, Book.class);

        final ICouplARLocalStatesHandler couplARLocalStatesHandler 
            = CouplARSDK
                .getInstance()
                .couplARLocalStatesHandler;


        // The spinner stays visible until either a no-internet result or the final bookmark hides
        // it in one of the branches below.
        GlobalEventEmitter.getInstance().invoke_ShowSpinner();

        // A network check comes first, so offline use fails fast with a toast instead of starting
        // one request per item.
        couplARLocalStatesHandler.isNetworkAvailiable(mContext,new ICallbackIsOnline() {

            // Hides the spinner and shows the bookmark-all toast on the main thread when the
            // condition is true, and does nothing when it is false. Callers pass whether the last
            // item has been reached.
            private void HideSpinnerAndToast(boolean condition) {

                if(condition == true){

                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            GlobalEventEmitter.getInstance().invoke_HideSpinner();
                            Toast.makeText(mContext, R.string.bookmark_all_content_message, Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }

            @Override
            public void isOnline(boolean isOnline) {

                // Both the offline branch and every failure route through isOnline(false), so each
                // failure ends with the same no-internet toast and hidden spinner.
                if(isOnline){

                    // Pages are fetched again for the book id instead of using the pages in the
                    // page's JSON, so the contents that get bookmarked are whatever this lookup
                    // returns.
                    couplARLocalStatesHandler.loadOrFetchCouple(
                            book.getId(), 
                            "couplePackageKey", 
                            true, 
                            new ICallbackModelResponse() {

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // A failed page fetch is posted to the main looper as an
                                    // offline result, which shows the toast and hides the spinner.
                                    new Handler(mContext.getMainLooper()).post(() -> isOnline(false));
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
              
                                }

                                @Override
                                public void onModelBuildSuccess(List<?> list) 
                                {

                                    // The fetched list replaces the book's pages; the cast assumes
                                    // the lookup returns BookPage objects, as it does for the same
                                    // key in get_book_pages.
                                    book.setPages((List<BookPage>) list);
                                    
                                    final int[] count = {0};
                                    final int[] totalContentCount = {0};

                                    book.getPages()
                                    .stream()
                                    .forEach(page -> totalContentCount[0] += page.getContents().size());

                                    // With no contents no bookmark request would ever call back,
                                    // so the spinner is hidden and the toast shown right away;
                                    // otherwise the spinner would never be hidden.
                                    if(totalContentCount[0] <= 0){
                                        HideSpinnerAndToast(true);
                                    }else{

                                        book.getPages()
                                        .forEach(bookPage -> bookPage.getContents().forEach(bookPageContent -> {
                                                            
                                        // Every content item on every fetched page is bookmarked
                                        // with the BOOKMARK action, one request each.
                                        couplARLocalStatesHandler.handleBookmarkOrDownloadContent(mContext, book, bookPage, bookPageContent, BOOKMARK, new ICallbackModelResponse() {

                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                // Each failed item posts its own offline result, so
                                                // three failures produce three no-internet toasts.
                                                new Handler(mContext.getMainLooper()).post(() -> isOnline(false));
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
            
                                            }

                                            @Override
                                            public void onModelBuildSuccess(List<?> list) {

                                                // For a total of 4, the first three successes call
                                                // the helper with false and do nothing; the fourth
                                                // passes true and ends the spinner.
                                                count[0] = count[0] + 1;

                                                HideSpinnerAndToast(count[0] == totalContentCount[0] );
                                            }
                                        });
                                    }));

                                    }

                                }
                            });
                }else{

                    // This branch runs on whichever thread called isOnline; the failure paths
                    // above post to the main looper before reaching it.
                    Toast.makeText(mContext, R.string.a2m_alertdialog_no_internet_text, Toast.LENGTH_SHORT).show();
                    GlobalEventEmitter.getInstance().invoke_HideSpinner();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                 // A failed network check counts as being offline.
                 this.isOnline(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


            }
        });
    }


    @JavascriptInterface
    public void show_back_button(){

        // true is the value that marks the menu as open for listeners of this event.
        GlobalEventEmitter.getInstance().invoke_MenuOpenStatus(true);// open
    }


    // PAGE REQUEST

 @JavascriptInterface
    public void get_page_data(String pageRequest){  


        // The request JSON must include a page field; without it the method does nothing and the
        // page gets no reply.
        WebView_PageRequestModel pageRequestModel = new Gson().fromJson(pageRequest, WebView_PageRequestModel.class);

        if(pageRequestModel.page != null){

            AppPagesRequestHandler appPageHandler = new AppPagesRequestHandler();

            // AppPagesRequestHandler is given a one-element list holding only the requested page
            // name.
            appPageHandler.fetchAppPages(Collections.singletonList(pageRequestModel.page), new ICallbackAppPageHandler() {

                @Override
                public void onAppPagesRequestSuccess(List<?> appPageModelList) {


                    // An empty result sends nothing back, so the page must handle the absence of a
                    // reply.
                    if(!appPageModelList.isEmpty()){

                        for (AppPageModel appPageModel : (List<AppPageModel>)appPageModelList) {

                            // Each returned model is handled in its own main-thread runnable, so
                            // several results lead to several calls to the page or several started
                            // activities.
                            new Handler(mContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                      // The page named contact is special: if its content has
                                      // text, that text is sent to the page; if not, a mail
                                      // composer is opened instead.
                                      if(pageRequestModel.getPage().equals("contact")){
 
 
                                            if(appPageModel.getContent().getText() != null){

                                                toWebView_SetMenuPageDataDynamic(pageRequestModel.page,new Gson().toJson(appPageModel.getContent()));

                                            }else{

                                                String emailAddress = appPageModel.getContent().getEmail();
                                                String subject = appPageModel.getContent().getSubject();                                                

                                                // The mailto URI is built from encoded parts. A
                                                // subject of Hi there gives mailto:<encoded
                                                // address>?subject=Hi%20there; without an address it
                                                // becomes mailto:?subject=Hi%20there, and with
                                                // neither value it is just mailto:.
                                                String uriText = "mailto:";

                                                if(emailAddress != null){

                                                    uriText += Uri.encode(emailAddress);

                                                }

                                                // The query list lets more parameters be joined with
                                                // & later; at present only the subject can go into
                                                // it.
                                                ArrayList<String> queries = new ArrayList<>();

                                                if(subject != null){

                                                    queries.add("subject=" + Uri.encode(subject));

                                                   
                                                }
                                                
                                                if(queries.size() > 0){

                                                    uriText += "?" + TextUtils.join("&", queries);
                                                }  

                                                // ACTION_VIEW with a mailto URI lets the system
                                                // choose the mail app.
                                                Intent intent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse(uriText));


                                                // The activity is started from the stored context;
                                                // this method does not add any intent flags.
                                                mContext.startActivity(intent);
                                            }                                         

                                      }else{

                                        // All pages other than contact send their whole content
                                        // model to the page as JSON under the requested page name.
                                        toWebView_SetMenuPageDataDynamic(pageRequestModel.page,new Gson().toJson(appPageModel.getContent()));
                                      }
                                }
                            });
                        }
                    }
                  
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                }
            });
        }

       

    }


    // cache 


    @JavascriptInterface
    public void process_clear_cache(String bookJson) { 

        // Clearing goes in a fixed order: the SDK cache is cleared first, and only after it
        // succeeds are shared preferences wiped and listeners told. After a failure both are left
        // as they were.
        couplARLocalStatesHandler.clearCache(mContext, new ICallbackModelResponse(){

            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                
            }

            @Override
            public void onModelBuildSuccess(List<?> list) {
                
                // This removes all of the app's stored preferences, including the current selected
                // book read by clear_app_cache and the barrier methods.
                SharedPreferencesManager.getInstance().clearSharedPref(mContext);
                GlobalEventEmitter.getInstance().invoke_clearCache();
            }
        });
    }
 
    @JavascriptInterface
    public void clear_app_cache() { 

        // The book comes from shared preferences, not from the page, so the popup acts on the book
        // stored as currently selected.
        String currentBookJson = SharedPreferencesManager.getInstance().getCurrentSelectedBook(mContext);
       final Book currentBook = new Gson().fromJson(currentBookJson, Book.class);

        // Nothing is cleared here; the confirmation popup decides whether clearing goes ahead.
        Webview_popup_messageHelper.clearCacheConfirmationPopup(mContext,currentBook);
    }
 
    @JavascriptInterface
    public void page_changed(String route) { 

    }

    @JavascriptInterface
    public void license_agree(String barrierString) {

        // The barrier is marked resolved locally before being sent, so the UPDATE stores it as
        // resolved.
        final Barrier barrier = new Gson().fromJson(barrierString, Barrier.class);

        //// SET BARRIER TO RESOLVED ////
        barrier.setResolved(true);

        // The book is identified by the barrier's own book reference id, not by the current
        // selected book.
        this.couplARLocalStatesHandler.handleBarrier(mContext,barrier.getBookRefId(),barrier, "UPDATE", new ICallbackModelResponse(){

            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              
            }

            @Override
            public void onModelBuildSuccess(List<?> list) {
                
                // The page is told only after the update succeeds, and the call is posted to the
                // main thread because the web view must be driven from there.
                new Handler(mContext.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    toWebView_SetCurrentBookBarrierResolveStatus(barrier.getBookRefId(), barrier.getBarrierType());
                }

            });

            }
        });
    }

    @JavascriptInterface
    public void cancel_barrier_popup(String barrierString) {

        // When the menu screen was the last one requested, dismissing the popup does not trigger
        // any further barrier check.
        if(requestedPage.equals("MENU")){
            return;
        }


        // update current book and check barriers

        String currentBookJson = SharedPreferencesManager.getInstance().getCurrentSelectedBook(mContext);
        // The book is read again from shared preferences, so barrier changes made here affect only
        // this in-memory copy and are never saved.
        final Book book = new Gson().fromJson(currentBookJson, Book.class);
        final Barrier barrier = new Gson().fromJson(barrierString, Barrier.class);


       // A copy is edited while the original list is iterated; removing from the list being
       // iterated would throw ConcurrentModificationException.
       List<Barrier> newBarriers = new ArrayList<Barrier>();
       newBarriers.addAll(book.getBarriers());


       // Every barrier of the dismissed type is removed, not just the first. For barriers LICENSE
       // and SCAN, dismissing LICENSE leaves only SCAN.
       for (Barrier bookBarrier : book.getBarriers()) {
           if(bookBarrier.getBarrierType().equals(barrier.getBarrierType()))
                newBarriers.remove(bookBarrier);
       }
        book.setBarriers(newBarriers);

        // The edited book is serialized again and checked as if it came from the page, so the next
        // unresolved barrier, if any, is shown.
        check_barriers(new Gson().toJson(book));

    }

    @JavascriptInterface
    public void check_barriers(String bookString) {

        // The barrier list is assumed to be present in the JSON, since it is iterated directly.
        final Book book = new Gson().fromJson(bookString, Book.class);

        for (Barrier barrier : book.getBarriers()) {

            // Resolved barriers never block, so the first unresolved one of a known type decides
            // what happens.
            if(barrier.getResolved()) continue;


            // Only LICENSE and SCAN open popups; barriers of other types are skipped, and at most
            // one popup is shown per call because of the break statements.
            if(barrier.getBarrierType().equals("LICENSE")){

                    Webview_popup_messageHelper.showLicensePopup(mContext, book, barrier);
                    break;

            } else if(barrier.getBarrierType().equals("SCAN")) {
                    Webview_popup_messageHelper.showScanPopup(mContext, book, barrier);
                    break;
            }
        }
    }

    @JavascriptInterface
    public void vip_login(String menuName) {

        // The menu name is passed on unchanged to native listeners, which show the login.
        GlobalEventEmitter.getInstance().invoke_OnShowVipLogin(menuName);
    }

}
