package de.dordaren.couplar.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;

import de.dordaren.couplar.CouplArConstants;
import de.dordaren.couplar.R;
import de.dordaren.couplar.SharedPreferencesManager;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.models.Book;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Requests the required permissions, loads the print projects, waits out the splash time and then
 * opens HomeScreenView.
 */
public class SplashScreenView extends AppCompatActivity {

    /**
     * Splash duration in milliseconds.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    private boolean isAppFirstTimeOpen;
    private boolean isPrintProjectSelected;

    /**
     * Request code that ties onRequestPermissionsResult to the request made in this activity.
     */
    private final int PERMISSIONS_ALL = 3;
    private final String[] PERMISSIONS_TO_CHECK = new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String collectionKey = CouplArConstants.COLLECTION_KEY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the SDK singleton with the application context before the no-argument
        // getInstance calls below.
        CouplARSDK.getInstance(getApplicationContext());

        //hide the main action bar
        getSupportActionBar().hide();

        //hide the notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);

        LinearLayout poweredByLayout = findViewById(R.id.powered_by_layout) ;

        if(!CouplArConstants.isPoweredBy) {
            poweredByLayout.setVisibility(View.INVISIBLE);
        }
        // Navigation only starts once every listed permission is granted, or denied for good.
        checkPermissionAndAskIfNotGranted();
    }

    /**
     * Runs only after all permissions are granted, or denied so that they can't be asked again.
     */
    private void ConsiderNextScreen() {
        // DISPLAY SPLASH FOR A FIXED AMOUNT OF TIME - and go to next screen after that

        // read flag to check if it's the first time the app has been opened
        isAppFirstTimeOpen = SharedPreferencesManager.getInstance().getFirstTimeAppOpen(getApplicationContext());

        if (isAppFirstTimeOpen) {
            // clear old couplar data
            CouplARSDK.getInstance().couplARLocalStatesHandler.clearOldData(getApplicationContext(), new ICallbackModelResponse() {
                @Override
                public void onModelBuildSuccess(List newData) {
                    Log.i("old_data","deleted");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                }

                @Override
                public void onFailure(Call call, IOException e) {

                }
            });
        }

        // read from shared preferences whether a print project has been selected already by the user
        String selectedBookStr = SharedPreferencesManager.getInstance().getCurrentSelectedBook(getApplicationContext());
        Book selectedBook = new Gson().fromJson(selectedBookStr, Book.class);

        // A selection counts only when the stored book parses and has a non-null id.
        if (selectedBook == null) {
            isPrintProjectSelected = false;
        } else {
            if (selectedBook.getId() == null) {
                isPrintProjectSelected = false;
            } else {
                isPrintProjectSelected = true;
            }
        }

        getAllPrintProjects();
    }

    public void checkPermissionAndAskIfNotGranted() {

        List<String> permissionsToRequest = new ArrayList<String>();

        for (String permission: PERMISSIONS_TO_CHECK) {
            // Only missing permissions are requested again.
            if(PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // if everything checked out that means we had access to all requested permissions
        if(permissionsToRequest.isEmpty()) {

            // --> we can proceed with the next step
            ConsiderNextScreen();
        } else {
            String[] permissionsToRequestArray = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(permissionsToRequestArray);
            ActivityCompat.requestPermissions(this, permissionsToRequestArray, PERMISSIONS_ALL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array (an interrupted request) triggers neither a new request nor
        // navigation.
        if(requestCode == PERMISSIONS_ALL && grantResults.length > 0) {

            // loop through permissions and grant results
            // if we have only granted permissions we should have no PackageManager.PERMISSION_DENIED values in our
            // grant results --> OBVIUOS
            for (int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {

                    // we found an entry with denied permissions that the user can still be asked for
                    // --> no point in checking for more entries in our grantResults array
                    checkPermissionAndAskIfNotGranted();
                    return;
                }
            }

            // if everything checked out that means we had access to all requested permissions,
            // or the ones denied can't be asked again (denied for good, or by the platform)
            ConsiderNextScreen();
        }
    }

    public void getAllPrintProjects() {

        long startTimer = System.currentTimeMillis();
        // This handler is bound to the calling thread's looper, the main thread here, so
        // navigation runs on the UI thread.
        final Handler handler = new Handler();
        if(SharedPreferencesManager.getInstance().getVipLoginActive(getApplicationContext())){
            // The field keeps the VIP key for the rest of this activity's life.
            collectionKey = CouplArConstants.VIPCOLLECTION_KEY;
        }
        CouplARSDK.getInstance().couplARLocalStatesHandler.loadOrFetchCouplePackage(collectionKey, "collectionKey", false, new ICallbackModelResponse() {
            @Override
            public void onModelBuildSuccess(List bookList) {
                long endTimer = System.currentTimeMillis();
                // no extra delay if loading already took longer than the splash display length,
                // else only the rest of it
                int delay = endTimer - startTimer >= SPLASH_DISPLAY_LENGTH ? 0 : SPLASH_DISPLAY_LENGTH - (int) (endTimer - startTimer);

                // An empty or null list only shows the toast. Navigation still follows, and that
                // list is stored.
                if (bookList == null || bookList.isEmpty()) {
                    new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.a2m_alertdialog_no_internet_text),Toast.LENGTH_LONG).show();
                        }

                    });
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferencesManager.getInstance().setBookList(getApplicationContext(), bookList);

                        // go to the next screen
                        Intent i = new Intent(SplashScreenView.this, HomeScreenView.class);
                        i.putExtra("isAppFirstTimeOpen", isAppFirstTimeOpen);
                        i.putExtra("isPrintProjectSelected", isPrintProjectSelected);
                        startActivity(i);

                        // Finishing removes the splash screen from the back stack.
                        finish();
                    }
                }, delay);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure only shows the toast and schedules no navigation, so the activity
                // stays on the splash screen.
                new Handler(getApplicationContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.a2m_alertdialog_no_internet_text),Toast.LENGTH_LONG).show();
                    }

                });
            }
        });
    }
}
