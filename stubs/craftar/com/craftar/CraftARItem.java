// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

/** A collection item; its name is the item entry of collection.json. */
public final class CraftARItem {

    private final String itemName;

    CraftARItem(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }
}
