/*
 * Checks, through the web view bridge and the events the app sends back, how the page's start
 * depends on the stored collection, what a book's pages and contents say about downloads, and that
 * a book can be added to and removed from my list. Each test gets a fresh AppHost, which clears
 * the app's singletons and records the web view's events, while all tests share the server started
 * once for the class. arg() waits for an event and returns what follows the given prefix inside
 * its parentheses.
 */
package de.dordaren.couplar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.dordaren.couplar.utils.VipLoginUtils;
import de.dordaren.couplar.views.HomeScreenFragment;
import de.dordaren.couplar.views.HomeScreenView;
import de.dordaren.couplar.views.SplashScreenView;
import de.dordaren.couplarsdk.models.Book;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 7 and 11: the web view's start, a book's pages and contents, and my list. */
@RunWith(RobolectricTestRunner.class)
public class BookFlowTest {

    private AppHost host;

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.server();
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @Test
    public void oneBookIsSelectedOnLoad() throws Exception {
        // Repeats the splash-to-home wait of AppHost.home but stops before HomeScreenView is
        // built, so the stored book list can be cut down first. next is a one-element array
        // because the lambda can't assign a local.
        ActivityController<SplashScreenView> splash = AppHost.launch(true);
        Intent[] next = new Intent[1];
        AppHost.await(() -> {
            for (Intent i; next[0] == null && (i = shadowOf(splash.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(HomeScreenView.class.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        // a collection of one book, stored as the splash stores the collection
        List<Book> books = new Gson().fromJson(SharedPreferencesManager.getInstance().getBookList(app()), new TypeToken<List<Book>>() {}.getType());
        // Leaves only book-1, so the home screen finds a collection of exactly one book.
        books.removeIf(b -> !b.getId().equals("book-1"));
        SharedPreferencesManager.getInstance().setBookList(app(), books);
        HomeScreenView home = Robolectric.buildActivity(HomeScreenView.class, next[0]).setup().get();

        // With one book the app chooses it by itself: it sends the book's id and loads an
        // on-device collection named after the book, and it never shows the library.
        AppHost.bridge(home).on_webview_load();
        HomeScreenFragment scan = (HomeScreenFragment) home.getFragmentManager().findFragmentById(R.id.fragment_scan);
        AppHost.await(scan::getCollectionSuccessfullyAdded);
        assertTrue(host.sent("OnNewBookIdSet(book-1)"));
        assertEquals("book-1", scan.getCraftAROnDeviceCollection().getName());
        assertFalse(host.sent("OnLoadSpecificScreen(LIBRARY"));
    }

    @Test
    public void severalBooksWithNoneSelectedShowTheLibrary() throws Exception {
        AppHost.bridge(AppHost.home(AppHost.launch(true))).on_webview_load();
        AppHost.await(() -> host.sent("OnLoadSpecificScreen(LIBRARY"));
        // The order is fixed: the language code comes first and the book list second. The indexes
        // hold because the fresh AppHost has recorded nothing earlier.
        assertTrue(host.events.get(0).startsWith("OnLanguageCodeUpdate("));
        assertTrue(host.events.get(1).startsWith("OnNewBookListSet(") && host.events.get(1).contains("book-2"));
        assertFalse(host.sent("OnNewBookIdSet"));
    }

    @Test
    public void pagesAndContentsKeepDownloadableOnlyForNativeAndLocalTypes() throws Exception {
        WebAppInterface page = AppHost.bridge(AppHost.home(AppHost.launch(true)));
        page.get_book_pages(new JSONArray(SharedPreferencesManager.getInstance().getBookList(app())).get(0).toString());
        JSONArray pages = new JSONArray(arg("OnNewBookPageListSet("));
        // The TreeMap keeps the types sorted, so its toString below has a fixed order; when a type
        // appears again, its flag is overwritten by the later value.
        Map<String, Boolean> downloadable = new TreeMap<>();
        for (int p = 0; p < pages.length(); p++) {
            page.get_book_page_content(pages.get(p).toString());
            // The content list event carries the page id before the array, so the prefix includes
            // the id and ", " and matches only this page's answer.
            JSONArray contents = new JSONArray(arg("OnNewBookPageContentListSet(" + pages.getJSONObject(p).getString("id") + ", "));
            for (int c = 0; c < contents.length(); c++) {
                downloadable.put(contents.getJSONObject(c).getString("contentType"), contents.getJSONObject(c).getBoolean("isDownloadable"));
            }
        }
        // the catalog marks web.document downloadable too
        assertEquals("{web=false, web.audio=false, web.audio.native=true, web.document=false, web.document.native=true, "
                + "web.local=true, web.map.position=false, web.video=false, web.video.native=true}", downloadable.toString());
    }

    @Test
    public void myListAddThenRemove() throws Exception {
        WebAppInterface page = AppHost.bridge(AppHost.home(AppHost.launch(true)));
        String book = new JSONArray(SharedPreferencesManager.getInstance().getBookList(app())).get(0).toString();
        // Each change is confirmed by a toast, and membership is read back by reloading the
        // collection.
        page.add_book_to_list(book);
        assertEquals(app().getString(R.string.added_to_list_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("book-1"), inMyList());
        page.remove_book_from_list(book);
        assertEquals(app().getString(R.string.removed_from_list_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), inMyList());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The arguments of the recorded event that starts with the prefix, once it came. */
    private String arg(String prefix) {
        AppHost.await(() -> host.sent(prefix));
        String event = host.events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
        // Drops the prefix and the closing parenthesis: "OnNewBookPageListSet([...])" with the
        // prefix "OnNewBookPageListSet(" gives "[...]". The first matching event wins, so callers
        // clear old events when the same event may arrive again.
        return event.substring(prefix.length(), event.length() - 1);
    }

    /** The ids of the books the next load of the collection marks as in my list, as the page gets them. */
    private List<String> inMyList() throws Exception {
        // Cleared first because arg() returns the first match, and an earlier OnNewBookListSet
        // would otherwise be read.
        host.events.clear();
        // Reloading the collection by its key sends the page the book list again, with each book's
        // isInMyList flag.
        VipLoginUtils.loadCouplePackagesToWebview(app(), CouplArConstants.COLLECTION_KEY);
        JSONArray books = new JSONArray(arg("OnNewBookListSet("));
        List<String> ids = new ArrayList<>();
        for (int b = 0; b < books.length(); b++) {
            if (books.getJSONObject(b).getBoolean("isInMyList")) ids.add(books.getJSONObject(b).getString("id"));
        }
        return ids;
    }
}
