/*
 * Stores each model as Gson JSON in a SQLite database, which SQLiteOpenHelper creates through
 * onCreate on first open. All writes to the model tables go through save. All reads go through
 * query or queryIn, which select only the json column and turn it back into the model class, with
 * values bound as ? arguments. Nothing links the tables, so deleting a parent leaves its children
 * in place.
 */
package de.dordaren.couplarsdk.access.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import de.dordaren.couplarsdk.models.Barrier;
import de.dordaren.couplarsdk.models.Book;
import de.dordaren.couplarsdk.models.BookPage;
import de.dordaren.couplarsdk.models.BookPageContent;
import de.dordaren.couplarsdk.models.FileBundle;
import de.dordaren.couplarsdk.models.IconBundle;
import de.dordaren.couplarsdk.models.MyBook;
import de.dordaren.couplarsdk.models.ZipBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Local database of the SDK. One table per model, each row holding the model as Gson JSON under
 * its id and its parent id; barriers are keyed by book id and barrier type. Saving replaces the
 * row with the same key.
 */
public class CouplARDBHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "couplarsdk.db";
    /**
     * onUpgrade does nothing, so raising this number alone changes no table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_BOOKS = "books";
    private static final String TABLE_PAGES = "pages";
    private static final String TABLE_CONTENTS = "contents";
    private static final String TABLE_FILE_BUNDLES = "file_bundles";
    private static final String TABLE_ICON_BUNDLES = "icon_bundles";
    private static final String TABLE_ZIP_BUNDLES = "zip_bundles";
    private static final String TABLE_MY_BOOKS = "my_books";
    private static final String TABLE_BARRIERS = "barriers";

    /**
     * onCreate and deleteAllDatabase walk this array, so a new model table has to be listed here
     * to be created and cleared. The barrier table is left out because its key differs.
     */
    private static final String[] MODEL_TABLES = {TABLE_BOOKS, TABLE_PAGES, TABLE_CONTENTS, TABLE_FILE_BUNDLES, TABLE_ICON_BUNDLES, TABLE_ZIP_BUNDLES, TABLE_MY_BOOKS};

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PARENT_ID = "parent_id";
    private static final String COLUMN_JSON = "json";
    private static final String COLUMN_BOOK_REF_ID = "book_ref_id";
    private static final String COLUMN_BARRIER_TYPE = "barrier_type";

    private final Gson gson = new Gson();

    public CouplARDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : MODEL_TABLES) {
            // id is the primary key that CONFLICT_REPLACE in save matches on. parent_id is not
            // unique, so many rows can share a parent.
            db.execSQL("CREATE TABLE " + table + " (" + COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_PARENT_ID + " TEXT, " + COLUMN_JSON + " TEXT NOT NULL)");
        }
        // The two-column key keeps one barrier per book and type, so saving a second barrier of
        // the same type for the same book replaces the first.
        db.execSQL("CREATE TABLE " + TABLE_BARRIERS + " (" + COLUMN_BOOK_REF_ID + " TEXT, " + COLUMN_BARRIER_TYPE + " TEXT, " + COLUMN_JSON + " TEXT NOT NULL, PRIMARY KEY (" + COLUMN_BOOK_REF_ID + ", " + COLUMN_BARRIER_TYPE + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // reads

    public List<FileBundle> getFileBundlesById(String id) {
        // Returns a list even though id is the primary key, so the list has at most one element.
        return query(TABLE_FILE_BUNDLES, COLUMN_ID + " = ?", new String[]{id}, FileBundle.class);
    }

    public List<FileBundle> getFileBundlesByParentId(String parentId) {
        return query(TABLE_FILE_BUNDLES, COLUMN_PARENT_ID + " = ?", new String[]{parentId}, FileBundle.class);
    }

    /**
     * The icon bundle of the item with the given id, or null.
     */
    public IconBundle getIconBundlesByParentId(String parentId) {
        List<IconBundle> iconBundles = query(TABLE_ICON_BUNDLES, COLUMN_PARENT_ID + " = ?", new String[]{parentId}, IconBundle.class);
        // More than one icon row can share a parent, and without ORDER BY SQLite decides which row
        // comes first.
        return iconBundles.isEmpty() ? null : iconBundles.get(0);
    }

    public List<ZipBundle> getZipBundlesByParentId(String parentId) {
        return query(TABLE_ZIP_BUNDLES, COLUMN_PARENT_ID + " = ?", new String[]{parentId}, ZipBundle.class);
    }

    public List<Book> getCouplePackages(List<String> ids) {
        return queryIn(TABLE_BOOKS, COLUMN_ID, ids, Book.class);
    }

    public List<Book> getCouplePackagesByParentIds(List<String> parentIds) {
        return queryIn(TABLE_BOOKS, COLUMN_PARENT_ID, parentIds, Book.class);
    }

    public List<BookPage> getCouplesByParentIds(List<String> parentIds) {
        return queryIn(TABLE_PAGES, COLUMN_PARENT_ID, parentIds, BookPage.class);
    }

    public List<BookPageContent> getBookPageContentByParentIds(List<String> parentIds) {
        return queryIn(TABLE_CONTENTS, COLUMN_PARENT_ID, parentIds, BookPageContent.class);
    }

    public List<MyBook> getMyBooks(List<String> ids) {
        return queryIn(TABLE_MY_BOOKS, COLUMN_ID, ids, MyBook.class);
    }

    public List<Barrier> getBarriersByBookRefId(String bookRefId) {
        return query(TABLE_BARRIERS, COLUMN_BOOK_REF_ID + " = ?", new String[]{bookRefId}, Barrier.class);
    }

    // writes

    public void saveOrUpdateBooks(List<Book> books) {
        // Each model is written in its own statement without a shared transaction, so a failure
        // midway keeps the rows already saved.
        books.forEach(book -> save(TABLE_BOOKS, book.getId(), book.getParentId(), book));
    }

    public void saveOrUpdateBookPages(List<BookPage> bookPages) {
        bookPages.forEach(bookPage -> save(TABLE_PAGES, bookPage.getId(), bookPage.getParentId(), bookPage));
    }

    public void saveOrUpdateContents(List<BookPageContent> contents) {
        contents.forEach(content -> save(TABLE_CONTENTS, content.getId(), content.getParentId(), content));
    }

    public void saveOrUpdateFileBundle(List<FileBundle> fileBundles) {
        fileBundles.forEach(fileBundle -> save(TABLE_FILE_BUNDLES, fileBundle.getId(), fileBundle.getParentId(), fileBundle));
    }

    public void saveOrUpdateZipBundle(List<ZipBundle> zipBundles) {
        zipBundles.forEach(zipBundle -> save(TABLE_ZIP_BUNDLES, zipBundle.getId(), zipBundle.getParentId(), zipBundle));
    }

    public void saveOrUpdateIconBundle(IconBundle iconBundle) {
        save(TABLE_ICON_BUNDLES, iconBundle.getId(), iconBundle.getParentId(), iconBundle);
    }

    public void saveOrUpdateMyBooks(List<MyBook> myBooks) {
        // Stored without a parent, so these rows are found only by id.
        myBooks.forEach(myBook -> save(TABLE_MY_BOOKS, myBook.getId(), null, myBook));
    }

    /**
     * A book without barriers passes null, which saves nothing.
     */
    public void saveOrUpdateBarriers(List<Barrier> barriers) {
        if (barriers == null) {
            return;
        }
        for (Barrier barrier : barriers) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_BOOK_REF_ID, barrier.getBookRefId());
            values.put(COLUMN_BARRIER_TYPE, barrier.getBarrierType());
            values.put(COLUMN_JSON, gson.toJson(barrier));
            // getWritableDatabase reuses the database that SQLiteOpenHelper already has open, so
            // calling it for each row opens nothing new.
            getWritableDatabase().insertWithOnConflict(TABLE_BARRIERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    // deletes

    public void deleteCouplePackages(List<String> ids) {
        // Deletes by id only. Pages, contents and bundles whose parent_id points at these books
        // stay until they are deleted through their own methods.
        deleteIn(TABLE_BOOKS, ids);
    }

    public void deleteCouples(List<String> ids) {
        deleteIn(TABLE_PAGES, ids);
    }

    public void deleteContents(List<String> ids) {
        deleteIn(TABLE_CONTENTS, ids);
    }

    public void deleteFileBundles(List<String> ids) {
        deleteIn(TABLE_FILE_BUNDLES, ids);
    }

    public void deleteZipBundles(List<String> ids) {
        deleteIn(TABLE_ZIP_BUNDLES, ids);
    }

    public void deleteMyBooks(List<String> ids) {
        deleteIn(TABLE_MY_BOOKS, ids);
    }

    /**
     * A content whose icon bundle has no id passes null, which deletes nothing.
     */
    public void deleteIconBundles(String id) {
        if (id == null) {
            return;
        }
        // Deletes by the bundle's own id, although getIconBundlesByParentId reads by parent id.
        getWritableDatabase().delete(TABLE_ICON_BUNDLES, COLUMN_ID + " = ?", new String[]{id});
    }

    public void deleteBarriers(String bookRefId) {
        getWritableDatabase().delete(TABLE_BARRIERS, COLUMN_BOOK_REF_ID + " = ?", new String[]{bookRefId});
    }

    /**
     * Empties every table.
     */
    public void deleteAllDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : MODEL_TABLES) {
            // Removes rows but keeps the tables and the version, so later writes do not need
            // onCreate again.
            db.delete(table, null, null);
        }
        // The barrier table is not in MODEL_TABLES, so it is cleared on its own.
        db.delete(TABLE_BARRIERS, null, null);
    }

    // helpers

    private void save(String table, String id, String parentId, Object model) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        // A null parent is stored as SQL NULL, which neither "parent_id = ?" nor IN ever matches.
        values.put(COLUMN_PARENT_ID, parentId);
        values.put(COLUMN_JSON, gson.toJson(model));
        // CONFLICT_REPLACE removes the row holding the same key and inserts the new one, so an
        // update replaces the whole JSON rather than merging fields.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private <T> List<T> query(String table, String selection, String[] selectionArgs, Class<T> modelClass) {
        List<T> models = new ArrayList<>();
        // Only json is read; id and parent_id serve only for lookup. With no ORDER BY, SQLite
        // decides the row order. try-with-resources closes the cursor even if Gson throws.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{COLUMN_JSON}, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                // Fields missing from older stored JSON keep Gson's defaults in the built model.
                models.add(gson.fromJson(cursor.getString(0), modelClass));
            }
        }
        return models;
    }

    private <T> List<T> queryIn(String table, String column, List<String> values, Class<T> modelClass) {
        // For ["a", "b"] this queries "id IN (?,?)" with the arguments a and b. An empty list
        // gives "IN ()", which SQLite accepts and which matches nothing. A list longer than
        // SQLite's limit on bound arguments makes the query fail.
        return query(table, column + " IN (" + placeholders(values.size()) + ")", values.toArray(new String[0]), modelClass);
    }

    private void deleteIn(String table, List<String> ids) {
        getWritableDatabase().delete(table, COLUMN_ID + " IN (" + placeholders(ids.size()) + ")", ids.toArray(new String[0]));
    }

    /**
     * "?,?,?" for three values.
     */
    private static String placeholders(int count) {
        // A count of 0 gives an empty string, so the IN list is empty.
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
