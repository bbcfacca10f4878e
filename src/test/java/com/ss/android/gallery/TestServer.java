package com.ss.android.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.gallery.ppmm.activity.MainActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SpipeData;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import signin.PlatformSignInActivity;
import standin.StandInServer;

/**
 * Shared test rule: a temp folder with a sub-folder of generated pictures per tag, served by the
 * stand-in server on a free port of 127.0.0.1, with ss.api_host pointing the app at it; plus the
 * steps the tests share (launching the app, tabs and lists, signing in, waiting).
 */
public class TestServer extends ExternalResource {
    public static final long DAY = 24L * 3600 * 1000;

    private final int mPictures;
    public File folder;
    public StandInServer server;
    private int mCount = 0;

    /** Pictures of tag "ppmm", the newest half a day old, each next one a day older. */
    public TestServer(int pictures) {
        mPictures = pictures;
    }

    @Override
    protected void before() throws IOException {
        System.setProperty("java.awt.headless", "true");
        folder = Files.createTempDirectory("pictures").toFile();
        startServer();
        long now = System.currentTimeMillis();
        for (int i = 0; i < mPictures; i++)
            addPicture("ppmm", now - DAY / 2 - i * DAY);
    }

    @Override
    protected void after() {
        server.stop();
        try {
            Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // left in the temp folder
        }
    }

    /** Starts a server on the folder; one started again has forgotten what it was sent. */
    public void startServer() throws IOException {
        server = StandInServer.start(folder, 0);
        System.setProperty("ss.api_host", server.host());
    }

    public void stop() {
        server.stop();
    }

    /** Points the app at a port of 127.0.0.1 that takes calls and never answers them. */
    public static ServerSocket silence() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("ss.api_host", "http://127.0.0.1:" + socket.getLocalPort());
        return socket;
    }

    /** Writes a text file into the folder. */
    public void write(String name, String text) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a small PNG, each in another colour, to the tag's folder with the given file time. */
    public File addPicture(String tag, long time) throws IOException {
        int n = mCount++;
        BufferedImage image = new BufferedImage(40 + n % 7, 30 + n % 5, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(n * 0.13f, 0.8f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, color.getRGB());
        File dir = new File(folder, tag);
        dir.mkdirs();
        File file = new File(dir, "picture" + n + ".png");
        ImageIO.write(image, "png", file);
        file.setLastModified(time);
        return file;
    }

    /** The pictures of tag "ppmm" as the server lists them, newest first. */
    public List<Picture> pictures() throws Exception {
        JSONArray data = new JSONObject(NetworkUtils.executeGet(100000, server.host() + "/pictures/recent?tag=ppmm&count=20"))
                .getJSONArray("data");
        List<Picture> list = new ArrayList<Picture>();
        for (int i = 0; i < data.length(); i++)
            list.add(GalleryQueryThread.parsePicture(data.getJSONObject(i)));
        return list;
    }

    /** Calls the server's API as the app does, with the given parameters. */
    public static JSONObject api(String path, String... keyValues) throws Exception {
        List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
        for (int i = 0; i < keyValues.length; i += 2)
            p.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        return SpipeData.callApi(SpipeData.getApiUrl(path), p);
    }

    /** Logs a user in on the server (not in the app); returns the session key. */
    public static String login(String platform, String uid, String name) throws Exception {
        return api("/2/user/login/", "platform", platform, "uid", uid, "access_token", "t", "user_name", name)
                .getString("session_key");
    }

    /**
     * Takes the login screen that the activity started through its first platform, which the
     * sign-in stand-in accepts, and hands the login's result back to the activity.
     */
    public static void signIn(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((ViewGroup) login.findViewById(R.id.ss_accounts_container)).getChildAt(0).performClick();
        Intent auth = shadowOf(login).getNextStartedActivity();
        PlatformSignInActivity platform = Robolectric.buildActivity(PlatformSignInActivity.class, auth).create().get();
        shadowOf(login).receiveResult(auth, shadowOf(platform).getResultCode(), shadowOf(platform).getResultIntent());
        waitFor(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** Switches the activity's tab host to the tab and returns the tab's fragment. */
    public static Fragment tab(FragmentActivity activity, String tag) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The list of a list fragment. */
    public static ListView list(Fragment fragment) {
        return ((PullToRefreshListView) fragment.getView().findViewById(R.id.list0)).getAdapterView();
    }

    /** The items a list shows, without its footers. */
    public static int count(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    /** The list of the activity's tab, once it shows items. */
    public static ListView waitForList(FragmentActivity activity, String tab) throws Exception {
        final ListView list = list(tab(activity, tab));
        waitFor(() -> count(list) > 0);
        return list;
    }

    /** The recent tab's list, once it shows pictures and the first one's thumbnail is downloaded. */
    public ListView waitForPictures(MainActivity activity) throws Exception {
        final ImageManager images = new ImageManager(activity);
        final ListView list = list(activity.getSupportFragmentManager().findFragmentByTag("recent"));
        waitFor(() -> count(list) > 0 && images.isImageDownloaded(
                DigestUtils.md5Hex(((PictureRef) list.getItemAtPosition(0)).mItem.getThumbnail())));
        return list;
    }

    /**
     * Runs the main looper (its clock too) while other threads work, until the condition holds;
     * fails after a minute.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        while (!condition.call() && System.nanoTime() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    /**
     * Robolectric keeps static fields from one test to the next while it builds a new application
     * each time: the test application calls this so that it can set its singletons again.
     */
    public static void resetApp() throws Exception {
        com.ss.android.gallery.base.db.PictureDBManager.closeDB();
        setStatic(com.ss.android.gallery.base.db.PictureDBManager.class, "instance");
        setStatic(com.ss.android.newmedia.BaseAppData.class, "mInstance");
        setStatic(com.ss.android.sdk.app.SpipeData.class, "sInstance");
    }

    static void setStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private ActivityController<MainActivity> mMain;

    /**
     * Starts the app as its launcher icon does: the launcher activity (the splash) shows, hands on
     * after its delay, and the main activity it asked for is started. Returns that activity.
     */
    public MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        mMain = Robolectric.buildActivity(MainActivity.class, main).setup();
        return mMain.get();
    }

    /**
     * Closes the main activity (it saves the settings), drops the app's singletons as a new process
     * would, runs the application's onCreate again and launches once more.
     */
    public MainActivity restart() throws Exception {
        mMain.pause().stop().destroy();
        resetApp();
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }
}
