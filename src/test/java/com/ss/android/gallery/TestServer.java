package com.ss.android.gallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.ppmm.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * Shared test helper: a temp folder with a sub-folder of generated pictures per tag, served by the
 * stand-in server on a free port of 127.0.0.1, with ss.api_host pointing the app at it.
 */
public class TestServer {
    public static final long DAY = 24L * 3600 * 1000;

    public final File folder;
    public final StandInServer server;
    private int mCount = 0;

    public TestServer(File folder) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.folder = folder;
        server = StandInServer.start(folder, 0);
        System.setProperty("ss.api_host", server.host());
    }

    public static TestServer start() throws IOException {
        return start(25);
    }

    /** n pictures of tag "ppmm", the newest half a day old, each next one a day older. */
    public static TestServer start(int n) throws IOException {
        TestServer t = new TestServer(Files.createTempDirectory("pictures").toFile());
        long now = System.currentTimeMillis();
        for (int i = 0; i < n; i++)
            t.addPicture("ppmm", now - DAY / 2 - i * DAY);
        return t;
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

    public File folder() {
        return folder;
    }

    /** The recent tab's list, once it shows pictures and the first one's thumbnail is downloaded. */
    public ListView waitForPictures(MainActivity activity) throws Exception {
        final ImageManager images = new ImageManager(activity);
        final ListView list = ((PullToRefreshListView) activity.getSupportFragmentManager().findFragmentByTag("recent")
                .getView().findViewById(R.id.list0)).getAdapterView();
        waitFor(() -> list.getCount() > list.getFooterViewsCount() && images.isImageDownloaded(
                DigestUtils.md5Hex(((PictureRef) list.getItemAtPosition(0)).mItem.getThumbnail())));
        return list;
    }

    /** Runs the main looper (its clock too) while other threads work, until condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    public void stop() {
        server.stop();
    }

    /**
     * Robolectric keeps static fields from one test to the next while it builds a new application
     * each time: call this in @After so the next application can set its singletons again.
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
        assertTrue(main.getComponent().getClassName().equals(MainActivity.class.getName()));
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
