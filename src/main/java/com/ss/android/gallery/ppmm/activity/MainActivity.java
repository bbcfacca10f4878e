/*
 * Main tab screen whose recommend action opens RecommendActivity. It passes extras for the app
 * name, the current screen type, and the fallback banner name, package and download URL defined in
 * GalleryApplication.
 */
package com.ss.android.gallery.ppmm.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ss.android.gallery.base.activity.MainTabActivity;
import com.ss.android.gallery.base.activity.RecommendActivity;
import com.ss.android.gallery.ppmm.GalleryApplication;

public class MainActivity extends MainTabActivity {
    @Override
    public void showRecommend() {
        Intent intent = new Intent(this, RecommendActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tag", "recommend");
        bundle.putString("app_name", GalleryApplication.APP_NAME);
        // enter screen type
        bundle.putString("screen_type", mScreenType);
        bundle.putString("banner_default_name", GalleryApplication.BANNER_DEFAULT_NAME);
        bundle.putString("banner_default_package", GalleryApplication.BANNER_DEFAULT_PACKAGE);
        bundle.putString("banner_default_url", GalleryApplication.BANNER_DEFAULT_URL);
        // The extras are attached before startActivity, so the new screen receives them with its
        // launch intent.
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
