/*
 * Runs the main screen, which pairs a camera scan fragment with a web-view fragment inside a
 * bottom sheet. onPostCreate inflates the layout, reads the launch extra and the stored book list,
 * installs both fragments and wires bottom-sheet callbacks. Those callbacks start or stop the
 * camera and a delayed how-to dialog. Requests from other components reach the activity through
 * GlobalEventEmitter listeners, which exist only between onStart and onStop. They set the sheet
 * state, switch screens, select books and reload the recognition collection. Scan results mark the
 * current book's SCAN barriers resolved and open the page list of the first match. Shared state is
 * the current book, stored as JSON in SharedPreferences and re-read on each use, plus bookList,
 * several menu and sheet flags, and a single Handler/Runnable pair for the timed dialog.
 */
package de.dordaren.couplar.views;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.craftar.CraftARActivity;
import com.craftar.CraftARError;
import com.craftar.CraftARResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dordaren.couplar.CouplArConstants;
import de.dordaren.couplar.R;
import de.dordaren.couplar.SharedPreferencesManager;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplar.events.ICustomEventUpdateViewsState;
import de.dordaren.couplar.events.ICustomEventWebViewLifeCycle;
import de.dordaren.couplar.utils.NetworkChangeReceiver;
import de.dordaren.couplar.utils.ReportHelper;
import de.dordaren.couplar.utils.VipLoginUtils;
import de.dordaren.couplar.views.contentplayer.manager.ContentPlayerManager;
import de.dordaren.couplar.views.webviewsmodels.WebView_AppPageMenuModel;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.ICouplARLocalStatesHandler;
import de.dordaren.couplarsdk.access.cloud.ICallbackFile;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.models.Book;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Serves as the scan fragment's listener, the how-to dialog's callback target and a listener for
 * two kinds of emitter events.
 */
public final class HomeScreenView extends CraftARActivity implements HomeScreenFragment.OnScanFragmentListener, HowToMessageDialogClass.HowToMessageDialogCallBack, ICustomEventUpdateViewsState, ICustomEventWebViewLifeCycle {

    private RelativeLayout actionBar;
    private ImageView backButton;
    private ImageButton bookmarksButton;
    private BottomSheetBehavior bottomSheetBehavior;
    private ImageView couplarLogo;
    private FragmentTransaction fragmentTransactionWebView;
    private FrameLayout frameLayoutHomescreenBottomsheet;
    private Handler handler;
    private HomeScreenFragment homeScreenFragment;
    private HowToMessageDialogClass howToMessageDialogClass;
    /**
     * True from onStart until onStop; searchResults drops any results that arrive while it is
     * false.
     */
    private boolean isActivityRunning;
    private ImageButton libraryButton;
    private ImageButton menuButton;
    /**
     * Time of the last back press made while the sheet was collapsed; used for the double-press
     * exit check.
     */
    private long pressedTime;
    /**
     * The pending how-to task; stopHandler cancels whichever runnable startHandler stored last.
     */
    private Runnable runnable;
    private ImageButton scanButton;
    private WebViewScreensFragment webViewScreensFragment;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * True while the menu was opened through the menu button, which also shows the X icon; reset
     * on collapse and when a web view closes.
     */
    private boolean menuButtonPressed = false;
    /**
     * Set through OnMenuOpen; while true, menu button clicks are ignored and the back button is
     * shown in its place.
     */
    private boolean menuOptionOpen = false;
    private ContentPlayerManager contentPlayerManager;
    private NetworkChangeReceiver mNetworkReceiver;
    /**
     * True only between the EXPANDED and COLLAPSED callbacks; it stops onDialogBoxClose from
     * rescheduling the how-to dialog.
     */
    private boolean isBottomsheetOpen = false;
    /**
     * Filled from stored JSON at creation and later replaced by UpdateBookList; it decides how
     * checkBookSelectedOnBooksChanged picks a book.
     */
    private List<Book> bookList = new ArrayList<>();
    /**
     * Starts from the launch extra and is set again when a web view closes; it controls both
     * how-to repeats and whether the current selection is kept or the library is shown.
     */
    private boolean isPrintProjectSelected;

