/*
 * Callbacks for WebView load, close and VIP-login requests.
 */
package de.dordaren.couplar.events;

public interface ICustomEventWebViewLifeCycle {

    void OnWebViewLoaded();

    void OnWebViewClosed(String currentBook);

    void OnShowVipLogin(String menuName);

}
