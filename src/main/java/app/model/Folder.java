/*
 * Models a folder row together with its documents and child folders, and loads, saves and parcels
 * that tree. getRootFolder returns the cached root from AppGlobals.rootNode when it is set.
 * Otherwise it reads the root row, inserting it first if the table has none, and loadSubFolders
 * recursively builds every descendant with its documents. save writes the folder row, looks up the
 * id of a newly inserted row, and can cascade to documents and subfolders. All database access
 * goes through the shared AppGlobals.database helper.
 */
package app.model;

import app.util.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import app.data.AppGlobals;
import app.data.db.DatabaseHelper;
import app.data.db.DbSchema;

import java.util.ArrayList;

public class Folder implements Parcelable {
    /**
     * Marks a folder that has not been inserted yet. While id equals this value, save leaves Z_PK
     * out of the values and afterwards replaces it with the generated row id.
     */
    public static final Integer UNSAVED_ID = -1;
    public static final Creator<Folder> CREATOR = new Creator<Folder>() {

        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
    public Integer id;
    public String name;
    public Integer parentId;
    public Long createdAt;
    public ArrayList<Document> documents;
    public ArrayList<Folder> subFolders;

    /**
     * A null subFolders is replaced by an empty list, but documents is stored exactly as passed,
     * so it may stay null.
     */
    public Folder(Integer id, String name, Integer parentId, Long createdAt, ArrayList<Folder> subFolders,
                  ArrayList<Document> documents) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.createdAt = createdAt;

        this.subFolders = subFolders;
        if (this.subFolders == null) this.subFolders = new ArrayList<>();

        this.documents = documents;
    }

    /**
     * Builds an unsaved child of parent, which must not be null because its id becomes parentId.
     * The creation time is taken now and both child lists start empty.
     */
    public Folder(String folderName, Folder parent) {
        this.id = UNSAVED_ID;
        this.name = folderName;
        this.parentId = parent.id;
        this.createdAt = AppUtils.now();

        this.documents = new ArrayList<>();
        this.subFolders = new ArrayList<>();
    }

    // Parcelable Implementation
    public Folder(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. Nested documents and
        // subfolders are rebuilt through their CREATORs, so a whole subtree is restored.
        this.id = in.readInt();
        this.name = in.readString();
        this.parentId = in.readInt();
        this.createdAt = in.readLong();
        this.documents = in.createTypedArrayList(Document.CREATOR);
        this.subFolders = in.createTypedArrayList(Folder.CREATOR);
    }

    /**
     * Returns the cached root when AppGlobals.rootNode is set, so later calls run no query.
     * Otherwise the root is the row whose parent is DbSchema.noParentId. When no such row exists,
     * the method inserts one with DbSchema.rootId and the helper's root name, then calls itself,
     * and that second pass finds the new row.
     */
    public static Folder getRootFolder(Context ctx) {
        if (AppGlobals.rootNode != null) return AppGlobals.rootNode.folder;

        Cursor cursor = AppGlobals.database.getFolders(DbSchema.noParentId);

        // Create root folder
        if (cursor.getCount() <= 0) {
            DatabaseHelper helper = AppGlobals.database;
            ContentValues values = new ContentValues(4);
            values.put("Z_PK", DbSchema.rootId);
            values.put("name", helper.rootFolderName);
            values.put("create_timestamp", AppUtils.now());
            values.put("parent_folder_id", DbSchema.noParentId);
            helper.saveFolder(values);
            cursor.close();
            return getRootFolder(ctx);
        }

        // Get root folder
        Integer folderId = cursor.getInt(0);
        // Columns are read by position: 0 is the id, 1 the name, 2 the parent id and 3 the
        // creation timestamp. loadSubFolders and the column list in save use the same order.
        String folderName = cursor.getString(1);
        Integer parentId = cursor.getInt(2);
        Long createdAt = cursor.getLong(3);

        cursor.close();
        AppGlobals.database.closeDatabase();
        // Loads the root's documents, then builds the entire folder tree beneath it in one pass.
        ArrayList<Document> subDocuments = Document.loadDocuments(ctx, AppGlobals.database.getScans(folderId));
        ArrayList<Folder> subFolders = loadSubFolders(ctx, folderId);
        return new Folder(folderId, folderName, parentId, createdAt, subFolders, subDocuments);
    }

