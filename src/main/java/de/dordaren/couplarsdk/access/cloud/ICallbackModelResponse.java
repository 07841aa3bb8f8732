package de.dordaren.couplarsdk.access.cloud;

import java.util.List;

import okhttp3.Callback;

/**
 * Receives the models built from a server answer or read from the database.
 */
public interface ICallbackModelResponse extends Callback {
    void onModelBuildSuccess(List<?> modelResponse);
}
