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
 * Contains the data-structure of each package downloaded from the server.
 * Root-directories in the 'couplarsdk' dir (or in its temp-dir in the cache) are:
 * - collections/
 * - couplepackages/
 * - contents/
 * - icons/
 *
 * Sub-directories are a key (collection-key, couplepackage-key ...)
 * - collections/<collection-key>/
 * - couplepackages/<couplepackage-key>/
 * - contents/<content-key>/
 * - icons/<icon-key>/
 */
public final class CouplARFileHandler {

    /**
     * The parent-directory of the couple SDK
     */
    private static final String DIR_SDK_ROOT = "couplarsdk";

    /**
     * Holds the downloaded collections sub_directories
     */
    private static final String DIR_COLLECTIONS = "collections";


    /**
     * Holds the downloaded couplepackages sub_directories
     */
    private static final String DIR_COUPLEPACKAGES = "couplepackages";


    /**
     * Holds the downloaded icons sub_directories
     */
    private static final String DIR_ICONS = "icons";

    /**
     * Holds the downloaded contents sub_directories
     */
    private static final String DIR_CONTENTS = "contents";

    /**
     * Logger tag name
     */
    private static final String LOG_TAG = "FileAccess";

    /**
     * Each call returns a new instance. The class holds no fields, so instances are
     * interchangeable and every path comes from the Context passed to each method.
     */
    public static CouplARFileHandler newInstance() {
        return new CouplARFileHandler();
    }

    /**
     * Returns the root-dir of the 'couplarsdk'
     * @return The 'couplar-sdk' root-dir
     */
    public File getRootDir(Context context) {
        // getDir creates the directory if it is missing. Android places it in the app's data dir
        // with an "app_" prefix, so it is a different path from the cache copy returned by
        // getTempDir.
        return context.getDir(DIR_SDK_ROOT, Context.MODE_PRIVATE);
    }

    /**
     * Returns the private app dir with the given name
     * @return The dir named 'couplesDirName'
     */
    public File getCouplesDir(String couplesDirName, Context context) {
        // Resolved like the SDK root, but as a sibling of it rather than inside it.
        return context.getDir(couplesDirName, Context.MODE_PRIVATE);
    }

