/*
 * Keeps the gallery's picture cache in a local SQLite database: a picture table with rows
 * identified by tag and item id, plus hot, feed and tag tables whose rows point into it or
 * describe tags. One shared instance opens the database through an inner open helper that creates
 * or migrates the schema. Its synchronized methods then read and write on the caller's thread.
 * Favor, counter and digg/bury changes instead go onto a bounded queue that a background thread
 * drains, each entry becoming an UPDATE of one picture row. Reads build Picture objects by column
 * position, so the column lists and the cursor reader must stay in the same order, and closing the
 * database also ends the background thread.
 */
package com.ss.android.gallery.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.data.FavoriteInfo;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.TagData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The synchronized methods and the worker's update block share this object's monitor, so
 * statements on mDb from the caller threads and from the worker never interleave.
 */
public class PictureDBManager {
    static final String LOG_TAG = "PictureDBManager"; 
	/**
	 * Set once in the constructor and nulled by closeDatabase; every operation checks it for null
	 * and for being open first, and on failure does nothing or returns an empty result.
	 */
	private SQLiteDatabase mDb;
    /**
     * Raising this makes the open helper call onUpgrade with the file's old version, so each new
     * schema step needs its own block there.
     */
    private static final int DB_VERSION = 7;
    private static final String NAME_DATABASE = "funnygallery.db";
    private static final String PICTURE_TABLE = "picture";
    private static final String HOT_TABLE = "hot_list";
    private static final String TAG_TABLE = "tag_list";
    private static final String FEED_TABLE = "feed_list";
    /**
     * Two placeholders, filled in order with the tag and then the item id as text. The table's
     * only key is the auto id, so the schema does not stop two rows sharing this pair; the writers
     * look the pair up before inserting.
     */
    static final String PictureWhere = PicCols.TAG + "=?"
            + " AND " + PicCols.ITEM_ID + "=?";
    /**
     * queueOp drops the oldest entry only when the list already holds more than this, so the list
     * peaks at 1025 entries: at 1025 one is removed and the new one brings it back to 1025.
     */
    private static final int MAX_QUEUE_SIZE = 1024;
    /**
     * Created lazily under mLock and never reset, so it outlives closeDB.
     */
    private static PictureDBManager instance;
    
    /**
     * Guards creation of the single instance and its closing.
     */
    private static final Object mLock = new Object();
    /**
     * Written under the queue's lock and read there by the worker; once true the worker returns at
     * its next check and entries still queued are never applied.
     */
    private volatile boolean mClosed = false;
    /**
     * Pending row updates, and also the monitor for the worker's wait and the producers' notify.
     * Each entry carries the row's tag and item id plus the columns to write.
     */
    private final LinkedList<ContentValues> mOpList = new LinkedList();
    
    /**
     * Columns of the tag table, which holds one row per tag name.
     */
    public interface TagCols{
        static final String TAG = "tag";
        static final String TIMESTAMP = "timestamp";
        static final String SYNC_FAVOR_TIME = "sync_favor_time";
        static final String VERBOSE = "verbose";
    }
    
    /**
     * Each hot row points at a picture by tag and item id; the auto id gives the display order.
     */
    public interface HotCols {
        static final String ID = "_id";
        static final String HOT_TYPE = "hot_type";
        static final String HOT_TAG = "hot_tag";
        static final String HOT_ID = "hot_id";
    }
    
    /**
     * Each feed row points at a picture by tag and item id and gives it a rank.
     */
    public interface FeedCols {
        static final String ID = "_id";
        static final String FEED_ID = "feed_id";
        static final String FEED_TAG = "feed_tag";
        static final String FEED_RANK = "feed_rank";
    }

    /**
     * These strings are the stored SQL column names, so changing one needs a schema migration, not
     * just an edit here.
     */
    public interface PicCols {
        /* auto incrementing index id */
        static final String AUTO_ID = "increasing_index";
        static final String ITEM_ID = "item_id";
        static final String TAG = "tag";
        /* if the picture is favored by user */
        static final String FAVOR = "favor";
        static final String WIDTH = "width";
        static final String HEIGHT = "height";
        /* image width */
        static final String IMAGE_WIDTH = "image_width";
        /* image height */
        static final String IMAGE_HEIGHT = "image_height";
        /* url is the origin image */
        static final String URL = "url";
        /* middle size image */
        static final String MIDDLE = "middle";
        /* small size image */
        static final String THUMBNAIL = "thumbnail";
        /* share_url can used for sharing */
        static final String SHARE_URL = "share_url";
        static final String TIMESTAMP = "timstamp";
        static final String COMMENT_COUNT = "comment_count";
        static final String DESCRIPTION = "description";
        /* when this picture is favored */
        static final String FAVOR_TIMESTAMP = "favor_timstamp";
        /* count information begin */
        static final String DIGG_COUNT = "digg_count";
        static final String BURY_COUNT = "bury_count";
        static final String FAVORITE_COUNT = "favorite_count";
        /* count information end */
        static final String FLAG_DIGG = "flag_digg";
        static final String FLAG_BURY = "flag_bury";
    }

    /**
     * Read order for single-table picture queries; extractFromCursor reads indexes 0 to 19 in
     * exactly this order, so adding or moving a column means changing both together.
     */
    public static final String[] ALLCOLUMN = new String[]{      
        PicCols.ITEM_ID,
        PicCols.TAG,
        PicCols.FAVOR,
        PicCols.WIDTH,
        PicCols.HEIGHT,
        PicCols.IMAGE_WIDTH,
        PicCols.IMAGE_HEIGHT,
        PicCols.URL,
        PicCols.MIDDLE,
        PicCols.THUMBNAIL,
        PicCols.SHARE_URL,
        PicCols.TIMESTAMP,
        PicCols.COMMENT_COUNT,
        PicCols.DESCRIPTION,
        PicCols.FAVOR_TIMESTAMP,
        PicCols.DIGG_COUNT,
        PicCols.BURY_COUNT,
        PicCols.FAVORITE_COUNT,
        PicCols.FLAG_DIGG,
        PicCols.FLAG_BURY
    };
    
