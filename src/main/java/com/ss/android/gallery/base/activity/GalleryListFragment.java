/*
 * Loads pages of pictures for one tag and list type, keeps them in mData, and hands them to
 * subclasses through refresh. onActivityCreated reads the arguments and reuses any list kept in
 * AppData. After a short delay, initRefresh either redraws that list or calls queryData. queryData
 * reads the local-cache type from the database, falls back to stored rows when offline, or starts
 * a GalleryQueryThread whose reply reaches onDataReceived; only the reply matching mQueryId is
 * applied. startGallery shares the list with the detail screen through AppData, and
 * onActivityResult reads it back.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.TaskInfo;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.DownloadService;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.GalleryQueryObj;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryHandler;
import com.ss.android.gallery.base.thread.GalleryQueryListener;
import com.ss.android.gallery.base.thread.GalleryQueryThread;

import java.util.ArrayList;
import java.util.List;

/**
 * mProgressBar is used without null checks and is never assigned here, so a subclass must set it,
 * for example in doOnActivityCreated, before the delayed initRefresh runs. mNotifyView is
 * optional, since notices are skipped while it is null.
 */
public abstract class GalleryListFragment extends AbsFragment implements GalleryQueryListener
{
    protected static final int REQ_DETAIL = 10;
    
    /**
     * 事件埋点时的EventId = channels_list
     */
    protected String EVENT_ID = "channels_list";
    /**
     * Put before each event label and chosen in onActivityCreated from the list type. For example,
     * "hot_" yields the label "hot_refresh_pulldown".
     */
    protected String EVENT_LABEL_PREFIX = "";
    
    /**
     * 请求KEY, 只处理最新一次请求的结果
     */
    protected int mQueryId = 0;
    
    /**
     * 列表的分类标签
     */
    protected String mTag = "heavy";
    
    /**
     * 请求的偏移量
     */
    protected int mOffset = 0;
    
    /**
     * IS发送请求后，是否有结果返回的阶段
     */
    protected boolean mIsLoading = false;
    
    /**
     * IS在下拉刷新过程中
     */
    protected boolean mIsPullingToRefresh = false;
    
    /**
     * IS刚进入时
     */
    protected boolean mJustInited = false;
    
    /**
     * INT待定位的Item index
     * ==-1时，表示不定位
     * 用于从ExhibitionActivity2返回时，定位原列表滑动的位置
     */
    protected int mPendingIndex = -1;
     
    /**
     * INT上一次因“无网络”发送下拉请求时的offset
     * 下拉 -> 请求(Offset=20) -> 刷新 -> 下拉 -> 无网络(Offset=20) -> 无网络(Offset=40) -> 无网络(Offset=50)…… 这是不好的体验
     * 所以当无网络发生在同一Offset页时，就没有必要再提示第二次无网络了
     * ==-1时表示无网络提示可以显示
     */
    protected int mNAOffset = -1;
    
    /**
     * 判断Network是否在线
     */
    protected boolean mNetworkUp = true;

    /**
     * 接收查询结果的Handler
     */
    protected GalleryQueryHandler mHandler;
    
    /**
     * 图片异步读取器
     */
    protected ImageManager mImageManager;
    
    /**
     * 访问本地缓存数据的数据库
     */
    protected PictureDBManager dbManager;
    
    /**
     * OBJ查询请求的一些配置信息
     */
    protected TaskInfo mTaskInfo;
    
    /**
     * OBJ: 列表的数据实体
     */
    protected List<PictureRef> mData;
    
    /**
     * OBJ: 针对数据的内存优化类
     */
    protected AppData mAppData;
    
    /**
     * VIEW 中部的“loading”控件
     */
    protected ProgressBar mProgressBar;
    
    /**
     * VIEW 顶部的通知栏空间
     */
    protected TextView mNotifyView;
    
   /**
    * 标题
    */
    protected String mTitle;
    
