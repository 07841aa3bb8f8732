package de.dordaren.couplarsdk.access.cloud;

import java.io.File;

import okhttp3.Callback;

/**
 * Receives a file that was downloaded or found on the local file system.
 */
public interface ICallbackFile extends Callback {
    void onFileLoadSuccess(File file);
}
