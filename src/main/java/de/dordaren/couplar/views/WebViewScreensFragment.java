/*
 * Hosts the main web interface inside a bottom sheet: it inflates the layout, binds the library
 * and content handlers to the WebView, and sizes the WebView to the screen. It loads a local web
 * app served from the www asset folder under a fixed virtual host, and the page reaches the app
 * through the "Android" script bridge. OnWebViewNewBookSelected takes a selected book as JSON,
 * updates the sheet title and stores a bookmark through the SDK. Tapping the sheet title or the up
 * indicator expands the sheet and opens either the last selected book or the library screen.
 * Navigations to listed partner hosts are handed to an external app.
 */
package de.dordaren.couplar.views;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.internal.AssetHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import de.dordaren.couplar.CouplArConstants;
import de.dordaren.couplar.R;
import de.dordaren.couplar.SharedPreferencesManager;
import de.dordaren.couplar.WebAppInterface;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplar.utils.UIHelper;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.models.Book;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class WebViewScreensFragment extends Fragment {
    /**
     * Preset urls / hosts to be allowed in webview and launched with external browser
     */
    private final String WEBVIEW_FAKE_HOST_URL = "https://appassets.androidplatform.net/";
    /**
     * Matched as plain substrings of the full URL, so any link whose text contains one of these
     * names, in host or path, is opened externally.
     */
    private static final String[] EXTERNAL_LINKS = { "partner-books.example", "partner-press.example"  };

    /**
     * Webview container
     */
    private WebView webView;

    /**
     * App context
     */
    private Context mContext;

    /*
     * status bar height / ignored when taller than 24dp
     */
    private int statusBarHeight = 0;
    private static final String BOOKMARK = "bookmark";

    /**
     * Bottom sheet layout
     */
    private TextView bottomSheetTitleView;
    private View divider;
    private ImageView upDirIndicatorButton;

    private WebViewContentHandler webViewContentHandler;
    private WebViewLibraryHandler webViewLibraryHandler;

    public static WebViewScreensFragment newInstance(){
        return new WebViewScreensFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_web_view, container, false);
        mContext = getActivity();

        bottomSheetTitleView = rootview.findViewById(R.id.bottomsheet_title_webviewfragment);
        divider = rootview.findViewById(R.id.devider);
        upDirIndicatorButton = rootview.findViewById(R.id.up_dir_mark);

        webView = (WebView) rootview.findViewById(R.id.webview_webviewfragment);
        webView.setVerticalScrollBarEnabled(true);

        // Both handlers wrap the same WebView; creating the library handler also subscribes it to
        // the global event emitter.
        webViewLibraryHandler = new WebViewLibraryHandler(webView);
        webViewContentHandler = new WebViewContentHandler(webView);

        // calculate the webview height dynamically for all devices
        calculateWebViewHeightDynamically();

        // init the webview
        initWebViewContainer();

        // click handler to "jump" directly to full screen
        bottomSheetTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetTitleVie_OnClick();
            }
        });
        // click handler to "jump" directly to full screen by separate button
        upDirIndicatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetTitleVie_OnClick();
            }
        });

        return rootview;
    }

    /**
     * Expands the sheet and restores navigation: after hiding the title bar and requesting the
     * expanded state, it clears screen history and then sets one new screen. That screen is
     * BOOKOVERVIEW with the stored book id when one is present, otherwise LIBRARY with an empty
     * argument.
     */
    private void bottomSheetTitleVie_OnClick(){
        // hide the bottom sheet title bar to ease the view height
        setBottomSheetTitleVisibility(View.GONE);

        // expand bottom sheet main layout
        GlobalEventEmitter.getInstance().invoke_UpdateBottomSheetState(BottomSheetBehavior.STATE_EXPANDED);

        // get last selected book
        String selectedBookJson = SharedPreferencesManager.getInstance().getCurrentSelectedBook(mContext);

        // parse to book object
        Book book = new Gson().fromJson(selectedBookJson, Book.class);

        // clear the current screen history
        GlobalEventEmitter.getInstance().invoke_ClearScreenHistory();

        // check if previously selected book has been found --> jump into book screen
        // otherwise show the home library screen
        if ( null != book && null != book.getId() && !book.getId().isEmpty() ){
            // Reached only if the stored JSON parsed into a book with a non-empty id; Gson returns
            // null for a null or empty preference string, which falls through to LIBRARY.
            GlobalEventEmitter.getInstance().invoke_SetNewScreen("BOOKOVERVIEW", book.getId());
        } else {
            GlobalEventEmitter.getInstance().invoke_SetNewScreen("LIBRARY","");
        }
    }

    @Override
    public void onStop() {
        // make sure we free the reference to webview library handler to make it event orchestration aware
        webViewLibraryHandler = null;
        super.onStop();
    }

    /**
     * Sizes the WebView to the screen height minus the action bar and status bar. The action bar
     * height is known only after layout, so the work waits for the first global layout pass and
     * removes the listener right away so it runs once.
     */
    private void calculateWebViewHeightDynamically(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int deviceHeight = displayMetrics.heightPixels;


        // reference the actionbar
        final RelativeLayout actionBar = (RelativeLayout)getActivity().findViewById(R.id.action_bar);
        // watch any layout changes for height calculation
        actionBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                actionBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // statusBarHeight is read here, when the layout pass fires, not when the listener
                // is added, so the value set later in initWebViewContainer is the one used; e.g. a
                // 1920 px screen, 168 px action bar and 63 px status bar give a 1689 px WebView.
                final int actionBarHeight = actionBar.getHeight();
                // set webview layout dynamically
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,deviceHeight - actionBarHeight - statusBarHeight));
            }
        });
    }

    /**
     * Configures the WebView with scripts, DOM storage, the "Android" bridge, a permission policy,
     * asset serving and external-link routing, then loads the virtual host root.
     */
    private void initWebViewContainer(){
        statusBarHeight = UIHelper.getStatusBarHeight(getResources());
        // A status bar measured taller than UIHelper.convertDpToPixel(24) is counted as 0 in the
        // WebView height, so only smaller bars are subtracted.
        if (statusBarHeight > UIHelper.convertDpToPixel(24)){
            statusBarHeight = 0;
        }
        webView.requestDisallowInterceptTouchEvent(true);

        // register a javascript / webview communication bridge containing all app funcs
        webView.addJavascriptInterface(new WebAppInterface(mContext, webView), "Android");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Add permission request here, so it is passed to onPermissionRequest
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // grant requested resources only to the local asset host
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.getOrigin().toString().equals(WEBVIEW_FAKE_HOST_URL) ) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });

        // initializing webview assets loader
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/", new WebViewAssetLoader.PathHandler() {
                    @Override
                    public WebResourceResponse handle(String url) {
                        // Receives the path after the registered "/" prefix; an empty path (the
                        // bare host URL) is served as index.html, and every file comes from
                        // assets/www with a MIME type guessed from its extension.
                        try {
                            if (url.isEmpty()) {
                                url = "index.html";
                            }
                            InputStream inputStream = getActivity().getAssets().open("www/"+url);
                            String mimeType = AssetHelper.guessMimeType(url);
                            return new WebResourceResponse(mimeType, null, inputStream);
                        } catch (Exception e) {
                            // Any failure, such as a missing asset, yields null, which the WebView
                            // takes as no interception and loads the URL itself.
                            return null;
                        }
                    }
                })
                .build();
        webView.setWebViewClient(new WebViewClient() {
            // Returning true after starting the view intent keeps the WebView from navigating;
            // other URLs fall through to the default, which lets the WebView load them.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                for(String link : EXTERNAL_LINKS) {
                    if(request != null && (request.getUrl() != null) && request.getUrl().toString().contains(link)) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        startActivity(i);
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request, including subresources, goes through the asset loader, which
                // answers only URLs on its virtual host and path prefix and returns null for the
                // rest.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

        });
        // The root URL reaches the "/" path handler with an empty path, so the first page shown is
        // www/index.html.
        webView.loadUrl(WEBVIEW_FAKE_HOST_URL);
    }

    public void setBottomSheetTitle(String title){
        bottomSheetTitleView.setText(title);
    }

    /**
     * Showing the title hides the divider and shows the up indicator only when
     * CouplArConstants.showUpIndicatorOnHomeScreen is set, leaving the indicator as it was
     * otherwise; any other value hides the indicator and shows the divider.
     */
    public void setBottomSheetTitleVisibility(int visibilty){
        bottomSheetTitleView.setVisibility(visibilty);
        if (visibilty == View.VISIBLE){
            // show the up / down screen indicator button
            if (CouplArConstants.showUpIndicatorOnHomeScreen){
                upDirIndicatorButton.setVisibility(View.VISIBLE);
            }
            divider.setVisibility(View.GONE);
        } else {
            // hide the up / down screen indicator button
            upDirIndicatorButton.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
        }
    }


    public void storeCurrentPrintProjectSelected(Book currentProject){
        // save previously selected book in sharedpreferences / local storage
        SharedPreferencesManager.getInstance().setCurrentSelectedBook(mContext,currentProject);
    }

    /**
     * Handles a book chosen in the web page, given as JSON. The work is posted to the activity's
     * main looper because it touches views; an empty string is ignored, and a book without a
     * non-empty id changes nothing.
     */
    public void OnWebViewNewBookSelected(final String newBookJson){
        // defer execution to mainthread
        Handler handler = new Handler(getActivity().getMainLooper());
        handler.post( new Runnable() {
            public void run() {
                if (!newBookJson.isEmpty()){
                    // parse to book object
                    Book newBook = new Gson().fromJson(newBookJson, Book.class);
                    if ( null != newBook.getId() && !newBook.getId().isEmpty()){
                        // update the official bottomsheet title?
                        setBottomSheetTitle(newBook.getTitle());

                        // handle the new selected project
                        CouplARSDK.getInstance()
                                .couplARLocalStatesHandler
                                .handleBookmarkOrDownloadContent(mContext,newBook,null,null,BOOKMARK,new ICallbackModelResponse(){
                                    @Override
                                    public void onFailure(Call call, IOException e) {

                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {

                                    }

                                    @Override
                                    public void onModelBuildSuccess(List<?> modelList)
                                    {
                                        Log.i("barrier:", "book and barriers stored in db");
                                    }

                                });

                    }
                }
            }
        } );
    }
}
