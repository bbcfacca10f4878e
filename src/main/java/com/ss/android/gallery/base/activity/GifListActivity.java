/*
 * Gallery list screen that uses the GIF list layout and hosts a GifListFragment instead of the
 * default FlowFragment.
 */
package com.ss.android.gallery.base.activity;

import com.ss.android.gallery.base.R;

public class GifListActivity extends GalleryListActivity
{
    @Override
    protected int getLayout()
    {
        return R.layout.gif_list_activity;
    }
    
    @Override
    protected GalleryListFragment getGalleryListFragment()
    {
        return new GifListFragment();
    }
}
