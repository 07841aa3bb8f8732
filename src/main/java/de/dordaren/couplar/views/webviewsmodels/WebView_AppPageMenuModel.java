package de.dordaren.couplar.views.webviewsmodels;

/**
 * One menu entry as sent to the page with SET_MENU_LINKS. function stays null for plain router
 * links.
 */
public class WebView_AppPageMenuModel {

    public String iconCode;
    public String name;
    public String routerLink;
    public PlatformFunctionCall function;

    /**
     * The bridge function the page calls as Android[function](params).
     */
    public static class PlatformFunctionCall {
        public String function;
        public String params;
    }
}
