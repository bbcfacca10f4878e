/*
 * Shows a screen with a back button and, on first creation only, adds a RecommendFragment to the
 * container with the launching intent's extras as its arguments.
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.gallery.base.R;

/**
 * Hosts the RecommendFragment, which gets this activity's extras as its arguments.
 */
public class RecommendActivity extends AbsFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recommend_activity);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            RecommendFragment fragment = new RecommendFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
