// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

/** Outcome of setting a cloud collection (this stand-in has no cloud recognition). */
public interface SetCloudCollectionListener {
    void collectionReady();
    void setCollectionFailed(CraftARError error);
}
