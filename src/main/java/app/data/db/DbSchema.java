/*
 * Holds the database name, the three table names and their create and drop statements used by
 * DatabaseHelper. Folders link to a parent folder, scans to a folder, and images to a scan by
 * plain integer columns, with no foreign-key constraints declared.
 */
package app.data.db;

public final class DbSchema {
    public static String dbName = "data";

    public static String foldersTable = "folders";
    /**
     * parent_folder_id is nullable, but lookups with =? never match NULL.
     */
    public static String createFoldersSql = "CREATE TABLE " + foldersTable +
            " (`Z_PK` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `name` TEXT NOT NULL, `parent_folder_id` INTEGER, `create_timestamp` INTEGER NOT NULL)";
    public static String dropFoldersSql = "DROP TABLE IF EXISTS " + foldersTable;
    public static Integer rootId = 0;
    public static Integer noParentId = -1;

    public static String imagesTable = "images";
    /**
     * order_num defaults to 0 and correction_data may be NULL, so only filename and scan_id are
     * required on insert.
     */
    public static String createImagesSql = "CREATE TABLE " + imagesTable +
            " (`Z_PK` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `filename` TEXT NOT NULL, `correction_data` BLOB, `scan_id` INTEGER NOT NULL, `order_num` INTEGER NOT NULL DEFAULT 0)";
    public static String dropImagesSql = "DROP TABLE IF EXISTS " + imagesTable;

    public static String scansTable = "scans";
    public static String createScansSql = "CREATE TABLE " + scansTable +
            " (`Z_PK` INTEGER NOT NULL DEFAULT 0 PRIMARY KEY AUTOINCREMENT UNIQUE, `name` TEXT NOT NULL, `folder_id` INTEGER NOT NULL, `create_timestamp` INTEGER NOT NULL)";
    public static String dropScansSql = "DROP TABLE IF EXISTS " + scansTable;
}
