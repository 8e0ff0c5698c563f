/*
 * Defines the wall_item table: its full create statement, the column additions that bring older
 * database files up to the current schema, and the mapping between WallItem objects and table
 * rows. DatabaseConnection calls onCreate for a new file and onUpgrade for an older one;
 * createContentValues feeds DatabaseHelper's insert and update methods, and getWallItemFromCursor
 * reads rows back from its cursors. Column names are repeated as string literals in the schema,
 * the ALTER statements and both mapping methods, so renaming or adding a column means changing
 * every one of those places.
 */
package air.megodoo.db;

import air.megodoo.data.WallItem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WallItemTable {

    public static final String TABLE_NAME = "wall_item";
    /**
     * Names the text strip_id column, which is separate from the autoincrement _ID primary key.
     */
    public static final String COL_ID = "strip_id";

    /**
     * Schema for a newly created file, which already holds every column the ALTER statements add,
     * so a fresh database at version 14 never passes through onUpgrade. Spellings such as
     * commets_count and the column named long must match the literals used in the mapping methods
     * exactly.
     */
    private static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
            + DatabaseHelper.ROW_ID + " integer primary key autoincrement, "
            + "commented_by_me integer, "
            + "commets_count integer, "
            + "liked_by_me integer, "
            + "likes_count integer, "
            + "likes_string text, "
            + "hash_tags text, "
            + "comments_string text, "
            + "entry_time numeric, "
            + "post_creation_time numeric, "
            + "is_fc integer, "
            + "is_vk integer, "
            + "is_tw integer, "
            + "is_lj integer, "
            + "is_od integer, "
            + "strip_id text, "
            + "img_url text, "
            + "post_type text, "
            + "user_name text, "
            + "user_photo text, "
            + "entry_title text, "
            + "who_post text, "
            + "lat real, "
            + "long real, "
            + "city text, "
            + "street text, "
            + "house text, "
            + "geo_fullname text, "
            + "geo_precision integer, "
            + "converted_file_path text, "
            + "filename text, "
            + "strip_type text, "
            + "private_status integer, "
            + "subscribe_type text, "
            + "user_id integer, "
            + "likes_rate integer, "
            + "comments_rate integer, "
            + "reposts_rate integer, "
            + "sort_field integer, "
            + "comments_full_string text);";


    /**
     * Each constant adds one column that older schema versions lacked; the V number is the schema
     * version that introduced it, and version 14 adds seven location columns at once.
     */
    private static final String TABLE_ALTER_V2_ADD_COLUMN_POST_CREATION_TIME = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN post_creation_time NUMERIC;";
    private static final String TABLE_ALTER_V3_ADD_COLUMN_STRIP_TYPE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN strip_type TEXT;";
    private static final String TABLE_ALTER_V4_ADD_COLUMN_PRIVATE_STATUS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN private_status integer;";
    private static final String TABLE_ALTER_V5_ADD_COLUMN_SUBSCRIBE_TYPE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN subscribe_type text;";
    private static final String TABLE_ALTER_V6_ADD_COLUMN_USER_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN user_id integer;";
    private static final String TABLE_ALTER_V7_ADD_COLUMN_SORT_FIELD = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN sort_field integer;";
    private static final String TABLE_ALTER_V8_ADD_COLUMN_LIKES_RATE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN likes_rate integer;";
    private static final String TABLE_ALTER_V9_ADD_COLUMN_COMMENTS_RATE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN comments_rate integer;";
    private static final String TABLE_ALTER_V10_ADD_COLUMN_REPOSTS_RATE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN reposts_rate integer;";
    private static final String TABLE_ALTER_V11_ADD_COLUMN_ALL_COMMENTS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN comments_full_string TEXT;";
    private static final String TABLE_ALTER_V12_ADD_COLUMN_OD_INTEGR = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN is_od integer;";
    private static final String TABLE_ALTER_V13_ADD_COLUMN_HASH_TAGS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN hash_tags text;";
    private static final String TABLE_ALTER_V14_ADD_COLUMN_GEO_LAT = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN lat real;";
    private static final String TABLE_ALTER_V14_ADD_COLUMN_GEO_LONG = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN long real;";
    private static final String TABLE_ALTER_V14_ADD_COLUMN_GEO_CITY = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN city text;";
    private static final String TABLE_ALTER_V14_ADD_COLUMN_GEO_STREET = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN street text;";
    private static final String TABLE_ALTER_V14_ADD_COLUMN_GEO_HOUSE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN house text;";
    private static final String TABLE_ALTER_V14_ADD_COLUMN_GEO_FULLNAME = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN geo_fullname text;";
    private static final String TABLE_ALTER_V14_ADD_COLUMN_GEO_PRECISION = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN geo_precision integer;";

    /**
     * Called by SQLiteOpenHelper only when the database file does not exist yet, creating the
     * table at the current schema in one statement.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    /**
     * Steps are cumulative rather than a switch on oldVersion: every block whose threshold exceeds
     * oldVersion runs, in ascending order. From version 12, for example, the blocks for 13 and 14
     * run, adding hash_tags and then the seven location columns; from version 1 all thirteen
     * blocks run. newVersion is not read, so a new schema version needs its own block here plus
     * the matching column in TABLE_CREATE.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            db.execSQL(TABLE_ALTER_V2_ADD_COLUMN_POST_CREATION_TIME);
        }

        if (oldVersion < 3) {
            db.execSQL(TABLE_ALTER_V3_ADD_COLUMN_STRIP_TYPE);
        }

        if (oldVersion < 4) {
            db.execSQL(TABLE_ALTER_V4_ADD_COLUMN_PRIVATE_STATUS);
        }
        if (oldVersion < 5) {
            db.execSQL(TABLE_ALTER_V5_ADD_COLUMN_SUBSCRIBE_TYPE);
        }
        if (oldVersion < 6) {
            db.execSQL(TABLE_ALTER_V6_ADD_COLUMN_USER_ID);
        }
        if (oldVersion < 7) {
            db.execSQL(TABLE_ALTER_V7_ADD_COLUMN_SORT_FIELD);
        }
        if (oldVersion < 8) {
            db.execSQL(TABLE_ALTER_V8_ADD_COLUMN_LIKES_RATE);
        }

        if (oldVersion < 9) {
            db.execSQL(TABLE_ALTER_V9_ADD_COLUMN_COMMENTS_RATE);
        }

        if (oldVersion < 10) {
            db.execSQL(TABLE_ALTER_V10_ADD_COLUMN_REPOSTS_RATE);
        }
        if (oldVersion < 11) {
            db.execSQL(TABLE_ALTER_V11_ADD_COLUMN_ALL_COMMENTS);
        }
        if (oldVersion < 12) {
            db.execSQL(TABLE_ALTER_V12_ADD_COLUMN_OD_INTEGR);
        }
        if (oldVersion < 13) {
            db.execSQL(TABLE_ALTER_V13_ADD_COLUMN_HASH_TAGS);
        }

        // All seven location columns belong to version 14 and are added in this order for any file
        // older than it.
        if (oldVersion < 14) {
            db.execSQL(TABLE_ALTER_V14_ADD_COLUMN_GEO_LAT);
            db.execSQL(TABLE_ALTER_V14_ADD_COLUMN_GEO_LONG);
            db.execSQL(TABLE_ALTER_V14_ADD_COLUMN_GEO_CITY);
            db.execSQL(TABLE_ALTER_V14_ADD_COLUMN_GEO_STREET);
            db.execSQL(TABLE_ALTER_V14_ADD_COLUMN_GEO_HOUSE);
            db.execSQL(TABLE_ALTER_V14_ADD_COLUMN_GEO_FULLNAME);
            db.execSQL(TABLE_ALTER_V14_ADD_COLUMN_GEO_PRECISION);
        }

    }

    /**
     * Maps every column of TABLE_CREATE from the matching WallItem getter, including _ID; when
     * these values pass through DatabaseHelper's insert or updateRow, _ID is removed there, so the
     * stored key comes from SQLite rather than from the object.
     */
    public static ContentValues createContentValues(WallItem wi) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.ROW_ID, wi.getId());
        values.put("commented_by_me", wi.getCommented_by_me());
        values.put("commets_count", wi.getCommets_count());
        values.put("liked_by_me", wi.getLiked_by_me());
        values.put("likes_count", wi.getLikes_count());
        values.put("likes_string", wi.getLikes_string());
        values.put("hash_tags", wi.getHash_tags());
        values.put("comments_string", wi.getComments_string());
        values.put("comments_full_string", wi.getComments_full_string());
        values.put("entry_time", wi.getEntry_time());
        values.put("post_creation_time", wi.getPostCreationTime());
        values.put("is_fc", wi.getStatusFc());
        values.put("is_vk", wi.getStatusVk());
        values.put("is_tw", wi.getStatusTw());
        values.put("is_lj", wi.getStatusLj());
        values.put("is_od", wi.getStatusOd());
        values.put("strip_id", wi.getStrip_id());
        values.put("img_url", wi.getImg_url());
        values.put("post_type", wi.getPost_type());
        // strip_type is taken from the object here, but DatabaseHelper's strip_type overloads
        // replace it with their own argument before writing.
        values.put("strip_type", wi.getStrip_type());
        values.put("user_name", wi.getUser_name());
        values.put("user_photo", wi.getUser_photo());
        values.put("entry_title", wi.getEntry_title());
        values.put("who_post", wi.getWho_post());
        values.put("lat", wi.getLatitude());
        // The longitude column is literally named long, and must be spelled that way in reads as
        // well.
        values.put("long", wi.getLongitude());
        values.put("city", wi.getCity());
        values.put("street", wi.getStreet());
        values.put("house", wi.getHouse());
        values.put("geo_fullname", wi.getGeo_fullname());
        values.put("geo_precision", wi.getPrecision());
        values.put("converted_file_path", wi.getConverted_file_path());
        values.put("filename", wi.getFilename());
        values.put("private_status", wi.getPrivateStatus());
        values.put("subscribe_type", wi.getSubscribeType());
        values.put("user_id", wi.getUserId());
        values.put("sort_field", wi.getSortField());
        values.put("likes_rate", wi.getLikesRate());
        values.put("comments_rate", wi.getCommentsRate());
        values.put("reposts_rate", wi.getRepostsRate());
        return values;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
     * first. Columns are found by name, so the cursor must include each of them, as
     * DatabaseHelper.getCursor does by querying all columns; their order in the cursor does not
     * matter.
     */
    public static WallItem getWallItemFromCursor(Cursor cursor) {
        WallItem wi = new WallItem();
        // Unlike the write path, the _ID key is read back, so a loaded item carries the row id
        // SQLite assigned.
        wi.setId(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.ROW_ID)));
        wi.setCommented_by_me(cursor.getInt(cursor.getColumnIndex("commented_by_me")));
        wi.setCommets_count(cursor.getInt(cursor.getColumnIndex("commets_count")));
        wi.setLiked_by_me(cursor.getInt(cursor.getColumnIndex("liked_by_me")));
        wi.setLikes_count(cursor.getInt(cursor.getColumnIndex("likes_count")));
        wi.setLikes_string(cursor.getString(cursor.getColumnIndex("likes_string")));
        wi.setHash_tags(cursor.getString(cursor.getColumnIndex("hash_tags")));
        wi.setComments_string(cursor.getString(cursor.getColumnIndex("comments_string")));
        wi.setComments_full_string(cursor.getString(cursor.getColumnIndex("comments_full_string")));
        // entry_time and post_creation_time are declared numeric and read back as long values.
        wi.setEntry_time(cursor.getLong(cursor.getColumnIndex("entry_time")));
        wi.setPostCreationTime(cursor.getLong(cursor.getColumnIndex("post_creation_time")));
        wi.setStatusFc(cursor.getInt(cursor.getColumnIndex("is_fc")));
        wi.setStatusVk(cursor.getInt(cursor.getColumnIndex("is_vk")));
        wi.setStatusTw(cursor.getInt(cursor.getColumnIndex("is_tw")));
        wi.setStatusLj(cursor.getInt(cursor.getColumnIndex("is_lj")));
        wi.setStatusOd(cursor.getInt(cursor.getColumnIndex("is_od")));
        wi.setStrip_id(cursor.getString(cursor.getColumnIndex("strip_id")));
        wi.setImg_url(cursor.getString(cursor.getColumnIndex("img_url")));
        wi.setPost_type(cursor.getString(cursor.getColumnIndex("post_type")));
        wi.setStrip_type(cursor.getString(cursor.getColumnIndex("strip_type")));
        wi.setUser_name(cursor.getString(cursor.getColumnIndex("user_name")));
        wi.setUser_photo(cursor.getString(cursor.getColumnIndex("user_photo")));
        wi.setEntry_title(cursor.getString(cursor.getColumnIndex("entry_title")));
        wi.setWho_post(cursor.getString(cursor.getColumnIndex("who_post")));
        // lat and long are real columns and are read as double.
        wi.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
        wi.setLongitude(cursor.getDouble(cursor.getColumnIndex("long")));
        wi.setCity(cursor.getString(cursor.getColumnIndex("city")));
        wi.setStreet(cursor.getString(cursor.getColumnIndex("street")));
        wi.setHouse(cursor.getString(cursor.getColumnIndex("house")));
        wi.setGeo_fullname(cursor.getString(cursor.getColumnIndex("geo_fullname")));
        // The geo_precision column feeds the item's precision field; the column and accessor names
        // differ, so both must be kept in step with createContentValues.
        wi.setPrecision(cursor.getInt(cursor.getColumnIndex("geo_precision")));
        wi.setConverted_file_path(cursor.getString(cursor.getColumnIndex("converted_file_path")));
        wi.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        wi.setPrivateStatus(cursor.getInt(cursor.getColumnIndex("private_status")));
        wi.setSubscribeType(cursor.getString(cursor.getColumnIndex("subscribe_type")));
        wi.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
        wi.setSortField(cursor.getInt(cursor.getColumnIndex("sort_field")));
        wi.setLikesRate(cursor.getInt(cursor.getColumnIndex("likes_rate")));
        wi.setCommentsRate(cursor.getInt(cursor.getColumnIndex("comments_rate")));
        wi.setRepostsRate(cursor.getInt(cursor.getColumnIndex("reposts_rate")));
        return wi;
    }
}
