/*
 * Opens the local SQLite database under a fixed name and version and passes table creation and
 * upgrades to WallItemTable; raising DB_VERSION makes the platform call onUpgrade on existing
 * database files.
 */
package air.megodoo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseConnection extends SQLiteOpenHelper {

    public static final String DB_NAME = "megodoo";
    public static final int DB_VERSION = 14;

    public DatabaseConnection(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        WallItemTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        WallItemTable.onUpgrade(db, oldVersion, newVersion);
    }

}
