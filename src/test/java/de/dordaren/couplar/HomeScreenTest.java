/*
 * Robolectric tests that drive the home screen through taps on its bottom-sheet buttons, back
 * presses, the how-to dialog timer, the VIP login and logout bridge calls, and the connectivity
 * broadcast. Each test makes a fresh AppHost and launches through it to the home screen. It then
 * checks what the app sent toward the web view by looking for strings such as
 * "OnLoadSpecificScreen(LIBRARY," in the host's events list. The main looper is idled by hand
 * after clicks so that posted work runs before the asserts. Tests that stop the shared server
 * start it again in a finally block.
 */
package de.dordaren.couplar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import de.dordaren.couplar.views.HomeScreenView;
import de.dordaren.couplar.views.SplashScreenView;
import de.dordaren.couplar.views.VipLoginView;

import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3, 15 and 16: the home screen, its buttons, the VIP login and logout, the network receiver. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Application context used to resolve the string resources that the asserts compare against.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the main looper, so that fake time can be run forward with idle and idleFor.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @BeforeClass
    public static void serve() throws Exception {
        // Makes sure the shared server is up before any test of the class runs; the same call
        // brings it back after stopServer.
        AppHost.server();
    }

    @Test
    public void buttonsOpenTheirScreensAndTheMenuPressesToggle() throws Exception {
        AppHost host = new AppHost();
        HomeScreenView home = AppHost.home(AppHost.launch(true));
        // Behaviour of the bottom sheet whose state each button is expected to change.
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(home.findViewById(R.id.fragment_homescreen_bottomsheet));
        int[] buttons = {R.id.button_library, R.id.button_bookmark, R.id.button_menu};
        String[] screens = {"LIBRARY", "BOOKMARKS", "MENU"};
        for (int i = 0; i < buttons.length; i++) {
            // Collapsing first makes each click a first press, so an expanded state afterwards can
            // only come from this button and not from an earlier one.
            sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            looper.idle();
            home.findViewById(buttons[i]).performClick();
            looper.idle();
            // The trailing comma ends the screen-name argument, so the prefix cannot match a
            // longer screen name.
            assertTrue(screens[i], host.sent("OnLoadSpecificScreen(" + screens[i] + ","));
            assertEquals(screens[i], BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        }
        // With no VIP login active, the last menu the page received must list every catalogue item
        // except the login entry, in catalogue order.
        assertEquals(menuNamesWithoutLogin(), menuNames(host));

        host.events.clear();
        // The menu was the last screen opened, so a second press on its button toggles back
        // instead of loading it again.
        home.findViewById(R.id.button_menu).performClick();
        assertTrue(host.sent("OnPreviousScreen"));

        // dragging the sheet before any book is chosen leaves the web view's screen as it is
        host.events.clear();
        // setState refuses STATE_DRAGGING, so the internal setter is reached by reflection to
        // imitate a user drag.
        Method drag = BottomSheetBehavior.class.getDeclaredMethod("setStateInternal", int.class);
        drag.setAccessible(true);
        drag.invoke(sheet, BottomSheetBehavior.STATE_DRAGGING);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void howToDialogComesAfter15sOnLaterOpensOnly() throws Exception {
        new AppHost();
        AppHost.home(AppHost.launch(true));
        // On the first open, twenty seconds of fake time pass without any dialog appearing.
        looper.idleFor(Duration.ofSeconds(20));
        assertNull(ShadowDialog.getLatestDialog());

        // The first open ends as the app ends it once a book is loaded; then the app starts again.
        SharedPreferencesManager.getInstance().setFirstTimeAppOpen(app);
        new AppHost();
        // A launcher intent, so the splash screen starts the way it does from the home launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreenView.class);
        AppHost.home(Robolectric.buildActivity(SplashScreenView.class, launcher).setup());
        // 14 900 ms is just short of the 15 s delay; the next 100 ms brings the total to exactly
        // 15 000 ms, and the dialog must appear then.
        looper.idleFor(Duration.ofMillis(14_900));
        assertNull(ShadowDialog.getLatestDialog());
        looper.idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title text identifies the dialog as the message box and not some other dialog.
        assertEquals(app.getString(R.string.message_box_title), ((TextView) dialog.findViewById(R.id.message_box_title)).getText().toString());
    }

    @Test
    public void backGoesBackInTheSheetAndTwiceExitsWhenCollapsed() throws Exception {
        AppHost host = new AppHost();
        HomeScreenView home = AppHost.home(AppHost.launch(true));
        // Opening the library expands the sheet; back must then go one screen back inside the
        // sheet instead of leaving.
        home.findViewById(R.id.button_library).performClick();
        looper.idle();
        host.events.clear();
        home.onBackPressed();
        assertTrue(host.sent("OnPreviousScreen"));

        // With the sheet collapsed, back reaches the exit path: the first press only shows the
        // exit toast.
        BottomSheetBehavior.from(home.findViewById(R.id.fragment_homescreen_bottomsheet)).setState(BottomSheetBehavior.STATE_COLLAPSED);
        looper.idle();
        home.onBackPressed();
        assertEquals(app.getString(R.string.app_exit_message), ShadowToast.getTextOfLatestToast());
        // Turns System.exit into a SecurityException that carries the status, so the second back
        // press can be observed without ending the test JVM. checkPermission allows everything
        // else, including removing this manager again in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            home.onBackPressed();
            // Reaching this line means the second back press did not try to exit.
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removing the manager keeps later tests from having their exits blocked.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void vipLoginRefusesAWrongPassword() throws Exception {
        new AppHost();
        HomeScreenView home = AppHost.home(AppHost.launch(true));
        // Passing the login menu label makes the bridge open the login screen instead of logging
        // in directly.
        AppHost.bridge(home).vip_login(app.getString(R.string.menu_login));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(VipLoginView.class.getName(), next.getComponent().getClassName());
        // Builds the login activity from the exact intent that the home screen started.
        VipLoginView login = Robolectric.buildActivity(VipLoginView.class, next).setup().get();

        ((TextView) login.findViewById(R.id.edit_text_password)).setText("wrong");
        login.findViewById(R.id.btn_confirm).performClick();

        assertEquals(app.getString(R.string.vip_login_invalid_password_message), ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPreferencesManager.getInstance().getVipLoginActive(app));
        // A wrong password keeps the login screen open so the user can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutReloadsTheCollectionAndRebuildsTheMenu() throws Exception {
        AppHost host = new AppHost();
        // No VIP login is made here: the password rule stays in force, and logout runs without one.
        HomeScreenView home = AppHost.home(AppHost.launch(true));
        looper.idle();
        host.events.clear();

        // Passing the logout label runs the logout path even though no login was made.
        AppHost.bridge(home).vip_login(app.getString(R.string.menu_logout));

        // Logout is done only when both the reloaded book list and the rebuilt menu have reached
        // the page.
        AppHost.await(() -> host.sent("OnNewBookListSet") && host.sent("OnSetMenuDynamic"));
        assertFalse(SharedPreferencesManager.getInstance().getVipLoginActive(app));
        assertEquals(app.getString(R.string.vip_logout_successfull), ShadowToast.getTextOfLatestToast());
        assertEquals(menuNamesWithoutLogin(), menuNames(host));
    }

    @Test
    public void connectivityChangeSendsTheBooksOnlyWhenThereAreAny() throws Exception {
        AppHost host = new AppHost();
        AppHost.home(AppHost.launch(true));
        looper.idle();
        host.events.clear();

        // The connectivity broadcast is sent by its action string, and the home screen's receiver
        // reacts to it.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHost.await(() -> host.sent("OnNewBookListSet"));
        // The sent list must be a non-empty array of book objects, not an empty array.
        assertTrue(host.sent("OnNewBookListSet([{\"barriers\""));

        // Offline with nothing stored, the list shown is kept.
        host.events.clear();
        // With the server stopped, the reload has no books to fetch.
        AppHost.stopServer();
        try {
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            // About one second in total of alternating fake main-thread time (10 × 100 ms) and
            // real sleeps (10 × 50 ms), so that both background work and posted callbacks get a
            // chance to send something.
            for (int i = 0; i < 10; i++) {
                looper.idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertFalse(host.sent("OnNewBookListSet"));
        } finally {
            // Restarts the server even when the assert fails, so the following tests find it
            // running.
            AppHost.server();
        }
    }

    /**
     * Resolves each menu item resource in catalogue order and drops only the login entry; the
     * Integer is unboxed for the comparison.
     */
    private List<String> menuNamesWithoutLogin() {
        List<String> names = new ArrayList<>();
        for (Integer item : CouplArConstants.MenuItems.menuItems) {
            if (item != R.string.menu_login) names.add(app.getString(item));
        }
        return names;
    }

    private static List<String> menuNames(AppHost host) throws Exception {
        // reduce keeps the last match, so this is the latest menu sent; get throws if no menu was
        // sent at all.
        String event = host.events.stream().filter(e -> e.startsWith("OnSetMenuDynamic(")).reduce((a, b) -> b).get();
        // Strips the event name and its closing parenthesis, leaving the JSON array that was
        // passed to the page.
        JSONArray menu = new JSONArray(event.substring("OnSetMenuDynamic(".length(), event.length() - 1));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.length(); i++) names.add(menu.getJSONObject(i).getString("name"));
        return names;
    }
}
