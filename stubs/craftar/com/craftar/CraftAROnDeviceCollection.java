// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import java.util.Map;

/** A loaded collection: its name, public key and the reference image of each item. */
public final class CraftAROnDeviceCollection {

    private final String name;
    private final String publicKey;
    // item name -> reference image bytes, in the collection's item order
    final Map<String, byte[]> images;

    CraftAROnDeviceCollection(String name, String publicKey, Map<String, byte[]> images) {
        this.name = name;
        this.publicKey = publicKey;
        this.images = images;
    }

    public String getName() {
        return name;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
