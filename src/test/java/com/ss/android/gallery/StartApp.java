package com.ss.android.gallery;

import android.widget.TabHost;

import com.ss.android.gallery.ppmm.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's start command: starts the stand-in server with a few pictures, starts the app from
 * its launcher and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public TestServer mServer = new TestServer(5);

    @Test
    public void start() throws Exception {
        MainActivity activity = mServer.launch();
        String[] labels = StartTest.labels(activity);
        String current = ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag();
        System.out.println("tabs: " + String.join(" | ", labels));
        System.out.println("current tab: " + labels[Arrays.asList(StartTest.TABS).indexOf(current)] + " (" + current + ")");
    }
}
