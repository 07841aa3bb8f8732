package de.dordaren.couplarsdk.access;

import android.content.Context;
import android.util.Log;

import de.dordaren.couplarsdk.CouplARSDK;
import de.dordaren.couplarsdk.access.cloud.ICallbackFile;
import de.dordaren.couplarsdk.access.cloud.ICallbackIsOnline;
import de.dordaren.couplarsdk.access.cloud.ICallbackModelResponse;
import de.dordaren.couplarsdk.access.cloud.ICouplARRequestHandler;
import de.dordaren.couplarsdk.access.db.CouplARDBHandler;
import de.dordaren.couplarsdk.helpers.DateHelper;
import de.dordaren.couplarsdk.helpers.FileApiHelper;
import de.dordaren.couplarsdk.models.Barrier;
import de.dordaren.couplarsdk.models.Book;
import de.dordaren.couplarsdk.models.BookPage;
import de.dordaren.couplarsdk.models.BookPageContent;
import de.dordaren.couplarsdk.models.FileBundle;
import de.dordaren.couplarsdk.models.IconBundle;
import de.dordaren.couplarsdk.models.MyBook;
import de.dordaren.couplarsdk.models.ZipBundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Response;

/**
 * This class provides all functions for handling local datas for the various methods.
 */
public class CouplARLocalStatesHandler implements ICouplARLocalStatesHandler {
    /**
     * Command values are matched by exact, case-sensitive string comparison in the switch
     * statements. UPDATE and LOAD are upper case while the others are lower case.
     */
    private static final String UPDATE = "UPDATE";
    private static final String LOAD = "LOAD";
    private static final String BOOKMARK = "bookmark";
    private static final String UNBOOKMARK = "unbookmark";
    private static final String STORE = "store";
    private static final String CLEAR = "clear";
    private static final String ADDLIST = "add_list";
    private static final String REMOVELIST = "remove_list";


    /**
     * Download status codes written onto BookPageContent.
     */
    private static final Integer DOWNLOADED = 2;
    private static final Integer NOTDOWNLOADED = 0;
    private static final Integer INPROGRESSDOWNLOADED = 1;

    private CouplARDBHandler couplARDBHandler;
    private ICouplARRequestHandler couplARRequestHandler;
    private Context context;

    /**
     * The request handler, database handler and context are kept for the lifetime of this instance
     * and used by every load, fetch and store method.
     */
    public CouplARLocalStatesHandler(ICouplARRequestHandler couplARRequestHandler, CouplARDBHandler couplARDBHandler, Context context) {
        this.couplARDBHandler = couplARDBHandler;
        this.couplARRequestHandler = couplARRequestHandler;
        this.context = context;
    }

    /**
     * Static factory equivalent to calling the constructor.
     */
    public static CouplARLocalStatesHandler newInstance(ICouplARRequestHandler couplARRequestHandler, CouplARDBHandler couplARDBHandler, Context context) {
        return new CouplARLocalStatesHandler(couplARRequestHandler, couplARDBHandler, context);
    }

    /**
     * Method to load file on the local fileSystem.
     *
     * @param fileBundle         FileBundle to be loaded.
     * @param targetDir          Directory on the fileSystem to load the file into.
     * @param iCallbackFile      Callback for returning the fullpath of the loaded file.
     */
    @Override
    public void loadOrFetchFile(FileBundle fileBundle, File targetDir, ICallbackFile iCallbackFile) {
        // From here on targetDir names a single file rather than a directory: the bundle id
        // followed by the extension FileApiHelper derives from the file path. The exists checks in
        // loadOrFetchFiles then test that file.
        targetDir = new File(targetDir, fileBundle.getId() + FileApiHelper.getFileExtension(fileBundle.getFilePath()));
        loadOrFetchFiles(Collections.singletonList(fileBundle), targetDir, iCallbackFile);
    }

