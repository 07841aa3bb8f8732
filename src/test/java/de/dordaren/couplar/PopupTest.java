/*
 * Tests that act as the page by calling WebAppInterface methods directly, then read back what the
 * app sends: the host's recorded events, the WebView's last evaluated JavaScript, the database and
 * files, and the activities started. Before each test, a fresh host launches the home screen,
 * reports the web view as loaded, and waits until the library screen is sent. Popups arrive as an
 * OnShowDialog event whose JSON holds a title, text and buttons. press imitates a tap by invoking,
 * through reflection, the bridge method a button names with the button's params. Expected page
 * texts are read from the catalogue files under AppHost.CATALOG.
 */
package de.dordaren.couplar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.MailTo;
import android.webkit.WebView;

import com.google.gson.Gson;

import cloudserver.CloudServer;
import de.dordaren.couplar.views.HomeScreenFragment;
import de.dordaren.couplar.views.HomeScreenView;
import de.dordaren.couplar.views.SplashScreenView;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.db.CouplARDBHandler;
import de.dordaren.couplarsdk.models.Barrier;
import de.dordaren.couplarsdk.models.Book;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: what the page asks of the app through its bridge, and the popups it shows (jobs 10, 12, 13, 14). */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    /**
     * host, home and page are replaced for every test by openLibrary, so no test sees another's
     * events.
     */
    private AppHost host;
    private HomeScreenView home;
    private WebAppInterface page;

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.server();
    }

    @Before
    public void openLibrary() throws Exception {
        host = new AppHost();
        home = AppHost.home(AppHost.launch(true));
        page = AppHost.bridge(home);
        // Reporting the web view as loaded is what makes the app send the library screen that the
        // wait below expects.
        page.on_webview_load();
        AppHost.await(() -> host.sent("OnLoadSpecificScreen(LIBRARY"));
    }

    @Test
    public void downloadAsksWithTheSizeThenStoresTheContent() throws Exception {
        // book-1 as the app stored it from the server, so the download request carries the app's
        // own data.
        JSONObject book = byId(new JSONArray(SharedPreferencesManager.getInstance().getBookList(home)), "book-1");
        page.get_book_pages(book.toString());
        AppHost.await(() -> host.sent("OnNewBookPageListSet("));
        // arg drops the event name, leaving the page list as JSON, from which page-1-2 is taken.
        JSONObject bookPage = byId(new JSONArray(arg("OnNewBookPageListSet(")), "page-1-2");
        page.get_book_page_content(bookPage.toString());
        AppHost.await(() -> host.sent("OnNewBookPageContentListSet(page-1-2"));
        JSONObject content = byId(new JSONArray(arg("OnNewBookPageContentListSet(page-1-2, ")), "content-1-2-audio");
        // the sample file is under 1 KB; a bigger size shows in the popup
        content.getJSONArray("fileBundle").getJSONObject(0).put("fileSize", 5000);
        // The book is cut down to this one page holding only this content, so the download covers
        // exactly one item.
        book.put("pages", new JSONArray().put(bookPage.put("contents", new JSONArray().put(content))));

        page.download_content(book.toString());
        JSONObject popup = popup();
        // The expected 4 matches 5000 bytes divided by 1024 with the fraction dropped.
        assertEquals(home.getString(R.string.popup_download_text, 4L), popup.getString("text"));
        // Counts the server reports seen so far, so the check at the end looks only at reports
        // made by this download.
        int reports = AppHost.server().events().size();
        press(popup.getJSONArray("buttons").getJSONObject(0));
        String status = "OnDownloadStatusChanged(book-1, page-1-2, content-1-2-audio, ";
        // Waits for both the final DOWNLOADED status and the stored toast, since they can arrive
        // in either order.
        AppHost.await(() -> host.events.contains(status + CouplArConstants.DownloadStatuses.DOWNLOADED + ")")
                && home.getString(R.string.stored_message).equals(ShadowToast.getTextOfLatestToast()));
        int progress = host.events.indexOf(status + CouplArConstants.DownloadStatuses.INPROGRESSDOWNLOADED + ")");
        // The in-progress status must have been sent, and before the downloaded one.
        assertTrue(progress >= 0 && progress < host.events.indexOf(status + CouplArConstants.DownloadStatuses.DOWNLOADED + ")"));
        CloudServer server = AppHost.server();
        // skip(reports) leaves out earlier reports, so a store report from another run cannot
        // satisfy the check.
        AppHost.await(() -> server.events().stream().skip(reports)
                .anyMatch(e -> e.contains("\"event\":\"store\"") && e.contains("\"contentKey\":\"content-1-2-audio\"")));
    }

    /**
     * The current book is book-1 with book-2's SCAN barrier added (stored as the selection, since
     * selecting a book in the library keeps the list's copy), so that cancelling the licence goes
     * on to the scan barrier.
     */
    @Test
    public void licenceBarrierAskedResolvedOrSkipped() throws Exception {
        JSONArray books = new JSONArray(SharedPreferencesManager.getInstance().getBookList(home));
        JSONObject book = byId(books, "book-1");
        // The licence barrier is book-1's first barrier, so its text is what the first popup must
        // show.
        JSONObject licence = book.getJSONArray("barriers").getJSONObject(0);
        // put returns the barrier itself, so book-2's SCAN barrier, re-pointed at book-1, is
        // appended to book-1's list in one step.
        book.getJSONArray("barriers").put(byId(books, "book-2").getJSONArray("barriers").getJSONObject(0).put("bookRefId", "book-1"));
        SharedPreferencesManager.getInstance().setCurrentSelectedBook(home, new Gson().fromJson(book.toString(), Book.class));

        page.check_barriers(book.toString());
        JSONObject popup = popup();
        assertEquals(licence.getString("barrierText"), popup.getString("text"));
        JSONArray buttons = popup.getJSONArray("buttons");
        // The second button cancels the licence, and the app goes on to the next barrier, the scan
        // one.
        press(buttons.getJSONObject(1));
        assertEquals(home.getString(R.string.popup_scan_title), popup().getString("title"));

        // The first button of the licence popup, kept from before, resolves the licence even after
        // the scan popup has been shown.
        press(buttons.getJSONObject(0));
        WebView webView = home.findViewById(R.id.webview_webviewfragment);
        // The resolved status reaches the page only as JavaScript, so the test waits on the
        // WebView's last evaluated script.
        AppHost.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("SET_CURRENT_BOOK_BARRIERS_RESOLVED_STATUS"));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"book-1\"") && js.contains("\"LICENSE\""));
        try (CouplARDBHandler db = new CouplARDBHandler(home)) {
            Barrier barrier = db.getBarriersByBookRefId("book-1").get(0);
            assertEquals("LICENSE", barrier.getBarrierType());
            assertTrue(barrier.getResolved());
        }
    }

    @Test
    public void clearCacheAsksThenDeletesEverythingAndRestarts() throws Exception {
        // Selecting book-1 makes the scan fragment load its collection and store its package
        // files.
        page.close_webview(byId(new JSONArray(SharedPreferencesManager.getInstance().getBookList(home)), "book-1").toString());
        HomeScreenFragment scan = (HomeScreenFragment) home.getFragmentManager().findFragmentById(R.id.fragment_scan);
        AppHost.await(scan::getCollectionSuccessfullyAdded);
        File zipDir = CouplARSDK.getInstance().couplARFileHandler.getCouplePackageDir(home, "book-1", true);
        // The package directory must hold files before the cache is cleared, or its removal would
        // prove nothing.
        assertTrue(zipDir.list().length > 0);

        page.clear_app_cache();
        JSONObject confirm = popup().getJSONArray("buttons").getJSONObject(0);
        // The confirm button names the bridge function that does the clearing; press calls it like
        // a tap would.
        assertEquals("process_clear_cache", confirm.getString("function"));
        // The database handle is opened before the press, so the same handle shows the packages
        // first present and then gone.
        try (CouplARDBHandler db = new CouplARDBHandler(home)) {
            assertFalse(db.getCouplePackages(List.of("book-1")).isEmpty());
            press(confirm);
            assertTrue(db.getCouplePackages(List.of("book-1")).isEmpty());
        }
        assertFalse(zipDir.exists());
        assertNull(SharedPreferencesManager.getInstance().getCurrentSelectedBook(home));
        // After clearing, home finishes and the splash screen is started, restarting the app.
        assertTrue(home.isFinishing());
        assertEquals(SplashScreenView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuPagesShowTheirTextOrWriteAMail() throws Exception {
        page.get_page_data("{\"page\":\"aboutUs\"}");
        WebView webView = home.findViewById(R.id.webview_webviewfragment);
        AppHost.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("SET_MENU_PAGE_DATA_DYNAMIC"));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // "pageData:" is 9 characters long, so the substring runs from just after it to the last
        // ",keyName:", giving the page JSON alone.
        JSONObject pageData = new JSONObject(js.substring(js.indexOf("pageData:") + 9, js.lastIndexOf(",keyName:")));
        assertEquals(catalogPage("aboutUs").getString("text"), pageData.getString("text"));
        assertTrue(js.endsWith(",keyName:\"aboutUs\"})"));
        // a page the server doesn't have sends the page nothing
        page.get_page_data("{\"page\":\"missing\"}");
        long end = System.currentTimeMillis() + 1000;
        // await is used here as a one-second real-time pause; afterwards the last script must
        // still be the aboutUs one.
        AppHost.await(() -> System.currentTimeMillis() > end);
        assertEquals(js, shadowOf(webView).getLastEvaluatedJavascript());

        page.get_page_data("{\"page\":\"contact\"}");
        Intent[] mail = new Intent[1];
        // The lambda cannot assign a local variable, so the first started activity is kept in a
        // one-element array. The short-circuit stops further calls once it is found, because
        // getNextStartedActivity consumes what it returns.
        AppHost.await(() -> mail[0] != null || (mail[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, mail[0].getAction());
        // The mail address and subject must come from the contact page in the catalogue.
        MailTo mailTo = MailTo.parse(mail[0].getDataString());
        assertEquals(catalogPage("contact").getString("email"), mailTo.getTo());
        assertEquals(catalogPage("contact").getString("subject"), mailTo.getSubject());
    }

    /**
     * Linear search by the "id" field; a missing id fails the test with an AssertionError.
     */
    private static JSONObject byId(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        }
        throw new AssertionError("no " + id);
    }

    /** The argument text of the last recorded event that starts with this prefix. */
    private String arg(String prefix) {
        for (int i = host.events.size() - 1; i >= 0; i--) {
            String e = host.events.get(i);
            // Drops the prefix and the closing parenthesis that ends every recorded event.
            if (e.startsWith(prefix)) return e.substring(prefix.length(), e.length() - 1);
        }
        throw new AssertionError("not sent: " + prefix);
    }

    /** The last popup sent to the page's OPEN_DIALOG. */
    private JSONObject popup() throws Exception {
        return new JSONObject(arg("OnShowDialog("));
    }

    /** What the page does when a popup button naming a bridge function is tapped. */
    private void press(JSONObject button) throws Exception {
        WebAppInterface.class.getMethod(button.getString("function"), String.class).invoke(page, button.getString("params"));
    }

    private static JSONObject catalogPage(String name) throws Exception {
        // Each catalogue page is a JSON file under pages/, and the expected values are in its
        // "content" object.
        return new JSONObject(Files.readString(AppHost.CATALOG.resolve("pages/" + name + ".json"))).getJSONObject("content");
    }
}
