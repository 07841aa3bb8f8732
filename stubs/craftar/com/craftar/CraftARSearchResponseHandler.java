// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import java.util.ArrayList;

/** Receives the answers of searches, on the main thread. */
public interface CraftARSearchResponseHandler {
    void searchResults(ArrayList<CraftARResult> results, long searchTimeMillis, int requestCode);
    void searchFailed(CraftARError error, int requestCode);
}
