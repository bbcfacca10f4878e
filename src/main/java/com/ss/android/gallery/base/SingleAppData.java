/*
 * Application data limited to one fixed tag: the filtered tag list always holds exactly that tag,
 * and the download-done notification opens a local-cache list for it.
 */
package com.ss.android.gallery.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ss.android.common.AppContext;
import com.ss.android.gallery.base.activity.FlowActivity;
import com.ss.android.gallery.base.activity.GalleryListActivity;
import com.ss.android.gallery.base.data.TagData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleAppData extends AppData {

    /**
     * Throws both when no instance exists and when the shared instance is some other AppData type.
     */
    public static SingleAppData inst() {
        if (!(mInstance instanceof SingleAppData)) {
            throw new IllegalStateException("AppData not init or invalid");
        }
        return (SingleAppData) mInstance;
    }

    protected final String mTag;

    public SingleAppData(AppContext ctx, String downloaddir, String tag) {
        super(ctx, downloaddir);
        mTag = tag;
    }

    public String getSingleTag() {
        return mTag;
    }

    @Override
    protected List<TagData> filterTags(final Map<String, TagData> tags) {
        final Map<String, TagData> tagmap;
        if (tags == null) {
            tagmap = new HashMap<String, TagData>();
        } else {
            tagmap = tags;
        }
        final List<TagData> list = new ArrayList<TagData>();
        TagData tag = tagmap.get(mTag);
        if (tag == null) {
            tag = new TagData();
            tag.mTag = mTag;
            tag.mTimestamp = 0;
        }
        list.add(tag);
        return list;
    }

    @Override
    public Intent getDownloadNotificationIntent(final Context ctx, final int listtype, final int hottype) {
        final Intent intent = new Intent(ctx, getActivityClsForLocalCache());
        Bundle b = new Bundle();
        b.putInt("list_type", Constants.LIST_LOCAL_CACHE);
        String title;
        if (hottype == Constants.HOT_NONE) {
            title = ctx.getString(R.string.recent_local_cache);
        } else {
            title = ctx.getString(R.string.hot_local_cache);
        }
        b.putString("title", title);
        b.putInt("hot_type", hottype);
        b.putString("tag", getSingleTag());
        b.putBoolean(GalleryListActivity.BUNDLE_BROUGHT_TO_FRONT, true);
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Subclasses can override this to open a different activity for the local cache.
     */
    protected Class<? extends Activity> getActivityClsForLocalCache() {
        return FlowActivity.class;
    }

    /**
     * Full mode and extra cache and workers are both allowed for the same two fixed tags only.
     */
    @Override
    public boolean allowFullMode(final String tag) {
        return "ppmm".equals(tag) || "sexy".equals(tag);
    }

    @Override
    public boolean increaseCacheAndWorkers(final String tag) {
        return "ppmm".equals(tag) || "sexy".equals(tag);
    }

}