    /**
     * Method to load files on the local fileSystem.
     *
     * @param fileBundles        List of FileBundles to be loaded.
     * @param targetDir          Directory on the fileSystem to load the files into.
     * @param iCallbackFile      Callback for returning the fullpath of the loaded files.
     */
    @Override
    public void loadOrFetchFiles(List<FileBundle> fileBundles, File targetDir, ICallbackFile iCallbackFile) {
        ICallbackIsOnline iCallbackIsOnline = new ICallbackIsOnline() {
            @Override
            public void onFailure(Call call, IOException e) {
                isOnline(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                isOnline(true);
            }

            @Override
            public void isOnline(boolean online) {
                // Every fetch in this method requests the full list of bundle URLs, not only the
                // bundle being examined.
                List<String> urls = fileBundles.stream().map(fileBundle -> fileBundle.getUrl()).collect(Collectors.toList());

                Log.d(CouplARLocalStatesHandler.class.getName(), "isonline: " + online);
                Log.d(CouplARLocalStatesHandler.class.getName(), "urlsize: " + urls.size());
                for (FileBundle fileBundle : fileBundles) {
                    List<FileBundle> dbFileBundles = couplARDBHandler.getFileBundlesById(fileBundle.getId());
                    Log.d(CouplARLocalStatesHandler.class.getName(), "fundle: " + fileBundle.toString());
                    Log.d(CouplARLocalStatesHandler.class.getName(), "dbFileBundles empty: " + dbFileBundles.isEmpty());
                    // While online, a zip URL is always fetched again, whatever is cached or
                    // stored in the database.
                    if (fileBundle.getUrl().contains(".zip") && online) {
                        couplARRequestHandler.fetchFiles(targetDir, iCallbackFile, urls);
                    } else if (!dbFileBundles.isEmpty()) {
                        for (FileBundle dbFileBundle : dbFileBundles) {
                            Log.d(CouplARLocalStatesHandler.class.getName(), "dbfundle: " + dbFileBundle.toString());
                            Log.d(CouplARLocalStatesHandler.class.getName(), "targetdir esists: " + targetDir.getAbsolutePath());
                            Log.d(CouplARLocalStatesHandler.class.getName(), "targetdir esists: " + targetDir.exists());
                            Log.d(CouplARLocalStatesHandler.class.getName(), "targetdir isfile: " + targetDir.isFile());
                            // A cached file is reused when it exists and the device is offline, or
                            // when the server sends a non-empty version equal to the stored one. A
                            // missing or empty server version forces a fetch while online. This
                            // check runs once per database record, so several records can each
                            // invoke the callback.
                            if (targetDir.exists() && (!online || (fileBundle.getFileVersion() != null && !fileBundle.getFileVersion().isEmpty() && dbFileBundle.getFileVersion().equals(fileBundle.getFileVersion())))) {
                                iCallbackFile.onFileLoadSuccess(targetDir);
                            } else {
                                if (online) {
                                    couplARRequestHandler.fetchFiles(targetDir, iCallbackFile, urls);
                                } else {
                                    iCallbackFile.onFailure(null, new IOException("couldnt load local files"));
                                }
                            }
                        }

                    } else if (targetDir.exists() && (!online || (fileBundle.getFileVersion() != null && !fileBundle.getFileVersion().isEmpty()))) {
                        iCallbackFile.onFileLoadSuccess(targetDir);
                    } else {
                        if (online) {
                            couplARRequestHandler.fetchFiles(targetDir, iCallbackFile, urls);
                        } else {
                            iCallbackFile.onFailure(null, new IOException("couldnt load local files"));
                        }
                    }

                }

            }

        };

        // All load decisions wait for the connectivity result. Both onFailure and onResponse are
        // funnelled into isOnline.
        couplARRequestHandler.checkActiveInternetConnection(context, iCallbackIsOnline);

    }

    /**
     * Method to get the BookpageContent by the specified id from the server or local Database depending on internet availability.
     *
     * @param id                     Id of the BookpageContent
     * @param idType                 idType of the content
     * @param loadFullContentBundles boolean indicating if all files of the FileBundle must be downloaded.
     * @param iCallbackModelResponse Callback for returning object of type BookpageContent.
     */
    @Override
    public void loadOrFetchContent(String id, String idType, boolean loadFullContentBundles, ICallbackModelResponse iCallbackModelResponse) {
        loadOrFetchContents(Collections.singletonList(id), idType, loadFullContentBundles, iCallbackModelResponse);
    }


    /**
     * Method to get the BookpageContents by the specified ids from the server or local Database depending on internet availability.
     *
     * @param ids                    Ids of the BookpageContent
     * @param idType                 idType of the content
     * @param loadFullContentBundles boolean indicating if all files of the FileBundle must be downloaded.
     * @param iCallbackModelResponse Callback for returning object of type ArrayList<BookpageContent>.
     */
    @Override
    public void loadOrFetchContents(List<String> ids, String idType, boolean loadFullContentBundles, ICallbackModelResponse iCallbackModelResponse) {

        ICallbackIsOnline iCallbackIsOnline = new ICallbackIsOnline() {
            // Only contents marked as stored are returned, each with status DOWNLOADED and with
            // its file and icon bundles reattached from the database. Contents that are only
            // bookmarked are left out.
            private void HandleLocalContents(List<BookPageContent> pageContents) {
                List<BookPageContent> localContents = new ArrayList<>();
                Log.d("FIXTEST!!!", "localcontents size pre: " + pageContents.size());
                pageContents.forEach(bookPageContent -> {
                    if (bookPageContent.getStored()) {
                        bookPageContent.setDownloadStatus(DOWNLOADED);
                        List<FileBundle> fileBundles = couplARDBHandler.getFileBundlesByParentId(bookPageContent.getId());
                        bookPageContent.setIconBundle(couplARDBHandler.getIconBundlesByParentId(bookPageContent.getId()));
                        bookPageContent.setFileBundle(fileBundles);
                        localContents.add(bookPageContent);
                    }
                });
                Log.d("FIXTEST!!!", "localcontents size after: " + localContents.size());
                iCallbackModelResponse.onModelBuildSuccess(localContents);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                isOnline(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isOnline(true);
            }

            @Override
            public void isOnline(boolean online) {
                // Local rows are read before branching, so the offline path and the server failure
                // fallback both work from this same snapshot.
                List<BookPageContent> localContents = couplARDBHandler.getBookPageContentByParentIds(ids);
                if (!online) {
                    HandleLocalContents(localContents);
                } else {
                    couplARRequestHandler.fetchContents(ids, idType, loadFullContentBundles, new ICallbackModelResponse() {
                        /**
                         * Callback which will get triggered after successfully extracting the models.
                         * returns either one or multipe responsemodels depending on loadOrFetch method.
                         *
                         * @param modelResponse response of the server, either one or an array of one of the models.
                         */
                        @Override
                        public void onModelBuildSuccess(List<?> modelResponse) {
                            List<BookPageContent> downloadModelList = Collections.synchronizedList(new ArrayList<>());
                            modelResponse.parallelStream().map(model -> {
                                BookPageContent bookPageContent = (BookPageContent) model;
                                // Server models are matched to local rows by id. For a match, the
                                // local stored, added date and bookmarked flags are copied onto
                                // the server model so a refresh keeps the user's local state. The
                                // download status follows the stored flag.
                                Optional<BookPageContent> localContentOptional = localContents.parallelStream().filter(c -> c.getId().equals(bookPageContent.getId())).findAny();
                                if (localContentOptional.isPresent()) {
                                    bookPageContent.setDownloadStatus(localContentOptional.get().getStored() ? DOWNLOADED : NOTDOWNLOADED);
                                    bookPageContent.setStored(localContentOptional.get().getStored());
                                    bookPageContent.setAddedDate(localContentOptional.get().getAddedDate());
                                    bookPageContent.setBookmarked(localContentOptional.get().getBookmarked());
                                    downloadModelList.add(bookPageContent);
                                } else {
                                    bookPageContent.setDownloadStatus(NOTDOWNLOADED);
                                }
                                return bookPageContent;
                            }).collect(Collectors.toList());


                            iCallbackModelResponse.onModelBuildSuccess(modelResponse);
                            if (downloadModelList.size() > 0) {
                                // Only contents that already had a local row are written back. New
                                // server contents are returned to the caller but are not persisted
                                // here.
                                couplARDBHandler.saveOrUpdateContents(downloadModelList);
                            }
                        }

                        /**
                         * Falls back to the locally stored contents.
                         *
                         * @param call Call object
                         * @param e    Exception
                         */
                        @Override
                        public void onFailure(Call call, IOException e) {
                            HandleLocalContents(localContents);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                        }
                    });
                }

            }
        };
        couplARRequestHandler.checkActiveInternetConnection(context, iCallbackIsOnline);


    }

    /**
     * Method to get the Book by the specified id from the server or local Database depending on internet availability.
     *
     * @param id                             Id or coupleId of the Book.
     * @param idType                         idType of the Book.
     * @param requestWithFullZipAndIconModel boolean indicating if all files of the Book must be downloaded.
     * @param iCallbackModelResponse         Callback for returning object of type Book
     */
    @Override
    public void loadOrFetchCouplePackage(String id, String idType, boolean requestWithFullZipAndIconModel, ICallbackModelResponse iCallbackModelResponse) {
        loadOrFetchCouplePackages(Collections.singletonList(id), idType, requestWithFullZipAndIconModel, iCallbackModelResponse);

    }


    /**
     * Method to get the Books by the specified ids from the server or local Database depending on internet availability.
     *
     * @param ids                            Ids or coupleIds of the Book.
     * @param idType                         idType of the Book.
     * @param requestWithFullZipAndIconModel boolean indicating if all files of the Book must be downloaded.
     * @param iCallbackModelResponse         Callback for returning object of type ArrayList<Book>
     */
    @Override
    public void loadOrFetchCouplePackages(List<String> ids, String idType, boolean requestWithFullZipAndIconModel, ICallbackModelResponse iCallbackModelResponse) {
        // Unlike loadOrFetchContents, no connectivity check is made here. The request is always
        // attempted, and the database is used only from onFailure.
        couplARRequestHandler.fetchCouplePackages(ids, idType, requestWithFullZipAndIconModel, new ICallbackModelResponse() {
            /**
             * Callback which will get triggered after successfully extracting the models.
             * returns either one or multipe responsemodels depending on loadOrFetch method.
             *
             * @param modelResponse response of the server, either one or an array of one of the models.
             */
            @Override
            public void onModelBuildSuccess(List<?> modelResponse) {
                modelResponse.stream().map(b -> {
                    Book book = (Book) b;
                    List<MyBook> myBooksDownloaded = couplARDBHandler.getMyBooks(Collections.singletonList(book.getId()));
                    List<Book> availableInDB = couplARDBHandler.getCouplePackages(Collections.singletonList(book.getId()));
                    if (!myBooksDownloaded.isEmpty()) {
                        book.setInMyList(true);
                    } else {
                        book.setInMyList(false);
                    }
                    // If the book already has a local row, the barriers from the database replace
                    // the server ones so that locally resolved states survive. This applies even
                    // when the database returns an empty list. Otherwise the server barriers are
                    // tagged with the book id and start unresolved.
                    if (!availableInDB.isEmpty()) {
                        List<Barrier> barriers = couplARDBHandler.getBarriersByBookRefId(book.getId());
                        //if barriers are saved in db then get the resolve status of them, otherwise use the request barriers
                        book.setBarriers(barriers);
                    } else {
                        book.setBarriers(book.getBarriers().stream().map(bar -> {
                            bar.setBookRefId(book.getId());
                            bar.setResolved(false);
                            return bar;
                        }).collect(Collectors.toList()));
                    }

                    return book;
                }).collect(Collectors.toList());

                iCallbackModelResponse.onModelBuildSuccess(modelResponse);
            }

            /**
             * Falls back to the locally stored books.
             *
             * @param call Call object
             * @param e    Exception
             */
            @Override
            public void onFailure(Call call, IOException e) {
                // The fallback rebuilds each book from the database, including its my-list flag,
                // barriers and zip bundles.
                List<Book> couplePackages = couplARDBHandler.getCouplePackagesByParentIds(ids);
                //local results carry no icon url
                couplePackages.forEach(b -> {
                    b.setIconUrl(null);
                    List<MyBook> myBooksDownloaded = couplARDBHandler.getMyBooks(Collections.singletonList(b.getId()));
                    if (!myBooksDownloaded.isEmpty()) {
                        b.setInMyList(true);
                    } else {
                        b.setInMyList(false);
                    }
                    List<Barrier> barriers = couplARDBHandler.getBarriersByBookRefId(b.getId());
                    b.setBarriers(barriers);

                    List<ZipBundle> zipBundles = couplARDBHandler.getZipBundlesByParentId(b.getId());
                    b.setZipBundle(zipBundles);
                });
                iCallbackModelResponse.onModelBuildSuccess(couplePackages);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }

        });
    }


    /**
     * Method to get Couple by the specified id from the server or local Database depending on internet availability.
     *
     * @param id                     Id or coupleId of the Book.
     * @param idType                 idType of the Book.
     * @param requestWithContents    boolean indicating if the Bookpages containing the Couples, must also request the contents.
     * @param iCallbackModelResponse Callback for returning object of type BookPage
     */
    @Override
    public void loadOrFetchCouple(String id, String idType, boolean requestWithContents, ICallbackModelResponse iCallbackModelResponse) {
        loadOrFetchCouples(Collections.singletonList(id), idType, requestWithContents, iCallbackModelResponse);
    }

    /**
     * Method to get Couples by the specified ids from the server or local Database depending on internet availability.
     *
     * @param ids                    Ids or coupleIds of the Book.
     * @param idType                 idType of the Book.
     * @param requestWithContents    boolean indicating if the Bookpages containing the Couples, must also request the contents.
     * @param iCallbackModelResponse Callback for returning object of type ArrayList<BookPage>
     */
    @Override
    public void loadOrFetchCouples(List<String> ids, String idType, boolean requestWithContents, ICallbackModelResponse iCallbackModelResponse) {
        couplARRequestHandler.fetchCouples(ids, idType, requestWithContents, new ICallbackModelResponse() {
            @Override
            public void onModelBuildSuccess(List<?> modelResponse) {
                iCallbackModelResponse.onModelBuildSuccess(modelResponse);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // When the request fails, the couples come straight from the database with no
                // further merging.
                List<BookPage> bookPages = couplARDBHandler.getCouplesByParentIds(ids);
                iCallbackModelResponse.onModelBuildSuccess(bookPages);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });
    }


    /**
     * Method to handle Bookmarking, Downloading or Clearing the content. Which means the files (Icon and the files of filebundle) and additional information of the specified content.
     *
     * @param context                Android studio context to find directories to store and load the files into and from the local directory.
     * @param book                   the book the specified bookPageContent belongs to, needed to set the parentId (refId) properly.
     * @param bookPage               the bookPage the specified bookPageContent belongs to, in case its not already in the DB you can save it with this property.
     * @param bookPageContent        the content to store all downloaded information into it and then save it into the local Database.
     * @param command                one of bookmark, unbookmark, store or clear.
     * @param iCallbackModelResponse Callback for returning object of type List, containing the storedContent with the additional Infos that it has been downloaded or bookmarked.
     */
    @Override
    public void handleBookmarkOrDownloadContent(Context context, Book book, BookPage bookPage, BookPageContent bookPageContent, String command, ICallbackModelResponse iCallbackModelResponse) {
        Log.d("command:", command);
        switch (command) {
            case BOOKMARK:

                couplARDBHandler.saveOrUpdateBooks(Collections.singletonList(book));
                couplARDBHandler.saveOrUpdateBarriers(book.getBarriers());
                book.getZipBundle().stream().map(z -> {
                    z.setParentId(book.getId());
                    return z;
                }).collect(Collectors.toList());
                couplARDBHandler.saveOrUpdateZipBundle(book.getZipBundle());

                if (bookPage != null) {
                    couplARDBHandler.saveOrUpdateBookPages(Collections.singletonList(bookPage));
                }
                // The book, its barriers and its zip bundles are saved even when no content is
                // given. In that case the callback receives a list holding null.
                if (bookPageContent != null) {
                    bookPageContent.setBookmarked(true);
                    bookPageContent.setAddedDate(DateHelper.getAddedTime());
                    couplARDBHandler.saveOrUpdateContents(Collections.singletonList(bookPageContent));
                    if (bookPageContent.getIconBundle() != null) {
                        bookPageContent.getIconBundle().setParentId(bookPageContent.getId());
                    }
                    // Same rule as in the store case: an icon bundle without a non-empty id is not
                    // saved.
                    if (bookPageContent.getIconBundle() != null && bookPageContent.getIconBundle().getId() != null && !bookPageContent.getIconBundle().getId().isEmpty()) {
                        couplARDBHandler.saveOrUpdateIconBundle(bookPageContent.getIconBundle());
                    }
                    couplARDBHandler.saveOrUpdateFileBundle(bookPageContent.getFileBundle().stream().map(f -> {
                        f.setParentId(bookPageContent.getId());
                        return f;
                    }).collect(Collectors.toList()));
                }
                iCallbackModelResponse.onModelBuildSuccess(Collections.singletonList(bookPageContent));

                break;
            case UNBOOKMARK:
                // A downloaded content keeps its row, only losing the bookmark, so its local files
                // stay listed. Otherwise the content and its bundles are deleted.
                if (bookPageContent.getStored() != null && bookPageContent.getStored()) {
                    bookPageContent.setBookmarked(false);
                    couplARDBHandler.saveOrUpdateContents(Collections.singletonList(bookPageContent));
                } else {
                    // Deletion runs child first. The content goes before the emptiness checks so
                    // that the page is removed once it has no contents left, and the book and its
                    // barriers once it has no pages left.
                    couplARDBHandler.deleteContents(Collections.singletonList(bookPageContent.getId()));
                    couplARDBHandler.deleteFileBundles(bookPageContent.getFileBundle().stream().map(f -> f.getId()).collect(Collectors.toList()));
                    if (bookPageContent.getIconBundle() != null) {
                        couplARDBHandler.deleteIconBundles(bookPageContent.getIconBundle().getId());
                    }
                    List<BookPageContent> bookPageContents = couplARDBHandler.getBookPageContentByParentIds(Collections.singletonList(bookPage.getId()));
                    if (bookPageContents.isEmpty()) {
                        couplARDBHandler.deleteCouples(Collections.singletonList(bookPage.getId()));
                    }
                    List<BookPage> bookPages = couplARDBHandler.getCouplesByParentIds(Collections.singletonList(book.getId()));
                    if (bookPages.isEmpty()) {
                        couplARDBHandler.deleteBarriers(book.getId());
                        couplARDBHandler.deleteCouplePackages(Collections.singletonList(book.getId()));
                    }
                }

                iCallbackModelResponse.onModelBuildSuccess(Collections.singletonList(bookPageContent));

                break;
            case STORE:
                // With no file bundles nothing is fetched, and the callback is never invoked for
                // this command.
                if (bookPageContent.getFileBundle() != null && !bookPageContent.getFileBundle().isEmpty()) {

                    IconBundle iconBundle = bookPageContent.getIconBundle();
                    File targetDir = CouplARSDK.getInstance().couplARFileHandler.getContentDir(context, bookPageContent.getId(), false);
                    File iconTargetDir = iconBundle == null ? null : CouplARSDK.getInstance().couplARFileHandler.getIconDir(context, iconBundle.getId(), false);
                    List<FileBundle> fileBundleListClone = new ArrayList<>(bookPageContent.getFileBundle());

                    couplARRequestHandler.fetchFiles(bookPageContent.getFileBundle(), targetDir, new ICallbackFile() {

                        @Override
                        public void onFileLoadSuccess(File fileOnLocal) {
                            // This list is a countdown of successful file loads. Every success but
                            // the last removes one entry, and only the success that finds one or
                            // no entries left persists the book, page, content and bundles. With
                            // three bundles, the first two successes just shrink the list and the
                            // third does the saving.
                            if (fileBundleListClone.size() <= 1) {
                                if (iconBundle != null) {
                                    iconBundle.setParentId(bookPageContent.getId());
                                }
                                couplARDBHandler.saveOrUpdateBooks(Collections.singletonList(book));
                                couplARDBHandler.saveOrUpdateBookPages(Collections.singletonList(bookPage));
                                // As in the bookmark case, collect only forces the parent id
                                // assignment onto the book's own zip bundles before they are
                                // saved.
                                book.getZipBundle().stream().map(z -> {
                                    z.setParentId(book.getId());
                                    return z;
                                }).collect(Collectors.toList());
                                couplARDBHandler.saveOrUpdateZipBundle(book.getZipBundle());

                                bookPageContent.setStored(true);
                                bookPageContent.setAddedDate(DateHelper.getAddedTime());
                                couplARDBHandler.saveOrUpdateContents(Collections.singletonList(bookPageContent));
                                couplARDBHandler.saveOrUpdateBarriers(book.getBarriers());
                                couplARDBHandler.saveOrUpdateFileBundle(bookPageContent.getFileBundle().stream().map(f -> {
                                    f.setParentId(bookPageContent.getId());
                                    return f;
                                }).collect(Collectors.toList()));
                                if (iconBundle != null) {
                                    couplARRequestHandler.fetchFile(iconBundle, iconTargetDir, new ICallbackFile() {
                                        @Override
                                        public void onFileLoadSuccess(File fileOnLocal) {

                                        }

                                        @Override
                                        public void onFailure(Call call, IOException e) {

                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {

                                        }
                                    });
                                }
                                // An icon bundle is saved only when it has a non-empty id.
                                if (bookPageContent.getIconBundle() != null && bookPageContent.getIconBundle().getId() != null && !bookPageContent.getIconBundle().getId().isEmpty()) {
                                    couplARDBHandler.saveOrUpdateIconBundle(bookPageContent.getIconBundle());
                                }
                                iCallbackModelResponse.onModelBuildSuccess(Collections.singletonList(bookPageContent));

                            } else {
                                fileBundleListClone.remove(0);
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Any failed file load reports failure to the caller, and nothing is
                            // persisted in that case.
                            iCallbackModelResponse.onFailure(call, e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                        }

                    });
                }
                break;
            case CLEAR:
                if (bookPageContent.getFileBundle() != null && !bookPageContent.getFileBundle().isEmpty()) {

                    IconBundle iconBundle = bookPageContent.getIconBundle();
                    File targetDir = CouplARSDK.getInstance().couplARFileHandler.getContentDir(context, bookPageContent.getId(), false);
                    if (iconBundle != null) {
                        File iconTargetDir = CouplARSDK.getInstance().couplARFileHandler.getIconDir(context, iconBundle.getId(), false);
                        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(iconTargetDir);
                    }

                    CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(targetDir);

                    // A bookmarked content keeps its row with the stored flag cleared, and only
                    // its file and icon bundle rows are dropped.
                    if (bookPageContent.getBookmarked() != null && bookPageContent.getBookmarked()) {
                        bookPageContent.setStored(false);
                        couplARDBHandler.saveOrUpdateContents(Collections.singletonList(bookPageContent));
                        couplARDBHandler.deleteFileBundles(bookPageContent.getFileBundle().stream().map(f -> f.getId()).collect(Collectors.toList()));
                        if (iconBundle != null) {
                            couplARDBHandler.deleteIconBundles(iconBundle.getId());
                        }

                    } else {

                        // A content that is not bookmarked is removed entirely. The same
                        // child-first cascade as in unbookmark follows, except that here the
                        // book's zip bundles are also deleted when its last page goes.
                        couplARDBHandler.deleteContents(Collections.singletonList(bookPageContent.getId()));
                        couplARDBHandler.deleteFileBundles(bookPageContent.getFileBundle().stream().map(f -> f.getId()).collect(Collectors.toList()));
                        if (iconBundle != null) {
                            couplARDBHandler.deleteIconBundles(iconBundle.getId());
                        }
                        List<BookPageContent> bookPageContents = couplARDBHandler.getBookPageContentByParentIds(Collections.singletonList(bookPage.getId()));
                        if (bookPageContents.isEmpty()) {
                            couplARDBHandler.deleteCouples(Collections.singletonList(bookPage.getId()));
                        }
                        List<BookPage> bookPages = couplARDBHandler.getCouplesByParentIds(Collections.singletonList(book.getId()));
                        if (bookPages.isEmpty()) {
                            couplARDBHandler.deleteBarriers(book.getId());
                            couplARDBHandler.deleteZipBundles(book.getZipBundle().stream().map(z -> z.getId()).collect(Collectors.toList()));
                            couplARDBHandler.deleteCouplePackages(Collections.singletonList(book.getId()));
                        }

                    }


                }
                iCallbackModelResponse.onModelBuildSuccess(Collections.singletonList(bookPageContent));

                break;
            default:
                break;
        }

    }

    /**
     * Method to handle the Mylist of the Books.
     *
     * @param id                     Book id (refId) to be added or removed from the Mylist.
     * @param command                add_list or remove_list.
     * @param iCallbackModelResponse Callback for returning object of type List<String>, containing the refIds of the affected MyList entries.
     */
    @Override
    public void handleMyList(String id, String command, ICallbackModelResponse iCallbackModelResponse) {
        handleMyLists(Collections.singletonList(id), command, iCallbackModelResponse);
    }


    /**
     * Method to handle the Mylists of the Books.
     *
     * @param ids                    Book ids (refIds) to be added or removed from the Mylist.
     * @param command                add_list or remove_list.
     * @param iCallbackModelResponse Callback for returning object of type List<String>, containing the refIds of the affected MyList entries.
     */
    @Override
    public void handleMyLists(List<String> ids, String command, ICallbackModelResponse iCallbackModelResponse) {
        switch (command) {
            case ADDLIST:
                // Each id becomes a MyBook stamped with the current added time.
                couplARDBHandler.saveOrUpdateMyBooks(ids.stream().map(id -> new MyBook(id, DateHelper.getAddedTime())).collect(Collectors.toList()));
                break;
            case REMOVELIST:
                couplARDBHandler.deleteMyBooks(ids);
                break;
            default:
                break;
        }
        // The ids are echoed back for any command, including an unknown one that changes nothing.
        iCallbackModelResponse.onModelBuildSuccess(ids);
    }

    /**
     * Method to clear all locally stored datas which includes the cache, files, icons and contents directories and the database.
     *
     * @param context                Android studio context to find directories.
     * @param iCallbackModelResponse Callback whose onModelBuildSuccess will return a list containing true after executing these commands.
     */
    @Override
    public void clearCache(Context context, ICallbackModelResponse iCallbackModelResponse) {
        File iconTargetDir = CouplARSDK.getInstance().couplARFileHandler.getIconsDir(context, false);
        File contentTargetDir = CouplARSDK.getInstance().couplARFileHandler.getContentsDir(context, false);

        File cacheDir = context.getCacheDir();
        File filesDir = context.getFilesDir();

        // Both the SDK's icon and content directories and the app's whole cache and files
        // directories are removed, and then the entire database. The callback receives a single
        // true.
        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(cacheDir);

        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(iconTargetDir);

        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(contentTargetDir);

        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(filesDir);

        couplARDBHandler.deleteAllDatabase();

        iCallbackModelResponse.onModelBuildSuccess(Collections.singletonList(true));
    }

    /**
     * Method to clear the old datas: the couples directory, cache and files directories, the old database and SharedPreferences.
     *
     * @param context                Android studio context to find directories.
     * @param iCallbackModelResponse Callback whose onModelBuildSuccess will return a list containing true after executing these commands.
     */
    @Override
    public void clearOldData(Context context, ICallbackModelResponse iCallbackModelResponse) {
        // Everything here is removed by fixed names. Context.deleteSharedPreferences requires API
        // level 24 or higher.
        File targetDir = CouplARSDK.getInstance().couplARFileHandler.getCouplesDir("couplesdk", context);

        File cacheDir = context.getCacheDir();
        File filesDir = context.getFilesDir();

        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(targetDir);
        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(cacheDir);
        CouplARSDK.getInstance().couplARFileHandler.deleteDirectory(filesDir);
        context.deleteDatabase("couplesdk-db");
        context.deleteSharedPreferences(context.getPackageName() + "_preferences");
        context.deleteSharedPreferences("ExtendedUserSettings");
        context.deleteSharedPreferences("GTPlayerPurchases");
        context.deleteSharedPreferences("com.google.android.gms.appid");

        iCallbackModelResponse.onModelBuildSuccess(Collections.singletonList(true));

    }

    /**
     * Method to handle Barriers, means either update the resolved boolean or get the list of Barriers by the bookRefId.
     *
     * @param context                Android studio context.
     * @param id                     Book id of the related Book from the table of Barriers.
     * @param barrier                optional if function is set to update the corresponding Barrier.
     * @param command                LOAD to get the barriers of the book id (refId), UPDATE to save the given barrier.
     * @param iCallbackModelResponse Callback for returning object of type List<Barrier>.
     */
    @Override
    public void handleBarrier(Context context, String id, Barrier barrier, String command, ICallbackModelResponse iCallbackModelResponse) {
        switch (command) {
            // UPDATE saves the given barrier, typically to store its resolved flag, and returns
            // it. LOAD returns the barriers stored for the book id. Any other command returns
            // without invoking the callback.
            case UPDATE:
                couplARDBHandler.saveOrUpdateBarriers(Collections.singletonList(barrier));
                iCallbackModelResponse.onModelBuildSuccess(Collections.singletonList(barrier));

                break;
            case LOAD:
                List<Barrier> barriers = couplARDBHandler.getBarriersByBookRefId(id);
                iCallbackModelResponse.onModelBuildSuccess(barriers);
            default:
                break;

        }

    }

    /**
     * Method to check the availability of the internet connection.
     *
     * @param context       Android studio context.
     * @param callbackIsOnline Callback for the return, true if there is internet, false if there is no internet.
     */
    @Override
    public void isNetworkAvailiable(Context context, ICallbackIsOnline callbackIsOnline) {
        // The callback runs synchronously on the calling thread, before this method returns.
        if (couplARRequestHandler.isNetworkAvailable(context)) {
            callbackIsOnline.isOnline(true);
        }else{
            callbackIsOnline.isOnline(false);
        }
    }

    @Override
    public void loadOrFetchFiles(File targetDir, ICallbackFile callback, List<String> urls) {}

}
