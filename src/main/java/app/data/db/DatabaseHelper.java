/*
 * Stores folders, scans and scan images in SQLite. Folders form a tree through parent_folder_id,
 * scans belong to a folder through folder_id, and images belong to a scan through scan_id. The
 * read methods return open cursors, while saveFolder and the delete methods open a handle, change
 * rows and close it. Deletion cascades in code, not in the schema: subfolders first, then each
 * scan's images, then the scans, then the folder row. Several methods store their handle in the
 * shared database field, which closeDatabase closes.
 */
package app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellatia.mainscanner.R;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    public String rootFolderName;
    /**
     * Holds the handle last opened by a query method; a later call overwrites it.
     */
    public SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        // The schema version is 1; raising it triggers onUpgrade.
        super(context, DbSchema.dbName, null, 1);
        rootFolderName = context.getString(R.string.root_folder_name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbSchema.createFoldersSql);
        db.execSQL(DbSchema.createImagesSql);
        db.execSQL(DbSchema.createScansSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade drops and recreates all three tables, so every stored folder, scan and image
        // row is lost.
        sqLiteDatabase.execSQL(DbSchema.dropFoldersSql);
        sqLiteDatabase.execSQL(DbSchema.dropImagesSql);
        sqLiteDatabase.execSQL(DbSchema.dropScansSql);
        onCreate(sqLiteDatabase);
    }

    // The returned cursor is already positioned on its first row.
    public Cursor getFolders(Integer parentId) {
        database = getReadableDatabase();
        String[] columns = new String[] {
                "Z_PK", "name",
                "parent_folder_id", "create_timestamp"
        };
        String where = "parent_folder_id=?";
        // A null parentId throws NullPointerException here, and the =? match never selects rows
        // whose parent_folder_id is NULL.
        String[] whereArgs = new String[] {parentId.toString()};
        Cursor cursor = database.query(
                DbSchema.foldersTable,
                columns,
                where,
                whereArgs,
                null, null, null
        );
        // A new cursor sits at -1, and this moves it to the first row. On an empty result the move
        // fails and leaves the cursor past the end, so callers should check before reading.
        if (cursor.getPosition() < 0) cursor.moveToNext();
        return cursor;
    }

    // The returned cursor is already positioned on its first row.
    public Cursor getScans(Integer folderId) {
        // The handle stays open because the returned cursor reads from it; calling closeDatabase
        // would close it.
        database = getReadableDatabase();
        String[] columns = new String[] {
                "Z_PK", "name",
                "folder_id", "create_timestamp"
        };
        String where = "folder_id=?";
        String[] whereArgs = new String[] {folderId.toString()};
        Cursor cursor = database.query(
                DbSchema.scansTable,
                columns,
                where,
                whereArgs,
                null, null, null
        );
        if (cursor.getPosition() < 0) cursor.moveToNext();
        return cursor;
    }

    public void saveFolder(ContentValues values) {
        // Three keys mean a new folder, whose Z_PK is assigned by AUTOINCREMENT. Four keys mean
        // the row carries its own Z_PK. Any other count, or a missing key, returns without
        // writing.
        if (values.size() == 3) { // insert
            if (!values.containsKey("name") ||
                    !values.containsKey("create_timestamp") ||
                    !values.containsKey("parent_folder_id")) {
                return;
            }
        } else if (values.size() == 4) { // update
            if (!values.containsKey("Z_PK") ||
                    !values.containsKey("name") ||
                    !values.containsKey("create_timestamp") ||
                    !values.containsKey("parent_folder_id")) {
                return;
            }
        } else {
            return;
        }

        database = getWritableDatabase();
        long result = database.insertWithOnConflict(
                DbSchema.foldersTable,
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
        );
        // When the ignored insert reports -1, replace writes the row instead. For example, values
        // with Z_PK 5 for an existing folder 5 overwrite that row.
        if (result == -1) {
            database.replace(
                    DbSchema.foldersTable,
                    null,
                    values
            );
        }
        database.close();
    }

    /**
     * Deletes a folder and everything under it, depth-first. For a chain 1 → 2 → 3, folder 3's
     * scans and row go first, then 2's, then 1's.
     */
    public void deleteFolderTree(Integer folderId) {
        database = getReadableDatabase();
        String[] columns = new String[] {"Z_PK"};
        String where = "parent_folder_id=?";
        String[] whereArgs = new String[] {folderId.toString()};
        Cursor cursor = database.query(
                DbSchema.foldersTable,
                columns,
                where,
                whereArgs,
                null, null, null
        );
        ArrayList<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        // All child ids are read into memory before the handle closes, because each recursive call
        // reopens and overwrites the shared database field.
        closeDatabase();
        cursor.close();
        if (ids.size() > 0) {
            for (int i = 0; i < ids.size(); i++) {
                deleteFolderTree(ids.get(i));
            }
        }
        // Scans and their images are removed before the folder row itself.
        deleteRowsWhere("folder_id", folderId);
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete(
                DbSchema.foldersTable,
                "Z_PK=?",
                new String[] {folderId.toString()}
        );
        writableDatabase.close();
    }

    // Deletes scans matching the field, along with their images.
    public void deleteRowsWhere(String fromField, Integer columnValue) {
        // For Z_PK only that one scan's images are removed; for folder_id the images of every scan
        // in the folder are removed; for any other field only scan rows are deleted.
        if (fromField.equals("Z_PK")) {
            deleteImagesWhere("scan_id", columnValue);
        }
        if (fromField.equals("folder_id")) {
            database = getReadableDatabase();
            String[] columns = new String[] {"Z_PK"};
            Cursor cursor = database.query(
                    DbSchema.scansTable,
                    columns,
                    "folder_id=?",
                    new String[] {columnValue.toString()},
                    null, null, null
            );
            while (cursor.moveToNext()) {
                deleteImagesWhere("scan_id", cursor.getInt(0));
            }
            cursor.close();
            // The read handle is closed before a writable one is opened below.
            closeDatabase();
        }
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete(
                DbSchema.scansTable,
                fromField + "=?",
                new String[] {columnValue.toString()}
        );
        writableDatabase.close();
    }

    public void deleteImagesWhere(String fromField, Integer columnValue) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        writableDatabase.delete(
                DbSchema.imagesTable,
                fromField + "=?",
                new String[] {columnValue.toString()}
        );
        writableDatabase.close();
    }

    public void closeDatabase() {
        // Only the handle last stored in database is closed; before any query the field is null
        // and nothing happens.
        if (database != null) database.close();
    }

}
