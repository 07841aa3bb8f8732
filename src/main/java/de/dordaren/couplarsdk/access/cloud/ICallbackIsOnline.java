package de.dordaren.couplarsdk.access.cloud;

import okhttp3.Callback;

/**
 * Receives the result of a connectivity check.
 */
public interface ICallbackIsOnline extends Callback {
    void isOnline(boolean online);
}
