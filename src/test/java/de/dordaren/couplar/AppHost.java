package de.dordaren.couplar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cloudserver.CloudServer;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplar.events.ICustomEventLibrary;
import de.dordaren.couplar.events.ICustomEventWebViewScreens;
import de.dordaren.couplar.views.HomeScreenView;
import de.dordaren.couplar.views.SplashScreenView;
import de.dordaren.couplarsdk.CouplARSDK;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the start and the tests: the replacement server, a fresh app, the
 * user's answer to the permission request, the passing of time, and a record of what the app
 * sends to its web view.
 */
public final class AppHost {
    public static final Path CATALOG = Paths.get(System.getProperty("couplar.catalog", "stubs/catalog")).toAbsolutePath();
    private static CloudServer server;
    private static int port;

    /** What reached the web view's listeners, one "Method(arg, arg)" line per event. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** Starts the server (again on the same port) and points the app at it. */
    public static synchronized CloudServer server() throws IOException {
        if (server == null) {
            server = CloudServer.start(CATALOG, port);
            port = Integer.parseInt(server.baseUrl().substring(server.baseUrl().lastIndexOf(':') + 1));
            System.setProperty("couplar.baseUrl", server.baseUrl());
            System.setProperty("craftar.cameraFrame", CATALOG.resolve("frame.png").toString());
        }
        return server;
    }

    /** Takes the server away, so that the app is offline. */
    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /** A new app process: the singletons of the last run go, and the web view's events are recorded. */
    public AppHost() throws Exception {
        server();
        for (Class<?> type : new Class<?>[]{CouplARSDK.class, GlobalEventEmitter.class, SharedPreferencesManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICustomEventWebViewScreens.class, ICustomEventLibrary.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    events.add(method.getName() + "(" + (args == null ? "" : String.join(", ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new))) + ")");
                    return null;
                });
        GlobalEventEmitter.getInstance().add_WebViewScreensEventListener((ICustomEventWebViewScreens) recorder);
        GlobalEventEmitter.getInstance().add_CustomEventLibraryEventListener((ICustomEventLibrary) recorder);
    }

    /** Lets the main looper and the clock run until done, for at most ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Whether an event starting with this text has reached the web view. */
    public boolean sent(String start) {
        return events.stream().anyMatch(e -> e.startsWith(start));
    }

    /** Starts the launcher activity, grants what it asks for as a user would, and returns it. */
    public static ActivityController<SplashScreenView> launch(boolean grant) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenView.class);
        ActivityController<SplashScreenView> splash = Robolectric.buildActivity(SplashScreenView.class, intent).setup();
        String[] asked = shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? 0 : -1);
        splash.get().onRequestPermissionsResult(3, asked, results);
        return splash;
    }

    /** Runs the splash screen until it opens the home screen, and starts that. */
    public static HomeScreenView home(ActivityController<SplashScreenView> splash) {
        Intent[] next = new Intent[1];
        await(() -> {
            for (Intent i; next[0] == null && (i = shadowOf(splash.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(HomeScreenView.class.getName())) next[0] = i;
            }
            return next[0] != null;
        });
        return Robolectric.buildActivity(HomeScreenView.class, next[0]).setup().get();
    }

    /** The bridge the page calls, as the web view holds it. */
    public static WebAppInterface bridge(Activity home) {
        WebView webView = home.findViewById(R.id.webview_webviewfragment);
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

}