    /**
     * Same order as ALLCOLUMN, for the raw join queries. The names can stay unqualified because
     * the hot and feed tables use their own column names, so none of these is ambiguous inside a
     * join.
     */
    public static final String JOINED_COLUMNS = PicCols.ITEM_ID + ", " 
        + PicCols.TAG + ", " 
        + PicCols.FAVOR + ", "  
        + PicCols.WIDTH + ", " 
        + PicCols.HEIGHT + ", " 
        + PicCols.IMAGE_WIDTH + ", " 
        + PicCols.IMAGE_HEIGHT + ", "
        + PicCols.URL + ", " 
        + PicCols.MIDDLE + ", " 
        + PicCols.THUMBNAIL + ", " 
        + PicCols.SHARE_URL + ", " 
        + PicCols.TIMESTAMP + ", "
        + PicCols.COMMENT_COUNT + ", " 
        + PicCols.DESCRIPTION + ", "
        + PicCols.FAVOR_TIMESTAMP + ", " 
        + PicCols.DIGG_COUNT + ", " 
        + PicCols.BURY_COUNT + ", " 
        + PicCols.FAVORITE_COUNT + ", " 
        + PicCols.FLAG_DIGG + ", " 
        + PicCols.FLAG_BURY;
    
    /**
     * For each tag with favored pictures the inner query counts them and finds the newest favor
     * time; the join back to the table picks the row with that time to supply a cover thumbnail
     * and middle image. If two favored rows of one tag share that newest time both come back,
     * which is why getFavoriteList keeps only the first per tag. Tags come out newest favor first.
     */
    static final String queryFavorGroupSql = "SELECT t2.cnt, t1.tag,"
        + " t1.thumbnail, t1.middle " + " FROM " + PICTURE_TABLE + " AS t1,"
        + " (SELECT count(*) AS cnt, max(favor_timstamp) AS max_tm, tag "
        + " FROM " + PICTURE_TABLE + " WHERE favor>0 GROUP BY tag) AS t2"
        + " WHERE t1.tag = t2.tag AND t1.favor>0 "
        + " AND t1.favor_timstamp = t2.max_tm"
        + " ORDER BY t1.favor_timstamp DESC";
    
    /**
     * Takes two arguments, hot type then tag, and returns that tag's hot pictures in the order
     * their hot rows were inserted, by ascending hot _id.
     */
    static final String queryHotSql = "SELECT " + JOINED_COLUMNS 
        + " FROM " + HOT_TABLE + " JOIN " + PICTURE_TABLE 
        + " ON " + HOT_TABLE + "." + HotCols.HOT_TYPE +" = ?"
        + " AND " + HOT_TABLE + "." + HotCols.HOT_TAG +" = ?"
        + " AND " + HOT_TABLE + "." + HotCols.HOT_TAG +" = "
        + PICTURE_TABLE  + "." + PicCols.TAG
        + " AND " + HOT_TABLE + "." + HotCols.HOT_ID +" = "
        + PICTURE_TABLE  + "." + PicCols.ITEM_ID
        + " ORDER BY " + HOT_TABLE + "." + HotCols.ID + " ASC ";
    
    /**
     * Like queryHotSql but filtered by hot type alone, so it takes one argument and returns
     * pictures of every tag.
     */
    static final String queryAllHotSql = "SELECT " + JOINED_COLUMNS 
        + " FROM " + HOT_TABLE + " JOIN " + PICTURE_TABLE 
        + " ON " + HOT_TABLE + "." + HotCols.HOT_TYPE +" = ?"
        + " AND " + HOT_TABLE + "." + HotCols.HOT_TAG +" = "
        + PICTURE_TABLE  + "." + PicCols.TAG
        + " AND " + HOT_TABLE + "." + HotCols.HOT_ID +" = "
        + PICTURE_TABLE  + "." + PicCols.ITEM_ID
        + " ORDER BY " + HOT_TABLE + "." + HotCols.ID + " ASC ";
    
    /**
     * Appends feed_rank as a 21st column, index 20, which extractFromCursor reads when asked for
     * the order; rows come out by rank ascending.
     */
    static final String queryFeedSql = "SELECT " + JOINED_COLUMNS + "," 
        + FeedCols.FEED_RANK
        + " FROM " + FEED_TABLE + " JOIN " + PICTURE_TABLE 
        + " ON " + FEED_TABLE + "." + FeedCols.FEED_TAG
        + " = " + PICTURE_TABLE  + "." + PicCols.TAG
        + " AND " + FEED_TABLE  + "." + FeedCols.FEED_ID
        + " = " + PICTURE_TABLE  + "." + PicCols.ITEM_ID
        + " ORDER BY " + FEED_TABLE + "." + FeedCols.FEED_RANK + " ASC ";
    
    /**
     * Open helper that builds the full schema on a new file and migrates an older file step by
     * step up to DB_VERSION.
     */
    static private class DatabaseHelper extends SQLiteOpenHelper{

        /**
         * The auto id is the sole key; tag and item id carry no unique constraint, so duplicate
         * prevention lives in the writers.
         */
        final static String createTableSql  = "CREATE TABLE " + PICTURE_TABLE + " ( "
            + PicCols.AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PicCols.ITEM_ID + " INTEGER NOT NULL, "
            + PicCols.TAG + " VARCHAR, "
            + PicCols.FAVOR + " INTEGER, "
            + PicCols.WIDTH + " INTEGER , "
            + PicCols.HEIGHT + " INTEGER , "
            + PicCols.IMAGE_WIDTH + " INTEGER , "
            + PicCols.IMAGE_HEIGHT + " INTEGER , "
            + PicCols.URL + " VARCHAR , "
            + PicCols.MIDDLE + " VARCHAR , "
            + PicCols.THUMBNAIL + " VARCHAR , "
            + PicCols.SHARE_URL + " VARCHAR , "
            + PicCols.TIMESTAMP + " INTEGER , "
            + PicCols.COMMENT_COUNT + " INTEGER , "
            + PicCols.DESCRIPTION + " VARCHAR, "
            + PicCols.FAVOR_TIMESTAMP + " INTEGER, "
            + PicCols.DIGG_COUNT + " INTEGER, "
            + PicCols.BURY_COUNT + " INTEGER, "
            + PicCols.FAVORITE_COUNT + " INTEGER, "
            + PicCols.FLAG_DIGG + " INTEGER, "
            + PicCols.FLAG_BURY + " INTEGER "
            + ");";
        
        static final String CreateHotSql = "CREATE TABLE " + HOT_TABLE + "("
            + HotCols.ID + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
            + HotCols.HOT_TYPE + " INTEGER NOT NULL, "
            + HotCols.HOT_TAG + " VARCHAR, "
            + HotCols.HOT_ID + " INTEGER NOT NULL "
            + ");";

        static final String CreateFeedSql = "CREATE TABLE " + FEED_TABLE + "("
            + FeedCols.ID + " INTEGER  PRIMARY KEY AUTOINCREMENT, "
            + FeedCols.FEED_ID + " INTEGER NOT NULL, "
            + FeedCols.FEED_TAG + " VARCHAR, "
            + FeedCols.FEED_RANK + " INTEGER NOT NULL DEFAULT 0 "
            + ");";
        
