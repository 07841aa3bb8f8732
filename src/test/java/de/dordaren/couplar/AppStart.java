/*
 * Runs one user session end to end under Robolectric against the replacement server and prints it
 * as a story. The app is launched with permissions granted, the home screen's web view loads, the
 * first library book is chosen and Scan is pressed. After each stage show() prints any new toast,
 * dialog, web view events and server reports. At the end the window is drawn into a PNG under
 * target.
 */
package de.dordaren.couplar;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import de.dordaren.couplar.views.HomeScreenFragment;
import de.dordaren.couplar.views.HomeScreenView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: the app as a user starts it, under Robolectric as its host, against the
 * replacement server. Prints what the user sees and writes a screenshot of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @BeforeClass
    public static void serve() throws Exception {
        System.out.println("Server: " + AppHost.server().baseUrl());
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        HomeScreenView home = AppHost.home(AppHost.launch(true));
        System.out.println("Screen: HomeScreenView " + home.getIntent().getExtras());
        WebAppInterface page = AppHost.bridge(home);
        System.out.println("Web view: page loaded");
        page.on_webview_load();
        // Loading ends in one of two ways. With several books and none chosen, the page is told to
        // show the library; with a single book, its id is set at once. Either event ends the wait.
        AppHost.await(() -> host.sent("OnLoadSpecificScreen(LIBRARY") || host.sent("OnNewBookIdSet"));
        show(host);

        // The user taps the first book in the library, then scans the page in front of the camera.
        String book = new JSONArray(SharedPreferencesManager.getInstance().getBookList(home)).get(0).toString();
        System.out.println("User: selects " + new JSONObject(book).getString("title") + " in the library");
        // Passing the book's JSON to close_webview selects it, and the scan fragment then loads
        // that book's on-device collection, which the next wait watches.
        page.close_webview(book);
        HomeScreenFragment scan = (HomeScreenFragment) home.getFragmentManager().findFragmentById(R.id.fragment_scan);
        AppHost.await(scan::getCollectionSuccessfullyAdded);
        show(host);
        Thread.sleep(1100);
        System.out.println("User: presses Scan, the camera showing " + System.getProperty("craftar.cameraFrame"));
        home.findViewById(R.id.button_scan).performClick();
        // A scan ends either in the content list of the recognised page or in a dialog, so either
        // one ends the wait.
        AppHost.await(() -> host.sent("OnLoadSpecificScreen(BOOKPAGECONTENTLIST") || ShadowDialog.getLatestDialog() != null);
        show(host);

        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE makes this draw real pixels into a bitmap the size of the decor
        // view.
        root.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Counts the toasts already printed and is kept across show() calls, so each toast is printed
     * once; if several appeared since the last call, only the latest text is printed.
     */
    private static int toasts;

    private static void show(AppHost host) throws Exception {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.message_box_title)).getText());
        }
        // Long events, such as a book list in JSON, are cut to 160 characters plus "...". The list
        // is then cleared so that the next call prints only newer events.
        host.events.forEach(e -> System.out.println("Web view: " + (e.length() > 160 ? e.substring(0, 160) + "..." : e)));
        host.events.clear();
        System.out.println("Reports: " + AppHost.server().events());
    }
}
