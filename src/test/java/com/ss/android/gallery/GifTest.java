/*
 * Exercises GIF screens against the TestServer rule. setUp writes two GIFs into the server's gif
 * folder and a banner that opens the gif tag's list. The first test follows that banner to the
 * list, the pager and GifPlayingActivity, favours one GIF and checks the count after a restart.
 * The second checks both tabs of the tabbed GIF activity. The helpers find a GIF view by tag, read
 * its current bitmap and collect the colours it shows over time.
 */
package com.ss.android.gallery;

import static com.ss.android.gallery.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.activity.ExhibitionActivity2;
import com.ss.android.gallery.base.activity.GifListActivity;
import com.ss.android.gallery.base.activity.GifListFragment;
import com.ss.android.gallery.base.activity.GifPlayingActivity;
import com.ss.android.gallery.base.activity.RecommendActivity;
import com.ss.android.gallery.base.activity.TabedTagGifListActivity;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.view.gif.FileOnlyGifDecoderTest;
import com.ss.android.gallery.base.view.gif.FileOnlyGifView;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.sdk.app.SpipeData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** A GIF tag's list opened from the recommend screen, its pager playing the current GIF, and GifPlayingActivity. */
@RunWith(RobolectricTestRunner.class)
public class GifTest {
    /**
     * Opaque ARGB colours; a frame's colour is read at pixel (10, 10) and compared with these.
     */
    static final int RED = 0xffff0000, BLUE = 0xff0000ff, YELLOW = 0xffffff00, WHITE = 0xffffffff;

    @Rule
    public TestServer mServer = new TestServer(0);

    @Before
    public void setUp() throws Exception {
        // Files written here are what the server lists under the gif tag.
        File dir = new File(mServer.folder, "gif");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // dance plays red, blue and yellow and gets the newer modification time; the list later
        // shows it before jump, whose frames are white and blue.
        FileOnlyGifDecoderTest.writeGif(new File(dir, "dance.gif"), new int[] {0, 0, 40, 30, RED, 10, 1},
                new int[] {0, 0, 40, 30, BLUE, 10, 1}, new int[] {0, 0, 40, 30, YELLOW, 10, 1}).setLastModified(now - 1000);
        FileOnlyGifDecoderTest.writeGif(new File(dir, "jump.gif"), new int[] {0, 0, 24, 20, WHITE, 10, 1},
                new int[] {0, 0, 24, 20, BLUE, 10, 1}).setLastModified(now - 2000);
        // One banner with an api_list action, so the recommend list has a single row that opens
        // the recent gif list.
        mServer.write("banners/banners.json", "{\"banners\":[{\"name\":\"gif\",\"verbose_name\":\"GIFs\","
                + "\"action\":\"api_list\",\"action_urls\":[\"/pictures/recent?tag=gif\"]}]}");
    }

