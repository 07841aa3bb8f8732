package de.dordaren.couplarsdk.access.files;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Handles file / directory access for CouplAR catalogs
 *
 * Root-directories in the 'couplesdk' dir (or in its temp-dir in the cache):
 * - collections/
 * - couplepackages/
 * - contents/
 *
 */
public final class FileAccess {

    /**
     * The parent-directory of the couple SDK
     */
    private static final String DIR_SDK_ROOT = "couplesdk";

    /**
     * Holds the downloaded collections sub_directories
     */
    private static final String DIR_COLLECTIONS = "collections";

    /**
     * Holds the downloaded couplepackages sub_directories
     */
    private static final String DIR_COUPLEPACKAGES = "couplepackages";

    /**
     * Holds the downloaded contents sub_directories
     */
    private static final String DIR_CONTENTS = "contents";

    /**
     * Logger tag name
     */
    private static final String LOG_TAG = "FileAccess";


    /**
     * the Android Context
     */
    private Context mContext;

    /**
     * Constructor
     * @param context
     *      The Android Context used to resolve the directories
     */
    public FileAccess(Context context) {
        // The context is kept for the life of this instance and used for every path lookup.
        mContext = context;
    }

    /**
     * Returns the root-directory of the couple SDK
     * @return
     *      The couple SDK root-directory
     */
    private File getRootDir() {
        // The root here is "couplesdk", not the "couplarsdk" of CouplARFileHandler, so the two
        // classes do not share files. getDir creates it with Android's "app_" prefix if missing.
        return mContext.getDir(DIR_SDK_ROOT, Context.MODE_PRIVATE);
    }

