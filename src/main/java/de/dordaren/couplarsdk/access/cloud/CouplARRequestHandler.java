/*
 * Builds every server URL from CouplARConfig.getBASE_URL(), sends it with one shared OkHttpClient
 * and reports back through callbacks. The three model fetches share fetchModels, which adds ids,
 * idType and full as query parameters and uses Gson to turn the JSON list answer into models. The
 * file methods share download, which streams a body into a file. The report and connectivity
 * methods pass status or raw responses on, while isNetworkAvailable asks the system and sends
 * nothing.
 */
package de.dordaren.couplarsdk.access.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.dordaren.couplarsdk.CouplARConfig;
import de.dordaren.couplarsdk.helpers.FileApiHelper;
import de.dordaren.couplarsdk.models.Book;
import de.dordaren.couplarsdk.models.BookPage;
import de.dordaren.couplarsdk.models.BookPageContent;
import de.dordaren.couplarsdk.models.FileBundle;
import de.dordaren.couplarsdk.models.reportapi.BaseReportBody;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * Talks to the server at CouplARConfig.getBASE_URL() through one OkHttpClient. Every request is
 * enqueued, so all callbacks run on OkHttp's threads, not on the main thread.
 */
public class CouplARRequestHandler implements ICouplARRequestHandler {

    /**
     * Content type of the report body, the only request here that sends a body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client for all calls, so they share OkHttp's connection pool and dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Used from several OkHttp threads at once, both to parse answers and to encode reports; a
     * Gson instance is thread-safe.
     */
    private final Gson gson = new Gson();

    /**
     * GET /couplePackages, answered with a list of Book.
     */
    @Override
    public void fetchCouplePackages(List<String> ids, String idType, boolean full, ICallbackModelResponse iCallbackModelResponse) {
        // The anonymous TypeToken subclass keeps List<Book> at runtime, so Gson builds Book
        // objects rather than maps.
        fetchModels("/couplePackages", ids, idType, full, new TypeToken<List<Book>>() {}.getType(), iCallbackModelResponse);
    }

    /**
     * GET /couples, answered with a list of BookPage.
     */
    @Override
    public void fetchCouples(List<String> ids, String idType, boolean full, ICallbackModelResponse iCallbackModelResponse) {
        fetchModels("/couples", ids, idType, full, new TypeToken<List<BookPage>>() {}.getType(), iCallbackModelResponse);
    }

    /**
     * GET /contents, answered with a list of BookPageContent.
     */
    @Override
    public void fetchContents(List<String> ids, String idType, boolean full, ICallbackModelResponse iCallbackModelResponse) {
        fetchModels("/contents", ids, idType, full, new TypeToken<List<BookPageContent>>() {}.getType(), iCallbackModelResponse);
    }

