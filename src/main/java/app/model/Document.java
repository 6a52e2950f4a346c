package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import app.data.AppGlobals;
import app.data.db.DbSchema;

import java.util.ArrayList;

/**
 * A scanned document (scans table) and its pages.
 */
public class Document implements Parcelable {
    /**
     * Marks a document not yet in the database; save assigns its real id.
     */
    public static final Integer UNSAVED_ID = -1;
    public static final Creator<Document> CREATOR = new Creator<Document>() {

        @Override
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
    public Integer id;
    public String name;
    public Integer parentId;
    public Long createdAt;
    public ArrayList<ScanPage> pages;

    public Document(Integer id, String name, Integer parentId, Long createdAt, ArrayList<ScanPage> pages) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.createdAt = createdAt;
        this.pages = pages;
    }

    // Parcelable Implementation
    public Document(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.parentId = in.readInt();
        this.createdAt = in.readLong();
        this.pages = in.createTypedArrayList(ScanPage.CREATOR);
    }

    // Reads the documents of a cursor from DatabaseHelper.getScans, which sits on its first row
    public static ArrayList<Document> loadDocuments(Context ctx, Cursor cursor) {
        ArrayList<Document> documents = new ArrayList<>();
        if (cursor.getCount() > 0) {
            do {
                Integer documentId = cursor.getInt(0);
                documents.add(new Document(documentId, cursor.getString(1), cursor.getInt(2), cursor.getLong(3),
                        ScanPage.loadPages(documentId)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return documents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.parentId);
        dest.writeLong(this.createdAt);
        dest.writeTypedList(this.pages);
    }

    // A new document gets its id from the insert; its pages are saved in order when overwriteChildren is set
    public void save(Context ctx, Boolean overwriteChildren) {
        ContentValues values = new ContentValues();
        values.put("name", this.name);
        values.put("folder_id", this.parentId);
        values.put("create_timestamp", this.createdAt);
        SQLiteDatabase database = AppGlobals.database.getWritableDatabase();
        if (this.id.equals(UNSAVED_ID)) {
            this.id = (int) database.insert(DbSchema.scansTable, null, values);
        } else {
            database.update(DbSchema.scansTable, values, "Z_PK=?", new String[]{this.id.toString()});
        }
        database.close();

        if (overwriteChildren) {
            for (int i = 0; i < pages.size(); i++) {
                ScanPage page = pages.get(i);
                page.scanId = this.id;
                page.orderNum = i;
                page.save();
            }
        }
    }

    // Removes the document's rows and its page files
    public void delete() {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).delete();
        }
        AppGlobals.database.deleteRowsWhere("Z_PK", this.id);
    }

    // null when the index is out of range
    public ScanPage getPage(int index) {
        if (index < 0 || index >= pages.size()) return null;
        return pages.get(index);
    }

    // The page with this database id, null when the document has none
    public ScanPage getPageById(int id) {
        for (ScanPage page : pages) {
            if (page.id == id) return page;
        }
        return null;
    }

    public int getPageCount() {
        return pages.size();
    }

    public void addPage(ScanPage page) {
        pages.add(page);
    }

    // Removes the page with its row and file
    public void removePage(int index) {
        pages.remove(index).delete();
    }
}
