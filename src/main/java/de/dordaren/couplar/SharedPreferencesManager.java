/*
 * Stores app state in one private SharedPreferences file through a lazily created singleton. Books
 * and book lists go in as Gson JSON and come back as raw strings for the caller to parse. Flags
 * and timestamps use typed getters whose defaults define the state before anything is written.
 * Each setter commits synchronously on the calling thread, and clearSharedPref deletes the file so
 * every getter falls back to its default.
 */
package de.dordaren.couplar;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.dordaren.couplarsdk.models.Book;

import java.util.List;

public class SharedPreferencesManager {
    private static final String COUPLAR_PREF = "couplar_preferences";
    private static final String SHARED_PREFS_CURRENT_BOOK = "current_book";
    private static final String SHARED_PREFS_BOOKLIST = "book_list";

    private static final String SHARED_PREFS_FIRST_TIME_APP_OPEN = "first_time_app_open";
    private static final String SHARED_PREFS_FIRST_TIME_APP_OPEN_TIMESTAMP = "first_time_app_open_timestamp";
    private static final String SHARED_PREFS_VIP_LOGIN_ACTIVE = "vip_login_active";

    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SharedPreferencesManager sInstance = null;

    private SharedPreferencesManager() {
        // Rejects a second construction, for example by reflection, once the singleton exists.
        if (sInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static SharedPreferencesManager getInstance() {
        if (sInstance == null) {
            synchronized (SharedPreferencesManager.class) {
                if (sInstance == null) {
                    sInstance = new SharedPreferencesManager();
                }
            }
        }
        return sInstance;
    }

    public SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(COUPLAR_PREF, Context.MODE_PRIVATE);
    }

    public void setCurrentSelectedBook(Context context, Book currentBook) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        // A null book serializes to the JSON text "null", which getCurrentSelectedBook then
        // returns as that string rather than as null.
        String json = gson.toJson(currentBook);
        editor.putString(SHARED_PREFS_CURRENT_BOOK, json);
        editor.commit();
    }

    public void setFirstTimeAppOpen(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Clears the first-launch flag and records the current time in milliseconds, so
        // getFirstTimeAppOpen returns false from now on.
        editor.putBoolean(SHARED_PREFS_FIRST_TIME_APP_OPEN, false);
        editor.putLong(SHARED_PREFS_FIRST_TIME_APP_OPEN_TIMESTAMP, System.currentTimeMillis());

        editor.commit();
    }

    public void setFirstTimeAppOpenTimeStamp(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Writes -1, the same value getFirstTimeAppOpenTimeStamp returns when nothing is stored,
        // and leaves the first-launch flag untouched.
        editor.putLong(SHARED_PREFS_FIRST_TIME_APP_OPEN_TIMESTAMP, -1);
        editor.commit();
    }

    public String getCurrentSelectedBook(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        // Null means no book has been saved since install or since the last clearSharedPref.
        return pref.getString(SHARED_PREFS_CURRENT_BOOK, null);
    }

    public void setBookList(Context context, List<Book> bookList) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(bookList);
        editor.putString(SHARED_PREFS_BOOKLIST, json);
        editor.commit();
    }

    public String getBookList(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        return pref.getString(SHARED_PREFS_BOOKLIST, null);
    }


    public Boolean getFirstTimeAppOpen(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        // Defaults to true, so a fresh install reads as a first launch until setFirstTimeAppOpen
        // runs.
        return pref.getBoolean(SHARED_PREFS_FIRST_TIME_APP_OPEN, true);
    }

    public Long getFirstTimeAppOpenTimeStamp(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        return pref.getLong(SHARED_PREFS_FIRST_TIME_APP_OPEN_TIMESTAMP, -1);
    }
    public void setVipLoginActive(Context context,Boolean vipLoginStatus) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // putBoolean takes a primitive, so a null vipLoginStatus throws NullPointerException on
        // unboxing.
        editor.putBoolean(SHARED_PREFS_VIP_LOGIN_ACTIVE, vipLoginStatus);
        editor.commit();
    }

    public Boolean getVipLoginActive(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        return pref.getBoolean(SHARED_PREFS_VIP_LOGIN_ACTIVE, false);
    }

    public void clearSharedPref(Context context) {
        // Deletes the files by name, and the first literal equals COUPLAR_PREF. Afterwards
        // getFirstTimeAppOpen reads true and getVipLoginActive reads false again.
        context.deleteSharedPreferences("couplar_preferences");
        context.deleteSharedPreferences("WebViewChromiumPrefs");
    }


}
