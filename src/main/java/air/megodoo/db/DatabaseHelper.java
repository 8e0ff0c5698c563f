/*
 * Wraps one shared writable database: getInstance(Context) builds the single instance, open() must
 * run before any query or write, and close() releases both handles. Inserts and updates strip the
 * _ID key so SQLite assigns and keeps row ids, and the overloads taking a strip_type value both
 * write and filter on that column.
 */
package air.megodoo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DatabaseHelper {

    public static final String ROW_ID = BaseColumns._ID;

    private static DatabaseHelper instance;

    private Context context;

    private DatabaseConnection dbConn;

    private SQLiteDatabase db;

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    public static DatabaseHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("call getInstance(Context context) first");
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Any failure while building or opening the connection is rethrown as SQLException carrying
     * the cause's text.
     */
    public DatabaseHelper open() throws SQLException {
        try {
            dbConn = new DatabaseConnection(context);
            db = dbConn.getWritableDatabase();
        } catch (Exception e) {
            throw new SQLException("Cannot open the database: " + e);
        }
        return this;
    }

    public void close() {
        db.close();
        dbConn.close();
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row; _ID is removed so autoincrement
     * chooses it.
     */
    public long insert(String table, ContentValues values) {
        values.remove(ROW_ID);

        return db.insert(table, null, values);
    }

    /**
     * The strip_type argument overwrites any strip_type already in values.
     */
    public long insert(String table, ContentValues values, String strip_type) {
        values.remove(ROW_ID);

        values.put("strip_type", strip_type);

        return db.insert(table, null, values);
    }

    public Cursor getCursor(String table, String orderBy) {
        return db.query(table, null, null, null, null, null, orderBy);
    }

    public Cursor getCursor(String table, String orderBy, String filterValue) {
        return db.query(table, null, "strip_type=?", new String[]{filterValue}, null, null,
                orderBy);
    }

    public void deleteAllData(String table) {
        db.delete(table, null, null);
    }

    public void deleteAllData(String table, String filterValue) {
        db.delete(table, "strip_type=?", new String[]{filterValue});
    }

    /**
     * The key column name is formatted into the SQL text, while the value is bound as an argument.
     */
    public void deleteRow(String table, String key, String value) {
        db.delete(table, String.format("%s=?", key), new String[]{value});
    }

    public void deleteRow(String table, String key, String value, String filterValue) {
        db.delete(table, String.format("%s=? and strip_type=?", key),
                new String[]{value, filterValue});
    }


    public void deleteRows(String table, String valuesSql, String [] ids) {
        db.delete(table, valuesSql, ids);
    }



    public int updateRow(String table, ContentValues values, String key, String value) {
        values.remove(ROW_ID);
        return db.update(table, values, String.format("%s=?", key), new String[]{value});
    }

    /**
     * strip_type is written and also required to match: updateRow(t, v, "strip_id", "42", "feed")
     * changes only rows with strip_id 42 already in feed and returns that count.
     */
    public int updateRow(String table, ContentValues values, String key, String value, String strip_type) {
        values.remove(ROW_ID);
        values.put("strip_type", strip_type);
        return db.update(table, values, String.format("%s=? and strip_type=?", key), new String[]{value, strip_type});
    }

}
