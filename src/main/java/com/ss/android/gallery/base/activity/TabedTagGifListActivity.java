package com.ss.android.gallery.base.activity;

import com.ss.android.common.app.AbsFragment;

/**
 * The recent and hot GIF lists of one tag as two tabs.
 */
public class TabedTagGifListActivity extends TabedTagActivity {

    @Override
    protected Class<? extends AbsFragment> getListClass() {
        return GifListFragment.class;
    }
}
