package de.dordaren.couplar.views.contentplayer.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import de.dordaren.couplar.R;
import de.dordaren.couplar.events.GlobalEventEmitter;
import de.dordaren.couplar.events.ICustomEventContents;
import de.dordaren.couplar.views.contentplayer.ContentPlayerCalendar;
import de.dordaren.couplar.views.contentplayer.ContentPlayerCall;
import de.dordaren.couplar.views.contentplayer.ContentPlayerEmail;
import de.dordaren.couplar.views.contentplayer.ContentPlayerNativeDocument;
import de.dordaren.couplar.views.contentplayer.ContentPlayerNativePosition;
import de.dordaren.couplar.views.contentplayer.ContentPlayerNativeVideoActivity;
import de.dordaren.couplar.views.contentplayer.WebContentPlayer;
import de.dordaren.couplar.views.contentplayer.audiocontent.ContentPlayerNativeAudioActivity;
import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.ICouplARLocalStatesHandler;
import de.dordaren.couplarsdk.access.cloud.ICallbackFile;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.models.BookPageContent;
import de.dordaren.couplarsdk.models.FileBundle;
import de.dordaren.couplarsdk.models.IconBundle;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * manages the start of the content players when a content is executed
 */
public class ContentPlayerManager implements ICustomEventContents {

    // context that is needed to start the content player
    Context context;

    /**
     * Every instance registers itself with the global emitter and receives each executed content
     * from then on.
     */
    public ContentPlayerManager(Context context) {
        this.context = context;
        GlobalEventEmitter.getInstance().add_CustomEventContentsEventListener(this);
    }

