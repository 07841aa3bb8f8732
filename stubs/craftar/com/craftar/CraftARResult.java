// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

/** One match of a search. */
public final class CraftARResult {

    private final CraftARItem item;

    CraftARResult(CraftARItem item) {
        this.item = item;
    }

    public CraftARItem getItem() {
        return item;
    }
}
