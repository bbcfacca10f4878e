package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ss.android.gallery.base.R;

/**
 * Launcher screen: shows the splash picture for a moment, then opens the main screen the app
 * names in getMainIntent and goes away.
 */
public abstract class BaseSplashActivity extends Activity {
    static final long SPLASH_TIME = 1500;

    private final Handler mHandler = new Handler();
    private final Runnable mGoMain = new Runnable() {
        @Override
        public void run() {
            startActivity(getMainIntent());
            finish();
        }
    };

    protected abstract Intent getMainIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        mHandler.postDelayed(mGoMain, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mGoMain);
    }
}