    /**
     * No answer, a non-2xx answer or an unreadable body goes to onFailure; otherwise the parsed
     * list goes to onModelBuildSuccess.
     */
    private void fetchModels(String path, List<String> ids, String idType, boolean full, Type listType, ICallbackModelResponse iCallbackModelResponse) {
        // For ids ["a", "b"], idType "x" and full true, the query carries ids=a,b, idType=x and
        // full=true, each value encoded by addQueryParameter. An empty id list sends an empty ids
        // value. A malformed base URL makes HttpUrl.get throw here, on the caller's thread, before
        // anything is enqueued.
        HttpUrl url = HttpUrl.get(CouplARConfig.getBASE_URL() + path).newBuilder()
                .addQueryParameter("ids", String.join(",", ids))
                .addQueryParameter("idType", idType)
                .addQueryParameter("full", String.valueOf(full))
                .build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                iCallbackModelResponse.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Declared outside the try so that onModelBuildSuccess runs after the body is
                // closed and outside the catch blocks, which means an exception from that callback
                // is not turned into onFailure.
                List<?> models;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // Throwing sends non-2xx answers through the same catch as read errors,
                        // with a message such as "HTTP 404 for" followed by the URL.
                        throw new IOException("HTTP " + response.code() + " for " + call.request().url());
                    }
                    // string() reads the whole body into memory. An empty body or a literal null
                    // makes Gson return null, and that null is passed on as the model list.
                    models = gson.fromJson(body.string(), listType);
                } catch (IOException e) {
                    iCallbackModelResponse.onFailure(call, e);
                    return;
                } catch (JsonParseException e) {
                    // JsonParseException is unchecked; wrapping it fits onFailure's IOException
                    // parameter.
                    iCallbackModelResponse.onFailure(call, new IOException(e));
                    return;
                }
                iCallbackModelResponse.onModelBuildSuccess(models);
            }
        });
    }

    /**
     * Downloads each URL into the given file (callers pass one URL).
     */
    @Override
    public void fetchFiles(File targetFile, ICallbackFile iCallbackFile, List<String> urls) {
        // Creates any missing parent folders before the download is enqueued; the result is
        // ignored, and a folder that already exists is fine.
        targetFile.getParentFile().mkdirs();
        for (String url : urls) {
            download(url, targetFile, iCallbackFile);
        }
    }

    /**
     * Downloads each bundle to targetDir/<bundle id><extension of its file path>, one
     * onFileLoadSuccess per file.
     */
    @Override
    public void fetchFiles(List<FileBundle> fileBundles, File targetDir, ICallbackFile iCallbackFile) {
        for (FileBundle fileBundle : fileBundles) {
            fetchFile(fileBundle, targetDir, iCallbackFile);
        }
    }

    @Override
    public void fetchFile(FileBundle fileBundle, File targetDir, ICallbackFile iCallbackFile) {
        targetDir.mkdirs();
        // The name depends only on the bundle id and the extension of its path, so fetching the
        // same bundle again overwrites the earlier file.
        File targetFile = new File(targetDir, fileBundle.getId() + FileApiHelper.getFileExtension(fileBundle.getFilePath()));
        download(fileBundle.getUrl(), targetFile, iCallbackFile);
    }

    /**
     * A non-2xx answer leaves an existing file alone; a failed write removes the partial file.
     */
    private void download(String url, File targetFile, ICallbackFile iCallbackFile) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                iCallbackFile.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        iCallbackFile.onFailure(call, new IOException("HTTP " + response.code() + " for " + url));
                        return;
                    }
                    // Okio.sink(File) opens the file for writing and truncates it, so a failure
                    // from here on leaves a partial file, which the delete below removes. Closing
                    // this sink inside the outer try flushes the data before success is reported.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(targetFile))) {
                        sink.writeAll(body.source());
                    }
                } catch (IOException e) {
                    targetFile.delete();
                    iCallbackFile.onFailure(call, e);
                    return;
                }
                iCallbackFile.onFileLoadSuccess(targetFile);
            }
        });
    }

    /**
     * Plain GET; the callback reads (and so closes) the body itself.
     */
    @Override
    public void request(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /**
     * POSTs the event as JSON to /report.
     */
    @Override
    public void sendReportEvent(BaseReportBody event, ICallbackReportResponse iCallbackReportResponse) {
        Request request = new Request.Builder()
                .url(CouplARConfig.getBASE_URL() + "/report")
                .post(RequestBody.create(JSON, gson.toJson(event)))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure becomes false, and the exception itself is not passed on.
                iCallbackReportResponse.onEventSent(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status is read, so the response is closed here. Any 2xx code gives true
                // and every other code gives false.
                try (Response r = response) {
                    iCallbackReportResponse.onEventSent(r.isSuccessful());
                }
            }
        });
    }

    /**
     * Any answer from the server counts as online (onResponse), none as offline (onFailure).
     */
    @Override
    public void checkActiveInternetConnection(Context context, ICallbackIsOnline iCallbackIsOnline) {
        // Requests the server root. The callback gets the raw Call with either the Response or the
        // IOException, and isOnline is not called here.
        client.newCall(new Request.Builder().url(CouplARConfig.getBASE_URL() + "/").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                iCallbackIsOnline.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed as soon as the callback returns, so the callback must
                // read any body before it returns.
                try (Response r = response) {
                    iCallbackIsOnline.onResponse(call, r);
                }
            }
        });
    }

    @Override
    public boolean isNetworkAvailable(Context context) {
        // Synchronous and sends no request: it only tells whether the system has a connected
        // network, not whether the server answers. getActiveNetworkInfo returns null when no
        // network is active.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
