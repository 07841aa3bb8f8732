/*
 * Plays every content in the catalog through the web view bridge and checks where each type lands:
 * a player activity, a viewed URI, the calendar dialog, or, for ar, a hidden spinner with nothing
 * started. It then installs a browser and a maps app to check external routing, opens the PDF
 * viewer on the downloaded document and on a non-PDF file, and waits for the server to hold an
 * execute report for every content. Other tests feed in bad calendar and document data, and drive
 * the audio player with Rx time under a TestScheduler.
 */
package de.dordaren.couplar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import cloudserver.CloudServer;

import com.squareup.picasso.PicassoProvider;

import de.dordaren.couplar.views.contentplayer.ContentPlayerNativeDocument;
import de.dordaren.couplar.views.contentplayer.ContentPlayerNativeVideoActivity;
import de.dordaren.couplar.views.contentplayer.ContentPlayerNativeWeb;
import de.dordaren.couplar.views.contentplayer.audiocontent.ContentPlayerNativeAudioActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 8 and 17: play_content of each content type, its players and its execute report. */
@RunWith(RobolectricTestRunner.class)
public class ContentPlayTest {

    /** What playing each type starts while no other app is installed: an activity or the URI it views. */
    private static final Map<String, Object> STARTS = new HashMap<>();

    static {
        // Types missing from this map are handled in the loop: calendar through its dialog, and
        // any other type must be ar.
        STARTS.put("web", "https://www.example.com/"); // chrome: custom tab
        STARTS.put("web.video", ContentPlayerNativeWeb.class); // external, no app for it
        STARTS.put("web.audio", ContentPlayerNativeWeb.class); // internal
        STARTS.put("web.local", ContentPlayerNativeWeb.class);
        STARTS.put("web.document", ContentPlayerNativeDocument.class); // .pdf meta URL
        STARTS.put("web.audio.native", ContentPlayerNativeAudioActivity.class);
        STARTS.put("web.video.native", ContentPlayerNativeVideoActivity.class);
        STARTS.put("web.document.native", ContentPlayerNativeDocument.class);
        STARTS.put("web.map.position", "https://maps.example/?q=52.5163,13.3777"); // no maps app: custom tab
        // The meta fields are percent-encoded into the URI: "@" becomes %40, a space %20 and the
        // comma %2C.
        STARTS.put("email", "mailto:info%40example.com?subject=Sample%20book&body=Hello%2C");
        STARTS.put("call", "tel:+4930123456");
    }

    private AppHost host;
    private WebAppInterface page;

    @BeforeClass
    public static void serve() throws Exception {
        AppHost.server();
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Reaches the home screen's bridge. The loop after this drains the activities the start
        // itself launched, so next() returns only those that the test's play_content calls start.
        page = AppHost.bridge(AppHost.home(AppHost.launch(true)));
        while (shadowOf(app()).getNextStartedActivity() != null) ;
    }