    /**
     * Returns the couple SDK temporary directory (the cache-dir of the context is used for that).
     * These directoryies are temporary (and may be cleared by the operating system to free up memory)
     * @return
     *      Returns the couple SDK dir inside the cache-dir
     */
    private File getTempDir() {
        // Same name as the private root but under the cache dir. The mkdirs result is ignored.
        File tmpDir = new File(mContext.getCacheDir(), DIR_SDK_ROOT);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

    /**
     * Returns the root-directory of all downloaded collections.
     * These directories will contain sub-directories downloaded from the API (see javadoc of 'CouplARFileHandler')
     * @param fromTempDir
     *      If true, the location for the parent-directory is taken from the cache
     * @return
     *      The 'collections' dir
     */
    public File getCollectionsDir(boolean fromTempDir) {
        // Created on demand. A failed mkdirs is only logged, so callers may get a dir that does
        // not exist.
        File filesCollectionsDir = new File(fromTempDir ? getTempDir() : getRootDir(), DIR_COLLECTIONS);
        if (!filesCollectionsDir.exists()) {
            boolean hasSucceeded = filesCollectionsDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCollectionsDir;
    }

    /**
     * Returns the directory for all data of a certain collection
     * @param collectionKey
     *      The collection-key from the API/log
     * @param fromTempDir
     *      If true, the location for the parent-directory is taken from the cache
     * @return
     *      The 'collections/<collection-key>' dir
     */
    public File getCollectionDir(String collectionKey, boolean fromTempDir) {
        // A null key makes the File constructor throw NullPointerException. A key containing "/"
        // nests deeper than one level.
        File filesCollectionDir = new File(getCollectionsDir(fromTempDir), collectionKey);
        if (!filesCollectionDir.exists()) {
            boolean hasSucceeded = filesCollectionDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCollectionDir;
    }

    /**
     * Returns the root-directory of all downloaded couple-packages.
     * These directories will contain sub-directories downloaded from the API (see javadoc of 'CouplARFileHandler')
     * @param fromTempDir
     *      If true, the location for the parent-directory is taken from the cache
     * @return
     *      The 'couple-packages' dir
     */
    public File getCouplePackagesDir(boolean fromTempDir) {
        File filesCouplePackagesDir = new File(fromTempDir ? getTempDir() : getRootDir(), DIR_COUPLEPACKAGES);
        if (!filesCouplePackagesDir.exists()) {
            boolean hasSucceeded = filesCouplePackagesDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCouplePackagesDir;
    }

    /**
     * Returns the dir for all data inside the couple-package
     * @param couplePackageKey
     *      The couple-package-key from the API/log
     * @param fromTempDir
     *      If true, the location for the parent-directory is taken from the cache
     * @return
     *      The "couplepackages/<couple-package-key>" dir
     */
    public File getCouplePackageDir(String couplePackageKey, boolean fromTempDir) {
        // Same rules as getCollectionDir: a null key throws, and "/" in the key nests.
        File filesCouplePackageDir = new File(getCouplePackagesDir(fromTempDir), couplePackageKey);
        if (!filesCouplePackageDir.exists()) {
            boolean hasSucceeded = filesCouplePackageDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCouplePackageDir;
    }

    /**
     * Returns the root-directory of all downloaded content.
     * These directories will contain sub-directories downloaded from the API (see javadoc of 'CouplARFileHandler')
     * @param fromTempDir
     *      If true, the location for the parent-directory is taken from the cache
     * @return
     *      The 'contents' dir
     */
    public File getContentsDir(boolean fromTempDir) {
        File filesContentsDir = new File(fromTempDir ? getTempDir() : getRootDir(), DIR_CONTENTS);
        if (!filesContentsDir.exists()) {
            boolean hasSucceeded = filesContentsDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesContentsDir;
    }

    /**
     * Returns the directory for all data inside the content
     * @param contentKey
     *      The content-key from the API/log (example: "d9e4556720b047e9848daf62d1b750f2")
     * @param fromTempDir
     *      If true, the location for the parent-directory is taken from the cache
     * @return
     *      The "contents/<content-key>" dir
     */
    public File getContentDir(String contentKey, boolean fromTempDir) {
        // Same rules as getCollectionDir: a null key throws, and "/" in the key nests.
        File filesContentDir = new File(getContentsDir(fromTempDir), contentKey);
        if (!filesContentDir.exists()) {
            boolean hasSucceeded = filesContentDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesContentDir;
    }

    /**
     * Move 'sourceDir' to 'destinationDir', (internally), deletes old 'destinationDir' if exists
     * @param sourceDir
     *      The source directory for the file (or folder) to be copied
     * @param destinationDir
     *      The destination for this folder. The folder itself will be copied to this destination (by moving all of it's content)
     * @return
     *      True, if successful, false otherwise
     */
    public boolean moveDirectory(File sourceDir, File destinationDir) {
        // delete the file if it already exists
        if (destinationDir.exists() && destinationDir.isDirectory()) {
            // renameTo cannot replace a non-empty directory, so the old one goes first. If the
            // rename then fails, the old content is still lost.
            deleteDirectory(destinationDir);
        }
        // rename (move the contents to the destination)
        return sourceDir.renameTo(destinationDir);
    }

    /**
     * Deletes the given directory (recursive) from the file system
     * @param dirToBeDeleted
     *      The directory that needs to be deleted
     * @return
     *      True, if the directory has successfully been deleted, false otherwise
     */
    public boolean deleteDirectory(File dirToBeDeleted) {
        // A plain file skips this block and is deleted by the last line.
        if (dirToBeDeleted.exists() && dirToBeDeleted.isDirectory()) {

            // iterate through each file (sub-dir)
            File[] files = dirToBeDeleted.listFiles();
            // null means listing failed. The final delete then returns false for a non-empty dir.
            if(files != null) {
                for (File file : files) {
                    if (file.isDirectory()){
                        // Depth-first, because File.delete fails on a non-empty directory. Child
                        // results are ignored.
                        deleteDirectory(file);
                    }else {
                        file.delete();
                    }
                }
            }
        }
        // delete the directory itself
        return dirToBeDeleted.delete();
    }

    /**
     * Unzips the zipped (!!!) file to the different subdirectory, deletes the old file in the end
     */
    public void unzip(File zippedDirectory, File destinationDirectory) throws IOException {
        if (destinationDirectory.exists() || destinationDirectory.mkdirs()) {
            // The archive is moved next to its extracted content, and the Zipper deletes it when
            // done. A failed mkdirs or rename means no extraction and no exception.
            File tmpFile = new File(destinationDirectory, zippedDirectory.getName());

            FileAccess.Zipper zipper = new FileAccess.Zipper();
            boolean fileMoved = zippedDirectory.renameTo(tmpFile);
            if (fileMoved) {
                zipper.unzip(tmpFile, destinationDirectory);
            }
        }
    }

    /**
     * Move 'sourceFile' to 'destinationFile', (internally)
     * @param sourceFile
     *      The source file to be copied
     * @param destinationFile
     *      The destination for this file
     * @return
     *      True, if successful, false otherwise
     */
    public boolean moveFile(File sourceFile, File destinationFile) {
        // rename (move the contents to the destination)
        return sourceFile.renameTo(destinationFile);
    }

    /**
     * Deletes the given file
     * @param fileToDelete
     *      The file to delete
     * @return
     *      True, if successful, false otherwise
     */
    public boolean deleteFile(File fileToDelete) {
        return fileToDelete.delete();
    }

    /**
     * Moves files to new directory
     * @param destinationDir
     *      Directory of the destination place (where files will be placed)
     * @param files
     *      A list of files, which need to be moved to a new directory
     * @return
     *      returns a list of all files that were not moved
     */
    public List<File> moveFiles(File destinationDir, List<File> files) {
        List<File> filesNotMoved = new ArrayList<>();
        for (File file : files ) {
            // Duplicate names in the list map to the same target; on Android the later rename
            // replaces the earlier file.
            boolean moved = file.renameTo(new File(destinationDir, file.getName()));
            if (!moved) {
                filesNotMoved.add(file);
            }
        }
        return filesNotMoved;
    }

    /**
     * Returns the extension of a file (defined by the name) including the dot (file.jpg -> .jpg)
     * @param fileName
     *      The name of the file, of which the extension is to be retrieved
     */
    public String getFileExtension(String fileName) {
        String extension = "";

        // The whole string is searched, so a dot in a parent directory name also counts.
        int i = fileName.lastIndexOf(".");
        if (i > 0) {
            extension = fileName.substring(i);
        }

        return extension;
    }

    /**
     * Non-static, but it reads no state of FileAccess.
     */
    private class Zipper {
        /**
         * Unzips the zipped (!!!) file to the different subdirectory, deletes the old file in the end
         */
        private void unzip(File zippedDirectory, File destinationDirectory) throws IOException {
            int size;
            byte[] buffer = new byte[1024];
            String destinationDirAsString = destinationDirectory.toString();
            // Ensures a separator before the first element: "/x/dest" plus "a/" gives
            // "/x/dest/a/".
            destinationDirAsString = !destinationDirAsString.endsWith("/") ? destinationDirAsString + "/" : destinationDirAsString;
            // The separator stops "/x/dest2" from matching the prefix "/x/dest".
            String canonicalDestination = destinationDirectory.getCanonicalPath() + File.separator;


            InputStream is = null;
            ZipInputStream zis = null;
            try {
                //create a new file input stream for reading a file
                is = new FileInputStream(zippedDirectory);
                zis = new ZipInputStream(is);
                ZipEntry zipEntry;


                //Access all zipped Contents
                while ((zipEntry = zis.getNextEntry()) != null) {

                    //create a string builder object and initialize with 'new file path'
                    StringBuilder outFile = new StringBuilder(destinationDirAsString);
                    // Splits after each slash and keeps it: "a/b/c.png" gives ["a/", "b/",
                    // "c.png"], so each growing prefix is checked.
                    String[] filePaths = zipEntry.getName().split("(?<=/)");
                    for (String pathElementName : filePaths) {
                        outFile.append(pathElementName);
                        File currentFilePath = new File(String.valueOf(outFile));
                        // skip entries pointing outside of the destination directory
                        if (!(currentFilePath.getCanonicalPath() + File.separator).startsWith(canonicalDestination)) {
                            // Drops only the remaining elements of this entry.
                            break;
                        }
                        // The element without a slash receives all bytes of the current entry,
                        // until read returns -1. An existing file is overwritten.
                        if (!pathElementName.endsWith("/")) {
                            try (FileOutputStream fout = new FileOutputStream(currentFilePath)) {
                                while ((size = zis.read(buffer)) > 0) {
                                    fout.write(buffer, 0, size);
                                }
                            }
                        } else {
                            if (!currentFilePath.exists()) {
                                currentFilePath.mkdirs();
                            }
                        }
                    }
                }
                //close the ZipInputStream
                zis.closeEntry();

                // close buffer
                zis.close();

                // delete zipped file
                zippedDirectory.delete();
            } catch (Exception e) {
                // Rethrown as is, once the archive is closed. The archive delete above is then
                // skipped.
                if (zis != null) zis.close(); else if (is != null) is.close();
                throw e;
            }
        }
    }
}