    /**
     * Returns the couplarsdk temp-dir in the cache-directory of the app
     * @return The 'couplarsdk' cache-dir
     */
    private File getTempDir(Context context) {
        // Same name as the private root, but under the cache dir, which the system may clear. Data
        // that must persist has to be moved out of here.
        File tmpDir = new File(context.getCacheDir(), DIR_SDK_ROOT);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

    /**
     * Returns the root-directory of all downloaded collections.
     * These directories will contain sub-directories downloaded from the API (see javadoc of 'CouplARFileHandler')
     * @param context
     *      The default context
     * @return
     *      The 'collections' dir
     */
    public File getCollectionsDir(Context context, boolean fromTempDir) {
        // fromTempDir picks the cache copy or the private root, and both hold the same structure.
        // A failed mkdirs is only logged, so the returned dir may not exist.
        File filesCollectionsDir = new File(fromTempDir ? getTempDir(context) : getRootDir(context), DIR_COLLECTIONS);
        if (!filesCollectionsDir.exists()) {
            boolean hasSucceeded = filesCollectionsDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCollectionsDir;
    }

    /**
     * Returns the collections sub-dir for each collection
     * @param context
     *      The default context
     * @param collectionKey
     *      The collection-key from the API/log
     * @return
     *      The 'collections/<collection-key>' dir
     */
    public File getCollectionDir(Context context, String collectionKey, boolean fromTempDir) {
        // A null key makes the File constructor throw NullPointerException. A key containing "/"
        // nests more than one level deep.
        File filesCollectionDir = new File(getCollectionsDir(context, fromTempDir), collectionKey);
        if (!filesCollectionDir.exists()) {
            boolean hasSucceeded = filesCollectionDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCollectionDir;
    }

    /**
     * Returns the root-directory of all downloaded couple-packages.
     * These directories will contain sub-directories downloaded from the API (see javadoc of 'CouplARFileHandler')
     * @param context
     *      The default context
     * @return
     *      The 'couple-packages' dir
     */
    public File getCouplePackagesDir(Context context, boolean fromTempDir) {
        File filesCouplePackagesDir = new File(fromTempDir ? getTempDir(context) : getRootDir(context), DIR_COUPLEPACKAGES);
        if (!filesCouplePackagesDir.exists()) {
            boolean hasSucceeded = filesCouplePackagesDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCouplePackagesDir;
    }

    /**
     * Returns the couplepkg directory for each couple-package
     * @param context
     *      The default context
     * @param couplePackageKey
     *      The couple-package-key from the API/log
     * @return
     *      The "couplepackages/<couple-package-key>" dir
     */
    public File getCouplePackageDir(Context context, String couplePackageKey, boolean fromTempDir) {
        File filesCouplePackageDir = new File(getCouplePackagesDir(context, fromTempDir), couplePackageKey);
        if (!filesCouplePackageDir.exists()) {
            boolean hasSucceeded = filesCouplePackageDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesCouplePackageDir;
    }


    /**
     * Returns the root-directory of all downloaded contents.
     * These directories will contain sub-directories downloaded from the API (see javadoc of 'CouplARFileHandler')
     * @param context
     *      The default context
     * @return
     *      The 'contents' dir
     */
    public File getContentsDir(Context context, boolean fromTempDir) {
        File filesContentsDir = new File(fromTempDir ? getTempDir(context) : getRootDir(context), DIR_CONTENTS);
        if (!filesContentsDir.exists()) {
            boolean hasSucceeded = filesContentsDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesContentsDir;
    }
    /**
     * Returns the content directory for each content
     * @param context
     *      The default context
     * @param contentKey
     *      The content-key from the API/log (example: "d9e4556720b047e9848daf62d1b750f2")
     * @return
     *      The "contents/<content-key>" dir
     */
    public File getContentDir(Context context, String contentKey, boolean fromTempDir) {
        File filesContentDir = new File(getContentsDir(context, fromTempDir), contentKey);
        if (!filesContentDir.exists()) {
            boolean hasSucceeded = filesContentDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesContentDir;
    }


    /**
     * Returns the root-directory of all downloaded icons.
     * @param context
     *      The default context
     * @return
     *      The 'icons' dir
     */
    public File getIconsDir(Context context, boolean fromTempDir) {
        File filesIconsDir = new File(fromTempDir ? getTempDir(context) : getRootDir(context), DIR_ICONS);
        if (!filesIconsDir.exists()) {
            boolean hasSucceeded = filesIconsDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesIconsDir;
    }
    /**
     * Returns the icon directory for each icon bundle
     * @param context
     *      The default context
     * @param iconKey
     *      The icon key
     * @return
     *      The "icons/<icon-key>" dir
     */
    public File getIconDir(Context context, String iconKey, boolean fromTempDir) {
        File filesIconDir = new File(getIconsDir(context, fromTempDir), iconKey);
        if (!filesIconDir.exists()) {
            boolean hasSucceeded = filesIconDir.mkdirs();
            Log.d(LOG_TAG, "hasSucceeded: " + hasSucceeded);
        }
        return filesIconDir;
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
            // File.renameTo does not replace an existing non-empty directory, so the old
            // destination is removed first. Its content is gone even if the rename below then
            // fails.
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
        // A plain file skips this block and is removed by the last delete, so this also works on
        // single files.
        if (dirToBeDeleted.exists() && dirToBeDeleted.isDirectory()) {

            // iterate through each file (sub-dir)
            File[] files = dirToBeDeleted.listFiles();
            // listFiles returns null on an I/O error. The final delete then fails on a non-empty
            // directory.
            if (files != null) {
                // Children go first because File.delete fails on a non-empty directory. Each
                // child's result is ignored; a failure shows only as false from the final delete.
                for (File file : files) {
                    if (file.isDirectory()){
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
            // The archive is moved into the destination before extraction, and the Zipper deletes
            // it there afterwards. If creating the destination or the rename fails, nothing is
            // extracted and no exception is thrown.
            File tmpFile = new File(destinationDirectory, zippedDirectory.getName());

            CouplARFileHandler.Zipper zipper = new CouplARFileHandler.Zipper();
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
            // Each target keeps the source's name. Two sources with the same name map to one
            // target, and on Android the later rename replaces the earlier file.
            boolean moved = file.renameTo(new File(destinationDir, file.getName()));
            if (!moved) {
                filesNotMoved.add(file);
            }
        }
        return filesNotMoved;
    }

    public String getFileExtension(String filename) {
        String extension = "";

        // Only the last dot in the whole string counts, so in a path a dot in a directory name is
        // found too. "file.jpg" gives ".jpg"; no dot, or a single leading dot as in ".hidden"
        // (index 0), gives "".
        int i = filename.lastIndexOf(".");
        if (i > 0) {
            extension = filename.substring(i);
        }

        return extension;
    }

    /**
     * Inner class with no use of outer state.
     */
    private class Zipper {
        /**
         * Unzips the zipped (!!!) file to the different subdirectory, deletes the old file in the end
         */
        private void unzip(File zippedDirectory, File destinationDirectory) throws IOException {
            int size;
            byte[] buffer = new byte[1024];
            String destinationDirAsString = destinationDirectory.toString();
            // The trailing slash makes the first appended element a child: "/x/dest" plus "a/"
            // gives "/x/dest/a/".
            destinationDirAsString = !destinationDirAsString.endsWith("/") ? destinationDirAsString + "/" : destinationDirAsString;
            // The separator is appended so a sibling like "/x/dest2" does not pass the prefix test
            // against "/x/dest".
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
                    // The lookbehind split keeps each slash on its element, so "a/b/c.png" gives
                    // ["a/", "b/", "c.png"]. Elements are appended one by one, so every prefix is
                    // checked in turn.
                    String[] filePaths = zipEntry.getName().split("(?<=/)");
                    for (String pathElementName : filePaths) {
                        outFile.append(pathElementName);
                        File currentFilePath = new File(String.valueOf(outFile));
                        // skip entries pointing outside of the destination directory
                        if (!(currentFilePath.getCanonicalPath() + File.separator).startsWith(canonicalDestination)) {
                            // Only the rest of this entry is dropped; the outer loop continues
                            // with the next entry.
                            break;
                        }
                        // An element without a trailing slash is the file itself. It receives the
                        // whole remaining data of the current entry, since read returns -1 at the
                        // entry's end.
                        if (!pathElementName.endsWith("/")) {
                            // An existing file of the same name is overwritten.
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
                // Rethrown unchanged, once the archive is closed. On any failure the delete above
                // is not reached, so the archive stays in the destination dir.
                if (zis != null) zis.close(); else if (is != null) is.close();
                throw e;
            }
        }
    }
}