        /**
         * The tag name is the primary key, so inserting a name that already exists fails rather
         * than adding a second row.
         */
        static final String CreateTagSql = "CREATE TABLE " + TAG_TABLE + "("
        + TagCols.TAG + " VARCHAR NOT NULL PRIMARY KEY, "
        + TagCols.TIMESTAMP + " INTEGER NOT NULL DEFAULT 0,"
        + TagCols.SYNC_FAVOR_TIME + " INTEGER NOT NULL DEFAULT 0, "
        + TagCols.VERBOSE + " VARCHAR "
        + ");";
        
        /**
         * Serves queryRecentByTag, which filters by tag and orders newest timestamp first.
         */
        static final String CreateRecentIndex =
            "CREATE INDEX idx_recent ON " + PICTURE_TABLE + " ("
              + PicCols.TAG + ", "
              + PicCols.TIMESTAMP + " DESC);";
        
        /**
         * Serves the favor queries, which order by favor time descending.
         */
        static final String CreateFavorIndex =
            "CREATE INDEX idx_favor ON " + PICTURE_TABLE + " ("
              + PicCols.TAG + ", "
              + PicCols.FAVOR_TIMESTAMP + " DESC);";
        
        /**
         * Serves the lookups by tag and item id that every writer runs before insert or update.
         */
        static final String CreateIdIndex = 
            "CREATE INDEX idx_id ON " + PICTURE_TABLE + " ("
              + PicCols.TAG + ", "
              + PicCols.ITEM_ID + " DESC);";
        
        /**
         * Matches the hot queries' filter on type and tag and their order by hot _id.
         */
        static final String CreateHotIndex = 
            "CREATE INDEX idx_hot ON " + HOT_TABLE + " ("
              + HotCols.HOT_TYPE + ", "
              + HotCols.HOT_TAG + ", "
              + HotCols.ID + ");";
        
        /**
         * Serves the feed query's order by rank.
         */
        static final String CreateFeedIndex = 
            "CREATE INDEX idx_feed ON " + FEED_TABLE + " ("
              + FeedCols.FEED_RANK + ")";
        
        public DatabaseHelper(Context context) {
            // The file name and version passed here decide whether the framework calls onCreate or
            // onUpgrade when the database is first opened.
            super(context, NAME_DATABASE, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All statements share one try, so a failure leaves every later table and index
            // uncreated and is only logged. Tables come before the indexes built on them.
            try {
                db.execSQL(createTableSql);
                db.execSQL(CreateHotSql);
                db.execSQL(CreateTagSql);
                db.execSQL(CreateFeedSql);
                db.execSQL(CreateRecentIndex);
                db.execSQL(CreateFavorIndex);
                db.execSQL(CreateIdIndex);
                db.execSQL(CreateHotIndex);
                db.execSQL(CreateFeedIndex);
            }
            catch (Exception ex) {
                Logger.e(LOG_TAG, "create db exception " + ex);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative: a version-1 file runs every block in order, but for the
            // ALTERs of tables that an earlier block created whole. Each block has its own try, so
            // a failing statement skips only the rest of its own block and later blocks still run.
            if (oldVersion < 2) {
                try {
                    // Files made before v2 lack these three picture columns, which onCreate
                    // includes for new files.
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.IMAGE_WIDTH + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.IMAGE_HEIGHT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.SHARE_URL + " VARCHAR");
                }
                catch (Exception ex) {
                    Logger.w(LOG_TAG, "upgrade to v2 exception " + ex);
                }
            }
            if (oldVersion < 3) {
                try {
                    db.execSQL(CreateHotSql);
                }
                catch (Exception ex) {
                    Logger.w(LOG_TAG, "upgrade to v3 exception " + ex);
                }
            }
            if (oldVersion < 4) {
                try {
                    db.execSQL(CreateTagSql);
                }
                catch (Exception ex) {
                    Logger.w(LOG_TAG, "upgrade to v4 exception " + ex);
                }
            }
            // A tag table made by the v4 step above already has the column.
            if (oldVersion == 4) {
                try {
                    db.execSQL("ALTER TABLE " + TAG_TABLE
                            + " ADD " + TagCols.SYNC_FAVOR_TIME + " INTEGER NOT NULL DEFAULT 0");
                }
                catch (Exception ex) {
                    Logger.w(LOG_TAG, "upgrade to v5 exception " + ex);
                }
            }
            // Files at v5 or older lack the five counter and flag columns, the feed table and all
            // five indexes, which onCreate makes for new files.
            if (oldVersion < 6) {
                try {
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.DIGG_COUNT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.BURY_COUNT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.FAVORITE_COUNT + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.FLAG_DIGG + " INTEGER");
                    db.execSQL("ALTER TABLE " + PICTURE_TABLE
                            + " ADD " + PicCols.FLAG_BURY + " INTEGER");
                    // Existing hot rows get hot_type 1 from the default, since the column is NOT
                    // NULL. Tables made by the v3 and v4 steps above already have these columns.
                    if (oldVersion >= 3)
                        db.execSQL("ALTER TABLE " + HOT_TABLE
                            + " ADD " + HotCols.HOT_TYPE + " INTEGER NOT NULL DEFAULT 1");
                    if (oldVersion >= 4)
                        db.execSQL("ALTER TABLE " + TAG_TABLE
                            + " ADD " + TagCols.VERBOSE + " VARCHAR");
                    db.execSQL(CreateFeedSql);
                    db.execSQL(CreateRecentIndex);
                    db.execSQL(CreateFavorIndex);
                    db.execSQL(CreateIdIndex);
                    db.execSQL(CreateHotIndex);
                    db.execSQL(CreateFeedIndex);
                }
                catch (Exception ex) {
                    Logger.w(LOG_TAG, "upgrade to v6 exception " + ex);
                }
            }
            // Sets the three counters to zero on every existing row, since the v6 ALTERs added
            // them without a default and left them null.
            if (oldVersion < 7) {
                try {   
                    ContentValues values = new ContentValues();
                    values.put(PicCols.DIGG_COUNT, 0);
                    values.put(PicCols.BURY_COUNT, 0);
                    values.put(PicCols.FAVORITE_COUNT, 0);
                    db.update(PICTURE_TABLE, values, null, null);
                }
                catch (Exception ex) {
                    Logger.w(LOG_TAG, "upgrade to v6 exception " + ex);
                }
            }
        }
    }
    
    /**
     * Favor and flag columns store booleans as 1 or 0; the favor queries compare against this same
     * encoding.
     */
    private static int bool2int(boolean value) {
        return value ? 1 : 0;
    }
    