    /**
     * Builds the whole screen once, after creation. The order matters: views and fragments are set
     * up first, then the sheet callback, and the buttons last.
     */
    @Override
    public void onPostCreate() {
        setContentView(R.layout.activity_home_screen);
        frameLayoutHomescreenBottomsheet = findViewById(R.id.fragment_homescreen_bottomsheet);
        bottomSheetBehavior = BottomSheetBehavior.from(frameLayoutHomescreenBottomsheet);

        actionBar = findViewById(R.id.action_bar);
        couplarLogo = findViewById(R.id.couplar_logo);
        couplarLogo.setImageResource(R.drawable.ic_delta_logo_a_4c);
        mNetworkReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcast();

        // The launching intent must carry this boolean extra; without the extras bundle or the
        // key, the cast and unboxing throw.
        isPrintProjectSelected = (boolean) this.getIntent().getExtras().get("isPrintProjectSelected");

        String jsonBooksList = SharedPreferencesManager.getInstance().getBookList(getApplicationContext());
        // The TypeToken supplies the generic list type, so Gson builds Book objects instead of
        // untyped maps.
        Type listType = new TypeToken<List<Book>>() {}.getType();
        bookList = new Gson().fromJson(jsonBooksList,listType);

        contentPlayerManager = new ContentPlayerManager(this);


        // The web-view fragment goes inside the bottom-sheet container, and the scan fragment goes
        // into its own container below.
        webViewScreensFragment = WebViewScreensFragment.newInstance();
        fragmentTransactionWebView = getFragmentManager().beginTransaction();
        fragmentTransactionWebView.replace(R.id.fragment_homescreen_bottomsheet, webViewScreensFragment);
        fragmentTransactionWebView.commit();


        homeScreenFragment = HomeScreenFragment.newInstance();
        FragmentTransaction fragmentTransactionCouplarScan = getFragmentManager().beginTransaction();
        fragmentTransactionCouplarScan.replace(R.id.fragment_scan, homeScreenFragment);
        fragmentTransactionCouplarScan.commit();

        // Created during onPostCreate, so it is bound to the main thread's looper and the how-to
        // runnable runs on the UI thread.
        handler = new Handler();

        howToMessageDialogClass = new HowToMessageDialogClass(this, this);

        // Once the action bar is laid out, the expanded bottom sheet is placed right below it
        actionBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself so the offset is set once, from the first measured height, not on
                // every later layout pass.
                actionBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int actionBarHeight = actionBar.getHeight();
                bottomSheetBehavior.setExpandedOffset(actionBarHeight);
            }
        });


        // With fit-to-contents off, the behavior honours the expanded offset set above, so an
        // expanded sheet stops below the action bar instead of covering it.
        bottomSheetBehavior.setFitToContents(false);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // Read on every state change. The dragging branch resets the web view only with a
                // stored book, because its id is read.
                String jsonObject = SharedPreferencesManager.getInstance().getCurrentSelectedBook(getApplicationContext());
                Book book = new Gson().fromJson(jsonObject, Book.class);

                // Only these four states have side effects; any other state the behavior reports
                // is ignored.
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING: {
                        // Cancels the pending how-to dialog as soon as the user starts dragging,
                        // then sends the web view back to the current book's overview with a fresh
                        // history.
                        stopHandler();
                        if (book == null) break;

                        GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();
                        GlobalEventEmitter.getInstance().invoke_SetNewScreen("BOOKOVERVIEW",book.getId());
                    }
                    break;
                    case BottomSheetBehavior.STATE_SETTLING: {
                        webViewScreensFragment.setBottomSheetTitleVisibility(View.VISIBLE);
                    }
                    break;
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        webViewScreensFragment.setBottomSheetTitleVisibility(View.VISIBLE);
                        // A collapsed sheet reveals the camera again, so the camera restarts, the
                        // menu and sheet flags reset, and the web view returns to HOME.
                        homeScreenFragment.startCam();
                        isBottomsheetOpen = false;
                        menuButtonPressed = false;
                        Log.d(HomeScreenView.class.getName(), "BottomSheetBehavior.STATE_COLLAPSED");
                        GlobalEventEmitter.getInstance().invoke_SetNewScreen("HOME","");
                        GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();

                        actionBar.setBackgroundColor(Color.TRANSPARENT);
                        couplarLogo.setImageResource(R.drawable.ic_delta_logo_a_4c);

                        // Each collapse restarts the how-to countdown with the default delay.
                        startHandler(CouplArConstants.HOW_TO_MESSAGE_TIME_DEFAULT, false);

                    }
                    break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                    {
                        // An expanded sheet covers the camera, so the timer is cancelled and the
                        // camera is stopped at the end of this branch.
                        stopHandler();
                        isBottomsheetOpen = true;

                        actionBar.setBackgroundColor(Color.WHITE);
                        couplarLogo.setImageResource(R.drawable.ic_delta_logo_a_4c);

                        // Keeps the X icon that the menu button set when it opened the menu; for
                        // any other way of expanding, the black burger icon is shown.
                        if(menuButtonPressed == false) menuButton.setBackgroundResource(R.drawable.ic_lines_burger_black);

                        webViewScreensFragment.setBottomSheetTitleVisibility(View.GONE);

                        homeScreenFragment.stopCam();
                    }
                    break;
                }

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        // The timer starts at creation only when the stored first-open flag reads false.
        if(SharedPreferencesManager.getInstance().getFirstTimeAppOpen(getApplicationContext()) == false) {
            startHandler(CouplArConstants.HOW_TO_MESSAGE_TIME_DEFAULT, false);
        }
        // menuButton, which the EXPANDED branch uses, is assigned here.
        assignAndHandleButtons();

    }

    @Override
    public void onStart() {
        // Listeners are added on every start and removed in onStop, so emitter events reach this
        // activity only while it is visible.
        GlobalEventEmitter.getInstance().add_BottomSheetStateEventListener(this);
        GlobalEventEmitter.getInstance().add_WebViewLifeCycleEventListener(this);
        super.onStart();
        isActivityRunning = true;
    }

    @Override
    public void onResume() {
        // Rebuilds the menu on every resume while the VIP login flag is set, so coming back from
        // the login screen shows the logout entry.
        if(SharedPreferencesManager.getInstance().getVipLoginActive(getApplicationContext()) == true) configureMenuOption();

        super.onResume();
    }

    @Override
    public void onStop() {
        GlobalEventEmitter.getInstance().remove_BottomSheetStateEventListener(this);
        GlobalEventEmitter.getInstance().remove_WebViewLifeCycleEventListener(this);
        isActivityRunning = false;
        // Cancels the pending how-to dialog so it never fires while the activity is stopped.
        stopHandler();
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        compositeDisposable.clear();
        stopHandler();
        unregisterNetworkChanges();
        super.onDestroy();
    }

    @Override
    public void setCouplePackageFailed(CraftARError craftARError) {
        // Shows and logs the error code and message; no retry is made.
        Toast.makeText(HomeScreenView.this, "setCouplePackageFailed failed! (" + craftARError.getErrorCode() + "):" + craftARError.getErrorMessage(), Toast.LENGTH_SHORT).show();
        Log.e(HomeScreenView.class.getName(), "setCouplePackageFailed (" + craftARError.getErrorCode() + "):" + craftARError.getErrorMessage());
    }

    /**
     * These scan-fragment callbacks need no action in this activity.
     */
    @Override
    public void couplePackageReady(List<CraftARError> craftARErrorList) {

    }

    @Override
    public void onPreviewStarted(int width, int height) {

    }

    @Override
    public void onCreateScanFragment() {

    }

    @Override
    public void onCameraOpenFailed() {

    }

    @Override
    public void searchResults(List<CraftARResult> results, long searchTimeMillis, int requestCode) {

        // Results that arrive after onStop are dropped entirely, with no report, barrier update or
        // screen change.
        if(isActivityRunning == false) return;

        // An empty result list counts as a failed scan and shows the same help dialog that
        // searchFailed shows.
        if(results.size() > 0){
            ArrayList<String> coupleKeys = new ArrayList<>();
           for(CraftARResult r : results)
            {
                String coupleKey = r.getItem().getItemName();
                coupleKeys.add(coupleKey);
                // Every matched key is reported, even though only the first one is opened.
                ReportHelper.INSTANCE.channelScanned(coupleKey); //log channel scanned
            }

            String jsonObject = SharedPreferencesManager.getInstance().getCurrentSelectedBook(getApplicationContext());
            // A current book must already be stored, because its barriers are read right away.
            Book book = new Gson().fromJson(jsonObject, Book.class);

            // Every scan barrier of the current book is marked as resolved
            book.getBarriers().forEach(barrier -> {
                if(barrier.getBarrierType().equals("SCAN"))
                {
                    barrier.setResolved(true);
                    // Persists the resolved barrier through the SDK state handler. Only the
                    // success callback acts: it tells the web view that this book's barrier type
                    // is resolved, while failure and raw responses are ignored.
                    CouplARSDK.getInstance().couplARLocalStatesHandler.handleBarrier(
                            getApplicationContext(), barrier.getBookRefId(), barrier, "UPDATE", new ICallbackModelResponse() {
                                @Override
                                public void onModelBuildSuccess(List<?> listOfModels) {

                                    GlobalEventEmitter.getInstance().invoke_SetCurrentBookBarrierResolveStatus(barrier.getBookRefId(),barrier.getBarrierType());



                                }

                                @Override
                                public void onFailure(Call call, IOException e) {

                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {

                                }
                            });
                }
            });

            // Runs right away, without waiting for the barrier updates to finish.
            showResults(coupleKeys);

        }
        else {

            howToMessageDialogClass.displayHelpMessageDialog();
        }
    }

    @Override
    public void searchFailed(CraftARError craftARError, int requestCode) {

        // A failed search shows the same help dialog as an empty result, and the error is logged
        // as well.
        howToMessageDialogClass.displayHelpMessageDialog();
        Log.e(HomeScreenView.class.getName(), "Search failed(" + craftARError.getErrorCode() + "):" + craftARError.getErrorMessage());
    }

    // Loads the zip bundle of the currently selected book (from the device or the cloud)
    // and initialises the recognition with it, unless it is already loaded

    private void initRecognitionWithDownloadedCouplePackage(boolean forceNewDownload) {
        if (SharedPreferencesManager.getInstance().getFirstTimeAppOpen(getApplicationContext())) SharedPreferencesManager.getInstance().setFirstTimeAppOpen(getApplicationContext());


        String jsonObject = SharedPreferencesManager.getInstance().getCurrentSelectedBook(getApplicationContext());

        Book book = new Gson().fromJson(jsonObject, Book.class);


        // Reloads when forced, when no collection was added yet, or when the loaded collection is
        // named after another book id. For example, collection "b1" with book "b2" reloads, while
        // "b1" with "b1" and no force does nothing.
        if (forceNewDownload || !homeScreenFragment.getCollectionSuccessfullyAdded() || !homeScreenFragment.getCraftAROnDeviceCollection().getName().equals(book.getId())){

            ICouplARLocalStatesHandler iCouplARLocalStatesHandler = CouplARSDK.getInstance().couplARLocalStatesHandler;

            // Needs a non-empty zip bundle list, and only its first entry is loaded.
            if (book != null && book.getZipBundle()!= null && !book.getZipBundle().isEmpty()) {

                // Each book id gets its own package directory; the file is loaded from it or
                // fetched into it.
                File dir = CouplARSDK.getInstance().couplARFileHandler.getCouplePackageDir(this, book.getId(), true);

                // On success, the file starts recognition in the scan fragment. A failure is only
                // logged, so the collection that was loaded before stays active.
                iCouplARLocalStatesHandler.loadOrFetchFile(book.getZipBundle().get(0), dir, new ICallbackFile() {
                    @Override
                    public void onFileLoadSuccess(File file) {
                        homeScreenFragment.initRecognition(HomeScreenView.this,file);

                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("HomeView", "download fail: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                    }
                });
            }
        }
    }

    /**
     * The caller passes only non-empty lists, so get(0) always has an element.
     */
    private void showResults(List<String> coupleKeys)
    {
        // The first couple key is the best match
        GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();
        GlobalEventEmitter.getInstance().invoke_SetNewScreen("BOOKPAGECONTENTLIST",coupleKeys.get(0));

    }


    /**
     * Looks up the toolbar buttons and attaches their handlers. Every sheet change goes through
     * the emitter, so the state reaches the behavior through OnNewBottomSheetState.
     */
    public void assignAndHandleButtons()
    {
        libraryButton = findViewById(R.id.button_library);
        scanButton = findViewById(R.id.button_scan);
        bookmarksButton = findViewById(R.id.button_bookmark);
        menuButton = findViewById(R.id.button_menu);
        backButton = findViewById(R.id.menu_option_back);

        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the how-to timer; the sheet callback would stop it on expansion anyway,
                // but this stops it at once.
                stopHandler();

                Log.d(HomeScreenView.class.getName(), "Library clicked");
                webViewScreensFragment.setBottomSheetTitleVisibility(View.GONE);
                GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();
                GlobalEventEmitter.getInstance().invoke_SetNewScreen("LIBRARY","");
                // When the behavior reaches EXPANDED, its callback stops the camera and marks the
                // sheet open.
                GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            private static final int CLICK_TIME_INTERVAL_THRESHOLD = 1000;
            // Starts at the listener's creation time, so taps within the first second after
            // assignAndHandleButtons are ignored too.
            private long mLastClickDate = System.currentTimeMillis();

            @Override
            public void onClick(View view) {
                long dateNow = System.currentTimeMillis();
                // Ignored taps leave the timestamp unchanged. For example, with the last accepted
                // tap at 10000 ms, a tap at 10800 fails (9800 > 10000 is false), while one at
                // 11200 passes (10200 > 10000).
                if ((dateNow - CLICK_TIME_INTERVAL_THRESHOLD) > mLastClickDate) {
                    mLastClickDate = dateNow;
                    stopHandler();

                    // The result of the single search arrives later in searchResults or
                    // searchFailed.
                    homeScreenFragment.toggleAnimation(true);
                    homeScreenFragment.singleShotSearch();

                }

                //we suspend the click events for 1000ms and therefore prevent double click events etc


            }
        });

        bookmarksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The history is cleared before the new screen is set, so going back cannot return
                // to the screen shown before the bookmarks.
                GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();
                GlobalEventEmitter.getInstance().invoke_SetNewScreen("BOOKMARKS","");

                stopHandler();

                Log.d(HomeScreenView.class.getName(), "Bookmarks clicked");
                webViewScreensFragment.setBottomSheetTitleVisibility(View.GONE);

                GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);


            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopHandler();
                // The toggle state stays untouched, so the icon and menuButtonPressed still match
                // once the option screen is closed.
                if(menuOptionOpen == true) return; //close menu option first
                menuButtonPressed = !menuButtonPressed;

                // Opening shows the X icon, switches to MENU, pushes the menu items and expands
                // the sheet. Closing restores the burger icon and only steps the web view back,
                // leaving the sheet state as it is.
                if (menuButtonPressed) {
                    menuButton.setBackgroundResource(R.drawable.ic_x);
                    GlobalEventEmitter.getInstance().invoke_SetNewScreen("MENU","");
                    configureMenuOption();
                    webViewScreensFragment.setBottomSheetTitleVisibility(View.GONE);

                    GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);
                }
                else {
                    menuButton.setBackgroundResource(R.drawable.ic_lines_burger_black);
                    GlobalEventEmitter.getInstance().invoke_WebViewPreviousScreen();
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reverses what OnMenuOpen did: the back button hides, the menu button shows
                // again, and menu clicks work once more.
                GlobalEventEmitter.getInstance().invoke_WebViewPreviousScreen();
                backButton.setVisibility(View.INVISIBLE);
                menuButton.setVisibility(View.VISIBLE);
                menuOptionOpen = false;
            }
        });
    }

    /**
     * Builds the menu from parallel arrays in the constants, all indexed by i, so every array must
     * be at least as long as menuItems. The list is sent to the web view as JSON.
     */
    private void configureMenuOption()
    {
        List<WebView_AppPageMenuModel> menuList = new ArrayList<>();

        for(int i = 0; i < CouplArConstants.MenuItems.menuItems.length; i++) {
            WebView_AppPageMenuModel menuModel = new WebView_AppPageMenuModel();
            menuModel.iconCode = CouplArConstants.MenuItems.menuItemsIcons[i];
            menuModel.name = getString(CouplArConstants.MenuItems.menuItems[i]);
            menuModel.routerLink = CouplArConstants.MenuItems.menuItemRouterLinks[i];

            // Only entries that have a callback name get a platform function. "clear_app_cache"
            // always gets one, while "vip_login" gets one only when the login menu is enabled.
            if (CouplArConstants.MenuItems.menuItemCallbackFunction[i] != null) {

                if(CouplArConstants.MenuItems.menuItemCallbackFunction[i].equals("clear_app_cache")) {
                    WebView_AppPageMenuModel.PlatformFunctionCall platformFunctionCall = new WebView_AppPageMenuModel.PlatformFunctionCall();
                    platformFunctionCall.function = CouplArConstants.MenuItems.menuItemCallbackFunction[i];
                    platformFunctionCall.params = "";
                    menuModel.function = platformFunctionCall;
                }
                if(CouplArConstants.showLoginMenu == true) {

                    if (CouplArConstants.MenuItems.menuItemCallbackFunction[i].equals("vip_login")) {
                        // With VIP login active, the login entry turns into a logout entry with
                        // its own icon and name. That name is passed on, JSON-encoded, as the
                        // call's params.
                        if(SharedPreferencesManager.getInstance().getVipLoginActive(getApplicationContext()) == true) {

                            menuModel.iconCode = "&#xe934;";
                            menuModel.name = getString(R.string.menu_logout);
                        }
                        WebView_AppPageMenuModel.PlatformFunctionCall platformFunctionCall = new WebView_AppPageMenuModel.PlatformFunctionCall();
                        platformFunctionCall.function = CouplArConstants.MenuItems.menuItemCallbackFunction[i];
                        platformFunctionCall.params = new Gson().toJson(menuModel.name);
                        menuModel.function = platformFunctionCall;
                    }
                }

            }
            // menuItems holds string resource ids; the login entry appears only when showLoginMenu
            // is true, while every other entry is always added.
            if(CouplArConstants.MenuItems.menuItems[i].equals(R.string.menu_login) == false) {
                menuList.add(menuModel);
            }
            else {
                if(CouplArConstants.showLoginMenu == true) menuList.add(menuModel);
            }
        }


        // Posted to the main looper, so the emitter call runs on the UI thread whichever thread
        // called this method.
        new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                GlobalEventEmitter.getInstance().invoke_OnSetMenuDynamic(new Gson().toJson(menuList));

            }
        });
    }


    public void stopHandler() {
        handler.removeCallbacks(runnable);
    }

    /**
     * The delay is given in seconds, and 5 becomes 5000 ms. The first-open status is captured and
     * passed on to the dialog.
     */
    public void startHandler(int timeInSeconds, boolean firstTimeAppOpenStatus) {
        // Shows the how-to dialog after the given delay
        runnable = new Runnable() {


            @Override
            public void run() {
                {
                    howToMessageDialogClass.displayHowToMessageDialog(R.string.message_box_title, R.string.message_box_text, R.raw.scan_1, true, firstTimeAppOpenStatus);

                }
            }
        };

        handler.postDelayed(runnable, timeInSeconds * 1000);
    }

    @Override
    public void onDialogBoxClose(boolean fromHowToTimer, boolean firstTimeOpen) {
        // Any pending task is cancelled on every close. A new one is scheduled only after a timer
        // dialog, while a print project is selected and the sheet is not open: the default delay
        // follows a first-time dialog, the repeat delay any other.
        stopHandler();

        if(fromHowToTimer)
        {
            if(isPrintProjectSelected && !isBottomsheetOpen)
            {
                if(firstTimeOpen) startHandler(CouplArConstants.HOW_TO_MESSAGE_TIME_DEFAULT, false);
                else startHandler(CouplArConstants.HOW_TO_MESSAGE_TIME_REPEAT, false);
            }


        }
    }

    @Override
    public void onHelpMessageOptionSelect(String option) {

        // Only these two option strings have an effect; any other value is ignored.
        switch (option) {
            case "option 2":
                String jsonObject = SharedPreferencesManager.getInstance().getCurrentSelectedBook(getApplicationContext());
                // Option 2 requires a stored current book; it opens that book's overview in an
                // expanded sheet.
                Book book = new Gson().fromJson(jsonObject, Book.class);
                GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();
                GlobalEventEmitter.getInstance().invoke_SetNewScreen("BOOKOVERVIEW",book.getId());
                webViewScreensFragment.setBottomSheetTitleVisibility(View.GONE);
                GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);

                break;

            case "option 3":
                // Shows the same how-to content as the timer, but passes false where the timer
                // passes true.
                howToMessageDialogClass.displayHowToMessageDialog(R.string.message_box_title, R.string.message_box_text, R.raw.scan_1, false, false);
                break;
        }
    }


    @Override
    public void OnWebViewClosed(String book) {

        // Both flags change at once on the calling thread, while the view work is posted to the
        // main looper.
        menuButtonPressed = false;
        isPrintProjectSelected = true;

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
                public void run() {
                // The old selection is read before the new book is stored, so the comparison below
                // sees the previous book.
                String jsonObject = SharedPreferencesManager.getInstance().getCurrentSelectedBook(getApplicationContext());
                Book currentBook = new Gson().fromJson(jsonObject, Book.class);
                Book newBook = new Gson().fromJson(book, Book.class);

                webViewScreensFragment.storeCurrentPrintProjectSelected(newBook);

                boolean isNewBookSelected = true;

                    // With a previous book, the book is new only if the ids differ. Without one,
                    // isNewBookSelected stays true, print-project selection becomes "the book is
                    // in bookList", and the book-list check is posted as well.
                    if(currentBook != null && currentBook.getId() != null) {
                        isNewBookSelected = !currentBook.getId().equals(newBook.getId());
                    }
                    else {
                        isPrintProjectSelected = bookList.stream().filter(b -> b.getId().equals(newBook.getId())).collect(Collectors.toList()).isEmpty() == false;
                        checkBookSelectedOnBooksChanged();

                    }
                webViewScreensFragment.OnWebViewNewBookSelected(book);

                updateActionBar();
                GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED);
                // Recognition reloads without forcing only for a new book;
                // initRecognitionWithDownloadedCouplePackage then skips the download if the
                // collection already matches.
                if(isNewBookSelected) initRecognitionWithDownloadedCouplePackage(false);
            }
        });
    }

    // A single book is selected directly.
    // With more books the current selection is kept if a print project is selected,
    // otherwise the library is shown.

    public void checkBookSelectedOnBooksChanged()
    {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A list with exactly one book selects it directly. It is stored as the current
                // print project and its collection reloads, forced.
                if(bookList.size() == 1)
                {
                    GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED);
                    webViewScreensFragment.setBottomSheetTitle(bookList.get(0).getTitle());
                    webViewScreensFragment.setBottomSheetTitleVisibility(View.VISIBLE);
                    GlobalEventEmitter.getInstance().invoke_SetNewBookId(bookList.get(0).getId());
                    GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();


                    webViewScreensFragment.storeCurrentPrintProjectSelected(bookList.get(0));

                    initRecognitionWithDownloadedCouplePackage(true);
                }
                else {
                    GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();

                    // With several books or none, a selected print project keeps the stored
                    // current book, and the sheet collapses to the camera.
                    if(isPrintProjectSelected)
                    {

                        GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_COLLAPSED);


                        String jsonObject = SharedPreferencesManager.getInstance().getCurrentSelectedBook(getApplicationContext());
                        Book currentBook = new Gson().fromJson(jsonObject, Book.class);

                        // Re-stores the matching entry from bookList, so the stored book takes the
                        // list's version; with no match, the stored JSON stays unchanged. A
                        // current book must exist, since its id is read.
                        List<Book> list = bookList.stream().filter(b -> b.getId().equals(currentBook.getId())).collect(Collectors.toList());

                        if(list.isEmpty() == false)
                        {
                            SharedPreferencesManager.getInstance().setCurrentSelectedBook(getApplicationContext(),list.get(0));
                        }



                        // Title and id come from the copy read before the re-store, which has the
                        // same id as the stored entry.
                        webViewScreensFragment.setBottomSheetTitle(currentBook.getTitle());
                        webViewScreensFragment.setBottomSheetTitleVisibility(View.VISIBLE);
                        GlobalEventEmitter.getInstance().invoke_SetNewBookId(currentBook.getId());



                        initRecognitionWithDownloadedCouplePackage(true);
                    }
                    else {
                        // Without a print project, the user must choose one, so the library opens
                        // in an expanded sheet.
                        GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);
                        webViewScreensFragment.setBottomSheetTitleVisibility(View.GONE);
                        GlobalEventEmitter.getInstance().invoke_SetNewScreen("LIBRARY","");
                    }

                }
            }
        });
    }

    @Override
    public void UpdateBookList(List<Book> books) {
        // Only the reference is replaced; nothing is reselected until the web view next loads or
        // closes.
        bookList = books;
    }

    @Override
    public void OnWebViewLoaded() {
        Log.d(HomeScreenView.class.getName(), "webview loaded");

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Sends the device language and the book list once the web view has loaded, then
                // picks or asks for a book.
                String language = Locale.getDefault().getLanguage();
                GlobalEventEmitter.getInstance().invoke_SetLanguageCodeWebView(language);
                GlobalEventEmitter.getInstance().invoke_SetBookList(new Gson().toJson(bookList));


                checkBookSelectedOnBooksChanged();
            }
        });


    }

    private void registerNetworkBroadcast() {
        // The receiver is registered only on API level 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            registerReceiver(mNetworkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }

    protected void unregisterNetworkChanges() {
        try {
            // On lower API levels the receiver was never registered, and unregistering it throws
            // IllegalArgumentException, which is caught here.
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnNewBottomSheetState(int newState) {
        // Every emitter request for a sheet state ends here; the side effects then follow in the
        // behavior callback in onPostCreate.
        bottomSheetBehavior.setState(newState);
        Log.d(HomeScreenView.class.getName(), "OnNewBottomSheetState");
    }

    @Override
    public void OnInitRecognition(boolean forceNewDownload) {
        initRecognitionWithDownloadedCouplePackage(forceNewDownload);
    }

    @Override
    public void OnMenuOpen(boolean menuisOpen) {
        // The flag changes on the calling thread right away, while the swap of button visibility
        // is posted to the main thread.
        menuOptionOpen = menuisOpen;
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                backButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    public void OnShowVipLogin(String event) {

        // An event that contains the login menu text opens the VIP login screen; any other event
        // logs out.
        if(event.contains(getString(R.string.menu_login)))
        {
            Intent i = new Intent(getApplicationContext(), VipLoginView.class);
            startActivity(i);
        }
        else
        {
            logout();
        }


    }

    public void logout()
    {
        // Logging out reloads the default collection's packages into the web view, clears the VIP
        // flag and rebuilds the menu, so the entry reads login again.
        Toast.makeText(getApplicationContext(),getString( R.string.vip_logout_successfull),Toast.LENGTH_LONG).show();
        VipLoginUtils.loadCouplePackagesToWebview(getApplicationContext(), CouplArConstants.COLLECTION_KEY);
        SharedPreferencesManager.getInstance().setVipLoginActive(getApplicationContext(),false);

        configureMenuOption();
    }

    public void updateActionBar()
    {
        // Restores the collapsed look: a transparent bar with a white burger icon.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                actionBar.setBackgroundColor(Color.TRANSPARENT);
                couplarLogo.setImageResource(R.drawable.ic_delta_logo_a_4c);
                menuButton.setBackgroundResource(R.drawable.ic_lines_burger_white);
            }
        });

    }


    @Override
    public void OnClearCache() {
        // The camera stops before the activity finishes, and the splash screen then starts anew.
        homeScreenFragment.stopCam();

        finish();
        Intent i = new Intent(this, SplashScreenView.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Closing the menu option does not end the handling, so the same press also steps back, or
        // counts toward exiting if the sheet is collapsed.
        if (menuOptionOpen)
        {
            menuOptionOpen = false;
            backButton.setVisibility(View.INVISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            // A second back press within two seconds exits the app
            if (pressedTime + 2000 > System.currentTimeMillis()) {
                System.exit(0);
            } else {
                Toast.makeText(getBaseContext(), R.string.app_exit_message, Toast.LENGTH_SHORT).show();
            }
            pressedTime = System.currentTimeMillis();
        }
        else {
            // While the sheet is open, back steps the web view to its previous screen instead of
            // leaving.
            GlobalEventEmitter.getInstance().invoke_WebViewPreviousScreen();
        }
    }
}
