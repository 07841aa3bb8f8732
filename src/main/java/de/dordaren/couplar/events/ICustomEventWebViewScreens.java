/*
 * Callbacks steering WebView screens: navigation, history, language, menus, dialogs and barrier
 * updates, all passed as strings.
 */
package de.dordaren.couplar.events;

public interface ICustomEventWebViewScreens {

    void OnLoadSpecificScreen(String screenname, String params);

    void OnClearScreenHistory();

    void OnLanguageCodeUpdate(String newLanguageCode);

    void OnPreviousScreen();

    void OnSetMenuDynamic(String menu);

    void OnShowDialog(String dialogObject);

    void OnUpdateBarrierInWebview(String bookId, String barrierType);

}
