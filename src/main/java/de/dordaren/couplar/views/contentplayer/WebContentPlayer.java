/*
 * Opens web content in one of three ways, chosen by the meta mode. "chrome" opens a Custom Tab and
 * shows an alert when no activity can take it. "external" uses a system ACTION_VIEW intent when
 * any app handles the URL, and otherwise the in-app ContentPlayerNativeWeb activity. Any other
 * mode, including "internal" and null, goes straight to ContentPlayerNativeWeb, with the content
 * passed as the "bookPageContent" extra that the activity reads.
 */
package de.dordaren.couplar.views.contentplayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import de.dordaren.couplar.R;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplar.utils.AlertDialogBuilder;
import de.dordaren.couplarsdk.models.BookPageContent;

import java.util.List;

public class WebContentPlayer {

    public final static String  MODE_CHROME     = "chrome";
    public final static String  MODE_INTERNAL   = "internal";
    public final static String  MODE_EXTERNAL   = "external";

    public WebContentPlayer() { }


    public void executeWebContent(BookPageContent content,
                                  Context context) {
        GlobalEventEmitter.getInstance().invoke_HideSpinner();
        String url = content.getMeta().getUrl();

        // The comparison is called on the constant, so a null mode does not throw and instead
        // reaches the final else branch.
        if (MODE_CHROME.equals(content.getMeta().getMode())) {
            try {
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.enableUrlBarHiding();
                intentBuilder.addDefaultShareMenuItem();
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                customTabsIntent.launchUrl(context, Uri.parse(url));
            } catch (ActivityNotFoundException e) {
                new AlertDialogBuilder(context,
                                       context.getString(R.string.a2m_alertdialog_event_popup_malformed_url_title),
                                       context.getString(R.string.a2m_alertdialog_event_popup_malformed_url_message));
            }

        } else if (MODE_EXTERNAL.equals(content.getMeta().getMode())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager packageManager = context.getPackageManager();
            // Starts the intent if at least one app can handle the URL; otherwise the URL opens
            // in the in-app WebView.
            List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                context.startActivity(intent);
            } else {
                context.startActivity(new Intent(context, ContentPlayerNativeWeb.class).putExtra("bookPageContent", content));
            }

        } else { // fallback also for MODE_INTERNAL
            Intent intent = new Intent(context, ContentPlayerNativeWeb.class);
            intent.putExtra("bookPageContent", content);
            context.startActivity(intent);
        }
    }
}
