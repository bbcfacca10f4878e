/*
 * Checks two PictureDBManager rules under Robolectric: a database file left at schema version one
 * can still take and return feed pictures, and the favorites list gives one entry per tag. Both
 * tests share the application context and build their rows with picture().
 */
package com.ss.android.gallery.base.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ss.android.gallery.TestServer;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.data.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The picture database's rules that no screen shows on its own: upgrades and the favorites' tags. */
@RunWith(RobolectricTestRunner.class)
public class PictureDBManagerTest {
    final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds a row whose url joins tag and id, so each row is distinct; for example, tag gif and
     * id 1 give a path ending gif1.png. The rank equals the id, and the favor time is taken in the
     * same unit the caller passes.
     */
    static Picture picture(String tag, long id, long time) {
        Picture p = new Picture();
        p.mTag = tag;
        p.mId = id;
        p.mUrl = "http://127.0.0.1/" + tag + id + ".png";
        p.mRank = id;
        p.mFavorTimeStamp = time;
        return p;
    }

    @Test
    public void aVersionOneFileIsUpgradedWithTheFeedList() throws Exception {
        // resetApp clears the static state the application set up at start, as
        // TestGalleryApplication relies on, so the getInstance below opens the file written here.
        TestServer.resetApp();
        File file = mContext.getDatabasePath("funnygallery.db");
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The columns must match the version-one layout exactly, spellings such as timstamp
        // included, because the upgrade starts from this table.
        old.execSQL("CREATE TABLE picture (increasing_index INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL,"
                + " tag VARCHAR, favor INTEGER, width INTEGER, height INTEGER, url VARCHAR, middle VARCHAR,"
                + " thumbnail VARCHAR, timstamp INTEGER, comment_count INTEGER, description VARCHAR, favor_timstamp INTEGER)");
        // The stored version of 1 is what the manager finds on open, so its path from version one
        // runs instead of a fresh create.
        old.setVersion(1);
        old.close();

        PictureDBManager db = PictureDBManager.getInstance(mContext);
        db.insertList(Arrays.asList(picture("ppmm", 2, 0), picture("gif", 1, 0)), Constants.LIST_FEED, Constants.HOT_NONE);
        // The __all__ tag spans every tag, so the ppmm and gif rows both come back, giving 2.
        assertEquals(2, db.queryByTag("__all__", 20, Constants.LIST_FEED, Constants.HOT_NONE).size());
    }

    @Test
    public void aTagIsListedOnceAmongFavoritesThoughTwoOfItsPicturesShareTheLatestTime() {
        PictureDBManager db = PictureDBManager.getInstance(mContext);
        // Both ppmm rows share 500, the newest time, and gif has 400. Two entries, not three, show
        // that the tie does not list ppmm twice.
        db.insertFavorList(Arrays.asList(picture("ppmm", 1, 500), picture("ppmm", 2, 500), picture("gif", 3, 400)));
        assertEquals(2, db.getFavoriteList().size());
    }
}
