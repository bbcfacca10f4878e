/*
 * Checks the recommend screen against a TestServer that starts with no pictures; each test writes
 * banners.json and icon files into the server's folder. writeBanners builds that JSON from the
 * CARS and FUNNY templates, openRecommend starts RecommendActivity and waits for laid-out rows,
 * and click performs a row click and returns the intent it started. The tests cover the
 * new-banners dot on the main screen, row names and icons, what the api, download and api_list
 * actions open, parsing rules, and the fallback banner built from intent extras when the server is
 * stopped.
 */
package com.ss.android.gallery;

import static com.ss.android.gallery.TestServer.waitFor;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.activity.FlowActivity;
import com.ss.android.gallery.base.activity.GifListActivity;
import com.ss.android.gallery.base.activity.RecommendActivity;
import com.ss.android.gallery.base.activity.TabedTagActivity;
import com.ss.android.gallery.base.activity.TabedTagGifListActivity;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.newmedia.data.Banner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The recommend screen: new-banners dot, banner list with icons, and what each banner opens. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * org.json accepts single-quoted strings; writeBanners rewrites the text through
     * JSONObject.toString, so the server's file holds standard JSON. Two action URLs, recent and
     * hot, lead to the tabbed tag screen.
     */
    static final String CARS = "{'name':'car','verbose_name':'Cars','action':'api','icon':'car.png',"
            + "'action_urls':['/pictures/recent?tag=car','/pictures/hot?tag=car']}";
    /**
     * A download banner whose package name decides between installing the APK and opening the
     * installed app.
     */
    static final String FUNNY = "{'name':'funny','verbose_name':'Funny','action':'download','icon':'funny.png',"
            + "'package_name':'com.example.funny','action_urls':['funny.apk']}";

    @Rule
    public TestServer mServer = new TestServer(0);
    /**
     * Robolectric's application; its shadow records the activities the screens start.
     */
    final Application mApp = RuntimeEnvironment.getApplication();

    void writeBanners(String banners) throws Exception {
        File dir = new File(mServer.folder, "banners");
        // The tags entry gives car the verbose name Cars, which the first test reads back through
        // AppData.
        String json = "{'banners':[" + banners + "],'tags':[{'name':'car','verbose_name':'Cars'}]}";
        mServer.write("banners/banners.json", new JSONObject(json).toString());
        // Each icon is a picture file from the server's icons folder; REPLACE_EXISTING lets a
        // second writeBanners call in the same test overwrite the earlier icons.
        Files.copy(mServer.addPicture("icons", 0).toPath(), new File(dir, "car.png").toPath(), REPLACE_EXISTING);
        Files.copy(mServer.addPicture("icons", 0).toPath(), new File(dir, "funny.png").toPath(), REPLACE_EXISTING);
    }

    ListView openRecommend(Intent intent, int count) throws Exception {
        final ListView list = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get()
                .findViewById(android.R.id.list);
        // Matching the child count as well as the adapter count makes sure the rows are laid out,
        // since click and the name checks use getChildAt.
        waitFor(() -> list.getCount() == count && list.getChildCount() == count);
        return list;
    }

    Intent click(ListView list, int position) {
        // The row's position also serves as its id.
        list.performItemClick(list.getChildAt(position), position, position);
        // getNextStartedActivity removes the intent from the record, so each click's intent is
        // read once; it is null if nothing was started.
        return shadowOf(mApp).getNextStartedActivity();
    }

    static boolean showsIcon(View row) {
        Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
        // A null drawable or one 48 pixels wide means the row still shows the default image
        // instead of its icon.
        return icon != null && icon.getIntrinsicWidth() != 48; // banner_default is 48 wide
    }

    @Test
    public void newBannersShowDotListWithIconsAndOpenTagTabs() throws Exception {
        for (int i = 0; i < 3; i++)
            mServer.addPicture("car", System.currentTimeMillis() - TestServer.DAY * (i + 1));
        writeBanners(CARS + "," + FUNNY);
        MainActivity main = mServer.launch();
        final View dot = main.findViewById(R.id.recommend_new);
        // Banners the app has not seen before show the dot on the main screen.
        waitFor(() -> dot.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.recommend).performClick();
        // The click on recommend hides the dot at once.
        assertEquals(View.GONE, dot.getVisibility());
        // Two rows, one for CARS and one for FUNNY.
        final ListView list = openRecommend(shadowOf(main).getNextStartedActivity(), 2);
        assertEquals("Cars", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        waitFor(() -> showsIcon(list.getChildAt(0)) && showsIcon(list.getChildAt(1)));
        assertEquals("Cars", AppData.inst().getTagVerbose(mApp, "car"));

        // An api banner with two URLs opens the tabbed tag screen, titled with the banner's
        // verbose name, whose recent and hot tabs both load.
        Intent intent = click(list, 0);
        assertEquals(TabedTagActivity.class.getName(), intent.getComponent().getClassName());
        TabedTagActivity tabs = Robolectric.buildActivity(TabedTagActivity.class, intent).setup().get();
        assertEquals("Cars", ((TextView) tabs.findViewById(R.id.title)).getText().toString());
        TestServer.waitForList(tabs, "recent");
        TestServer.waitForList(tabs, "hot");

        // After a restart, a changed banner, here only its verbose name, counts as new and shows
        // the dot again.
        writeBanners(CARS.replace("Cars", "Nice cars"));
        final View dot2 = mServer.restart().findViewById(R.id.recommend_new);
        waitFor(() -> dot2.getVisibility() == View.VISIBLE);
    }

    @Test
    public void bannerActions() throws Exception {
        // Four rows: FUNNY downloads; car, api with one URL, opens FlowActivity; gif, api_list
        // with one URL, opens GifListActivity; gif, api_list with two URLs, opens
        // TabedTagGifListActivity. The car row has no verbose_name, which parsing allows.
        writeBanners(FUNNY + ",{'name':'car','action':'api','action_urls':['/pictures/recent?tag=car']},"
                + "{'name':'gif','action':'api_list','action_urls':['/pictures/recent?tag=gif']},"
                + "{'name':'gif','action':'api_list','action_urls':['/pictures/recent?tag=gif','/pictures/hot?tag=gif']}");
        byte[] apk = new byte[30000];
        // Only the last byte is non-zero, so the byte comparison fails on a download that stops
        // short.
        apk[29999] = 9;
        Files.write(new File(mServer.folder, "banners/funny.apk").toPath(), apk);
        Intent start = new Intent(mApp, RecommendActivity.class).putExtra("app_name", "ppmm_gallery")
                .putExtra("screen_type", "android_mdpi");
        final ListView list = openRecommend(start, 4);

        // Not installed: the APK is downloaded and handed to the installer.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The download runs in the background; peek leaves the intent in place so the next line
        // can take it.
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at the downloaded file, whose bytes must equal the served
        // APK.
        assertArrayEquals(apk, Files.readAllBytes(new File(Uri.parse(install.getDataString()).getPath()).toPath()));

        // Installed: the app is opened.
        ComponentName launcher = new ComponentName("com.example.funny", "com.example.funny.Main");
        // Registering a launcher activity under the banner's package makes the app count as
        // installed, so the same row now opens it instead of downloading.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertEquals(launcher, click(list, 0).getComponent());

        Intent flow = click(list, 1);
        assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
        // The list URL is the server host joined to the banner's action URL.
        assertEquals(mServer.server.host() + "/pictures/recent?tag=car", flow.getStringExtra("url_header"));
        // the offline list's notification brings the open list to the app's own tag and its URL
        ActivityController<FlowActivity> cars = Robolectric.buildActivity(FlowActivity.class, flow).setup();
        cars.newIntent(AppData.inst().getDownloadNotificationIntent(mApp, Constants.LIST_RECENT, Constants.HOT_NONE));
        // The notification intent replaces the list fragment; pending transactions are run so the
        // lookup by tag finds the new fragment.
        cars.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals(mServer.server.host() + "/pictures/recent?tag=ppmm", cars.get().getSupportFragmentManager()
                .findFragmentByTag("gallery_list_fragment").getArguments().getString("url_header"));
        assertEquals(GifListActivity.class.getName(), click(list, 2).getComponent().getClassName());
        Intent gifTabs = click(list, 3);
        assertEquals(TabedTagGifListActivity.class.getName(), gifTabs.getComponent().getClassName());
        // With two URLs the second one becomes the hot tab's URL.
        assertEquals(mServer.server.host() + "/pictures/hot?tag=gif", gifTabs.getStringExtra("hot_url_header"));
    }

    @Test
    public void bannerParsingAndDefaultBannerWhenServerFails() throws Exception {
        Banner banner = Banner.parse(new JSONObject("{'name':'car','action':'api'}"));
        // Without verbose_name the name is used, and without action_urls the array is empty rather
        // than null.
        assertEquals("car", banner.verboseName);
        assertEquals(0, banner.actionUrls.length);
        try {
            // The action is required: parse throws, and reaching fail means it did not.
            Banner.parse(new JSONObject("{'name':'car'}"));
            fail("a banner without action is refused");
        } catch (Exception expected) {
        }

        // With the server stopped no banner list arrives, so the screen falls back to the single
        // banner described by the banner_default extras.
        mServer.stop();
        Intent start = new Intent(mApp, RecommendActivity.class).putExtra("app_name", "ppmm_gallery")
                .putExtra("screen_type", "android_mdpi").putExtra("banner_default_name", "funny")
                .putExtra("banner_default_package", "com.example.funny")
                .putExtra("banner_default_url", "funny.apk");
        ListView list = openRecommend(start, 1);
        assertEquals("funny", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
