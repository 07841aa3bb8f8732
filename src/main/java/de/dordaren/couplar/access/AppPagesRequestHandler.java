package de.dordaren.couplar.access;

import android.text.TextUtils;

import com.google.gson.Gson;

import de.dordaren.couplar.CouplArConstants;
import de.dordaren.couplarsdk.CouplARSDK;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AppPagesRequestHandler {

    /**
     * An empty appPages list produces an empty "pages=" parameter.
     */
    public void fetchAppPages(List<String> appPages, final ICallbackAppPageHandler callback) {

        CouplARSDK.getInstance().couplARRequestHandler.request(MessageFormat.format(CouplArConstants.CLOUD_URL_APP_PAGES, "prod",
                TextUtils.join(",", appPages)), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw onResponse runs before the body is read here. If it reads the body
                // first, the second read fails and onFailure fires instead of
                // onAppPagesRequestSuccess, as it does for an error status or an unreadable body.
                callback.onResponse(call, response);
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + call.request().url());
                    }
                    String result = response.body().string();
                    AppPageModel appPageModel = new Gson().fromJson(result, AppPageModel.class);
                    // The single parsed model is wrapped in a one-element list.
                    callback.onAppPagesRequestSuccess(Collections.singletonList(appPageModel));
                } catch (Exception e) {
                    callback.onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                }

            }
        });
    }


}
