// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import java.util.List;

/** Outcome of CraftAROnDeviceIR.setCollection, on the main thread. */
public interface SetOnDeviceCollectionListener {
    void collectionReady(List<CraftARError> errors);
    void setCollectionFailed(CraftARError error);
    void setCollectionProgress(double progress);
}