    /**
     * Works depth-first: for each child row of parentId, the folder's documents and its own
     * children are loaded recursively before it is added, so the returned list holds complete
     * subtrees. A parent with no rows yields an empty list rather than null. Example: a root
     * holding A, where A holds B, gives [A]; A.subFolders is [B] and B.subFolders is empty.
     */
    public static ArrayList<Folder> loadSubFolders(Context ctx, int parentId) {
        Cursor cursor = AppGlobals.database.getFolders(parentId);

        ArrayList<Folder> subFolders = new ArrayList<>();

        if (cursor.getCount() == 0) { // No sub folders
            cursor.close();
            AppGlobals.database.closeDatabase();
            return subFolders;
        }

        // Assumes the cursor starts on the first row.
        do {
            Integer folderId = cursor.getInt(0);
            String folderName = cursor.getString(1);
            Integer folderParentId = cursor.getInt(2);
            Long createdAt = cursor.getLong(3);
            ArrayList<Document> subDocuments = Document.loadDocuments(ctx, AppGlobals.database.getScans(folderId));
            ArrayList<Folder> childFolders = loadSubFolders(ctx, folderId);

            Folder folder = new Folder(folderId, folderName, folderParentId, createdAt, childFolders, subDocuments);
            subFolders.add(folder);

        } while (cursor.moveToNext());
        cursor.close();

        return subFolders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id, parentId and createdAt are unboxed here, so they must be non-null. The write order
        // must match the Parcel constructor.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.parentId);
        dest.writeLong(this.createdAt);
        dest.writeTypedList(this.documents);
        dest.writeTypedList(this.subFolders);
    }

    // Deletes the documents of this folder and of its subfolders, with their page files
    public void deleteDocuments() {
        // Only document records and their files are removed. The folder rows themselves are
        // deleted separately, for example by deleteFolderTree in FolderNode.removeChild.
        for (int i = 0; i < documents.size(); i++) {
            documents.get(i).delete();
        }
        for (int i = 0; i < subFolders.size(); i++) {
            subFolders.get(i).deleteDocuments();
        }
    }

    /**
     * Writes this folder's row. If overwriteChildren is true, it then saves each document with
     * that flag, and if cascadeSubFolders is true, it saves every subfolder with cascading forced
     * on. The result is always true. Example: FolderNode.addFolder passes FALSE, FALSE, so only
     * the single row is written.
     */
    public boolean save(Context ctx, Boolean overwriteChildren, Boolean cascadeSubFolders) {
        // Update current folder if the folder had an id

        ContentValues values = new ContentValues();
        if (!this.id.equals(UNSAVED_ID)) {
            values.put("Z_PK", this.id);
        }
        values.put("name", this.name);
        values.put("parent_folder_id", this.parentId);
        values.put("create_timestamp", this.createdAt);
        AppGlobals.database.saveFolder(values);
        // a new folder's generated id is looked up by its creation timestamp
        if (this.id.equals(UNSAVED_ID)) {
            DatabaseHelper helper = AppGlobals.database;
            // The query runs on the helper's database field, which is set to a readable handle
            // here and released by closeDatabase afterwards. If no row matches the timestamp, id
            // stays UNSAVED_ID.
            SQLiteDatabase database = helper.database = helper.getReadableDatabase();
            String[] columns = {"Z_PK", "name", "parent_folder_id", "create_timestamp"};
            Cursor cursor = database.query(DbSchema.foldersTable, columns, "create_timestamp=?", new String[]{this.createdAt.toString()},
                    null, null, null);
            if (cursor.moveToNext()) {
                this.id = cursor.getInt(0);
            }
            cursor.close();
            AppGlobals.database.closeDatabase();
        }

        if (this.documents.size() > 0) {
            if (overwriteChildren) {
                for (int i = 0; i < documents.size(); i++) {
                    documents.get(i).save(ctx, overwriteChildren);
                }
            }
        }

        if (cascadeSubFolders) {
            if (this.subFolders.size() > 0) {
                for (int i = 0; i < subFolders.size(); i++) {
                    // Cascading is passed as TRUE, so every deeper level is saved as well.
                    subFolders.get(i).save(ctx, overwriteChildren, Boolean.TRUE);
                }
            }
        }

        return true;
    }
}
