// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * On-device recognition: a frame matches an item of the set collection when its bytes equal the
 * item's reference image.
 */
public final class CraftAROnDeviceIR extends CraftARSearchController {

    private static final CraftAROnDeviceIR INSTANCE = new CraftAROnDeviceIR();

    private CraftARSearchResponseHandler responseHandler;
    private CraftAROnDeviceCollection collection;

    private CraftAROnDeviceIR() {
    }

    public static CraftAROnDeviceIR Instance() {
        return INSTANCE;
    }

    public CraftARSearchController getSearchController() {
        return this;
    }

    public void setCraftARSearchResponseHandler(CraftARSearchResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void setCollection(CraftAROnDeviceCollection collection, SetOnDeviceCollectionListener listener) {
        this.collection = collection;
        CraftARSDK.onMain(() -> listener.collectionReady(new ArrayList<>()));
    }

    @Override
    void search(byte[] frame) {
        CraftARSearchResponseHandler handler = responseHandler;
        if (handler == null) return;
        if (frame == null) {
            CraftARError error = new CraftARError(CraftARError.NO_FRAME, "No camera frame (capture off or unreadable)");
            CraftARSDK.onMain(() -> handler.searchFailed(error, 0));
            return;
        }
        long start = System.currentTimeMillis();
        ArrayList<CraftARResult> results = new ArrayList<>();
        if (collection != null) {
            for (Map.Entry<String, byte[]> image : collection.images.entrySet()) {
                // In this stub a frame matches an item only when its bytes equal that item's
                // reference PNG exactly, unlike the CraftAR SDK, which recognises items by their
                // visual features in camera images.
                if (Arrays.equals(frame, image.getValue())) results.add(new CraftARResult(new CraftARItem(image.getKey())));
            }
        }
        long time = System.currentTimeMillis() - start;
        CraftARSDK.onMain(() -> handler.searchResults(results, time, 0));
    }
}
