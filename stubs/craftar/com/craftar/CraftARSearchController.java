// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

/** Runs the searches that CraftARSDK.singleShotSearch starts. */
public abstract class CraftARSearchController {

    /** frame is null when capture is off or no frame could be read. */
    abstract void search(byte[] frame);
}
