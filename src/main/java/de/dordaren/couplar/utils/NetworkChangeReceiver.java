/*
 * Reacts to each received broadcast by loading or fetching the couple package for the standard
 * collection key. When that yields a non-empty book list, it sends the list as JSON to the global
 * event emitter on the main thread. Raw responses and failures are not acted on, so nothing is
 * emitted in those cases.
 */
package de.dordaren.couplar.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import de.dordaren.couplar.CouplArConstants;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // load or fetch couple package listener
        CouplARSDK.getInstance().couplARLocalStatesHandler.loadOrFetchCouplePackage(CouplArConstants.COLLECTION_KEY, "collectionKey", false, new ICallbackModelResponse() {
            @Override
            public void onModelBuildSuccess(List newData) {
                // A null or empty list sends no event.
                if(newData != null && !newData.isEmpty()) {
                   String newDataAsJson = new Gson().toJson(newData);

                   Log.d("FIXTEST!!!", "network change: " + newDataAsJson);

                    // set book list
                    Handler handler = new Handler(context.getMainLooper());
                    // Posting through a handler on the main looper runs the emitter call on the
                    // main thread, whichever thread delivers the callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GlobalEventEmitter.getInstance().invoke_SetBookList(newDataAsJson);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }
}
