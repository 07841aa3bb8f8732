/*
 * Shared constants and mutable flags for the app: a templated cloud URL, menu definitions held as
 * index-aligned arrays, screen, barrier and intent-extra keys, download states and content type
 * strings. Other classes read the static fields directly, and the non-final ones can be reassigned
 * at runtime, so readers see whatever was last written.
 */
package de.dordaren.couplar;

import de.dordaren.couplarsdk.CouplARConfig;

import java.util.Locale;

public class CouplArConstants {
    /**
     * Built once when the class initializes, so both the SDK base URL and the default-locale
     * language are captured at that moment. MessageFormat later fills {1} with its second
     * argument, which AppPagesRequestHandler supplies as the comma-joined page names.
     */
    public static String CLOUD_URL_APP_PAGES = CouplARConfig.getBASE_URL() + "/getMobilePageData?pages={1}&locale="
            + Locale.getDefault().getLanguage();
   public static String COLLECTION_KEY = "YOUR_COLLECTION_KEY";
   public static String VIPCOLLECTION_KEY= "YOUR_COLLECTION_KEY";
    public static boolean showLoginMenu = false;
    public static boolean isPoweredBy = false;
    public static boolean showUpIndicatorOnHomeScreen = true;

    public static final int HOW_TO_MESSAGE_TIME_DEFAULT = 15;
    public static final int HOW_TO_MESSAGE_TIME_REPEAT = 45;
    // screen names
    public static final String HOME = "HOME";
    public static final String BOOKMARKS = "BOOKMARKS";
    public static final String LIBRARY = "LIBRARY";
    public static final String BOOKPAGECONTENTLIST = "BOOKPAGECONTENTLIST";

    public static final String MENU = "MENU";
    public static final String BOOKOVERVIEW = "BOOKOVERVIEW";
    public class BarrierConstants{
        public static final String SCAN = "SCAN";
        public static final String UPDATE = "UPDATE";
        public static final String LICENSE = "LICENSE";
        public static final String LOAD = "LOAD";
    }
    /**
     * The four arrays are parallel: entry i of each describes the same menu row, so all must keep
     * six entries in the same order. For example, index 2 (clear cache) has an empty router link
     * and the callback name clear_app_cache, while index 5 (login) has a null router link and the
     * callback vip_login.
     */
    public static class MenuItems {
        public static final Integer[] menuItems = new Integer[]{
                R.string.menu_about,
                R.string.menu_contact,
                R.string.menu_clear_cache,
                R.string.menu_data_protection_link,
                R.string.menu_imprint,
                R.string.menu_login

        };
        public static final String[] menuItemRouterLinks = new String[]{
                "aboutUs",
                "contact",
                "",
                "legal",
                "imprint",
                null
        };
        public static final String[] menuItemsIcons = new String[]{
                "&#xe930;",
                "&#xe92f;",
                "&#xe92d;",
                "&#xe92e;",
                "&#xe92f;",
                "&#xe936;"
        };
        public static final String[] menuItemCallbackFunction = new String[]{
                null,
                null,
                "clear_app_cache",
                null,
                null,
                "vip_login"
        };
    }


    /**
     * Download states in order, from not downloaded through in progress to downloaded.
     */
    public static class DownloadStatuses {
        public static final Integer NOTDOWNLOADED = 0;
        public static final Integer INPROGRESSDOWNLOADED = 1;
        public static final Integer DOWNLOADED = 2;

    }

    /**
     * Key names for Intent extras, so the sender and the receiving activity must use the same
     * constant.
     */
    public static class IntentExtras {
        public static final String ICON_URI = "icon_uri";
        public static final String FILE_URI = "file_uri";

        public static final String IS_APP_FIRST_TIME_OPEN = "isAppFirstTimeOpen";
        public static final String IS_PRINT_PROJECT_SELECTED = "isPrintProjectSelected";
        public static final String BOOK_LIST = "bookList";
        public static final String BOOK_PAGE_CONTENT = "bookPageContent";


    }

    /**
     * Content type identifiers; each ".native" form sits beside its plain "web." form for the same
     * kind of media.
     */
    public static class ContentTypes {
        public static final String WEB_VIDEO = "web.video";
        public static final String WEB_VIDEO_NATIVE = "web.video.native";
        public static final String WEB_DOCUMENT = "web.document";
        public static final String WEB_DOCUMENT_NATIVE = "web.document.native";
        public static final String WEB_AUDIO = "web.audio";
        public static final String WEB_AUDIO_NATIVE = "web.audio.native";
        public static final String WEB_AR = "web.ar";
        public static final String WEB_LOCAL = "web.local";
        public static final String WEB_MAP_POSITION = "web.map.position";
        public static final String EMAIL = "email";
        public static final String CALENDAR = "calendar";
        public static final String CALL = "call";
        public static final String WEB = "web";
        public static final String AR = "ar";
        public static final String AR_WIKITUDE_JS = "ar.wikitude.js";
        public static final String SENDTO = "sendto";

    }
}
