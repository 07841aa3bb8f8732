/*
 * Tests selecting book-2 and scanning with it. Before each test, a fresh host opens the library
 * and selects book-2 through the bridge. It waits until the scan fragment reports its collection
 * added, then records how many server reports exist, so that reported looks only at later ones.
 * The frame the scanner sees is a file named by a camera-frame system property. Tests point it at
 * a page image, at a page of another book, or at a missing file, and restoreFrame points it back
 * after each test. Scans start through clickScan, which waits out the scan button's guard time.
 */
package de.dordaren.couplar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import de.dordaren.couplar.views.HomeScreenFragment;
import de.dordaren.couplar.views.HomeScreenView;
import de.dordaren.couplarsdk.access.db.CouplARDBHandler;
import de.dordaren.couplarsdk.models.Book;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6: a user selects book-2 in the library and scans with it (jobs 5 and 6). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private AppHost host;
    private HomeScreenView home;
    private HomeScreenFragment scan;
    private int reports;

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.server();
    }

    @Before
    public void selectBook() throws Exception {
        host = new AppHost();
        home = AppHost.home(AppHost.launch(true));
        WebAppInterface page = AppHost.bridge(home);
        page.on_webview_load();
        AppHost.await(() -> host.sent("OnLoadSpecificScreen(LIBRARY"));
        JSONArray books = new JSONArray(SharedPreferencesManager.getInstance().getBookList(home));
        for (int i = 0; i < books.length(); i++) {
            // getString on an array element gives the book object as JSON text, which is what
            // close_webview takes.
            if (books.getJSONObject(i).getString("id").equals("book-2")) page.close_webview(books.getString(i));
        }
        scan = (HomeScreenFragment) home.getFragmentManager().findFragmentById(R.id.fragment_scan);
        AppHost.await(scan::getCollectionSuccessfullyAdded);
        // Reports made while selecting the book are left out of every later check.
        reports = AppHost.server().events().size();
    }

    @After
    public void restoreFrame() {
        // Points the frame back at the default page, so a test that changed it leaves nothing for
        // the next one.
        System.setProperty("craftar.cameraFrame", AppHost.CATALOG.resolve("frame.png").toString());
    }

    @Test
    public void selectingABookStoresItAndLoadsItsCollection() {
        Book stored = new Gson().fromJson(SharedPreferencesManager.getInstance().getCurrentSelectedBook(home), Book.class);
        assertEquals("book-2", stored.getId());
        assertEquals(stored.getTitle(), ((TextView) home.findViewById(R.id.bottomsheet_title_webviewfragment)).getText().toString());
        try (CouplARDBHandler db = new CouplARDBHandler(home)) {
            // Selecting the book stores exactly one package for it, together with its SCAN
            // barrier.
            assertEquals(1, db.getCouplePackages(List.of("book-2")).size());
            assertEquals("SCAN", db.getBarriersByBookRefId("book-2").get(0).getBarrierType());
        }
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(home.findViewById(R.id.fragment_homescreen_bottomsheet)).getState());
        assertEquals("book-2", scan.getCraftAROnDeviceCollection().getName());
    }

    @Test
    public void scanningAPageOpensItsContentsAndResolvesTheScanBarrier() throws Exception {
        Path frame = Files.createTempFile("frame", ".png");
        frame.toFile().deleteOnExit();
        // Takes the image of page-2-1 out of book-2's package, so the scanner is shown a page that
        // its collection contains.
        try (ZipFile zip = new ZipFile(AppHost.CATALOG.resolve("files/book-2.zip").toFile())) {
            Files.copy(zip.getInputStream(zip.getEntry("page-2-1.png")), frame, StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("craftar.cameraFrame", frame.toString());
        clickScan();
        // Waits for both the content screen sent to the page and the server's scan report for that
        // page.
        AppHost.await(() -> host.sent("OnLoadSpecificScreen(BOOKPAGECONTENTLIST") && reported("scan", "page-2-1"));
        assertTrue(host.events.contains("OnLoadSpecificScreen(BOOKPAGECONTENTLIST, page-2-1)"));
        // Finding the page also resolves book-2's SCAN barrier and tells the page so.
        assertTrue(host.events.contains("OnUpdateBarrierInWebview(book-2, SCAN)"));
        try (CouplARDBHandler db = new CouplARDBHandler(home)) {
            assertTrue(db.getBarriersByBookRefId("book-2").get(0).getResolved());
        }
    }

    /** No match (the frame is a page of book-1), then a failed search (no frame at all). */
    @Test
    public void scanWithoutResultShowsTheHelpDialog() throws Exception {
        clickScan();
        // The default frame shows a page of book-1, which is not in book-2's collection, so the
        // help dialog is expected.
        Dialog help = awaitHelp(null);
        assertFalse(host.sent("OnLoadSpecificScreen(BOOKPAGECONTENTLIST") || reported("scan", "page-1-1"));
        // The second help option closes the dialog and takes the page to book-2's overview.
        help.findViewById(R.id.help_message_opt_2).performClick();
        assertFalse(help.isShowing());
        assertTrue(host.events.contains("OnLoadSpecificScreen(BOOKOVERVIEW, book-2)"));

        // A missing file gives no frame at all, so the search itself fails.
        System.setProperty("craftar.cameraFrame", AppHost.CATALOG.resolve("no-such-frame.png").toString());
        clickScan();
        // Passing the first dialog makes the wait hold out for a new one, not the one still
        // recorded as latest.
        Dialog failed = awaitHelp(help);
        failed.findViewById(R.id.help_message_opt_3).performClick();
        Dialog howTo = ShadowDialog.getLatestDialog();
        // The third option opens a separate how-to message box on top of the help dialog.
        assertNotSame(failed, howTo);
        assertEquals(home.getString(R.string.message_box_title), ((TextView) howTo.findViewById(R.id.message_box_title)).getText().toString());
    }

    /** The scan button ignores clicks within 1 s (real clock) of the last one. */
    private void clickScan() throws InterruptedException {
        // 1100 ms of real sleep is more than the 1 s guard, so each click counts even right after
        // the setup or an earlier scan.
        Thread.sleep(1100);
        home.findViewById(R.id.button_scan).performClick();
    }

    private Dialog awaitHelp(Dialog before) {
        AppHost.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog that has the second help option view is taken to be the help dialog, not
            // the how-to message box.
            return d != null && d != before && d.isShowing() && d.findViewById(R.id.help_message_opt_2) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private boolean reported(String event, String coupleKey) {
        try {
            List<String> all = AppHost.server().events();
            // Only reports after the count taken in setup are checked.
            for (String e : all.subList(reports, all.size())) {
                JSONObject report = new JSONObject(e);
                if (report.optString("event").equals(event) && report.optString("coupleKey").equals(coupleKey)) return true;
            }
            return false;
        } catch (Exception e) {
            // Parse errors are rethrown unchecked so that this method can be used inside await's
            // lambda.
            throw new IllegalStateException(e);
        }
    }
}
