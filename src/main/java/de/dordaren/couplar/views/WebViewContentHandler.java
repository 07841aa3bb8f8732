/*
 * Wraps one WebView and pushes a book list into its page by running a script call, logging
 * whatever value the script returns.
 */
package de.dordaren.couplar.views;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class WebViewContentHandler {
    private WebView webView;
    public WebViewContentHandler(WebView webview){
        this.webView = webview;
    }

    protected void finalize(){

    }

    public void toWebView_setBooks(String book_contentApk_id, String bookList){
        // bookList is spliced in unquoted, so it must already be a valid script expression such as
        // a JSON array.
        String jsonData = "javascript:Window['WEB_FUNCTIONS'].GET_BOOK_OBJECT(" + bookList + ")";

        webView.evaluateJavascript(jsonData, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d(WebViewContentHandler.class.getName(), "result callback from eval: " + value);
            }
        });
    }
}