    /**
     * getWritableDatabase runs onCreate or onUpgrade on the caller's thread before the worker
     * starts. The worker then runs loopOp for the life of the instance.
     */
    private PictureDBManager(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        mDb = dbHelper.getWritableDatabase();
        Thread t = new Thread("DBHelper-AsyncOp") {
            @Override
            public void run() {
                loopOp();
            }
        };
        t.start();
    }
    
    /**
     * Keeps the application context rather than the caller's, so the shared instance is not tied
     * to one screen.
     */
    public static PictureDBManager getInstance(Context context) {
        synchronized (mLock) {
            if (instance == null) {
                instance = new PictureDBManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Does not clear instance, so later getInstance calls return the closed manager, whose methods
     * then see mDb null and return empty results or do nothing.
     */
    public static void closeDB() {
        synchronized (mLock) {
            if (instance != null) {
                instance.closeDatabase();
            }
        }
    }

    /**
     * Holds this object's monitor, which the worker also takes before each update, so closing
     * never overlaps a queued write.
     */
    private synchronized void closeDatabase() {
        // Setting the flag and notifying under the queue's lock wakes a worker blocked in wait so
        // it can see the flag and return.
        synchronized (mOpList) {
            mClosed = true;
            mOpList.notify();
        }
        try {
            if (mDb != null && mDb.isOpen()) {
                mDb.close();
                mDb = null;
            }
        }
        catch (Throwable t) {
            Logger.w(LOG_TAG, "closeDatabase error: " + t);
        }
    }

    /**
     * Groups the picture table by tag and reports each tag's newest picture timestamp, so only
     * tags that have stored pictures appear; a tag-table row with no pictures is not listed.
     */
    public synchronized List<TagData> getTagTimestamp() {
        final List<TagData> list = new ArrayList<TagData>();
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return list;
        }
        Cursor cursor = null;
        String[] columns = new String[]{PicCols.TAG, "MAX(" + PicCols.TIMESTAMP + ")"};
        String groupBy = PicCols.TAG;
        try {
            cursor = mDb.query(PICTURE_TABLE, columns, null, null, groupBy, null, null, null);
            while (cursor.moveToNext()) {
                TagData tag = new TagData();
                tag.mTag = cursor.getString(0);
                tag.mTimestamp = cursor.getLong(1);
                list.add(tag);
            }
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "get tag timestamp exception " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
        return list;
    }
    
    public synchronized List<TagData> getTagList(int limit) {
        final List<TagData> list = new ArrayList<TagData>();
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return list;
        }
        Cursor cursor = null;
        String[] columns = new String[]{TagCols.TAG, TagCols.TIMESTAMP
                , TagCols.SYNC_FAVOR_TIME, TagCols.VERBOSE};
        String limitStr = null;
        // A limit of zero or less leaves the query unbounded and reads every tag row.
        if (limit > 0) {
            limitStr = String.valueOf(limit);
        }
        try {
            cursor = mDb.query(TAG_TABLE, columns, null, null, null, null, null, limitStr);
            while (cursor.moveToNext()) {
                TagData tag = new TagData();
                tag.mTag = cursor.getString(0);
                tag.mTimestamp = cursor.getLong(1);
                tag.mSyncFavorTime = cursor.getLong(2);
                tag.mVerbose = cursor.getString(3);
                list.add(tag);
            }
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "query tag exception " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
        return list;
    }
    
    /**
     * Merges tags into the tag table inside one transaction: unknown names are inserted, and known
     * ones get their verbose text replaced only when the new text is non-empty and differs.
     * Entries with empty names are skipped. Any exception leaves the transaction unmarked, so
     * endTransaction rolls the whole batch back.
     */
    public synchronized void insertTags(List<TagData> tags) {
        if (tags == null || tags.size() == 0) {
            return;
        }
        
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        
        try {
            mDb.beginTransaction();
            String [] columns = new String[] {TagCols.TAG, TagCols.VERBOSE};
            // Loads every existing tag once up front so each entry needs no lookup query of its
            // own.
            Cursor cursor = mDb.query(TAG_TABLE, columns, null, null, null, null, null, null);
            HashMap<String, TagData> existTags = new HashMap<String, TagData>();
            while (cursor.moveToNext()) {
                TagData tag = new TagData();
                tag.mTag = cursor.getString(0);
                tag.mVerbose = cursor.getString(1);
                if (tag.mTag != null) {
                    existTags.put(tag.mTag, tag);
                }
            }
            cursor.close();
            final String where = TagCols.TAG + "=?";
            // One array reused for every update; its slot is set just before each call.
            final String [] whereArgs = new String [] {""};
            for (TagData tag : tags) {
                if (StringUtils.isEmpty(tag.mTag)) {
                    continue;
                }
                // The map is not updated after an insert, so a name repeated in the input is
                // inserted twice; the second insert hits the primary key, which
                // SQLiteDatabase.insert reports by returning -1 rather than throwing, so the batch
                // still commits.
                TagData exist = existTags.get(tag.mTag);
                if (exist != null) {
                    if (!StringUtils.isEmpty(tag.mVerbose)
                            && !tag.mVerbose.equals(exist.mVerbose)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(TagCols.VERBOSE, tag.mVerbose);
                        whereArgs[0] = tag.mTag;
                        mDb.update(TAG_TABLE, contentValues, where, whereArgs);
                    }
               }
               else {
                   ContentValues contentValues = new ContentValues();
                   contentValues.put(TagCols.TAG, tag.mTag);
                   contentValues.put(TagCols.VERBOSE, tag.mVerbose);
                   mDb.insert(TAG_TABLE, null, contentValues);
               }
            }
            mDb.setTransactionSuccessful();
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "insert tag list: "+e);
        }
        finally {
            mDb.endTransaction();
        }
    }
    
    public synchronized void updateTagTimestamp(String tag, long timestamp) {
        updateTagTimestamp(tag, TagCols.TIMESTAMP, timestamp);
    }
    
    public synchronized void updateTagSyncTime(String tag, long syncTime) {
        updateTagTimestamp(tag, TagCols.SYNC_FAVOR_TIME, syncTime);
    }
    
    /**
     * Private and not synchronized itself; both public wrappers hold the monitor when calling it.
     * Update first, then insert if no row matched, with only this column set so the other
     * timestamp takes its default of 0. Example: updateTagSyncTime("x", 50) on an unknown tag
     * inserts x with sync_favor_time 50 and timestamp 0.
     */
    private void updateTagTimestamp(String tag, String column, long timestamp) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        if (StringUtils.isEmpty(tag)) {
            return;
        }
        try {
            String where = TagCols.TAG + "=?";
            String [] whereArgs = new String [] {tag};
            ContentValues contentValues = new ContentValues();
            contentValues.put(column, timestamp);
            int n = mDb.update(TAG_TABLE, contentValues, where, whereArgs);
            if (n <= 0) {
                // try insert this tag
                contentValues = new ContentValues();
                contentValues.put(TagCols.TAG, tag);
                contentValues.put(column, timestamp);
                mDb.insert(TAG_TABLE, null, contentValues);
            }
        }
        catch (Exception ex) {
            Logger.w(LOG_TAG, "update tag: "+ex);
        }
    }
    
    /**
     * Removes only the tag row; pictures stored under that tag stay in the picture table and still
     * show in getTagTimestamp.
     */
    public synchronized void deleteTag(String tag) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        if (StringUtils.isEmpty(tag)) {
            return;
        }
        try {
            String where = TagCols.TAG + "=?";
            String [] whereArgs = new String [] {tag};
            mDb.delete(TAG_TABLE, where, whereArgs);
        }
        catch (Exception ex) {
            Logger.w(LOG_TAG, "delete tag: "+ex);
        }
    }
    
