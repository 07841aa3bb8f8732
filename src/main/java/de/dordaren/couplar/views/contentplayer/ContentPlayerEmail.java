/*
 * Builds a "mailto:" URI from the content meta and opens it with ACTION_VIEW so that a mail app
 * can compose the message. The recipient forms the URI path. Subject, cc, bcc and body become
 * query parameters, and each is added only when it is non-null. Every value passes through
 * Uri.encode.
 */
package de.dordaren.couplar.views.contentplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.models.BookPageContent;

import java.util.ArrayList;

public class ContentPlayerEmail {

    /**
     * Kept as a field, so it holds the value from the previous call on this instance until it is
     * rebuilt.
     */
    private String          mUrl;

    public void executeContent(final Context context,
                               final BookPageContent content) {
        GlobalEventEmitter.getInstance().invoke_HideSpinner();

        if (content != null) {
            String recipient    = content.getMeta().getAddress();
            String subject      = content.getMeta().getSubject();
            String carbonCopy   = content.getMeta().getCopy();
            String blindCopy    = content.getMeta().getBlindCopy();
            String body         = content.getMeta().getBody();
            mUrl = "mailto:";

            if (recipient != null){
                mUrl += Uri.encode(recipient);
            }

            ArrayList<String> params = new ArrayList<>();

            if (subject != null) {
                params.add("subject="   + Uri.encode(subject));
            }
            if (carbonCopy != null) {
                params.add("cc="        + Uri.encode(carbonCopy));
            }
            if (blindCopy != null) {
                params.add("bcc="       + Uri.encode(blindCopy));
            }
            if (body != null) {
                params.add("body="      + Uri.encode(body));
            }

            // Parameters are joined only when there are some. For example, with subject "Hi there"
            // and body "Ok", the result is the encoded recipient followed by
            // "?subject=Hi%20there&body=Ok".
            if (params.size()>0) {
                mUrl += "?" + TextUtils.join("&", params);
            }
        }

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));

    }

}
