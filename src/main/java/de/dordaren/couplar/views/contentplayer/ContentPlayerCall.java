/*
 * Hides the spinner and opens a "tel:" URI built from the meta phone number with ACTION_VIEW,
 * which shows the dialer prefilled rather than placing the call.
 */
package de.dordaren.couplar.views.contentplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.models.BookPageContent;

public class ContentPlayerCall {

    public ContentPlayerCall() {
    }

    public void executeContent(final Context context,
                               final BookPageContent content) {
        GlobalEventEmitter.getInstance().invoke_HideSpinner();
        String tel_uri = "tel:";
        // The number is appended as is, without encoding, so it must already be valid in a tel
        // URI.
        tel_uri += content.getMeta().getTel();
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                         Uri.parse(tel_uri)));
    }

}