    /**
     * Depth-first search for the first FileOnlyGifView whose tag equals the given tag, here the
     * md5 of an image URL; returns null if none matches.
     */
    static FileOnlyGifView gifView(View view, Object tag) {
        if (view instanceof FileOnlyGifView && tag.equals(view.getTag()))
            return (FileOnlyGifView) view;
        // The instanceof test in the loop condition stops at once for a view that is not a
        // ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FileOnlyGifView found = gifView(((ViewGroup) view).getChildAt(i), tag);
            if (found != null)
                return found;
        }
        return null;
    }

    static Bitmap frame(FileOnlyGifView view) {
        // Null until the view holds a BitmapDrawable, so callers wait for a non-null frame before
        // reading pixels.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /**
     * Waits until the view has shown each of the colours, and no other; returns the colours that
     * the other view (if any) showed meanwhile.
     */
    static Set<Integer> plays(FileOnlyGifView view, Set<Integer> colours, FileOnlyGifView other) throws Exception {
        // Samples both views on each poll; callers must wait for frames first, because frame
        // returns null until one is set.
        final Set<Integer> seen = new HashSet<Integer>(), otherSeen = new HashSet<Integer>();
        waitFor(() -> {
            seen.add(frame(view).getPixel(10, 10));
            if (other != null)
                otherSeen.add(frame(other).getPixel(10, 10));
            // Exact equality: a colour outside the expected set keeps seen from ever matching.
            return seen.equals(colours);
        });
        return otherSeen;
    }

    static Set<Integer> set(Integer... colours) {
        return new HashSet<Integer>(java.util.Arrays.asList(colours));
    }

    @Test
    public void gifListFromRecommendOpensPagerThatPlaysCurrentGif() throws Exception {
        MainActivity main = mServer.launch();
        main.findViewById(R.id.recommend).performClick();
        final ListView banners = Robolectric.buildActivity(RecommendActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get().findViewById(android.R.id.list);
        waitFor(() -> banners.getChildCount() == 1);
        banners.performItemClick(banners.getChildAt(0), 0, 0);
        // The banner click starts the list from the application rather than an activity, so the
        // intent is read from the application's shadow.
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(GifListActivity.class.getName(), intent.getComponent().getClassName());

        GifListActivity gifs = Robolectric.buildActivity(GifListActivity.class, intent).setup().get();
        assertEquals("GIFs", ((TextView) gifs.findViewById(R.id.title)).getText().toString());
        final ListView list = ((PullToRefreshListView) gifs.findViewById(R.id.list0)).getAdapterView();
        // Two GIF rows plus the list's footers.
        waitFor(() -> list.getChildCount() == 2 + list.getFooterViewsCount());
        assertEquals("dance", ((TextView) list.getChildAt(0).findViewById(R.id.desc)).getText().toString());
        assertEquals("jump", ((TextView) list.getChildAt(1).findViewById(R.id.desc)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(gifs).getNextStartedActivity();
        assertEquals(ExhibitionActivity2.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("is_gif", false));
        ActivityController<ExhibitionActivity2> pager = Robolectric.buildActivity(ExhibitionActivity2.class, detail).setup();
        ViewPager viewPager = (ViewPager) pager.get().findViewById(R.id.pager);
        final FileOnlyGifView first = gifView(viewPager, DigestUtils.md5Hex(url("dance")));
        final FileOnlyGifView second = gifView(viewPager, DigestUtils.md5Hex(url("jump")));
        // The pager also builds the adjacent page, so both GIF views exist and load right after
        // setup.
        waitFor(() -> frame(first) != null && frame(second) != null);
        assertEquals(40, frame(first).getWidth());
        assertEquals(30, frame(first).getHeight());
        // The current page plays all three frames.
        plays(first, set(RED, BLUE, YELLOW), null);

        // The picture is read back from the app's cached list for the gif tag, using the list type
        // the detail intent carries.
        final Picture dance = AppData.inst().getListData("gif", detail.getIntExtra("list_type", 0), -1).get(0).mItem;
        pager.get().findViewById(R.id.favor).performClick();
        // Polls the summary until the server counts one favourite for dance.
        waitFor(() -> SpipeData.instance().getItemSummary(dance.getDataUrl(), dance.mId, "gif", 1, 0).mFavoriteCount == 1);

        // paged away, the first keeps one frame while the second plays
        viewPager.setCurrentItem(1);
        // Idling the main looper delivers the page change before sampling.
        shadowOf(Looper.getMainLooper()).idle();
        // While the second page plays, the first shows exactly one colour.
        assertEquals(1, plays(second, set(WHITE, BLUE), first).size());

        // The same GIF in GifPlayingActivity, started with the pager's extras: downloaded anew onto the SD card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cached file must exist and be deleted, so GifPlayingActivity has to download the GIF
        // again onto the mounted storage.
        assertTrue(new File(new ImageManager(gifs).getImagePath(DigestUtils.md5Hex(url("dance")))).delete());
        pager.pause().stop().destroy();
        ActivityController<GifPlayingActivity> controller = Robolectric.buildActivity(GifPlayingActivity.class,
                new Intent(gifs, GifPlayingActivity.class).putExtras(detail.getExtras())).setup();
        GifPlayingActivity playing = controller.get();
        final FileOnlyGifView view = (FileOnlyGifView) playing.findViewById(R.id.gifview);
        waitFor(() -> frame(view) != null);
        // The progress container is hidden once a frame is shown.
        assertEquals(View.GONE, playing.findViewById(R.id.progress_bar_container).getVisibility());
        plays(view, set(RED, BLUE, YELLOW), null);
        assertEquals("dance", ((TextView) playing.findViewById(R.id.desc)).getText().toString());
        final TextView favorites = (TextView) playing.findViewById(R.id.ss_favor_count);
        // The favourites count becomes non-empty once the item summary has arrived.
        waitFor(() -> favorites.getText().length() > 0);
        controller.pause().stop().destroy();

        // the list fetched anew, in a new process, shows the favored GIF's count
        mServer.restart();
        final ListView again = ((PullToRefreshListView) Robolectric.buildActivity(GifListActivity.class, intent).setup().get()
                .findViewById(R.id.list0)).getAdapterView();
        waitFor(() -> again.getChildCount() == 2 + again.getFooterViewsCount());
        // The favoured dance row shows the server count "1"; jump has no favourites and its count
        // view is hidden.
        assertEquals("1", ((TextView) again.getChildAt(0).findViewById(R.id.favor)).getText().toString());
        assertEquals(View.GONE, again.getChildAt(1).findViewById(R.id.favor).getVisibility());
    }

    @Test
    public void gifTagTabsShowRecentAndHotGifLists() throws Exception {
        // Both tab URLs share the server's /pictures/ base and differ only in recent or hot.
        String lists = mServer.server.host() + "/pictures/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabedTagGifListActivity.class)
                .putExtra("tag", "gif").putExtra("title", "GIFs").putExtra("url_header", lists + "recent?tag=gif")
                .putExtra("hot_url_header", lists + "hot?tag=gif");
        TabedTagGifListActivity tabs = Robolectric.buildActivity(TabedTagGifListActivity.class, intent).setup().get();
        for (String tab : new String[] {"recent", "hot"}) {
            // Each tab must load its list and be backed by a GifListFragment.
            TestServer.waitForList(tabs, tab);
            assertTrue(tabs.getSupportFragmentManager().findFragmentByTag(tab) instanceof GifListFragment);
        }
    }

    /**
     * The image URL whose md5 tags the pager's GIF views and names the cached file.
     */
    String url(String name) {
        return mServer.server.host() + "/pictures/image/gif/" + name + ".gif";
    }
}
