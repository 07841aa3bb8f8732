/*
 * Adds to OkHttp's Callback a hook that receives the parsed app-page models.
 */
package de.dordaren.couplar.access;

import java.util.List;

import okhttp3.Callback;

public interface ICallbackAppPageHandler extends Callback {
    void onAppPagesRequestSuccess(List<?> appPageModelList);

}
