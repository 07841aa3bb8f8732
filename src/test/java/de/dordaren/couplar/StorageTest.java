/*
 * Robolectric tests that drive the app through its web page bridge as the page would, then check
 * the local database, the content files, toasts, messages sent back to the page and reports that
 * reach the catalog server. Content JSON is never written by hand: bookWith reads the stored book
 * list and asks the bridge for pages and contents, and arg takes each answer from the events the
 * host recorded, so host.events is cleared before each such request. Reports are counted from
 * reportsBefore on, so each test sees only its own. The offline test stops the server and restarts
 * it in finally, so later tests still have it.
 */
package de.dordaren.couplar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cloudserver.CloudServer;

import de.dordaren.couplar.utils.VipLoginUtils;
import de.dordaren.couplar.views.SplashScreenView;
import de.dordaren.couplar.views.contentplayer.audiocontent.ContentPlayerNativeAudioActivity;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.db.CouplARDBHandler;
import de.dordaren.couplarsdk.models.BookPageContent;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9, 10 and 18: bookmarks, downloads and barriers in the local store, and the offline fallback. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Parent-id lists for the database queries: PAGE selects the content rows of page-1-2, and
     * BOOK selects the couples and couple packages of book-1.
     */
    private static final List<String> PAGE = Collections.singletonList("page-1-2");
    private static final List<String> BOOK = Collections.singletonList("book-1");

    private AppHost host;
    private WebAppInterface page;
    private CouplARDBHandler db;
    private CloudServer server;
    /**
     * Size of the server's report list at setup; reports() skips that many entries, so it counts
     * only reports sent during the current test.
     */
    private int reportsBefore;

    @BeforeClass
    public static void serve() throws Exception {
        // This is the same call the offline test makes in its finally block after stopServer, so
        // the server is available before the first launch.
        AppHost.server();
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // page is the bridge of the launched app's home screen, and every content action below
        // calls it as the web page would.
        page = AppHost.bridge(AppHost.home(AppHost.launch(true)));
        db = new CouplARDBHandler(app());
        server = AppHost.server();
        reportsBefore = server.events().size();
    }

    @Test
    public void bookmarkThenUnbookmark() throws Exception {
        page.content_bookmark(bookWith("content-1-2-audio"));
        page.content_bookmark(bookWith("content-1-2-video"));
        // Two bookmark reports are expected, one for each content of page-1-2.
        AppHost.await(() -> toast(R.string.bookmark_message) && reports("bookmark") == 2);
        assertTrue(db.getBookPageContentByParentIds(PAGE).stream().allMatch(BookPageContent::getBookmarked));

        // a barrier of a stored book, updated to resolved, is what the next collection load returns
        page.license_agree(licence().toString());
        assertTrue(licence().getBoolean("isResolved"));

        // With one of the two bookmarks removed, the video row remains and book-1's couple stays.
        page.content_unbookmark(bookWith("content-1-2-audio"));
        AppHost.await(() -> toast(R.string.unbookmark_message));
        assertEquals(1, db.getBookPageContentByParentIds(PAGE).size());
        assertEquals(1, db.getCouplesByParentIds(BOOK).size());
        page.content_unbookmark(bookWith("content-1-2-video"));
        AppHost.await(() -> reports("unBookmark") == 2);
        // Removing the last bookmark deletes the content row, the couple and the couple package,
        // and the barrier reads unresolved again on the next collection load.
        assertTrue(db.getBookPageContentByParentIds(PAGE).isEmpty());
        assertTrue(db.getCouplesByParentIds(BOOK).isEmpty());
        assertTrue(db.getCouplePackages(BOOK).isEmpty());
        assertFalse(licence().getBoolean("isResolved"));
    }

    @Test
    public void storeThenClear() throws Exception {
        // The video is bookmarked before it is stored. After the clear, the video row must remain,
        // bookmarked but no longer stored (checked below), while the audio row, which was only
        // stored, is deleted.
        page.content_bookmark(bookWith("content-1-2-video"));
        File audio = store("content-1-2-audio");
        File video = store("content-1-2-video");
        AppHost.await(() -> reports("store") == 2);
        assertTrue(db.getBookPageContentByParentIds(PAGE).stream().allMatch(BookPageContent::getStored));

        page.clear_content(bookWith("content-1-2-audio"));
        page.clear_content(bookWith("content-1-2-video"));
        assertTrue(toast(R.string.clear_message));
        // Status 0 goes to the page once the video is cleared, where store() waited for status 2
        // after the download.
        assertTrue(host.sent("OnDownloadStatusChanged(book-1, page-1-2, content-1-2-video, 0)"));
        assertFalse(audio.exists() || video.exists());
        List<BookPageContent> rows = db.getBookPageContentByParentIds(PAGE);
        assertEquals(1, rows.size());
        assertEquals("content-1-2-video", rows.get(0).getId());
        assertFalse(rows.get(0).getStored());
        assertTrue(rows.get(0).getBookmarked());
        // File bundles are gone for both contents, including the one that stays bookmarked.
        assertTrue(db.getFileBundlesByParentId("content-1-2-video").isEmpty());
        assertTrue(db.getFileBundlesByParentId("content-1-2-audio").isEmpty());
        AppHost.await(() -> reports("clear") == 2);
    }

    @Test
    public void aContentWithoutAnIconIsBookmarkedStoredAndCleared() throws Exception {
        JSONObject book = new JSONObject(bookWith("content-1-2-video"));
        // bookWith narrows the book to one page and one content, so pages[0].contents[0] is
        // content-1-2-video.
        book.getJSONArray("pages").getJSONObject(0).getJSONArray("contents").getJSONObject(0).remove("iconBundle");
        page.content_bookmark(book.toString());
        AppHost.await(() -> toast(R.string.bookmark_message));
        page.content_unbookmark(book.toString());
        AppHost.await(() -> toast(R.string.unbookmark_message));
        assertTrue(db.getCouplePackages(BOOK).isEmpty());

        File video = store("content-1-2-video", book.toString());
        page.clear_content(book.toString());
        assertTrue(toast(R.string.clear_message));
        assertFalse(video.exists());
        // No row remains because the content was unbookmarked before it was stored, so clearing
        // leaves it neither bookmarked nor stored.
        assertTrue(db.getBookPageContentByParentIds(PAGE).isEmpty());
    }

    @Test
    public void storedContentsServeOfflineAfterRestart() throws Exception {
        // The audio is stored and the video is only bookmarked; only the stored one is expected to
        // survive offline.
        File audio = store("content-1-2-audio");
        page.content_bookmark(bookWith("content-1-2-video"));

        host = new AppHost();
        // A fresh host and a stopped server mean the next launch cannot reach the catalog.
        AppHost.stopServer();
        try {
            // This launches the splash screen with the launcher's main intent, as the system does.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashScreenView.class);
            page = AppHost.bridge(AppHost.home(Robolectric.buildActivity(SplashScreenView.class, launcher).setup()));
            JSONArray books = new JSONArray(SharedPreferencesManager.getInstance().getBookList(app()));
            assertEquals(1, books.length());
            JSONArray pages = pages(books.getJSONObject(0));
            assertEquals(1, pages.length());
            JSONArray contents = contents(pages.getJSONObject(0));
            assertEquals(1, contents.length());
            JSONObject content = contents.getJSONObject(0);
            assertEquals("content-1-2-audio", content.getString("id"));
            // Status 2 is the value store() waits for in OnDownloadStatusChanged. The bookmarked
            // but unstored video is not listed at all.
            assertEquals(2, content.getInt("downloadStatus"));
            assertEquals(1, content.getJSONArray("fileBundle").length());

            page.play_content(content.toString());
            Intent[] next = new Intent[1];
            // next[0] != null is tested first, so once an intent is found, the poll stops taking
            // further ones from the queue.
            AppHost.await(() -> next[0] != null || (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
            assertEquals(ContentPlayerNativeAudioActivity.class.getName(), next[0].getComponent().getClassName());
            // The player must get the path of the file that store() found on disk.
            assertEquals(audio.getAbsolutePath(), next[0].getStringExtra("file_uri"));
        } finally {
            AppHost.server();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static boolean toast(int message) {
        return app().getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /** How many reports of this event the server received during this test. */
    private long reports(String event) {
        // This matches the literal "event":"name" inside each raw JSON body. For example,
        // reports("bookmark") does not count "event":"unBookmark", because the quote before the
        // name must match too.
        return server.events().stream().skip(reportsBefore).filter(e -> e.contains("\"event\":\"" + event + "\"")).count();
    }

    /** Downloads a content as the page does: download_content, then the popup's download button. */
    private File store(String contentId) throws Exception {
        return store(contentId, bookWith(contentId));
    }

    private File store(String contentId, String book) throws Exception {
        // download_content makes the app ask the page to show a dialog. Its first button must name
        // start_downloading, and its params are passed back as the page's button would pass them.
        page.download_content(book);
        JSONObject button = new JSONObject(arg("OnShowDialog(")).getJSONArray("buttons").getJSONObject(0);
        assertEquals("start_downloading", button.getString("function"));
        page.start_downloading(button.getString("params"));
        // The wait ends only when both status 2 for this content has reached the page and the
        // stored toast is showing.
        AppHost.await(() -> host.sent("OnDownloadStatusChanged(book-1, page-1-2, " + contentId + ", 2)") && toast(R.string.stored_message));
        File[] files = CouplARSDK.getInstance().couplARFileHandler.getContentDir(app(), contentId, false).listFiles();
        // Exactly one file is expected in the content's directory, and that file is what the tests
        // later check is deleted or played.
        assertEquals(1, files.length);
        return files[0];
    }

    /** What the page sends for a content action on page-1-2: book-1 narrowed to that page and content. */
    private String bookWith(String contentId) throws Exception {
        JSONObject book = find(new JSONArray(SharedPreferencesManager.getInstance().getBookList(app())), "book-1");
        JSONObject bookPage = find(pages(book), "page-1-2");
        JSONObject content = find(contents(bookPage), contentId);
        // This rebuilds book-1 with pages = [page-1-2 with contents = [the one content]]. The put
        // calls change the freshly parsed objects in place.
        return book.put("pages", new JSONArray().put(bookPage.put("contents", new JSONArray().put(content)))).toString();
    }

    private JSONArray pages(JSONObject book) throws Exception {
        // Clearing first makes arg find the answer to this request, not an earlier
        // OnNewBookPageListSet.
        host.events.clear();
        page.get_book_pages(book.toString());
        return new JSONArray(arg("OnNewBookPageListSet("));
    }

    private JSONArray contents(JSONObject bookPage) throws Exception {
        host.events.clear();
        page.get_book_page_content(bookPage.toString());
        // The prefix includes the page id, so only the content list for this page matches.
        return new JSONArray(arg("OnNewBookPageContentListSet(" + bookPage.getString("id") + ", "));
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        }
        throw new AssertionError(id + " missing");
    }

    private String arg(String prefix) {
        AppHost.await(() -> host.sent(prefix));
        String event = host.events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
        // This strips the prefix and the last character. For example, "OnNewBookListSet([...])"
        // with prefix "OnNewBookListSet(" gives "[...]".
        return event.substring(prefix.length(), event.length() - 1);
    }

    /** book-1's barrier as the next load of the collection sends it to the page. */
    private JSONObject licence() throws Exception {
        // Clearing the events makes arg read this load's book list, not one sent at launch.
        host.events.clear();
        VipLoginUtils.loadCouplePackagesToWebview(app(), CouplArConstants.COLLECTION_KEY);
        return find(new JSONArray(arg("OnNewBookListSet(")), "book-1").getJSONArray("barriers").getJSONObject(0);
    }
}
