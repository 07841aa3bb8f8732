package de.dordaren.couplar.views.webviewsmodels;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.dordaren.couplar.R;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.models.Barrier;
import de.dordaren.couplarsdk.models.Book;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds the popups the web page shows with OPEN_DIALOG: a title, a text and buttons. A button
 * with a function makes the page call Android[function](params); one with a null function only
 * closes the popup.
 */
public class Webview_popup_messageHelper {

    public static void showDownloadPopup(Context context, Book book, AtomicLong sizeKb) {
        showPopup(context.getString(R.string.popup_download_title),
                context.getString(R.string.popup_download_text, sizeKb.get()),
                new PopupButton(context.getString(R.string.popup_download_button), "start_downloading", new Gson().toJson(book)),
                new PopupButton(context.getString(R.string.popup_cancel_button), null, null));
    }

    /**
     * The book may be null; process_clear_cache does not read its argument.
     */
    public static void clearCacheConfirmationPopup(Context context, Book book) {
        showPopup(context.getString(R.string.popup_clear_cache_title),
                context.getString(R.string.popup_clear_cache_text),
                new PopupButton(context.getString(R.string.popup_clear_cache_button), "process_clear_cache", new Gson().toJson(book)),
                new PopupButton(context.getString(R.string.popup_cancel_button), null, null));
    }

    public static void showLicensePopup(Context context, Book book, Barrier barrier) {
        String barrierJson = new Gson().toJson(barrier);
        showPopup(context.getString(R.string.popup_license_title),
                barrier.getBarrierText(),
                new PopupButton(context.getString(R.string.popup_license_button), "license_agree", barrierJson),
                new PopupButton(context.getString(R.string.popup_cancel_button), "cancel_barrier_popup", barrierJson));
    }

    /**
     * A scan barrier is resolved by scanning a page, so the popup only tells how and then goes on
     * with the book's other barriers.
     */
    public static void showScanPopup(Context context, Book book, Barrier barrier) {
        showPopup(context.getString(R.string.popup_scan_title),
                context.getString(R.string.popup_scan_text),
                new PopupButton(context.getString(android.R.string.ok), "cancel_barrier_popup", new Gson().toJson(barrier)));
    }

    private static void showPopup(String title, String text, PopupButton... buttons) {
        Popup popup = new Popup();
        popup.title = title;
        popup.text = text;
        popup.buttons = Arrays.asList(buttons);
        // serializeNulls keeps "function":null, which tells the page to only close the popup
        GlobalEventEmitter.getInstance().invoke_OnShowDialog(new GsonBuilder().serializeNulls().create().toJson(popup));
    }

    private static class Popup {
        String title;
        String text;
        List<PopupButton> buttons;
    }

    private static class PopupButton {
        String text;
        String function;
        String params;

        PopupButton(String text, String function, String params) {
            this.text = text;
            this.function = function;
            this.params = params;
        }
    }
}
