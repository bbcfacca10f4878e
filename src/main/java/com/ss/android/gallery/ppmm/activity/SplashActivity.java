/*
 * Splash screen that supplies MainActivity as the screen to open next.
 */
package com.ss.android.gallery.ppmm.activity;

import android.content.Intent;

import com.ss.android.gallery.base.activity.BaseSplashActivity;

public class SplashActivity extends BaseSplashActivity {

    @Override
    protected Intent getMainIntent() {
        return new Intent(this, MainActivity.class);
    }
}
