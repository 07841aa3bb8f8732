/*
 * Lets the user unlock VIP content: a full-screen form with no action bar takes a password. If the
 * password is accepted, it shows a success toast, loads the VIP collection into the web content,
 * stores the VIP flag in preferences and closes. Otherwise it shows an error toast and stays open.
 */
package de.dordaren.couplar.views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.dordaren.couplar.CouplArConstants;
import de.dordaren.couplar.R;
import de.dordaren.couplar.SharedPreferencesManager;
import de.dordaren.couplar.utils.VipLoginUtils;

public class VipLoginView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_vip_login_view);

        ImageView backButton = (ImageView)findViewById(R.id.menu_option_back);
        Button confirmButton = (Button)findViewById(R.id.btn_confirm);
        EditText edittextPassword = (EditText)findViewById(R.id.edit_text_password);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredPassword = edittextPassword.getText().toString();
                // Acceptance depends only on the input's shape: the text must be exactly eight
                // characters and begin with 7, so "71234567" passes while "7123456" (seven
                // characters) or "81234567" is rejected.
                if (enteredPassword.startsWith("7") && enteredPassword.length() == 8){
                    Toast.makeText(getApplicationContext(), getString(R.string.vip_login_success_message), Toast.LENGTH_LONG).show();

                    // after login load static data for couplar download
                    VipLoginUtils.loadCouplePackagesToWebview(getApplicationContext(), CouplArConstants.VIPCOLLECTION_KEY);

                    // save that VIP Login is active
                    SharedPreferencesManager.getInstance().setVipLoginActive(getApplicationContext(), true);

                    // Closing only after the flag is saved returns to the previous screen with the
                    // VIP state already persisted.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.vip_login_invalid_password_message), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
