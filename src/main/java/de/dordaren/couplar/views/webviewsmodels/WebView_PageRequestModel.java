package de.dordaren.couplar.views.webviewsmodels;

/**
 * Gson form of the page's get_page_data request, e.g. {"page":"contact"}.
 */
public class WebView_PageRequestModel {

    public String page;

    public String getPage() {
        return page;
    }
}
