package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.sdk.SpipeCore;
import com.ss.android.sdk.SpipeView;

import java.util.List;

/**
 * Base of a screen that shows one picture of a list that AppData keeps: the list is the one the
 * extras name ("tag", "list_type", "hot_type", as GalleryListFragment.startGallery puts them) and
 * the subclass picks the item at mIndex. Offers going back and marking the item as a favorite.
 */
public class DetailActivity extends AbsFragmentActivity {

    protected List<PictureRef> mData;
    protected int mIndex;
    protected String mTag;
    protected String mTitle;
    protected TextView mTitleView;
    protected ImageView mFavorView;
    protected ImageManager mImageManager;
    protected TaskInfo mTaskInfo;
    protected SpipeView.Adapter mSpipeAdapter;

    /** Subclasses call this once their content view is set. */
    protected void init() {
        mImageManager = new ImageManager(this);
        mTaskInfo = new TaskInfo();
        mSpipeAdapter = new SpipeView.Adapter();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mTag = bundle.getString("tag");
        mData = AppData.inst().getListData(mTag, bundle.getInt("list_type", 0),
                bundle.getInt("hot_type", Constants.HOT_NONE));
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mFavorView = (ImageView) findViewById(R.id.favor);
        mFavorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFavor();
            }
        });
    }

    void handleFavor() {
        if (mData != null && mIndex >= 0 && mIndex < mData.size()) {
            Picture p = mData.get(mIndex).mItem;
            p.mIsFavored = !p.mIsFavored;
            SpipeCore.markFavorite(this, p, p.mIsFavored);
            PictureDBManager.getInstance(this).updateFavor(p);
            mFavorView.setImageResource(p.mIsFavored ? R.drawable.icon_collect_pressed
                    : R.drawable.icon_collect);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTaskInfo != null) {
            mTaskInfo.setCanceled();
        }
    }
}
