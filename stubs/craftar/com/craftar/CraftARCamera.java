// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * There is no camera: the frame is the image file named by the system property
 * "craftar.cameraFrame", readable while capture is on.
 */
public final class CraftARCamera {

    private boolean capturing;

    CraftARCamera() {
    }

    public void stopCapture() {
        capturing = false;
    }

    public void restartCapture() {
        capturing = true;
    }

    /** The current frame's bytes, or null while capture is off or when no frame can be read. */
    byte[] frame() {
        String path = System.getProperty("craftar.cameraFrame");
        if (!capturing || path == null) return null;
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
