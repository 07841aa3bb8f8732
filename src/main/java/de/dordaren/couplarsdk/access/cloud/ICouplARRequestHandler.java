/*
 * CouplARRequestHandler implements it. The three fetch methods turn server lists into models, the
 * file methods save downloads to disk, and the rest send reports or check connectivity. Results
 * come only through callbacks, except for isNetworkAvailable, which returns its answer at once.
 */
package de.dordaren.couplarsdk.access.cloud;

import android.content.Context;

import de.dordaren.couplarsdk.models.FileBundle;
import de.dordaren.couplarsdk.models.reportapi.BaseReportBody;

import java.io.File;
import java.util.List;

import okhttp3.Callback;

/**
 * Requests to the server. Every request is asynchronous: callbacks run on OkHttp's threads.
 */
public interface ICouplARRequestHandler {

    void fetchCouplePackages(List<String> ids, String idType, boolean full, ICallbackModelResponse iCallbackModelResponse);

    void fetchCouples(List<String> ids, String idType, boolean full, ICallbackModelResponse iCallbackModelResponse);

    void fetchContents(List<String> ids, String idType, boolean full, ICallbackModelResponse iCallbackModelResponse);

    /**
     * Takes a target file, not a folder, and puts the URLs last, unlike the FileBundle overload
     * below.
     */
    void fetchFiles(File targetFile, ICallbackFile iCallbackFile, List<String> urls);

    void fetchFiles(List<FileBundle> fileBundles, File targetDir, ICallbackFile iCallbackFile);

    void fetchFile(FileBundle fileBundle, File targetDir, ICallbackFile iCallbackFile);

    void request(String url, Callback callback);

    void sendReportEvent(BaseReportBody event, ICallbackReportResponse iCallbackReportResponse);

    void checkActiveInternetConnection(Context context, ICallbackIsOnline iCallbackIsOnline);

    boolean isNetworkAvailable(Context context);
}
