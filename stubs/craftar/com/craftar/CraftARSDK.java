// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point: holds the camera and the search controller that singleShotSearch uses.
 */
public final class CraftARSDK {

    private static final CraftARSDK INSTANCE = new CraftARSDK();

    private final CraftARCamera camera = new CraftARCamera();
    private CraftARSearchController searchController;

    private CraftARSDK() {
    }

    public static CraftARSDK Instance() {
        return INSTANCE;
    }

    /** Nothing to set up without a real camera. */
    public void init(Context context) {
    }

    public void startCapture(CraftARActivity activity) {
        camera.restartCapture();
    }

    public CraftARCamera getCamera() {
        return camera;
    }

    public void setSearchController(CraftARSearchController searchController) {
        this.searchController = searchController;
    }

    /** Searches the camera's current frame; the answer goes to the controller's response handler. */
    public void singleShotSearch() {
        if (searchController != null) searchController.search(camera.frame());
    }

    // Callbacks reach the app on the main thread, as the real SDK's do.
    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
