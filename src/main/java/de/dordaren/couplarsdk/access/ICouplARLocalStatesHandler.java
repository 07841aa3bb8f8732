/*
 * CouplARSDK builds the one implementation from the request handler, the database handler and the
 * application context, so its methods can reach both the server and the local store. Every method
 * returns void and hands its result to a callback. Each callback type extends okhttp3.Callback, so
 * failures arrive through onFailure(Call, IOException) and successes through the callback's own
 * method.
 */
package de.dordaren.couplarsdk.access;

import android.content.Context;

import de.dordaren.couplarsdk.access.cloud.ICallbackFile;
import de.dordaren.couplarsdk.access.cloud.ICallbackIsOnline;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.models.Barrier;
import de.dordaren.couplarsdk.models.Book;
import de.dordaren.couplarsdk.models.BookPage;
import de.dordaren.couplarsdk.models.BookPageContent;
import de.dordaren.couplarsdk.models.FileBundle;

import java.io.File;
import java.util.List;

/**
 * Loads models and files from the server or the local database and file system, and keeps the
 * local states (bookmarks, downloads, my list, barriers). See CouplARLocalStatesHandler.
 */
public interface ICouplARLocalStatesHandler {

    void loadOrFetchFile(FileBundle fileBundle, File targetDir, ICallbackFile iCallbackFile);

    void loadOrFetchFiles(List<FileBundle> fileBundles, File targetDir, ICallbackFile iCallbackFile);

    /**
     * Takes the urls last, in the same order as ICouplARRequestHandler.fetchFiles(File,
     * ICallbackFile, List<String>), while the FileBundle overloads above take the callback last.
     */
    void loadOrFetchFiles(File targetDir, ICallbackFile callback, List<String> urls);

    void loadOrFetchContent(String id, String idType, boolean loadFullContentBundles, ICallbackModelResponse iCallbackModelResponse);

    void loadOrFetchContents(List<String> ids, String idType, boolean loadFullContentBundles, ICallbackModelResponse iCallbackModelResponse);

    void loadOrFetchCouplePackage(String id, String idType, boolean requestWithFullZipAndIconModel, ICallbackModelResponse iCallbackModelResponse);

    void loadOrFetchCouplePackages(List<String> ids, String idType, boolean requestWithFullZipAndIconModel, ICallbackModelResponse iCallbackModelResponse);

    void loadOrFetchCouple(String id, String idType, boolean requestWithContents, ICallbackModelResponse iCallbackModelResponse);

    void loadOrFetchCouples(List<String> ids, String idType, boolean requestWithContents, ICallbackModelResponse iCallbackModelResponse);

    /**
     * Takes the whole chain of book, page and content together with a command string that selects
     * the action, and the result comes back through the callback.
     */
    void handleBookmarkOrDownloadContent(Context context, Book book, BookPage bookPage, BookPageContent bookPageContent, String command, ICallbackModelResponse iCallbackModelResponse);

    void handleMyList(String id, String command, ICallbackModelResponse iCallbackModelResponse);

    void handleMyLists(List<String> ids, String command, ICallbackModelResponse iCallbackModelResponse);

    void clearCache(Context context, ICallbackModelResponse iCallbackModelResponse);

    void clearOldData(Context context, ICallbackModelResponse iCallbackModelResponse);

    void handleBarrier(Context context, String id, Barrier barrier, String command, ICallbackModelResponse iCallbackModelResponse);

    /**
     * The request handler's isNetworkAvailable returns a boolean at once, but this method gives
     * its answer through an ICallbackIsOnline callback.
     */
    void isNetworkAvailiable(Context context, ICallbackIsOnline callbackIsOnline);
}