    /**
     * Narrows queryByTag's result to pictures whose full image is already cached, asking the image
     * manager under the MD5 hex of each picture's URL. Not synchronized itself: the database read
     * holds the monitor inside queryByTag, and the cache checks run after it is released.
     */
    public List<Picture> queryLocalCacheByTag(String tag, int limit, int type, int hot_type,
                                            ImageManager imageManager) {
        List<Picture> list = queryByTag(tag, limit, type, hot_type);
        
        List<Picture> result = new ArrayList<Picture>();
        for (Picture pic : list) {
            String url = DigestUtils.md5Hex(pic.mUrl);
            if (imageManager.isImageDownloaded(url)) {
                result.add(pic);
            }
        }
        
        return result;
    }
    
    /**
     * Dispatches on list type: hot lists go to the hot join, feed lists to the feed join, and any
     * other type to the newest-first picture query. An empty tag or a closed database gives an
     * empty list.
     */
    public synchronized List<Picture> queryByTag(String tag, int limit, int type, int hot_type) {
        List<Picture> list = new ArrayList<Picture>();
        if (StringUtils.isEmpty(tag)) {
            return list;
        }
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return list;
        }
        if (type == Constants.LIST_HOT) {
            queryHotByTag(tag, limit, hot_type, list);
        }
        else if (type == Constants.LIST_FEED) {
            // Feed rows are not kept per tag, so the feed is only served for the "__all__" tag;
            // any other tag logs an error and returns an empty list.
            if (!"__all__".equals(tag)) {
                Logger.e(LOG_TAG, "tag must be __all__ for list_feed");
            }
            else {
                queryFeed(limit, list);
            }
        }
        else {
            queryRecentByTag(tag, limit, list);
        }
        return list;
    }
    
    /**
     * For an all-hot type the tag argument is not used and hot rows of every tag are joined;
     * otherwise the type and tag fill the two placeholders.
     */
    private void queryHotByTag(String tag, int limit, int hot_type, List<Picture> list) {
        String sql = null;
        String [] whereArgs = null;
        if (Constants.isAllHot(hot_type)) {
            sql = queryAllHotSql;
            whereArgs = new String [] {String.valueOf(hot_type)};
        }
        else {
            sql = queryHotSql;
            whereArgs = new String [] {String.valueOf(hot_type), tag};
        }
        // LIMIT 0,n means no offset and at most n rows; a limit of zero or less leaves the query
        // unbounded.
        if (limit > 0) {
            sql += " LIMIT 0," + limit;
        }
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(sql, whereArgs);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                Picture item = extractFromCursor(cursor);
                list.add(item);
            }
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "query hot exception " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
    }
    
    /**
     * Reads straight from the picture table, newest timestamp first, so every picture stored under
     * the tag appears whether or not a hot or feed row points at it.
     */
    private void queryRecentByTag(String tag, int limit, List<Picture> list) {
        final String orderBy = PicCols.TIMESTAMP + " DESC ";
        final String selection = PicCols.TAG + "=?";
        final String [] selectionArgs = new String [] {tag};
        String limitStr = null;
        if (limit > 0) {
            limitStr = "0," + limit;
        }
        Cursor cursor = null;
        try {
            cursor = mDb.query(PICTURE_TABLE, ALLCOLUMN, selection, selectionArgs
                    , null, null, orderBy, limitStr);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                Picture item = extractFromCursor(cursor);
                list.add(item);
            }
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "query recent exception " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
    }
    
    /**
     * Reads each row with the rank flag set, so mRank holds feed_rank instead of the picture
     * timestamp.
     */
    private void queryFeed(int limit, List<Picture> list) {
        String sql = queryFeedSql;
        if (limit > 0) {
            sql += " LIMIT 0," + limit;
        }
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(sql, null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                Picture item = extractFromCursor(cursor, true);
                list.add(item);
            }
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "query feed exception " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
    }
    
    /**
     * Matches favor against the 1 or 0 from bool2int, newest favor time first, so passing false
     * returns the rows stored as unfavored, ordered the same way.
     */
    public synchronized List<Picture> queryByFavor(String tag, boolean favor) {
        List<Picture> list = new ArrayList<Picture>();
        if (StringUtils.isEmpty(tag)) {
            return list;
        }
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return list;
        }
        final String orderBy = PicCols.FAVOR_TIMESTAMP + " DESC ";
        final String selection = PicCols.TAG + "=?"
                + " AND " + PicCols.FAVOR +" =?";
        final String [] selectionArgs = new String [] {tag, String.valueOf(bool2int(favor))};
        Cursor cursor = null;
        try {
            cursor = mDb.query(PICTURE_TABLE, ALLCOLUMN, selection, selectionArgs,
                    null, null, orderBy);
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                Picture view = extractFromCursor(cursor);
                list.add(view);
            }
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "queryByFavor exception: " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
        return list;
    }
    
    /**
     * Same as the tagged version but across every tag.
     */
    public synchronized List<Picture> queryByFavor(boolean favor) {
        List<Picture> list = new ArrayList<Picture>();
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return list;
        }
        final String orderBy = PicCols.FAVOR_TIMESTAMP + " DESC ";
        final String selection = PicCols.FAVOR +" =?";
        final String [] selectionArgs = new String [] {String.valueOf(bool2int(favor))};
        Cursor cursor = null;
        try {
            cursor = mDb.query(PICTURE_TABLE, ALLCOLUMN, selection, selectionArgs,
                    null, null, orderBy);
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                Picture view = extractFromCursor(cursor);
                list.add(view);
            }
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, "queryByFavor exception: " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
        return list;
    }
    
    /**
     * Returns true whenever the delete ran without error, including when no row matched; false on
     * a closed database or an exception. Hot and feed rows pointing at the picture remain, and the
     * inner joins then skip them.
     */
    public synchronized boolean deletePicture(String tag, int id) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return false;
        }
               
        try {
            String where = PictureWhere;
            String [] whereArgs = new String [] {tag, String.valueOf(id)};
            mDb.delete(PICTURE_TABLE, where, whereArgs);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Writes a favor change at once on the caller's thread, unlike updateFavor which queues it.
     * The favor time is whole seconds since the epoch, stored on the item and also recorded as the
     * app's favor change time. An existing row gets only favor and favor time; a missing row is
     * inserted in full, flags included.
     */
    public synchronized void addFavored(Picture item) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        try {
            long timestamp = System.currentTimeMillis() / 1000; 
            item.mFavorTimeStamp = timestamp;
            AppData.inst().setFavorChangeTime(timestamp);
            
            if (isDuplicate(item.mTag, item.mId)) {
                final String where = PictureWhere;
                final String [] whereArgs = new String [] {item.mTag, String.valueOf(item.mId)};
                ContentValues contentValue = new ContentValues();
                contentValue.put(PicCols.FAVOR, bool2int(item.mIsFavored));
                contentValue.put(PicCols.FAVOR_TIMESTAMP, item.mFavorTimeStamp);
                mDb.update(PICTURE_TABLE, contentValue, where, whereArgs);
            }
            else {
                ContentValues contentValue = encapselateColumns(item, false);
                mDb.insert(PICTURE_TABLE, null, contentValue);
            }
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, "addFavor exception: " + e);
        }
    }
    
    /**
     * notify wakes the worker if it is blocked waiting on an empty list.
     */
    private void queueOp(ContentValues values) {
        synchronized (mOpList) {
            if (mOpList.size() > MAX_QUEUE_SIZE) {
                mOpList.removeFirst();
            }
            mOpList.addLast(values);
            mOpList.notify();
        }
    }

    // Applies queued picture updates on the background thread until the database is closed.
    private void loopOp() {
        // The where argument array is reused across entries; only this thread touches it.
        final String where = PictureWhere;
        final String [] whereArgs = new String [] {"", ""};
        Long id;
        String tag;
        do {
            ContentValues values = null;
            try {
                // The lock is held only to take one entry or to wait; the database write happens
                // after it is released, so callers queuing work are not held up by SQL.
                synchronized (mOpList) {
                    if (mClosed) {
                        return;
                    }
                    else if (mOpList.isEmpty()) {
                        // After wait returns nothing is taken in this pass; values stays null and
                        // the loop goes round to check the flag and the list again, which also
                        // covers a spurious wakeup.
                        mOpList.wait();
                    }
                    else {
                        values = mOpList.removeFirst();
                    }
                }
                if (values == null) {
                    continue;
                }

                // An entry with two or fewer values holds at most the key pair and so has nothing
                // to write; it is dropped, as is one lacking either key.
                if (values.size() <= 2
                        || !values.containsKey(PicCols.ITEM_ID)
                        || !values.containsKey(PicCols.TAG)) {
                    continue;
                }
                
                id = values.getAsLong(PicCols.ITEM_ID);
                if (id == null || id <= 0) {
                    continue;
                }
                tag = values.getAsString(PicCols.TAG);
                if (StringUtils.isEmpty(tag)) {
                    continue;
                }
                
                whereArgs[0] = tag;
                whereArgs[1] = String.valueOf(id);
                // Tag and item id only identify the row; removing them leaves just the columns to
                // change.
                values.remove(PicCols.ITEM_ID);
                values.remove(PicCols.TAG);
                // Rechecks the database under the manager's monitor because closeDatabase may have
                // run since the entry was taken. This only updates: if no row has this tag and id,
                // the entry has no effect.
                synchronized (this) {
                    if (mDb == null || !mDb.isOpen()) {
                        Logger.w(LOG_TAG, "db not establish and open");
                        continue;
                    }
                    mDb.update(PICTURE_TABLE, values, where, whereArgs);
                }
            }
            catch (Exception e) {
                Logger.w(LOG_TAG, "update picture exception: " + e);
            }
        } while(true);
    }
    
    /**
     * Queues the favor change for the worker instead of writing it now; the favor time stored on
     * the item and later in the row is whole seconds.
     */
    public void updateFavor(Picture item) {
        AppData.inst().setFavorChangeTime(System.currentTimeMillis());
        item.mFavorTimeStamp = System.currentTimeMillis() / 1000;
        
        ContentValues values = new ContentValues();
        values.put(PicCols.TAG, item.mTag);
        values.put(PicCols.ITEM_ID, item.mId);
        values.put(PicCols.FAVOR, bool2int(item.mIsFavored));
        values.put(PicCols.FAVOR_TIMESTAMP, item.mFavorTimeStamp);
        queueOp(values);
    }

    /**
     * Queues the four counters for the row; the item's values are copied into the entry at call
     * time, so later changes to the item are not written.
     */
    public void updateCount(Picture item) {
        ContentValues values = new ContentValues();
        values.put(PicCols.TAG, item.mTag);
        values.put(PicCols.ITEM_ID, item.mId);
        values.put(PicCols.DIGG_COUNT, item.mDiggCount);
        values.put(PicCols.BURY_COUNT, item.mBuryCount);
        values.put(PicCols.COMMENT_COUNT, item.mCommentCount);
        values.put(PicCols.FAVORITE_COUNT, item.mFavoriteCount);
        queueOp(values);
    }
    
    /**
     * Queues the digg and bury flags as 1 or 0.
     */
    public void updateDiggAndBury(Picture item) {
        ContentValues values = new ContentValues();
        values.put(PicCols.TAG, item.mTag);
        values.put(PicCols.ITEM_ID, item.mId);
        values.put(PicCols.FLAG_DIGG, bool2int(item.mFlagDigg));
        values.put(PicCols.FLAG_BURY, bool2int(item.mFlagBury));
        queueOp(values);
    }
    
    /**
     * An empty tag is accepted only for all-hot types, whose rows are removed by type alone across
     * every tag; otherwise rows of one type and tag are removed. Pictures in the picture table are
     * left in place.
     */
    public synchronized void deleteHot(String tag, int hot_type) {
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        if (StringUtils.isEmpty(tag) && !Constants.isAllHot(hot_type)) {
            return;
        }
        try {
            String where = HotCols.HOT_TYPE + "=? AND " + HotCols.HOT_TAG + "=?";
            String [] whereArgs = new String [] {String.valueOf(hot_type), tag};
            if (Constants.isAllHot(hot_type)) {
                where = HotCols.HOT_TYPE + "=?";
                whereArgs = new String [] {String.valueOf(hot_type)};
            }
            mDb.delete(HOT_TABLE, where, whereArgs);
        }
        catch (Exception ex) {
            Logger.w(LOG_TAG, "deleteHot exception "+ex);
        }
    }
    
    /**
     * Saves a server list in one transaction. Each picture is looked up by tag and item id: an
     * existing row keeps its local favor, favor time and digg/bury flags and gets every other
     * column refreshed, while a new picture is inserted whole. For hot or feed lists a pointer row
     * is then written. Any exception rolls the whole batch back and is only logged.
     */
    public synchronized void insertList(List<Picture> pic_list, int list_type, int hot_type) {
        if (pic_list == null || pic_list.size() == 0) {
            return;
        }
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return;
        }
        final long t1 = System.currentTimeMillis();
        try {
            mDb.beginTransaction();
            String[] columns = new String[]{PicCols.FAVOR, PicCols.FAVOR_TIMESTAMP
                    , PicCols.FLAG_DIGG, PicCols.FLAG_BURY};
            String where = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
            String[] whereArgs = new String[]{"", "0"};
            ContentValues contentValue;
            Cursor cursor = null;
            
            String whereHot = HotCols.HOT_TYPE + "=?"
                + " AND " + HotCols.HOT_TAG + "=?"
                + " AND " + HotCols.HOT_ID + "=?";
            // Slot 0 stays the hot type for the whole batch; slots 1 and 2 change per item.
            String [] hotArgs = new String [] {String.valueOf(hot_type),"", ""};
            
            String whereFeed = FeedCols.FEED_TAG + "=? AND " + FeedCols.FEED_ID + "=?";
            String [] feedArgs = new String [] {"", ""};
            
            boolean dup = false;
            for (Picture item : pic_list) {
                whereArgs[0] = item.mTag;
                whereArgs[1] = String.valueOf(item.mId);
                cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs,
                        null, null, null, null);
                dup = false;
                if (cursor.moveToNext()) {
                    dup = true;
                    // Copying the stored state onto the item lets the caller see the user's local
                    // favor and flags, and the full-update column set leaves those columns out so
                    // the refresh cannot overwrite them.
                    item.mIsFavored = cursor.getInt(0) > 0;
                    item.mFavorTimeStamp = cursor.getLong(1);
                    item.mFlagDigg = cursor.getInt(2) > 0;
                    item.mFlagBury = cursor.getInt(3) > 0;
                }
                // Closed before the write so no cursor stays open across the insert or update.
                cursor.close();
                if (dup) {
                    contentValue = encapselateColumns(item, true);
                    mDb.update(PICTURE_TABLE, contentValue, where, whereArgs);
                }
                else {
                    contentValue = encapselateColumns(item, false);
                    mDb.insert(PICTURE_TABLE, null, contentValue);
                }
                
                if (list_type == Constants.LIST_HOT) {
                    hotArgs[1] = item.mTag;
                    hotArgs[2] = String.valueOf(item.mId);
                    // Deleting before inserting gives a repeated item a new, larger hot _id, so
                    // the hot query lists it in this batch's order behind older rows. Example: if
                    // item 7 has hot _id 3 and arrives again, it is re-added with the next free id
                    // and moves behind rows inserted since.
                    mDb.delete(HOT_TABLE, whereHot, hotArgs);
                    ContentValues hotContent = new ContentValues();
                    hotContent.put(HotCols.HOT_TYPE, hot_type);
                    hotContent.put(HotCols.HOT_TAG, item.mTag);
                    hotContent.put(HotCols.HOT_ID, item.mId);
                    mDb.insert(HOT_TABLE, null, hotContent);
                }
                else if (list_type == Constants.LIST_FEED) {
                    feedArgs[0] = item.mTag;
                    feedArgs[1] = String.valueOf(item.mId);
                    // Any older feed row for the item is replaced, so each item appears once in
                    // the feed and takes the rank from this batch.
                    mDb.delete(FEED_TABLE, whereFeed, feedArgs);
                    ContentValues feedContent = new ContentValues();
                    feedContent.put(FeedCols.FEED_RANK, item.mRank);
                    feedContent.put(FeedCols.FEED_TAG, item.mTag);
                    feedContent.put(FeedCols.FEED_ID, item.mId);
                    mDb.insert(FEED_TABLE, null, feedContent);
                }
            }
            mDb.setTransactionSuccessful();
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "insert list: " + e);
        }
        finally {
            mDb.endTransaction();
        }
        final long t2 = System.currentTimeMillis();
        Logger.v(LOG_TAG, "insert list: " + pic_list.size() + " items in " + (t2 - t1) + " ms");
    }
    
    /**
     * Merges a server favorites list in one transaction and returns how many items became favored
     * locally because of it; the count stays at its last value if an exception rolls the batch
     * back.
     */
    synchronized public int insertFavorList(List<Picture> pic_list) {
        if (pic_list == null || pic_list.size() ==0) {
            return 0;
        }
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return 0;
        }
               
        int number = 0;
        try {
            mDb.beginTransaction();
            
            String[] columns = new String[]{PicCols.FAVOR, PicCols.FAVOR_TIMESTAMP};
            String where = PicCols.TAG + "=? AND " + PicCols.ITEM_ID + "=?";
            String[] whereArgs = new String[]{"", "0"};
            ContentValues contentValue;
            Cursor cursor = null;
            
            boolean dup = false;
            boolean needUpdate = false;
            boolean plus = false;
            for (Picture item : pic_list) {
                // Every item is treated as favored, whatever it held before.
                item.mIsFavored = true;
                whereArgs[0] = item.mTag;
                whereArgs[1] = String.valueOf(item.mId);
                dup = false;
                needUpdate = false;
                plus = true;
                cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, null, null, null, null);
                if (cursor.moveToNext()) {
                    dup = true;
                    boolean favor = cursor.getInt(0) > 0;
                    long timestamp = cursor.getLong(1);
                    needUpdate = true;
                    // Cases: no row means insert and count one; a row already favored stays
                    // favored with the later of the two favor times and is not counted; an
                    // unfavored row with a later favor time than the item is left alone; an
                    // unfavored row with an equal or earlier time becomes favored and is counted.
                    // Example: stored 0 at 200 with item time 150 changes nothing; stored 0 at 100
                    // with item time 150 becomes favor 1 at 150 and adds one.
                    if (!favor && timestamp > item.mFavorTimeStamp) {
                        needUpdate = false;
                        plus = false;
                    }
                    else if (favor && timestamp > item.mFavorTimeStamp) {
                        item.mFavorTimeStamp = timestamp;
                    }
                    if (favor) {
                        plus = false;
                    }
                }
                cursor.close();
                if (plus) {
                	++number;
                }
                if (dup) {
                    if (needUpdate) {
                        contentValue = new ContentValues();
                        // The favor goes in as a Boolean here instead of through bool2int; the
                        // framework binds a Boolean as 1 or 0.
                        contentValue.put(PicCols.FAVOR, item.mIsFavored);
                        contentValue.put(PicCols.FAVOR_TIMESTAMP, item.mFavorTimeStamp);
                        mDb.update(PICTURE_TABLE, contentValue, where, whereArgs);
                    }
                }
                else {
                    contentValue = encapselateColumns(item, false);
                    mDb.insert(PICTURE_TABLE, null, contentValue);
                }
            }
            mDb.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Logger.w(LOG_TAG, "insert favorlist: " + ex);
            }
        finally {
            mDb.endTransaction();
        }
        return number;
    }
    
    /**
     * One entry per tag that has favored pictures, newest favor first, with the favored count and
     * the cover images of that tag's latest favorite. Rows with an empty tag are dropped, and the
     * map keeps only the first row per tag when two favorites tie on the newest time.
     */
    synchronized public ArrayList<FavoriteInfo> getFavoriteList() {
        ArrayList<FavoriteInfo> tags = new ArrayList<FavoriteInfo>();
        Map<String, FavoriteInfo> map = new HashMap<String, FavoriteInfo>();
        if (mDb == null || !mDb.isOpen()) {
            Logger.w(LOG_TAG, "db not establish and open");
            return tags;
        }
        FavoriteInfo item;
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(queryFavorGroupSql, null);
            while (cursor.moveToNext()) {
                item = new FavoriteInfo();
                item.number = cursor.getInt(0);
                item.tag = cursor.getString(1);
                item.thumbnail = cursor.getString(2);
                item.middle = cursor.getString(3);
                if (StringUtils.isEmpty(item.tag)) {
                    continue;
                }
                else if (map.containsKey(item.tag)) {
                	continue;
                }
                map.put(item.tag, item);
                tags.add(item);
            }
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, "getFavoriteList exception " + e);
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
        return tags;
    }
   
    /**
     * Reports whether a row with this tag and id exists; a query error is logged and read as
     * false, so the caller then inserts. Only called while the caller holds the monitor.
     */
    private boolean isDuplicate(String tag, long id) {
        String[] columns = new String[]{PicCols.ITEM_ID};
        String where = PicCols.TAG + "=?"
                + " AND " + PicCols.ITEM_ID + "=?";
        String[] whereArgs = new String[]{tag, String.valueOf(id)};
        String limit = "1";
        Cursor cursor = null;
        try {
            cursor = mDb.query(PICTURE_TABLE, columns, where, whereArgs, null, null, null, limit);
            if (cursor.moveToNext()) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            Logger.w(LOG_TAG, "isDup exception " + e);
            return false;
        }
        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                }
                catch (Exception e) {}
            }
        }
    }
    
    /**
     * With fullUpdate false the map holds every column, for an insert. With true it leaves out
     * item id, favor, favor time and both flags, so an update refreshes server data but keeps the
     * user's local state; the tag is written either way and equals the where value on update.
     */
    private ContentValues encapselateColumns(Picture item, boolean fullUpdate) {
        ContentValues contentValue = new ContentValues();
        if (!fullUpdate) {
            contentValue.put(PicCols.ITEM_ID, item.mId);
            contentValue.put(PicCols.FAVOR, bool2int(item.mIsFavored));
            contentValue.put(PicCols.FAVOR_TIMESTAMP, item.mFavorTimeStamp);
            contentValue.put(PicCols.FLAG_DIGG, bool2int(item.mFlagDigg));
            contentValue.put(PicCols.FLAG_BURY, bool2int(item.mFlagBury));
        }
        contentValue.put(PicCols.TAG, item.mTag);
        contentValue.put(PicCols.WIDTH, item.mWidth);
        contentValue.put(PicCols.HEIGHT, item.mHeight);
        contentValue.put(PicCols.IMAGE_WIDTH, item.mImageWidth);
        contentValue.put(PicCols.IMAGE_HEIGHT, item.mImageHeight);
        contentValue.put(PicCols.URL, item.mUrl);
        contentValue.put(PicCols.MIDDLE, item.mMiddle);
        contentValue.put(PicCols.THUMBNAIL, item.mThumbnail);
        contentValue.put(PicCols.SHARE_URL, item.mShareUrl);
        contentValue.put(PicCols.TIMESTAMP, item.mTimeStamp);
        contentValue.put(PicCols.COMMENT_COUNT, item.mCommentCount);
        contentValue.put(PicCols.DESCRIPTION, item.mDesc);
        contentValue.put(PicCols.DIGG_COUNT, item.mDiggCount);
        contentValue.put(PicCols.BURY_COUNT, item.mBuryCount);
        contentValue.put(PicCols.FAVORITE_COUNT, item.mFavoriteCount);
        return contentValue;
    }
    
    /**
     * Single-table and hot reads have no rank column, so this form takes the rank from the
     * timestamp.
     */
    private Picture extractFromCursor(Cursor cursor) {
        return extractFromCursor(cursor, false);
    }
 
    /**
     * Reads by position, not name, so the cursor must list columns in ALLCOLUMN order; with
     * getOrder the rank comes from the column after the 20 picture columns.
     */
    private Picture extractFromCursor(Cursor cursor, boolean getOrder) {
        Picture item = new Picture();
        int i = 0;
        item.mId = cursor.getInt(i++);
        item.mTag = cursor.getString(i++);
        item.mIsFavored = cursor.getInt(i++) > 0;
        item.mWidth = cursor.getInt(i++);
        item.mHeight = cursor.getInt(i++);
        item.mImageWidth = cursor.getInt(i++);
        item.mImageHeight = cursor.getInt(i++);
        item.mUrl = cursor.getString(i++);
        item.mMiddle = cursor.getString(i++);
        item.mThumbnail = cursor.getString(i++);
        item.mShareUrl = cursor.getString(i++);
        item.mTimeStamp = cursor.getLong(i++);
        item.mCommentCount = cursor.getInt(i++);
        item.mDesc = cursor.getString(i++);
        item.mFavorTimeStamp = cursor.getLong(i++);
        item.mDiggCount = cursor.getInt(i++);
        item.mBuryCount = cursor.getInt(i++);
        item.mFavoriteCount = cursor.getInt(i++);
        item.mFlagDigg = cursor.getInt(i++) > 0;
        item.mFlagBury = cursor.getInt(i++) > 0;
        if (getOrder) {
            item.mRank = cursor.getLong(i++);
        }
        else {
            // Without a rank column the picture's timestamp serves as its rank, so sorting by rank
            // then follows recency.
            item.mRank = item.mTimeStamp;
        }
        return item;
    }
}