    @Test
    public void eachContentTypeReachesItsPlayer() throws Exception {
        // The server lives for the whole class, so the reports counted here are skipped when the
        // final wait looks for this run's execute reports.
        int reportsBefore = AppHost.server().events().size();
        List<JSONObject> contents = contents();
        // Keeps the intents that started the PDF and audio players, so the document viewer can be
        // opened on each file later.
        Intent pdf = null, audio = null;
        for (JSONObject content : contents) {
            String type = content.getString("contentType");
            // Cleared for each content, so sent("OnHideSpinner") refers to this play only.
            host.events.clear();
            page.play_content(content.toString());
            Object expected = STARTS.get(type);
            if (expected instanceof Class) {
                Intent started = next();
                // An activity type must start exactly that class; if nothing starts, next() fails
                // the test by timing out.
                assertEquals(type, ((Class<?>) expected).getName(), started.getComponent().getClassName());
                // the native players get the downloaded file
                assertEquals(type, expected != ContentPlayerNativeWeb.class, started.hasExtra("file_uri") && new File(started.getStringExtra("file_uri")).isFile());
                if (type.equals("web.document.native")) pdf = started;
                if (type.equals("web.audio.native")) audio = started;
            } else if (expected != null) {
                Intent started = next();
                // A string type must start ACTION_VIEW on exactly that URI. Only types beginning
                // with web carry the custom tab session extra, so email and call open plain mailto
                // and tel intents.
                assertEquals(type, Intent.ACTION_VIEW, started.getAction());
                assertEquals(type, expected, started.getDataString());
                assertEquals(type, type.startsWith("web"), started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
            } else if (type.equals("calendar")) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The calendar first asks in a dialog, and only its positive button starts the
                // ACTION_EDIT intent that carries the event title.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Intent started = next();
                assertEquals(Intent.ACTION_EDIT, started.getAction());
                assertEquals("Reading evening", started.getStringExtra("title"));
            } else {
                assertEquals("ar", type);
                // The ar type starts no activity; idling the main looper lets the hide-spinner
                // event through.
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(host.sent("OnHideSpinner"));
                assertNull(shadowOf(app()).getNextStartedActivity());
            }
        }
        // Pins the catalog at 13 contents, so adding or removing one fails here.
        assertEquals(13, contents.size());

        // with a browser and a maps app installed, external web and positions go to them
        install("com.example.browser");
        install("com.google.android.apps.maps");
        page.play_content(content(contents, "web.video").toString());
        Intent started = next();
        assertEquals("https://www.example.com/video", started.getDataString());
        // With no component, the view intent is left implicit for the installed browser to take.
        assertNull(started.getComponent());
        page.play_content(content(contents, "web.map.position").toString());
        assertEquals("com.google.android.apps.maps", next().getPackage());
        // the PDF viewer opens the downloaded document on its first page of two, and nothing is replayed
        JSONObject document = content(contents, "web.document.native");
        ContentPlayerNativeDocument viewer = Robolectric.buildActivity(ContentPlayerNativeDocument.class, pdf).setup().get();
        // The viewer puts the content's title in its own title, followed by the shown page over
        // the page count.
        AppHost.await(() -> viewer.getTitle().toString().equals(document.optString("title") + " 1 / 2"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(viewer.isFinishing());
        // a downloaded file that is not a PDF takes the error path: the content is played as external web
        Intent notPdf = new Intent(pdf).putExtra("file_uri", audio.getStringExtra("file_uri"));
        ContentPlayerNativeDocument broken = Robolectric.buildActivity(ContentPlayerNativeDocument.class, notPdf).setup().get();
        assertEquals(document.getJSONObject("newMeta").getString("url"), next().getDataString());
        assertTrue(broken.isFinishing());

        CloudServer server = AppHost.server();
        // Each content must have an execute report that uses its id as contentKey. The match is on
        // the JSON text, so it expects no spaces around the colons.
        AppHost.await(() -> contents.stream().allMatch(c -> server.events().stream().skip(reportsBefore).anyMatch(e ->
                e.contains("\"event\":\"execute\"") && e.contains("\"contentKey\":\"" + c.optString("id") + "\""))));
    }

    @Test
    public void contentWithBadDataEndsItsLoading() throws Exception {
        List<JSONObject> contents = contents();
        // a calendar date that doesn't parse still offers the event
        JSONObject calendar = content(contents, "calendar");
        calendar.getJSONObject("newMeta").put("startDate", "tomorrow");
        page.play_content(calendar.toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // a document without a PDF hides the spinner
        JSONObject document = content(contents, "web.document");
        // A document whose url is a local HTML file has no PDF, so it starts nothing, yet the
        // spinner must still be hidden.
        document.getJSONObject("newMeta").put("url", "files/local.html");
        host.events.clear();
        page.play_content(document.toString());
        AppHost.await(() -> host.sent("OnHideSpinner"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void audioPlayerPausesAndJumpsTenSeconds() throws Exception {
        page.play_content(content(contents(), "web.audio.native").toString());
        Intent intent = next();
        // Every media source reports a duration of 60 000 ms with no preparation delay, so the
        // player can run without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestScheduler clock = new TestScheduler();
        // Rx timers on the computation and io schedulers now run on the TestScheduler and advance
        // only through tick(); the reset in finally restores the real schedulers for other tests.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        try {
            ActivityController<ContentPlayerNativeAudioActivity> controller = Robolectric.buildActivity(ContentPlayerNativeAudioActivity.class, intent).setup();
            ContentPlayerNativeAudioActivity player = controller.get();
            ImageView play = player.findViewById(R.id.audio_play_button);
            TextView time = player.findViewById(R.id.durationCounter);
            // The player is already playing after setup, so the first click pauses it and shows
            // the play icon, and the second click resumes it and shows pause.
            play.performClick();
            assertEquals(R.drawable.a2m_ic_play_thin_outline, icon(play));
            play.performClick();
            assertEquals(R.drawable.a2m_ic_pause_thin_outline, icon(play));

            tick(clock, 3);
            assertEquals("00:02", time.getText().toString());
            // Forward moves the shown time up by ten seconds, from 00:02 to 00:12.
            player.findViewById(R.id.audio_jump_forward_button).performClick();
            assertEquals("00:12", time.getText().toString());
            tick(clock, 1);
            player.findViewById(R.id.audio_jump_back_button).performClick();
            assertEquals("00:02", time.getText().toString());
            // closing the player stops its time display
            controller.destroy();
            tick(clock, 2);
            assertEquals("00:02", time.getText().toString());
        } finally {
            RxJavaPlugins.reset();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next activity the app starts, once it does. */
    private static Intent next() {
        Intent[] next = new Intent[1];
        // The check stops early once an intent is held. await calls it once more after its loop
        // and would otherwise take and lose a further started activity.
        AppHost.await(() -> next[0] != null || (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static int icon(ImageView view) {
        // The drawable's source resource id tells which icon the button shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void tick(TestScheduler clock, int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Advancing the Rx clock fires the timers; idling the main looper then runs whatever they
        // left for the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app whose activity views http and https URLs. */
    private static void install(String packageName) {
        ComponentName activity = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Without CATEGORY_DEFAULT the filter would not match an implicit startActivity, so the
        // package would not count as able to view URLs.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private static JSONObject content(List<JSONObject> contents, String type) {
        // get() throws NoSuchElementException when the catalog has no content of that type.
        return contents.stream().filter(c -> c.optString("contentType").equals(type)).findFirst().get();
    }

    /** The contents the page holds after asking for every book's pages and every page's contents. */
    private List<JSONObject> contents() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONArray books = new JSONArray(SharedPreferencesManager.getInstance().getBookList(app()));
        for (int b = 0; b < books.length(); b++) {
            host.events.clear();
            page.get_book_pages(books.get(b).toString());
            JSONArray pages = new JSONArray(arg("OnNewBookPageListSet("));
            for (int p = 0; p < pages.length(); p++) {
                page.get_book_page_content(pages.get(p).toString());
                JSONArray list = new JSONArray(arg("OnNewBookPageContentListSet(" + pages.getJSONObject(p).getString("id") + ", "));
                for (int c = 0; c < list.length(); c++) all.add(list.getJSONObject(c));
            }
        }
        return all;
    }

    private String arg(String prefix) {
        AppHost.await(() -> host.sent(prefix));
        String event = host.events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
        return event.substring(prefix.length(), event.length() - 1);
    }
}
