/*
 * Builds three non-cancelable dialogs from layouts: a how-to message with an animated image, an
 * update notice with clickable links and no image, and a help menu. Each call creates a fresh
 * dialog that closes only through its own buttons. The how-to dialog and two of the help options
 * report back through a callback held as a weak reference, so this helper does not keep the
 * callback's owner alive.
 */
package de.dordaren.couplar.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.dordaren.couplar.R;

import java.lang.ref.WeakReference;

public class HowToMessageDialogClass {
    /**
     * Used both to build each dialog and as the Glide context for the image.
     */
    private Context mContext;
    private WeakReference<HowToMessageDialogCallBack> dialogListener = null;

    private static final String LOG_TAG = HowToMessageDialogClass.class.getSimpleName();

    public interface HowToMessageDialogCallBack {
        /**
         * Receives the two flags passed to displayHowToMessageDialog unchanged, after the dialog
         * is dismissed.
         */
        void onDialogBoxClose(boolean userInteractionMode,boolean firstTimeAppOpenStatus);
        /**
         * Receives the literal "option 2" or "option 3"; the first help option sends nothing.
         */
        void onHelpMessageOptionSelect(String selectedOption);
    }

    /**
     * Package-private, so only classes in this package can create it.
     */
    HowToMessageDialogClass(Context context, HowToMessageDialogCallBack howToMessageDialogCallBack) {
        mContext = context;
        dialogListener = new WeakReference<>(howToMessageDialogCallBack);
    }

    /**
     * Title, description and image are resource ids. setText with an Integer unboxes to the
     * string-resource overload, and Glide loads the id as a drawable, animated when it is a GIF.
     */
    public void displayHowToMessageDialog(Integer title, Integer description, Integer gifFileName, boolean userInteractionMode, boolean firstTimeAppOpenStatus) {
        // define dialog
        Dialog dialog = new Dialog(mContext);
        // With cancel disabled, back presses and outside taps do not close it, so OK is the only
        // way the user can close it, and each OK press fires the close callback.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_box_layout);
        // A transparent window background lets only the layout's own shapes show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //binding XML views hookup
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.message_box_title);
        TextView dialogDesc = (TextView) dialog.findViewById(R.id.message_box_desc);

        //setting data to views
        dialogDesc.setText(description);
        dialogTitle.setText(title);

        ImageView gifLoadingImage = (ImageView) dialog.findViewById(R.id.gif_loading);
        Glide.with(mContext).load(gifFileName).into(gifLoadingImage);
        // The image in the shared layout is shown here and hidden in the update dialog.
        gifLoadingImage.setVisibility(View.VISIBLE);

        ImageView buttonOk = (ImageView) dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Here the dialog is dismissed before the callback; the help options call back
                // first and dismiss afterwards.
                dialogListener.get().onDialogBoxClose(userInteractionMode,firstTimeAppOpenStatus);
            }
        });

        dialog.show();
    }

    public void displayImpUpdateMessageDialog(Integer title, Integer description) {
        // define dialog
        Dialog dialog = new Dialog(mContext);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.message_box_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //binding XML views hookup
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.message_box_title);
        TextView dialogDesc = (TextView) dialog.findViewById(R.id.message_box_desc);

        //setting data to dialog views
        dialogDesc.setText(description);

        // make links in the description clickable
        dialogDesc.setMovementMethod(LinkMovementMethod.getInstance());

        dialogTitle.setText(title);

        ImageView gifLoadingImage = (ImageView) dialog.findViewById(R.id.gif_loading);
        // GONE rather than INVISIBLE, so the empty image takes no space in the shared layout.
        gifLoadingImage.setVisibility(View.GONE);

        ImageView buttonOk = (ImageView) dialog.findViewById(R.id.buttonOk);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback: this dialog only informs.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void displayHelpMessageDialog() {
        // define dialog
        Dialog dialog = new Dialog(mContext);
        // The close icon and the first option only dismiss; options two and three also call back
        // with their label.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.help_message_box_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //binding XML views hookup
        ImageView closeHelpMessageBtn = (ImageView) dialog.findViewById(R.id.close_help_message_box);
        TextView helpOption1 = (TextView) dialog.findViewById(R.id.help_message_opt_1);
        TextView helpOption2 = (TextView) dialog.findViewById(R.id.help_message_opt_2);
        TextView helpOption3 = (TextView) dialog.findViewById(R.id.help_message_opt_3);

        // options
        closeHelpMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        helpOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        helpOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // call option select callback
                dialogListener.get().onHelpMessageOptionSelect("option 2");

                // close dialog
                dialog.dismiss();
            }
        });

        helpOption3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // call option select callback
                dialogListener.get().onHelpMessageOptionSelect("option 3");

                // close dialog
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
