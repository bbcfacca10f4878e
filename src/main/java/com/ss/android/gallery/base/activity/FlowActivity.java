/*
 * An empty subclass of GalleryListActivity.
 */
package com.ss.android.gallery.base.activity;

public class FlowActivity extends GalleryListActivity {

}