    /**
     * The listener is removed only when this object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {

        GlobalEventEmitter.getInstance().remove_CustomEventContentsEventListener(this);

        super.finalize();
    }

    @Override
    public void OnContentExecuted(BookPageContent bookPageContent) {
        // The content type must be non-null, because a switch on a String throws
        // NullPointerException on null.
        switch (bookPageContent.getContentType()) {
            // the following types currently need to go to the WebContentPlayer
            case "web":
            case "web.video":
            case "web.audio":
            case "web.local":
            case "sendto":
                // Each call uses a fresh web player instance.
                WebContentPlayer webContentPlayer = new WebContentPlayer();
                webContentPlayer.executeWebContent(bookPageContent, context);
                break;

            // start the audio player activity and give it a file path
            case "web.audio.native":
                // Endings are matched as substrings of the URL or file path, not as exact
                // suffixes.
                String[] audio_accepted_file_endings = {".mp3", ".aac", ".wav", ".flac", ".m4a"};
                HandleFileForContentPlayer(bookPageContent, ContentPlayerNativeAudioActivity.class, audio_accepted_file_endings);
                break;

            // start the video player activity and give it a file path
            case "web.video.native": {
                String[] video_accepted_file_endings = {".mp4", ".webm", ".mkv", ".avi", ".wmv", ".mov", ".m4v"};
                HandleFileForContentPlayer(bookPageContent, ContentPlayerNativeVideoActivity.class, video_accepted_file_endings);
                break;
            }

            // start the document player activity and give it a file path
            case "web.document":
                // The PDF test is a substring match on the meta URL, so query or path text
                // containing ".pdf" also passes.
                if (bookPageContent.getMeta() != null && bookPageContent.getMeta().getUrl() != null && bookPageContent.getMeta().getUrl().contains(".pdf")) {
                    // create a file bundle for ContentPlayerNativeDocument to load the document from
                    FileBundle fb = new FileBundle();
                    // The suffix keeps the temporary bundle's storage id apart from the content
                    // id, for example "42" becomes "42_native_pdf_temp".
                    fb.setId(bookPageContent.getId() + "_native_pdf_temp"); // id for storage
                    fb.setUrl(bookPageContent.getMeta().getUrl()); // url to fetch from
                    // The ".pdf" ending on the stored path lets the ending check match on the file
                    // path too. For id "42" the path is "42_native_pdf_temp.pdf".
                    fb.setFilePath(fb.getId() + ".pdf"); // extension for storage
                    // This adds to the content's own bundle list, so the new bundle is also part
                    // of the content passed on to the player.
                    bookPageContent.getFileBundle().add(fb);

                    // since we create a temporary bundle for the meta fetched url, we can call ContentPlayerNativeDocument here now
                } else {
                    GlobalEventEmitter.getInstance().invoke_HideSpinner();
                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                    return;
                }
            // No break above: after a PDF bundle is appended, "web.document" falls through to this
            // case so the native document player handles it. A bundle already in the list that
            // matches ".pdf" is picked before the appended one, because matching goes in list
            // order.
            case "web.document.native":
                String[] document_accepted_file_endings = {".pdf"};
                HandleFileForContentPlayer(bookPageContent, ContentPlayerNativeDocument.class, document_accepted_file_endings);
                break;
            case "web.map.position":
                ContentPlayerNativePosition contentPlayerNativePosition = new ContentPlayerNativePosition();
                contentPlayerNativePosition.executeContent(context, bookPageContent);
                break;
            case "calendar":
                ContentPlayerCalendar contentPlayerCalendar = new ContentPlayerCalendar();
                contentPlayerCalendar.executeContent(context, bookPageContent);
                break;
            case "email":
                ContentPlayerEmail contentPlayerEmail = new ContentPlayerEmail();
                contentPlayerEmail.executeContent(context, bookPageContent);
                break;
            case "call":
                ContentPlayerCall contentPlayerCall = new ContentPlayerCall();
                contentPlayerCall.executeContent(context, bookPageContent);
                break;

            // AR types and any unknown type start no player here; they only hide the spinner.
            case "ar":
            case "web.ar":
            case "ar.wikitude.js":
            default:
                GlobalEventEmitter.getInstance().invoke_HideSpinner();
                break;
        }
    }

    /**
     * Picks a bundle by file ending, loads the parent's model, then loads the content file and the
     * optional icon before starting the player. If the content has no file bundles, nothing
     * happens here.
     */
    private void HandleFileForContentPlayer(BookPageContent bookPageContent, Class<?> playerActivityToStart, String[] fileEndingsToCheck) {
        // at this point the bookpagecontent must have a fileBundle to download a file it can play
        if (bookPageContent.getFileBundle() != null && !bookPageContent.getFileBundle().isEmpty()) {
            FileBundle targetBundle = null;
            if (fileEndingsToCheck != null && fileEndingsToCheck.length > 0) {
                for (FileBundle fb : bookPageContent.getFileBundle()) {
                    // loop through the passed accepted file endings and check if the fb file matches them
                    for (String ending : fileEndingsToCheck) {
                        // Matching is by substring, not suffix, so "clip.mp4?x=1" matches ".mp4".
                        // The outer loop is over bundles, so the first bundle with any accepted
                        // ending wins, whatever the order of the endings.
                        if (fb.getUrl().contains(ending) || fb.getFilePath().contains(ending)) {
                            targetBundle = fb;
                            break;
                        }
                    }
                    // break out of first loop as well if a matching file was found
                    if (targetBundle != null) {
                        break;
                    }
                }

                // if no file was found to match the accepted file endings, then fallback
                // to the webContent player and hope for an url in the meta
                if (targetBundle == null) {
                    // The web player fallback applies only when endings were given, none matched,
                    // and the meta has a URL. Otherwise the first bundle is used.
                    if (bookPageContent.getMeta() != null && bookPageContent.getMeta().getUrl() != null) {
                        WebContentPlayer webContentPlayer = new WebContentPlayer();
                        webContentPlayer.executeWebContent(bookPageContent, context);
                        return;
                    }
                }
            }

            // if no file was found matching the filEndingsToCheck hope that the passed player can handle all fileEndings
            if (targetBundle == null) {
                // This is also reached when fileEndingsToCheck is null or empty. The list was
                // checked non-empty above, so index 0 exists.
                targetBundle = bookPageContent.getFileBundle().get(0);
            }
            // The callbacks below need an effectively final copy, since targetBundle is reassigned
            // above.
            final FileBundle bundleToLoad = targetBundle;

            final IconBundle iconBundle = bookPageContent.getIconBundle();

            ICouplARLocalStatesHandler couplARLocalStatesHandler = CouplARSDK.getInstance().couplARLocalStatesHandler;

            couplARLocalStatesHandler.loadOrFetchContent(bookPageContent.getParentId(), "coupleKey", false, new ICallbackModelResponse() {

                @android.annotation.SuppressLint("LongLogTag")
                @Override
                public void onModelBuildSuccess(List<?> list) {
                    Log.d(ContentPlayerManager.class.getName(), "cpm modelresponse: " + ((list == null) ? "null" : list.isEmpty() + " empty?"));
                    if (list != null && list.stream().anyMatch(response -> ((BookPageContent) response).getId().equals(bookPageContent.getId()))) {
                        // supports if the model response should return more than one bookPageContent
                        list.forEach(response -> {

                            // check if the fetched content is the desired book page content, this will ignore other passed content that should not be loaded with this contentPlayer
                            final BookPageContent c = (BookPageContent) response;
                            // Only the response entry whose id equals this content's id is loaded.
                            if(c.getId().equals(bookPageContent.getId())){
                                // the stored state of the fetched content decides if the file is temporary
                                boolean isTemp = !Boolean.TRUE.equals(c.getStored());

                                // generate the content file directory in the var targetDir for the file bundle in bundleToLoad
                                File targetDir = CouplARSDK.getInstance().couplARFileHandler.getContentDir(context, bookPageContent.getId(), isTemp);

                                Log.d(ContentPlayerManager.class.getName(), "cpm resp c: " + c.toString());
                                Log.d(ContentPlayerManager.class.getName(), "cpm resp cstored : " + (c.getStored() == null));
                                Log.d(ContentPlayerManager.class.getName(), "cpm resp targetdir : " + targetDir.getAbsolutePath());

                                // load the file, download or use local version
                                couplARLocalStatesHandler.loadOrFetchFile(bundleToLoad, targetDir, new ICallbackFile() {

                                    @android.annotation.SuppressLint("LongLogTag")
                                    @Override
                                    public void onFileLoadSuccess(File file) {
                                        Log.d(ContentPlayerManager.class.getName(), "cpm modelresponse file success ");

                                        // load the icon after the content file
                                        if (iconBundle == null || iconBundle.getId() == null || iconBundle.getId().isEmpty()) {
                                            GlobalEventEmitter.getInstance().invoke_HideSpinner();
                                            startPlayerActivity(playerActivityToStart, file.getAbsolutePath(), bookPageContent.getIconUrl(), bookPageContent);
                                        } else {

                                            // generate the icon file directory for the icon bundle
                                            File iconTargetDir = CouplARSDK.getInstance().couplARFileHandler.getIconDir(context, iconBundle.getId(), isTemp);

                                            couplARLocalStatesHandler.loadOrFetchFile(iconBundle, iconTargetDir, new ICallbackFile() {

                                                @android.annotation.SuppressLint("LongLogTag")
                                                @Override
                                                public void onFileLoadSuccess(File iconFile) {
                                                    GlobalEventEmitter.getInstance().invoke_HideSpinner();
                                                    startPlayerActivity(playerActivityToStart, file.getAbsolutePath(), iconFile.getAbsolutePath(), bookPageContent);
                                                }

                                                @android.annotation.SuppressLint("LongLogTag")
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                    GlobalEventEmitter.getInstance().invoke_HideSpinner();
                                                    // On icon failure, the remote icon URL is passed
                                                    // instead of a local path. The icon_uri extra can
                                                    // therefore be either a file path or a URL.
                                                    startPlayerActivity(playerActivityToStart, file.getAbsolutePath(), bookPageContent.getIconBundle().getUrl(), bookPageContent);
                                                }

                                                @android.annotation.SuppressLint("LongLogTag")
                                                @Override
                                                public void onResponse(Call call, Response response) throws IOException {

                                                }
                                            });
                                        }
                                    }

                                    @android.annotation.SuppressLint("LongLogTag")
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Log.d(ContentPlayerManager.class.getName(), "cpm modelresponse file failure ");
                                        // Network callbacks can arrive off the main thread. The
                                        // toast and spinner update are posted to the main looper.
                                        new Handler(context.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                GlobalEventEmitter.getInstance().invoke_HideSpinner();
                                                Toast.makeText(context, context.getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        e.printStackTrace();
                                    }

                                    @android.annotation.SuppressLint("LongLogTag")
                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        Log.d(ContentPlayerManager.class.getName(), "cpm modelresponse file nafin ");
                                    }
                                });
                            }
                        });
                    } else {
                        // A null model response, or one without this content, is reported as a
                        // connection problem, with the same message as a fetch failure.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                GlobalEventEmitter.getInstance().invoke_HideSpinner();
                                Toast.makeText(context, context.getString(R.string.a2m_alertdialog_no_internet_text), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }

                @android.annotation.SuppressLint("LongLogTag")
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(ContentPlayerManager.class.getName(), "cpm modelresponse fail");
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            GlobalEventEmitter.getInstance().invoke_HideSpinner();
                            Toast.makeText(context, context.getString(R.string.a2m_alertdialog_no_internet_text), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @android.annotation.SuppressLint("LongLogTag")
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(ContentPlayerManager.class.getName(), "cpm modelresponse nafin");
                }
            });
        }
    }

    /**
     * These extra keys are the contract with the started activity. Renaming one needs the same
     * change where it is read.
     */
    public void startPlayerActivity(Class<?> playerActivityToStart, String fileURI, String iconURI, BookPageContent bookPageContent) {

        Intent playerIntent = new Intent(context, playerActivityToStart);
        playerIntent.putExtra("file_uri", fileURI);
        playerIntent.putExtra("icon_uri", iconURI);
        playerIntent.putExtra("bookPageContent", bookPageContent);
        context.startActivity(playerIntent);
    }
}
