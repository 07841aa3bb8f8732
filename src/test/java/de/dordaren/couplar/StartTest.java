/*
 * Tests the start from the launcher: the permission request, the collection stored from the
 * server, and the offline fallbacks. Tests either launch through AppHost or build the splash
 * activity with a launcher intent. They check the extras passed on to the home screen, the book
 * list kept by SharedPreferencesManager, and the server's reports. Offline cases stop the shared
 * server and start it again in a finally block.
 */
package de.dordaren.couplar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import de.dordaren.couplar.views.HomeScreenView;
import de.dordaren.couplar.views.SplashScreenView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the start from the launcher, and its offline fallback (job 18). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.server();
    }

    @Test
    public void grantedStartStoresTheCollectionAndOpensHome() throws Exception {
        new AppHost();
        HomeScreenView home = AppHost.home(AppHost.launch(true));

        Bundle extras = home.getIntent().getExtras();
        // The extras tell home that this is the first open and that no book is selected yet.
        assertEquals(true, extras.get("isAppFirstTimeOpen"));
        assertEquals(false, extras.get("isPrintProjectSelected"));
        JSONArray books = new JSONArray(SharedPreferencesManager.getInstance().getBookList(app));
        assertEquals(2, books.length());
        for (int i = 0; i < books.length(); i++) {
            // Books are stored in server order, book-1 then book-2, each under the app's
            // collection key.
            assertEquals("book-" + (i + 1), books.getJSONObject(i).getString("id"));
            assertEquals(CouplArConstants.COLLECTION_KEY, books.getJSONObject(i).getString("parentId"));
        }
        cloudserver.CloudServer server = AppHost.server();
        // Starting the app reports an appStart event to the server.
        AppHost.await(() -> server.events().stream().anyMatch(e -> e.contains("\"event\":\"appStart\"")));
    }

    @Test
    public void deniedPermissionIsAskedAgainUntilDeniedForGood() throws Exception {
        new AppHost();
        ActivityController<SplashScreenView> splash = Robolectric.buildActivity(SplashScreenView.class, launcher()).setup();
        ShadowActivity shadow = shadowOf(splash.get());
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        int[] denied = new int[first.requestedPermissions.length];
        // -1 is the platform's PERMISSION_DENIED value, set for every requested permission.
        Arrays.fill(denied, -1);
        // A rationale of true marks a denial that may still be asked about again.
        for (String permission : first.requestedPermissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);

        splash.get().onRequestPermissionsResult(first.requestCode, first.requestedPermissions, denied);

        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        // A new request object with the same permissions shows that the app asked again.
        assertNotSame(first, again);
        assertArrayEquals(first.requestedPermissions, again.requestedPermissions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Drains every started activity; none may be the home screen while permissions are still
        // being asked for.
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).contains("HomeScreenView"));
        }

        // denied for good, or by the platform: the app goes on without asking again
        for (String permission : first.requestedPermissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        splash.get().onRequestPermissionsResult(again.requestCode, again.requestedPermissions, denied);
        AppHost.home(splash);
        // The last request is still the second one, so no third request was made.
        assertSame(again, shadow.getLastRequestedPermission());
    }

    @Test
    public void offlineWithAnEmptyDatabaseShowsTheNoInternetToast() throws Exception {
        new AppHost();
        // Stopped before the launch, so the first start finds neither the server nor stored books.
        AppHost.stopServer();
        try {
            AppHost.launch(true);
            String noInternet = app.getString(R.string.a2m_alertdialog_no_internet_text);
            AppHost.await(() -> ShadowToast.showedToast(noInternet));
        } finally {
            AppHost.server();
        }
    }

    @Test
    public void offlineStartLoadsTheBooksStoredOnAnEarlierRun() throws Exception {
        new AppHost();
        HomeScreenView first = AppHost.home(AppHost.launch(true));
        // The first book stored on this run, kept as JSON to select it and compare against later.
        String book = new JSONArray(SharedPreferencesManager.getInstance().getBookList(app)).get(0).toString();
        // Selecting the book saves it through the bookmark path and ends the first open.
        AppHost.bridge(first).close_webview(book);
        // Waits until selecting the book has cleared the first-open flag, which makes the next
        // start count as a later run.
        AppHost.await(() -> !SharedPreferencesManager.getInstance().getFirstTimeAppOpen(app));
        shadowOf(Looper.getMainLooper()).idle();

        new AppHost();
        AppHost.stopServer();
        try {
            // The permissions were granted on the first run, so the splash goes straight on.
            HomeScreenView home = AppHost.home(Robolectric.buildActivity(SplashScreenView.class, launcher()).setup());
            JSONArray offline = new JSONArray(SharedPreferencesManager.getInstance().getBookList(app));
            // Offline, only the one selected book is available, taken from what was stored on the
            // first run.
            assertEquals(1, offline.length());
            assertEquals(new org.json.JSONObject(book).getString("id"), offline.getJSONObject(0).getString("id"));
            // With a book stored, home is told that a book is already selected.
            assertEquals(true, home.getIntent().getExtras().get("isPrintProjectSelected"));
            assertFalse(ShadowToast.showedToast(app.getString(R.string.a2m_alertdialog_no_internet_text)));
        } finally {
            AppHost.server();
        }
    }

    /**
     * The same launcher intent the system would send, aimed at the splash screen.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreenView.class);
    }
}