    /**
     * 是否包含下一页
     */
    protected boolean mHasMore;
    
    /**
     * Together with mTag, these key the list kept in AppData and every database and network query.
     */
    protected int mListType, mHotType;
    
    /**
     * PARAM 请求的URL抬头
     */
    protected String mUrlHeader;
    
    /**
     * Context
     */
    protected Activity mContext;
    
    /**
     * Runnable at timeout for notification view
     */
    protected Runnable mHideNotifyTask = new Runnable() {
        
        @Override
        public void run()
        {
            doHideNotify();
        }
    };
    
    /**
     * return Actionbar Title
     * @return
     */
    protected String getTitle() {
        return mTitle;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAppData = AppData.inst();
        mData = new ArrayList<PictureRef>();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        /* 初始化Handler */
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        dbManager = PictureDBManager.getInstance(mContext);
        mHandler = new GalleryQueryHandler(this);
        mImageManager = new ImageManager(mContext);
        
        /* 进行发送请求前的参数初始化 */
        mTaskInfo = new TaskInfo();
        
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("tag"))
                mTag = bundle.getString("tag");
            if (bundle.containsKey("url_header"))
                mUrlHeader = bundle.getString("url_header");
            if (bundle.containsKey("title"))
                mTitle = bundle.getString("title");
            else 
                mTitle = getString(R.string.app_name);
            mListType = bundle.getInt("list_type", 0);
            mHotType = bundle.getInt("hot_type", Constants.HOT_NONE);
            // A favorite list reports under favorite_tab instead of channels_list, unless the
            // local-cache branch below sets EVENT_ID again.
            boolean is_favorite = bundle.getBoolean("is_favorite", false);
            if (is_favorite) {
                EVENT_ID = "favorite_tab";
            }
        }
        
        // With no URL, the tag's recent list is used, and the list type is forced to LIST_RECENT
        // so that it matches that URL.
        if (StringUtils.isEmpty(mUrlHeader)) {
            Logger.w("GalleryListFragment", "urlheader is empty");
            
            mUrlHeader = GalleryQueryThread.getRecentUrl(mTag);
            mListType = Constants.LIST_RECENT;
        }
        
        if (mListType == Constants.LIST_RECENT)
            EVENT_LABEL_PREFIX = "new_";
        else if (mListType == Constants.LIST_HOT)
            EVENT_LABEL_PREFIX = "hot_";
        else if (mListType == Constants.LIST_FEED)
            EVENT_LABEL_PREFIX = "feed_";
        else if (mListType == Constants.LIST_LOCAL_CACHE)
        {
            // For local-cache lists, both the event id and the prefix depend on whether a hot
            // variant is set.
            if (mHotType == Constants.HOT_NONE) {
                EVENT_LABEL_PREFIX = "new_cache_";
                EVENT_ID = "new_tab";
            } else {
                EVENT_LABEL_PREFIX = "hot_cache_";
                EVENT_ID = "hot_tab";
            }
        }
        
        mQueryId ++;
        
        // Reuses a list already stored in AppData for this tag, type and hot variant, for example
        // by startGallery or saveListData, so coming back does not reload from the start.
        mData = mAppData.getListData(mTag, mListType, mHotType);
        if (mData == null) {
            mData = new ArrayList<PictureRef>();
        }
        // 只有最新列表和feed列表有下一页
        mHasMore = ( mListType == Constants.LIST_RECENT || mListType == Constants.LIST_FEED);
        // The offset starts at the number of kept items. For example, 40 kept items make the next
        // hot page start at offset 40 and make initRefresh redraw instead of query.
        mOffset = mData.size();
        // Lets the offline fallback in queryData draw stored rows only on the first query after
        // creation.
        mJustInited = true;
        
        doOnActivityCreated();
        
        if ( getQueryDataOnCreated() ) {
            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    initRefresh();
                }
            };
            // Posted on the handler to run 200 ms later instead of at once. Subclasses can turn it
            // off through getQueryDataOnCreated.
            mHandler.postDelayed(r, 200l);
        }
    }
    
    protected boolean getQueryDataOnCreated() {
        return true;
    }
    
    /**
     * With no kept items, it starts a query. Otherwise it shows the progress bar and, on the next
     * UI pass, hides it and redraws all of mData. Subclasses that return true from
     * getInitFromLocal take the initFromLocal path instead.
     */
    protected void initRefresh() {
        // Refresh Parameters
        if ( getInitFromLocal() ) {
            initFromLocal();
        } else {
            if (mOffset == 0) {
                queryData();
            } else {
                //show Progress and refresh
                mProgressBar.setVisibility( ProgressBar.VISIBLE );
                
                mProgressBar.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mProgressBar.setVisibility( ProgressBar.GONE );
                        refresh( mData);
                    }
                });
            }
        }
    }
    
    protected boolean getInitFromLocal() {
        return false;
    }
    
    /**
     * Like initRefresh, but an empty list is first filled with up to QUERY_COUNT stored rows from
     * the database. The network is queried only when none are found.
     */
    protected void initFromLocal() {
        if (mOffset == 0) {
            List<Picture> dbRefList = dbManager.queryByTag(mTag, Constants.QUERY_COUNT, mListType, mHotType);
            List<PictureRef> refList = mAppData.getPictureData(dbRefList);
            mData.addAll(refList);
            if (mData.size() > 0) {
                //Show Progress
                mProgressBar.setVisibility( ProgressBar.VISIBLE );
                // The bar stays visible for 200 ms while refresh draws the rows straight away.
                mProgressBar.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        mProgressBar.setVisibility( ProgressBar.GONE );
                    }
                }, 200l);
                refresh( mData);
            } else {
                queryData();
            }
        } else {
            //show Progress and refresh
            mProgressBar.setVisibility( ProgressBar.VISIBLE );
            
            mProgressBar.post(new Runnable() {
                
                @Override
                public void run() {
                    mProgressBar.setVisibility( ProgressBar.GONE );
                    refresh( mData);
                }
            });
        }
    }
    
    /**
     * Called once from onActivityCreated after arguments and kept data are set up, and before the
     * delayed initRefresh; subclasses bind their views here.
     */
    protected abstract void doOnActivityCreated();
    
    /**
     * 是否显示加载下一页
     * true显示，false不显示
     * @param show
     */
    protected void showLoadMore(boolean show) {
        
    }

    
    /**
     * 是否是GIF列表
     * @return
     */
    protected boolean isGifList()
    {
        return false;
    }
    
    /**
     * The initial paths pass all of mData. onDataReceived passes addToList, which after a pull is
     * the whole rebuilt list but on a next page is only the appended items.
     */
    protected abstract void refresh(List<PictureRef> itemList);

    /**
     * 调用 onPullRefreshComplete() 前的一些逻辑、环境处理
     */
    protected void onRefreshDataReceivedHook() {
        
    }
    
    /**
     * 刷新完成时
     */
    protected abstract void onPullRefreshComplete();
    
    /**
     * 从图库返回时, 被Call
     */
    protected void onGalleryResultHook() {
        
    }
    
    /**
     * 下拉刷新时被调用
     */
    protected void onPullRefresh()
    {
        // A second request is never started while one is outstanding; the pull indicator is closed
        // at once with a notice instead.
        if (mIsLoading) {
            showNotify(R.string.downloading_in_progress);
            onPullRefreshComplete();
        } else {
            mIsPullingToRefresh = true;
            queryData();
            onEvent(EVENT_LABEL_PREFIX + "refresh_pulldown");
        }
    }
    
    /**
     * Synchronously replaces mData with up to LOCAL_CACHE_COUNT cached rows and clears mHasMore,
     * so this list type never goes to the network, pull included.
     */
    protected void queryLocalCacheData() {
        mProgressBar.setVisibility( ProgressBar.VISIBLE );
        mData.clear();
        int listType = mListType;
        // Any hot variant is read from the cache as a hot list, whatever mListType holds.
        if (mHotType != Constants.HOT_NONE)
            listType = Constants.LIST_HOT;
        
        List<Picture> list = dbManager.queryLocalCacheByTag(mTag, Constants.LOCAL_CACHE_COUNT, listType, mHotType, mImageManager);
        List<PictureRef> refList = mAppData.getPictureData( list );
        mData.addAll( refList );
        mProgressBar.setVisibility( ProgressBar.GONE );
        
        onRefreshDataReceivedHook();
        
        onPullRefreshComplete();
        mIsPullingToRefresh = false;
        
        mHasMore = false;
        mProgressBar.setVisibility( ProgressBar.GONE );
        refresh( mData);
    }

    /**
     * 发送请求
     */
    protected void queryData()
    {
        // Three paths: local-cache lists read the database, offline requests fall back to stored
        // rows or a notice, and otherwise a network request starts on a new thread.
        if (mListType == Constants.LIST_LOCAL_CACHE) {
            //from local cache
            queryLocalCacheData();
            
        } else if (!NetworkUtils.isNetworkAvailable(mContext)) {
            // Network is not being available
            showLoadMore(false);
            // An offline pull ends here and resets mNAOffset, so the next offline attempt shows
            // the notice again.
            if (mIsPullingToRefresh)
            {
                mNAOffset = -1;
                onPullRefreshComplete();
                mIsPullingToRefresh = false;
            }
            // An empty list is filled with up to OFFLINE_COUNT stored rows, and paging stops
            // because there is no network.
            if (mData.size() == 0) {
                // 查询本地数据库
                mHasMore = false;
                List<Picture> list = dbManager.queryByTag(mTag, Constants.OFFLINE_COUNT, mListType, mHotType);
                List<PictureRef> refList = mAppData.getPictureData( list );
                mData.addAll( refList );

                // Stored rows are drawn only on the first query after creation. Later offline
                // queries add them to mData without calling refresh.
                if ( mData.size() > 0  && mJustInited) {
                    mJustInited = false;
                    // Show Progress
                    mProgressBar.setVisibility( ProgressBar.VISIBLE );
                    mProgressBar.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            mProgressBar.setVisibility( ProgressBar.GONE );
                        }
                    }, 200l);
                    refresh( mData);
                }
                
            } else {
                // The notice appears once per offset. For example, two offline next-page attempts
                // at offset 20 give one notice, and a later one at offset 40 gives another.
                if (mNAOffset != mOffset) {
                    showNotify( R.string.network_unavailable );
                    mNAOffset = mOffset;
                }
            }
            
        } else {
            // Send a basic query.
            mJustInited = false;
            mIsLoading = true;
            
            // These defaults ask for the first page. The branches below set either a rank bound or
            // an offset.
            int offset = 0;
            int count = Constants.QUERY_COUNT;
            long max_rank = 0L;
            long min_rank = 0L;
            
            if (mIsPullingToRefresh) {
                // A hot pull asks for the full hot list in one larger request. Other pulls send
                // the first held item's rank as min_rank, or no bound if the list is empty.
                if (mListType == Constants.LIST_HOT) {
                    //热点列表全量更新
                    count = Constants.QUERY_COUNT_FOR_HOT;
                } else {
                    
                    if (mData.size() > 0) {
                        // Pull to refresh. Get the itemList after the latest item.
                        min_rank = mData.get(0).mItem.mRank;
                    }
                }
            } else {
                // Next page: hot lists page by offset and ask for a full hot list when nothing is
                // held. Other lists send the last held item's rank as max_rank; an empty list gets
                // the first page.
                mProgressBar.setVisibility( ProgressBar.VISIBLE );
                
                //加载下一页。 Get the itemList before the last item.
                if (mListType == Constants.LIST_HOT) {
                    offset = mOffset;
                    if (offset == 0)
                        count = Constants.QUERY_COUNT_FOR_HOT;
                } else {
                    int size = mData.size();
                    if (size > 0)
                        max_rank = mData.get(size - 1).mItem.mRank;
                }
            }
            
            // Each request gets a new id, and onDataReceived drops any reply whose id differs.
            mQueryId ++;
            GalleryQueryObj queryObj = new GalleryQueryObj(mQueryId, mUrlHeader, mTag, null,
                    min_rank, max_rank, offset, count, mListType, mHotType, 0);
            // The request runs on its own thread, and its reply comes back through mHandler.
            Thread thread = new GalleryQueryThread(mContext, mHandler, queryObj);
            thread.start();
        }
        
    }

    /**
     * 数据收到后的回调
     * @param obj
     */
    @Override
    public void onDataReceived(boolean successful, GalleryQueryObj obj)
    {
        if (obj == null)
            return;
        
        // 257: 后台下载请求
        if (obj.mExtra == Constants.EXTRA_DIB) {
            // Background download replies skip the view and id checks below. Only successful ones
            // go on to DownloadService.
            if (successful) {
                DownloadService.notifyDownloadList(obj.mData, mListType, mHotType);
            }
        } else {
            if (!isViewValid()) {
                return;
            }
        
            // A reply to an older request is dropped, for example id 3 arriving after queryData
            // moved mQueryId to 4. mIsLoading stays set until the newer reply arrives.
            if (obj.mReqId != mQueryId)
            {
                return;
            }
            
            mIsLoading = false;
            mProgressBar.setVisibility( ProgressBar.GONE );
            if (!successful) {
                showNotify( R.string.loading_failed );
                if (mIsPullingToRefresh) {
                    onPullRefreshComplete();
                    mIsPullingToRefresh = false;
                }
                
            } else {
                boolean is_hot = (mListType == Constants.LIST_HOT);
    
                mHasMore = true;
                List<PictureRef> list = mAppData.getPictureData( obj.mData );
                
                // An empty next page ends paging. An empty pull still continues, shows the rest
                // notice and rebuilds the list.
                if ( list.size() == 0 && !mIsPullingToRefresh )
                {
                    mHasMore = false;
                    showLoadMore(false);
                } else {
                    
                    // A non-empty hot pull replaces the whole list, so the old items are dropped
                    // before merging.
                    if (list.size() > 0 && mIsPullingToRefresh && is_hot) {
                        mData.clear();
                    }
                    // getCleanList gives the items to add, checked against what mData holds.
                    // dupSize is the smaller of the received and kept counts and is the number
                    // shown in the update notice.
                    List<PictureRef> addToList = mAppData.getCleanList( mData, list );
                    int dupSize = list.size();
                    if (dupSize > addToList.size())
                        dupSize = addToList.size();
    
                    if ( mIsPullingToRefresh ) {

                        if (is_hot) {
                            showNotify( R.string.hot_list_updated );
                        } else {
                            String str = String.format( getString( R.string.pattern_update ), dupSize );
                            if (dupSize > 0)
                                showNotify( str );
                            else
                                showNotify( R.string.have_a_rest );
                            
                            //新数据不足一页时，用原有数据补足
                            if (addToList.size() < Constants.QUERY_COUNT) {
                                // For example, with QUERY_COUNT 20, 5 new items and 30 held, the
                                // top 15 held items are appended to make 20. This must run before
                                // mData.clear(), since the subList reads mData.
                                int count = Constants.QUERY_COUNT - addToList.size();
                                if (count > mData.size())
                                    count = mData.size();
                                    
                                addToList.addAll(mData.subList(0, count));
                            }
                        }
                        
                        // 如果有更新，则全部更新
                        mOffset = addToList.size(); 
                        // The list is rebuilt from addToList below, so after a pull mData holds
                        // the new items plus the top-up, and mOffset equals its size.
                        mData.clear();
                        
                        onRefreshDataReceivedHook();
                        
                        onPullRefreshComplete();
                        // AppData is told after the pull indicator closes, using this list's type
                        // and hot variant.
                        mAppData.notifyOnPullToRefreshed(mListType, mHotType);
                        mIsPullingToRefresh = false;
                    } else {
                        // 下一页，则全部加上
                        if (is_hot) {
                            // Only hot lists advance mOffset here, because they page by offset;
                            // other lists page by rank.
                            mOffset += list.size();
                        }
                        
                        if (list.size() == 0)
                            mHasMore = false;
                    }
                    
                    // A hot reply with fewer items than requested is taken as the last page.
                    if (is_hot && list.size() < obj.mCount) {
                        mHasMore = false;
                    }
                    
                    if (addToList != null && addToList.size() > 0) {
                        mData.addAll( addToList );
                        mAppData.pickCover( mTag );
                        
                        refresh( addToList);
                    }
                }
            }
        }
    }

    /**
     * 打开图片, 跳转
     * @param ref
     */
    protected void startGallery( PictureRef ref )
    {
        // An item not found in mData opens the detail screen at index 0.
        if ( mData == null || mData.isEmpty() )
            return;
        
        int index = mData.indexOf( ref );
        if ( index == -1 )
            index = 0;
        
        Logger.v("GalleryListFragment", mData.size() + "");
        Intent intent = new Intent( mContext, ExhibitionActivity2.class );
        Bundle bundle = new Bundle();

        String title = getTitle();
        if ( StringUtils.isEmpty( title ) )
            title = getString( R.string.app_name );
        bundle.putString( "title", title );
        bundle.putString( "tag", mTag );
        bundle.putString( "url_header", mUrlHeader );
        bundle.putInt( "index", index );
        bundle.putInt( "offset", mOffset );
        bundle.putBoolean( "is_gif", isGifList() );
        bundle.putInt( "list_type", mListType );
        bundle.putInt( "hot_type", mHotType );

        // Stores the current list in AppData so the detail screen can use it and onActivityResult
        // can read it back.
        mAppData.setListData(mTag, mListType, mHotType, mData);

        intent.putExtras( bundle );
        startActivityForResult( intent, REQ_DETAIL );
        
        // Feed clicks use a fixed label. Others combine tag and prefix, so tag gif on a hot list
        // gives "gif_hot_click_detail".
        if (mListType == Constants.LIST_FEED)
            onEvent("click_detail");
        else 
            onEvent(mTag + "_" + EVENT_LABEL_PREFIX + "click_detail");
    }
    
    /**
     * Saves the current list in AppData so a later onActivityCreated for the same tag, type and
     * hot variant reuses it.
     */
    public void saveListData() {
        if (mData != null)
            mAppData.setListData(mTag, mListType, mHotType, mData);
    }
    
    /**
     * 详情页返回 
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == REQ_DETAIL )
        {
            List<PictureRef> listData = mAppData.getListData( mTag, mListType, mHotType );
            // The stored list replaces mData only when it holds at least as many items. Items
            // paged in on the detail screen are kept, and a shorter list never removes rows.
            if ( listData != null && listData.size() >= mData.size() )
            {
                mData.clear();
                mData.addAll(listData);
            }
            
            // Reset first so the early returns below leave no stale position; those returns also
            // skip onGalleryResultHook.
            mPendingIndex = -1;
            if ( resultCode == Activity.RESULT_OK && data != null )
            {
                // 记录返回时的位置，用于定位列表
                
                if (!isViewValid() || mIsLoading || mData == null || mData.isEmpty() )
                    return;
                
                // The detail screen's last position becomes mPendingIndex; a missing or negative
                // index leaves it at -1.
                int index = data.getIntExtra( "index", -1 );
                if ( index < 0 )
                    return;
                mPendingIndex = index;
                
            }
            onGalleryResultHook();
        }
        else
            super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Uses request id 0 and EXTRA_DIB, so onDataReceived sends the reply to DownloadService
     * whatever mQueryId is. number is the item count requested.
     */
    public void startDownloadInBackground(int number) {
        GalleryQueryObj queryObj = new GalleryQueryObj(0, mUrlHeader, mTag, null,
                0, 0, 0, number, mListType, mHotType, Constants.EXTRA_DIB);
        Thread thread = new GalleryQueryThread(mContext, mHandler, queryObj);
        thread.start();
        
        onEvent(EVENT_LABEL_PREFIX + "download");
    }
    
    /**
     * Checks run in order: external storage mounted, network available, no download already
     * running, and a positive download number. Then Wi-Fi starts at once, while any other network
     * asks for confirmation first.
     */
    public void handleDownload() {
        //Check SD Card status.
        if (mContext == null)
            return;
        
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            UIUtils.displayToast( mContext, R.string.hint_sdcard_not_avail );
        }
        else if ( !NetworkUtils.isNetworkAvailable(mContext) )
        {
            UIUtils.displayToast( mContext, R.string.hint_network_not_avail );
        }
        else if (DownloadService.isDownloading())
        {
            UIUtils.displayToast( mContext, R.string.downloading );
        }
        else
        {
            // Final so that the dialog's confirm listener can pass it on.
            final int number = mAppData.getDownloadNumber();
            if (number <= 0)
            {
                UIUtils.displayToast( mContext, R.string.hint_set_download_number);
            }
            else if (NetworkUtils.isWifi(mContext))
            {
                //Wifi环境，直接下载
                startDownloadInBackground(number);
            }
            else
            {
                //当前不在WIFI环境，询问用户是否继续使用手机网络该功能
                AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
                builder.setTitle( R.string.tip );
                builder.setMessage( R.string.hint_confirm_download);
                builder.setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        startDownloadInBackground(number);
                    }
                });

                builder.setNegativeButton( R.string.cancel, null );
                builder.show();
            }
        }
    }

    /**
     * Empty here, although the activity's title bar click calls it; subclasses override it to
     * scroll.
     */
    public void scrollToTop()
    {
        
    }

    protected void showNotify(int resId) {
        showNotify(resId, true);
    }

    protected void showNotify(int resId, boolean cancel) {
        doShowNotify(null, resId, cancel);
    }
    
    protected void showNotify(String text) {
        showNotify(text, true);
    }
    
    protected void showNotify(String text, boolean cancel) {
        doShowNotify(text, 0, cancel);
    }
    
    /**
     * Text wins over resId, and a null text with resId of 0 or less shows nothing. With cancel
     * set, the notice hides after 3000 ms; without it, the notice stays until another call hides
     * it.
     */
    private void doShowNotify(String text, int resId, boolean cancel) {
        if (!isViewValid())
            return;
        
        if (mNotifyView == null || (text == null && resId <= 0))
            return;
        
        // Cancels any pending hide, so an earlier timer cannot cut a new notice short.
        mNotifyView.removeCallbacks(mHideNotifyTask);
        
        if (text != null)
            mNotifyView.setText(text);
        else
            mNotifyView.setText(resId);
            
        mNotifyView.setVisibility(View.VISIBLE);
        
        if (cancel) {
            mNotifyView.postDelayed(mHideNotifyTask, 3000);
        }
    }
    
    protected void doHideNotify() {
        // Runs from a delayed post, so it checks that the view is still valid before hiding.
        if (!isViewValid())
            return;
        
        if (mNotifyView == null)
            return;
        
        mNotifyView.setVisibility(View.GONE);
    }
    
    protected void onEvent(String label) {
        // Every event goes under the current EVENT_ID with the given label.
        AsyncMobClickTask.onEvent(mContext, EVENT_ID, label);
    }
}
