// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads collection zips (entry "collection.json" {"name","publicKey","items":[..]} and one
 * "<item>.png" per item) and keeps the collections in memory by name.
 */
public final class CraftAROnDeviceCollectionManager {

    public interface AddCollectionListener {
        void collectionAdded(CraftAROnDeviceCollection collection);
        void addCollectionProgress(float progress);
        void addCollectionFailed(CraftARError error);
    }

    private static final CraftAROnDeviceCollectionManager INSTANCE = new CraftAROnDeviceCollectionManager();

    private final Map<String, CraftAROnDeviceCollection> collections = new HashMap<>();

    private CraftAROnDeviceCollectionManager() {
    }

    public static CraftAROnDeviceCollectionManager Instance() {
        return INSTANCE;
    }

    public void addCollection(File collectionZip, AddCollectionListener listener) {
        CraftAROnDeviceCollection collection;
        try (ZipFile zip = new ZipFile(collectionZip)) {
            JSONObject json = new JSONObject(new String(read(zip, "collection.json"), StandardCharsets.UTF_8));
            JSONArray items = json.getJSONArray("items");
            Map<String, byte[]> images = new LinkedHashMap<>();
            for (int i = 0; i < items.length(); i++) {
                images.put(items.getString(i), read(zip, items.getString(i) + ".png"));
            }
            collection = new CraftAROnDeviceCollection(json.getString("name"), json.getString("publicKey"), images);
        } catch (IOException | JSONException e) {
            CraftARError error = new CraftARError(CraftARError.BAD_COLLECTION, "Not a collection file: " + e.getMessage());
            CraftARSDK.onMain(() -> listener.addCollectionFailed(error));
            return;
        }
        synchronized (collections) {
            collections.put(collection.getName(), collection);
        }
        CraftARSDK.onMain(() -> {
            listener.addCollectionProgress(1f);
            listener.collectionAdded(collection);
        });
    }

    private static byte[] read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("missing entry " + name);
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }
}
