/*
 * Forwards library events from the global event emitter into one WebView as calls on the page's
 * WEB_FUNCTIONS object. The constructor subscribes the instance to the emitter and finalize
 * unsubscribes it, so it receives events for as long as the emitter holds it. Each On... callback
 * maps one-to-one onto a toWebView_ method that builds a javascript: URL and loads it.
 */
package de.dordaren.couplar.views;

import android.webkit.WebView;

import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplar.events.ICustomEventLibrary;

public class WebViewLibraryHandler implements ICustomEventLibrary {

    private WebView webView;

    public WebViewLibraryHandler(WebView webview){
        this.webView = webview;
        // register a listener to be called for the webview callback of new set books conent
        GlobalEventEmitter.getInstance().add_CustomEventLibraryEventListener(this);
    }

    protected void finalize(){
        // de-regsiter the current listener
        GlobalEventEmitter.getInstance().remove_CustomEventLibraryEventListener(this);
    }

    /**
     * Runs on the caller's thread, unlike the spinner and download-status calls, which post to the
     * WebView's queue; WebView calls must happen on the UI thread, so callers of this and the
     * other direct loadUrl methods must already be there.
     */
    public void toWebView_setBooks(String bookList){

        String jsonData = "javascript:Window['WEB_FUNCTIONS'].SET_BOOKS(" + bookList + ")";

        webView.loadUrl(jsonData);
    }

    private void toWebView_ShowSpinner() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].SHOW_SPINNER()");
            }
        });
    }

    private void toWebView_HideSpiner() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].HIDE_SPINNER()");
            }
        });
    }

    public void toWebView_SetBookId(String bookId){
        // bookId is wrapped in single quotes as a string literal, e.g. "42" becomes
        // SET_CURRENT_BOOK_ID('42'); list arguments elsewhere are inserted raw and must be valid
        // JSON.
        webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].SET_CURRENT_BOOK_ID('" + bookId + "')");
    }

    public void toWebView_setBookPageList(String bookPageList){
        webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].SET_BOOK_PAGES(" + bookPageList + ")");
    }

    public void toWebView_setBookPageContentList(String book_page_id, String bookPageContentList){
        webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].SET_BOOK_PAGE_CONTENT( { pageId:'" + book_page_id + "',content:" + bookPageContentList + "})");
    }

    private void toWebView_SetDownloadingStatus(String bookId,String pageId,String contentId,Integer status) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Builds an object literal from the ids and the numeric status, e.g. (b1, p2, c3,
                // 1) yields {bookId:'b1',pageId:'p2',contentId:'c3',downloadStatus:1}.
                webView.loadUrl("javascript:Window['WEB_FUNCTIONS'].SET_CONTENT_DOWNLOAD_STATUS({bookId:'" + bookId + "',pageId:'"+pageId+"',contentId:'"+contentId+"',downloadStatus:"+String.valueOf(status)+"})");
            }
        });
    }

    @Override
    public void OnNewBookListSet(String bookList) {
        toWebView_setBooks(bookList);
    }

    @Override
    public void OnNewBookIdSet(String bookId) {
        toWebView_SetBookId(bookId);
    }

    @Override
    public void OnNewBookPageListSet(String bookpageList) {
        toWebView_setBookPageList(bookpageList);
    }

    @Override
    public void OnNewBookPageContentListSet(String book_page_id, String bookpagecontentList) {
        toWebView_setBookPageContentList(book_page_id,bookpagecontentList);
    }

    @Override
    public void OnDownloadStatusChanged(String bookId, String pageId, String contentId, Integer downloadStatus) {
        toWebView_SetDownloadingStatus(bookId,pageId,contentId,downloadStatus);
    }

    @Override
    public void OnShowSpinner() {
        toWebView_ShowSpinner();
    }

    @Override
    public void OnHideSpinner() {
        toWebView_HideSpiner();
    }
}
