package com.ss.android.gallery.base.activity;

import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.common.imagezoom.ImageViewTouch;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.TestServer;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.newmedia.BaseImageManager;
import com.ss.android.sdk.app.DetailViewHolder;
import com.ss.android.sdk.app.SpipeData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** A picture opened from the recent tab: counts, paging, full image, favor, save, share, back. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {
    @Rule
    public TestServer mServer = new TestServer(25);
    MainActivity mMain;
    ListView mList;
    GalleryListFragment mRecent;
    Intent mDetailIntent;

    @Before
    public void setUp() throws Exception {
        mMain = mServer.launch();
        mList = mServer.waitForPictures(mMain);
        mRecent = (GalleryListFragment) mMain.getSupportFragmentManager().findFragmentByTag("recent");
    }

    ExhibitionActivity2 openFirst() {
        mList.performItemClick(null, 0, 0);
        mDetailIntent = shadowOf(mMain).getNextStartedActivity();
        return Robolectric.buildActivity(ExhibitionActivity2.class, mDetailIntent).setup().get();
    }

    /** Marks the picture on the server as another user would. */
    static void post(Picture p, String action) throws Exception {
        TestServer.api("/2/data/item_action/", "action", action, "item_id", String.valueOf(p.mId), "tag", p.mTag);
    }

    /** The page the pager shows. */
    static DetailViewHolder page(ExhibitionActivity2 detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        Picture item = detail.mData.get(pager.getCurrentItem()).mItem;
        for (int i = 0; i < pager.getChildCount(); i++) {
            DetailViewHolder holder = (DetailViewHolder) pager.getChildAt(i).getTag();
            if (holder.getItem() == item)
                return holder;
        }
        return null;
    }

    static String summaryText(DetailViewHolder page, int id) {
        // the summary is the list's second header
        View summary = page.mListView.getAdapter().getView(1, null, page.mListView);
        return ((TextView) summary.findViewById(id)).getText().toString();
    }

    @Test
    public void pictureFromRecentTab() throws Exception {
        final Picture first = mRecent.mData.get(0).mItem;
        post(first, "digg");
        final ExhibitionActivity2 detail = openFirst();

        // ppmm pages open in full mode; a tap shows the page with its bars and counts
        final DetailViewHolder page = page(detail);
        View root = detail.findViewById(R.id.pager).findViewWithTag(page);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fullmode_view).getVisibility());
        root.findViewById(R.id.fullmode_layout).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tool_bar).getVisibility());
        waitFor(() -> summaryText(page, R.id.ss_digg).equals(detail.getString(R.string.ss_action_digg, 1)));

        // a tap on the picture opens it full size
        page.mDetailView.findViewById(R.id.imageview).performClick();
        final ImageView full = (ImageView) root.findViewById(R.id.fullmode_image);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fullmode_view).getVisibility());
        waitFor(() -> full.getDrawable() != null);
        root.findViewById(R.id.fullmode_layout).performClick();

        // favor: stored in the database and counted by the server
        detail.findViewById(R.id.favor).performClick();
        waitFor(() -> PictureDBManager.getInstance(detail).queryByFavor("ppmm", true).stream().anyMatch(p -> p.mId == first.mId));
        waitFor(() -> SpipeData.instance().getItemSummary(first.getDataUrl(), first.mId, "ppmm", 1, 0).mFavoriteCount == 1);
        assertEquals(detail.getString(R.string.ss_favor_count_fmt, 1), summaryText(page, R.id.ss_favor_count));

        // save: the picture lands in the save folder of the SD card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        detail.findViewById(R.id.download).performClick();
        assertTrue(new File(Environment.getExternalStorageDirectory() + BaseImageManager.downloadDirName,
                DigestUtils.md5Hex(first.mUrl) + ".png").isFile());

        // share: first a login, then the share panel's "more" opens the system chooser
        detail.findViewById(R.id.share).performClick();
        TestServer.signIn(detail);
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(first.mShareUrl));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // the next picture, with its own counts
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        final DetailViewHolder next = page(detail);
        assertEquals(mRecent.mData.get(1).mItem, next.getItem());
        waitFor(() -> summaryText(next, R.id.ss_digg).equals(detail.getString(R.string.ss_action_digg, 0)));

        // back: the list goes to the picture last shown
        detail.onBackPressed();
        shadowOf(mMain).receiveResult(mDetailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> mList.getFirstVisiblePosition() == 1);
    }

    @Test
    public void summaryCountsOnlyRise() throws Exception {
        final Picture first = mRecent.mData.get(0).mItem;
        first.mDiggCount = 10;
        first.mFavoriteCount = 5;
        post(first, "bury");
        openFirst();
        waitFor(() -> first.mBuryCount == 1);
        // more diggs than the server tells are kept; the favorite count follows the server
        assertEquals(10, first.mDiggCount);
        assertEquals(0, first.mFavoriteCount);
    }

    @Test
    public void otherTagsOpenTheZoomableFullImage() throws Exception {
        // tags without full mode show the page at once, and a tap on the picture opens it zoomable
        AppData.inst().setListData("funny", Constants.LIST_RECENT, Constants.HOT_NONE, mRecent.mData);
        Intent intent = new Intent(mMain, ExhibitionActivity2.class).putExtra("tag", "funny")
                .putExtra("list_type", Constants.LIST_RECENT);
        ExhibitionActivity2 detail = Robolectric.buildActivity(ExhibitionActivity2.class, intent).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tool_bar).getVisibility());
        final ImageView image = (ImageView) page(detail).mDetailView.findViewById(R.id.imageview);
        waitFor(() -> image.getDrawable() != null);
        image.performClick();
        ImageViewTouch full = (ImageViewTouch) ShadowDialog.getLatestDialog().findViewById(R.id.full_image);
        assertNotNull(full.getDrawable());
    }
}
