/*
 * Hosts one gallery list fragment under a title bar and ties it to background downloading.
 * onCreate starts DownloadService, registers this activity with AppData for download-finished
 * callbacks, then calls doOnCreate. doOnCreate reads the intent extras, falls back to the tag's
 * recent-list URL when none is given, and replaces the fragment with fresh arguments; onNewIntent
 * reruns the same path. Subclasses choose the layout and fragment type through getLayout and
 * getGalleryListFragment. A finished background download makes the current fragment pull-refresh,
 * and the listener is removed in onDestroy.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.DownloadService;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.thread.GalleryQueryThread;

public class GalleryListActivity extends AbsFragmentActivity implements AppData.OnDownloadInBackgroundListener
{
    /**
     * Extra key read into mBroughtToFront. When the extra is true, doOnCreate clears the tag's
     * local-cache list in AppData and onBackPressed also starts the package's launch intent.
     */
    public static String BUNDLE_BROUGHT_TO_FRONT = "brought_to_front";
    
    /**
     * Fragment的TAG
     */
    protected static String FRAGMENT_TAG = "gallery_list_fragment";
    
    /**
     * 数据缓存类
     */
    protected AppData mAppData;
    
    /**
     * VIEW: 返回按钮、标题栏以及标题
     */
    View mBackImageView;
    View mHeader;
    TextView mTitleView;
    
    /**
     * PARAM: 列表的标签
     */
    protected String mTag = "gif";
    
    /**
     * PARAM: 列表URL
     */
    protected String mUrlHeader;
    
    /**
     * PARAM: Header抬头
     */
    protected String mTitle;
    
    /**
     * PARAM: Listtype
     */
    protected int mListType;
    protected int mHotType;
    
    /**
     * IS The Network Avaialbe
     */
    boolean mNetworkUp = true;
    
    /**
     * IS 被带到前台启动，返回时需要打开应用主界面
     */
    boolean mBroughtToFront = false;
    
    /**
     * Inflated in onCreate. The layout needs title, title_bar and fragment_container views, since
     * init and doOnCreate use them without null checks; back is optional because it is
     * null-checked.
     */
    protected int getLayout()
    {
        return R.layout.flow_activity;
    }
    
    /**
     * 初始化，参数以及Fragment等
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(getLayout());
        
        /* 启动后台服务 */
        DownloadService.setExplicitStarted(true);
        Intent i = new Intent(this, DownloadService.class);
        startService(i);
        
        /* 添加后台下载监听类 */
        mAppData = AppData.inst();
        // Paired with the removal in onDestroy; until then onDownloadInBackgroundFinished may run
        // for this activity.
        mAppData.addOnDownloadInBackgroundListener(this);
        
        doOnCreate();
    }
    
    /**
     * Also rerun from onNewIntent, so any field the new extras do not set keeps its earlier value,
     * but for the list URL when the tag changes.
     */
    protected void doOnCreate() {
        /* 读取背景数据 */
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras(); 
        if (bundle != null)
        {
            // The earlier URL is the earlier tag's list.
            if (bundle.containsKey("tag") && !TextUtils.equals(mTag, bundle.getString("tag")))
                mUrlHeader = null;
            if (bundle.containsKey("tag"))
                mTag = bundle.getString("tag");
            if (bundle.containsKey("url_header"))
                mUrlHeader = bundle.getString("url_header");
            if (bundle.containsKey("title"))
                mTitle = bundle.getString("title");
            
            // Unlike tag, URL and title, these three fall back to their defaults whenever the
            // bundle lacks them, so a new intent without them clears the earlier values.
            mListType = bundle.getInt("list_type", 0);
            mHotType = bundle.getInt("hot_type", Constants.HOT_NONE);
            mBroughtToFront = bundle.getBoolean(BUNDLE_BROUGHT_TO_FRONT, false);
        }
        
        // Covers both a missing url_header and the reset after a tag change. For example, a new
        // intent with only tag=X ends up with the recent URL for X.
        if (StringUtils.isEmpty(mUrlHeader))
            mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
        
        if (mBroughtToFront)
        {
            // 清空本地缓存列表(list type 5)的数据
            mAppData.setListData(mTag, Constants.LIST_LOCAL_CACHE, mHotType, null);
        }
        
        // Runs before the fragment is added and rebinds the title bar listeners on each call.
        init();
        
        /* 初始化Fragment */
        Bundle argsBundle = new Bundle();
        argsBundle.putInt("list_type", mListType);
        argsBundle.putString("tag", mTag);
        argsBundle.putString("url_header", mUrlHeader);
        argsBundle.putInt("hot_type", mHotType);
        
        // A new fragment is built on every call, so onNewIntent discards the old list fragment and
        // its state.
        GalleryListFragment fragment = getGalleryListFragment();
        fragment.setArguments(argsBundle);
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag is how the title bar click and onDownloadInBackgroundFinished find this fragment
        // later.
        ft.replace(R.id.fragment_container, fragment, FRAGMENT_TAG);
        
        // Allows the commit after state has been saved, which onNewIntent can hit; the change may
        // then be lost on restore instead of throwing.
        ft.commitAllowingStateLoss();
    }
    
    protected GalleryListFragment getGalleryListFragment() {
        return new FlowFragment();
    }
    
    /**
     * 初始化View
     */
    protected void init() {
        
        /* 获取View对象 */
        mTitleView = (TextView) findViewById(R.id.title);
        if (!StringUtils.isEmpty(mTitle)) {
            mTitleView.setText(mTitle);
        } else {
            mTitleView.setText(R.string.app_name);
        }
        
        mBackImageView = findViewById(R.id.back);
        if (mBackImageView != null)
            mBackImageView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        
        mHeader = findViewById(R.id.title_bar);
        // A tap anywhere on the title bar asks the fragment to scroll to the top. The base
        // scrollToTop does nothing, so subclasses supply the scrolling.
        mHeader.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                if (fragment instanceof GalleryListFragment)
                {
                    GalleryListFragment galFrag = (GalleryListFragment) fragment;
                    galFrag.scrollToTop();
                }
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Records the tag's timestamp each time the activity leaves the screen.
        AppData.inst().updateTagTimestamp(this, mTag);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mAppData.removeOnDownloadInBackgroundListener(this);
    }

    @Override
    public void onDownloadInBackgroundFinished()
    {
        // 后台下载完成时刷新列表
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // The cast relies on the tagged fragment being a GalleryListFragment, which holds while
        // doOnCreate is what adds it.
        if (fragment != null)
        {
            GalleryListFragment galleryListFragment = (GalleryListFragment) fragment;
            galleryListFragment.onPullRefresh();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // super finishes the screen first, then the launch intent opens the app's main screen. The
        // flag is cleared so this happens only once.
        super.onBackPressed();
        if (mBroughtToFront)
        {
            mBroughtToFront = false;
            Intent intent = ToolUtils.getLaunchIntentForPackage(this, getPackageName());
            startActivity(intent);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Has to come before doOnCreate, which reads getIntent() for the new extras.
        setIntent(intent);
        
        doOnCreate();
        
        
        Logger.v("GifListActivity", "onNewIntent");
    }
}
