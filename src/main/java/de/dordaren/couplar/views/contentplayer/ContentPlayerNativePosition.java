/*
 * Opens a location URL from the content meta. In "external" mode it first tries the Google Maps
 * app, by targeting its package with an ACTION_VIEW intent. If the mode is anything else, or no
 * Maps activity can resolve the intent, the URL opens in a Custom Tab instead.
 */
package de.dordaren.couplar.views.contentplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.models.BookPageContent;

public class ContentPlayerNativePosition {

    public final static String  MODE_EXTERNAL = "external";

    public ContentPlayerNativePosition() {
    }

    public void executeContent(final Context context, final BookPageContent content) {
        GlobalEventEmitter.getInstance().invoke_HideSpinner();
        boolean openNativeMap   = false;

        if (MODE_EXTERNAL.equals(content.getMeta().getMode())) {
            Uri gMapsIntentUri = Uri.parse(content.getMeta().getUrl());

            // try to open google maps
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gMapsIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");

            // resolveActivity returns null when no installed activity in that package accepts the
            // URI, which selects the browser path below.
            openNativeMap = (mapIntent.resolveActivity(context.getPackageManager()) != null);

            if (openNativeMap) {
                context.startActivity(mapIntent);
            }

        }

        // if maps could not be opened => open the URL in a browser tab
        if (!openNativeMap) {
            // The same Custom Tab set-up as in WebContentPlayer: the URL bar hides on scroll and
            // there is a share menu entry.
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            intentBuilder.enableUrlBarHiding();
            intentBuilder.addDefaultShareMenuItem();
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            customTabsIntent.launchUrl(context, Uri.parse(content.getMeta().getUrl()));
        }
    }

}
