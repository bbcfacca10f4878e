/*
 * Shows a paged list of comments for the item held by SpipeData, in a hot order and a recent order
 * that the user toggles from the title bar. Pages of 20 are fetched on a CommentsThread that
 * reports back through mHandler. handleMsg passes each result to onCommentLoaded, which drops any
 * response whose request id no longer matches mReqId. Toggling the order swaps mList's contents
 * with a per-order cache, so each order keeps the rows it has already loaded. Tapping a row opens
 * a digg/bury/reply menu, and writing or replying without a valid session detours through
 * LoginActivity before the comment dialog opens.
 */
package com.ss.android.sdk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.common.quickaction.ActionItem;
import com.ss.android.common.quickaction.QuickAction;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;
import com.ss.android.newmedia.app.PopupToast;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.app.CommentActionThread;
import com.ss.android.sdk.app.CommentAdapter2;
import com.ss.android.sdk.app.CommentsThread;
import com.ss.android.sdk.app.ListFooter;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.CommentQueryObj;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends LoadingActivity implements CommentDialog.PostCallback {

	/**
	 * Sends an analytics event in the "comment" category with the given label; the write-comment
	 * and more-comment events call AsyncMobClickTask directly with the "xiangping" category
	 * instead.
	 */
	protected void onEvent(String label) {
		AsyncMobClickTask.onEvent(this, "comment", label);
	}
	
    /**
     * Request code for the LoginActivity started by handleComment and replyComment;
     * onActivityResult uses it to reopen the comment dialog after login.
     */
    protected static final int REQ_LOGIN_COMMENT = 12;
    
    /**
     * True from the start of loadMoreComment until onCommentLoaded accepts the matching response,
     * or until onPostSuccess abandons the load; while set, scroll loading, sort toggling and
     * further loads are refused.
     */
    protected boolean mLoading;
    
    /**
     * True while the hot order is shown; init sets it and only handleSortClick flips it, and it is
     * sent with each query.
     */
    protected boolean mIsHot;
    
    protected CommentDialog mCommentDialog;

    protected PopupToast mPopupToast;
    
    protected TextView mTitleView;
    protected ProgressBar mTopProgress;
    protected TextView mSortView;
    protected View mWriteComment;
    protected View mEmptyView;
    
    protected SpipeItem mItem;
    protected SpipeData mSpipe;
    
    protected ListView mListView;
    protected MyListFooter mFooter;
    
    protected CommentAdapter2 mAdapter;
    
    protected List<CommentItem> mList;
    /**
     * Total comment count reported by the server, or -1 while unknown; a single value shared by
     * both orders, since handleSortClick does not reset it.
     */
    protected int mTotalNumber;

    /**
     * Caches for whichever order is not on screen: handleSortClick copies mList into the outgoing
     * order's cache and loads the incoming one's rows from its cache, so the cache of the active
     * order is stale.
     */
    protected List<CommentItem> mListByHot;
    protected List<CommentItem> mListByTime;
    
    protected boolean mLastSuccess;
    
    protected QuickAction mQuickAction;
    
    protected ActionItem mDiggAction;
    protected ActionItem mBuryAction;
    
    protected static final int ACTION_DIGG = 1;
    protected static final int ACTION_BURY = 2;
    protected static final int ACTION_REPLY = 3;
    
    /**
     * Position in mList of the last tapped row, set by handleItemClick; the menu actions recheck
     * it against mList's bounds, because the list can change between the tap and the menu choice.
     */
    protected int mActionIndex = -1;
    
    protected String mPendingReply = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ss_comment_activity);
        
        // The item to comment on comes from the SpipeData singleton; without one there is nothing
        // to show, so the activity finishes and init is skipped.
        mSpipe = SpipeData.instance();
        mItem = mSpipe.getSpipeItem();
        if (mItem == null) {
            finish();
        } else {
            init();
        }
    }
    
    /**
     * Incremented by each load, and by onPostSuccess when it abandons a load; every query carries
     * the value. For example, if load 1 is running and a post bumps this to 2, the later response
     * with id 1 is ignored.
     */
    protected int mReqId = 0;
    
    protected void init() {
        mIsHot = true;
        
        mLoading = false;
        mLastSuccess = true;
        mTotalNumber = -1;
        
        mCommentDialog = new CommentDialog(this);
        mCommentDialog.setPostCallback(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        
        View title_bar = findViewById(R.id.title_bar);
        
        mTitleView = (TextView)title_bar.findViewById(R.id.title);
        View back = title_bar.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onEvent("back_button");
                onBackPressed();
            }
        });
        
        mSortView = (TextView)title_bar.findViewById(R.id.ss_comment_sort);
        updateSortView();
        mSortView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleSortClick();
            }
        });
        
        mTopProgress = (ProgressBar)title_bar.findViewById(R.id.top_progress);

        mWriteComment = findViewById(R.id.ss_write_comment);
        mWriteComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleComment();
            }
        });
        
        mEmptyView = (View)findViewById(R.id.empty_view);
        
        mQuickAction = new QuickAction(this);
        // Digg and bury items are kept as fields because handleItemClick rewrites their titles
        // with the tapped row's counts; the reply item's title never changes.
        mDiggAction = new ActionItem(ACTION_DIGG, getString(R.string.ss_action_digg), null);
        mBuryAction = new ActionItem(ACTION_BURY, getString(R.string.ss_action_bury), null);
        ActionItem reply = new ActionItem(ACTION_REPLY, getString(R.string.ss_action_reply), null);
        mQuickAction.addActionItem(mDiggAction);
        mQuickAction.addActionItem(mBuryAction);
        mQuickAction.addActionItem(reply);
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ACTION_DIGG) {
                    diggOrBuryComment(true);
                } else if (actionId == ACTION_BURY) {
                    diggOrBuryComment(false);
                } else if (actionId == ACTION_REPLY) {
                    replyComment();
                }
            }
        });

        mList = new ArrayList<CommentItem>();
        
        mListByHot = new ArrayList<CommentItem>();
        mListByTime = new ArrayList<CommentItem>();
        
        mAdapter = new CommentAdapter2(this);
        
        mListView = (ListView)findViewById(R.id.ss_list);
        View footer = inflater.inflate(R.layout.ss_new_comment_footer, mListView, false);
        mFooter = new MyListFooter(footer.findViewById(R.id.ss_footer_content));
        
        // The footer is added as a non-selectable row, so the list's item count is always one
        // higher than the number of comments.
        mListView.addFooterView(footer, null, false);

        // The adapter is bound to this list instance; all later code changes it in place with
        // clear, add and addAll rather than reassigning it, so the adapter always sees the current
        // rows.
        mList = new ArrayList<CommentItem>();
        mAdapter.setList(mList);
        addLifeCycleMonitor(mAdapter);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                if (mItem == null) {
                    return;
                }
                
                // totalItemCount includes the footer row. With 20 comments it is 21, so
                // auto-loading needs mTotalNumber of at least 21; while it is still -1, scrolling
                // never loads.
                if (!mLoading && mLastSuccess && 
                    firstVisibleItem + visibleItemCount >= totalItemCount &&  // last page
                    mTotalNumber > totalItemCount - 1 && totalItemCount > 1) {
                    
                    // Auto-loading on scroll happens only on Wi-Fi; on other networks further
                    // pages come only through the footer's loadMore hook.
                    if (!NetworkUtils.isWifi(CommentActivity.this)) {
                        return;
                    }
                    
                    loadMoreComment();
                }
            }
          });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(view, position);
            }
        });
        
        mFooter.hide();
        mEmptyView.setVisibility(View.GONE); 

        // First page: mList is empty, so the query asks for offset 0.
        loadMoreComment();

        // show the comment hint dialog once; it is dismissed automatically after a delay
        BaseAppData appData = BaseAppData.inst();
        if (appData.getCommentHintShowed() == false) { 
            appData.saveCommentShowed(this, true);
            Dialog dlg = new Dialog(this, R.style.slide_hint_dialog);
            dlg.setContentView(R.layout.comment_hint);
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
            dlg.getWindow().setGravity(Gravity.CENTER);
            dlg.show();
            mHintDlgRef = new WeakReference<Dialog>(dlg);
            // The hint closes itself after 8000 ms. onDestroy removes this pending task and
            // closes the hint itself.
            mHandler.postDelayed(mHideHintTask, 8000); 
        }
    }
    
    /**
     * The sort button names the order the user would switch to, while the title names the current
     * one; the button is in its selected state while the recent order is shown.
     */
    protected void updateSortView() {
        if (mIsHot) {
            mSortView.setText(R.string.ss_label_sort_by_time);
            mTitleView.setText(R.string.ss_title_comments_hot);
        } else {
            mSortView.setText(R.string.ss_label_sort_by_hot);
            mTitleView.setText(R.string.ss_title_comments_recent);
        }
        mSortView.setSelected(!mIsHot);
    }

    /**
     * Called by CommentDialog after a post succeeds. In recent order the new comment goes on top
     * of the visible list. In hot order it goes on top of the recent-order cache and the view
     * switches to recent, so the new comment is visible either way. The list is then scrolled to
     * the top.
     */
    @Override
    public void onPostSuccess(CommentItem item) {
        if (isDestroyed()) {
            return;
        }
        if (mItem == null || item == null) {
            return;
        }
        
        mEmptyView.setVisibility(View.GONE); 
        if (!mIsHot) {
            mList.add(0, item);
            mAdapter.notifyDataSetChanged();
        } else {
            // Bumping mReqId orphans the running hot-order load, and clearing mLoading lets
            // handleSortClick below proceed instead of returning early; the load's progress goes
            // with it.
            if (mLoading) {
                mReqId++;
                mLoading = false;
                mTopProgress.setVisibility(View.GONE);
                mSortView.setVisibility(View.VISIBLE);
            }
            
            mListByTime.add(0, item);
            handleSortClick();
        }
        mListView.setSelection(0);
    }
    
    /**
     * Tears down the popup toast, the pending hint task and a still-open hint dialog before the
     * base class is destroyed.
     */
    @Override
	protected void onDestroy() {
    	if (mPopupToast != null) {
    	    mPopupToast.onDestroy();
    	}
    	mHandler.removeCallbacks(mHideHintTask);
    	Dialog hint = mHintDlgRef != null ? mHintDlgRef.get() : null;
    	if (hint != null && hint.isShowing()) {
    	    hint.dismiss();
    	}
		super.onDestroy();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from login: the dialog opens, with the pending reply prefix, only if the session is
        // now valid and the dialog is not already open. If login did not succeed, the prefix stays
        // until the next handleComment or replyComment clears it.
        if (requestCode == REQ_LOGIN_COMMENT) {
            if (mItem != null && mSpipe.isSessionValid() && !mCommentDialog.isShowing()) {
                mCommentDialog.show(mItem, mPendingReply);
                mPendingReply = null;
            }
        } else if (requestCode == SpipeData.REQ_AUTH) {
            // Authorization results are handed to SpipeData to process.
            mSpipe.onAuthActivityResult(this, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Refused while loading, because onCommentLoaded appends to mList regardless of order, so a
     * page requested for one order would otherwise land in the other's rows.
     */
    void handleSortClick() {
        if (mLoading) {
            return;
        }
        
        List<CommentItem> save = null;
        List<CommentItem> target = null;
        
        if (mIsHot) {
            save = mListByHot;
            target = mListByTime;
        } else {
            save = mListByTime;
            target = mListByHot;
        }
        
        mIsHot = !mIsHot;
        if (mIsHot) {
            onEvent("hot_order");
        }
        else {
            onEvent("time_order");
        }
        
        updateSortView();
        
        // Saves the outgoing order's rows into its cache, then refills mList in place from the
        // incoming order's cache.
        save.clear();
        save.addAll(mList);
        
        mList.clear();
        mList.addAll(target);
        
        mAdapter.notifyDataSetChanged();
        
        mFooter.hide();
        mEmptyView.setVisibility(View.GONE); 
        // With nothing cached, a known total of 0 shows the empty view and anything else fetches
        // the first page. With cached rows, the footer offers more when fewer rows are shown than
        // the shared total: for example, 20 cached rows and a total of 35 show "more".
        if (mList.isEmpty()) {
            if (mTotalNumber == 0) {
                mEmptyView.setVisibility(View.VISIBLE); 
            } else {
                loadMoreComment(); 
            }
        } else {
            if (mList.size() < mTotalNumber) { 
                mFooter.showMore(); 
            }
        }
    }
    
    /**
     * 点击“写评论”
     */
    protected void handleComment() {
        mPendingReply = null;
        if (mItem != null) {
            AsyncMobClickTask.onEvent(this, "xiangping", "write_comment"); 
            if (mSpipe.isSessionValid()) {
                mCommentDialog.show(mItem, null);
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivityForResult(intent, REQ_LOGIN_COMMENT);
            }
        }
    }

    /**
     * Requests the next page at offset equal to the current row count; with 40 rows loaded it asks
     * for offset 40, count 20. It does nothing while a load is running. mReqId is bumped before
     * the query is built so that only this response is accepted. The sort button is hidden until
     * the load ends. mItem must be non-null, which holds because init only runs when an item
     * exists.
     */
    void loadMoreComment() {
        int n = mList.size();
        
        if (!mLoading) {
            mLoading = true;
            mTopProgress.setVisibility(View.VISIBLE);
            mSortView.setVisibility(View.GONE);
            AsyncMobClickTask.onEvent(this, "xiangping", "more_comment"); 
            mFooter.showLoading();
            
            int offset = n;
            int count = 20;
            mReqId++;
            CommentQueryObj query = new CommentQueryObj(
                    mReqId, mItem.mTagId, mIsHot, offset, count);
            
            CommentsThread t = new CommentsThread(this, mHandler, query);
            t.start();
        }
    }

    /**
     * Runs on the main thread through mHandler and ignores results that arrive after the activity
     * is destroyed.
     */
    void handleMsg(Message msg) {
        if (isDestroyed()) {
            return;
        }
        boolean success = false;
        
        switch (msg.what) {
        // MSG_OK deliberately falls through to MSG_ERROR with success set, so both the success and
        // failure codes reach onCommentLoaded; only the flag differs.
        case CommentsThread.MSG_OK:
            success = true;
        case CommentsThread.MSG_ERROR:
            if (msg.obj instanceof CommentQueryObj) {
                onCommentLoaded(success, (CommentQueryObj)msg.obj);
            }
            break;
        }
    }
    
    void onCommentLoaded(final boolean success, final CommentQueryObj query) {
        if (mItem == null) {
            return;
        }
        // Stale responses, from before a post or from a superseded request, leave the loading
        // state untouched.
        if (query == null || mReqId != query.mReqId) {
            return;
        }
        mLoading = false;
        mTopProgress.setVisibility(View.GONE);
        mSortView.setVisibility(View.VISIBLE);
        mFooter.hide();
        // On failure the rows stay as they were, and the footer shows a message matching
        // query.mError.
        if (!success) {
            switch (query.mError) {
            case CommentsThread.ERROR_NO_CONNECTION:
                mFooter.showNoConnection();
                break;
            case CommentsThread.ERROR_NETWORK_TIMEOUT:
                mFooter.showNetworkTimeout();
                break;
            case CommentsThread.ERROR_NETWORK_ERROR:
                mFooter.showNetworkError();
                break;
            default:
                mFooter.showError();
                break;
            }
        } else {
            int n = mList.size();
            // An empty page means the end: the total becomes the current row count, which stops
            // scroll loading. For example, with 40 rows mTotalNumber becomes 40 and the list
            // counts 41 items, so 40 > 40 fails.
            if (query.mData == null || query.mData.isEmpty()) { 
                if (mTotalNumber != n) {
                    mTotalNumber = n;
                }
                if (mList.isEmpty()) { // There is no comment in now...
                    mEmptyView.setVisibility(View.VISIBLE); 
                }
                return;
            }
            
            mList.addAll(query.mData);
            mAdapter.notifyDataSetChanged();
            n = mList.size();
            // The server total is accepted only if it is not below the rows now loaded; with 40
            // rows and a reported 35, the previous total is kept.
            if (query.mTotal >= n && query.mTotal != mTotalNumber) {
                mTotalNumber = query.mTotal;
            }
            
            // Checks the server total from this response rather than mTotalNumber, so the footer
            // offers more only when this response reports more comments than are now loaded.
            if (query.mTotal > n) {
                mFooter.showMore();
            }
        }
    }
    
    /**
     * Allows one vote per comment: if the user has already dug or buried it, a hint toast appears
     * and nothing is sent. Otherwise the counts change locally at once and a CommentActionThread
     * with a null handler sends the action, so no result comes back to this activity.
     */
    void diggOrBuryComment(boolean digg) {
        if (mList == null || mActionIndex < 0 || mActionIndex >= mList.size()) {
            return;
        }
        
        if (digg) {
            onEvent("digg_menu");
        }
        else {
            onEvent("bury_menu");
        }
        String action = null;
        CommentItem item = mList.get(mActionIndex);
        if (item.mUserDigg > 0) {
            showToast(0, R.string.ss_hint_digg);
            return;
        }
        if (item.mUserBury > 0) {
            showToast(0, R.string.ss_hint_bury);
            return;
        }
        
        if (digg) {
            action = "digg";
            item.mUserDigg = 1;
            item.mDiggCount++;
            showToast(R.drawable.ic_toast_digg, R.string.ss_comment_digg_ok);
        } else {
            action = "bury";
            item.mUserBury = 1;
            item.mBuryCount++;
            showToast(R.drawable.ic_toast_bury, R.string.ss_comment_bury_ok);
        }

        CommentActionThread t = new CommentActionThread(this, null, action, item);
        t.start();
        
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Prefills the reply with "@" + user name + " " when the tapped comment has a user name, and
     * with nothing otherwise. It opens the dialog directly with a valid session, or saves the
     * prefix and starts login first.
     */
    void replyComment() {
        mPendingReply = null;
        if (mItem == null || mList == null || 
            mActionIndex < 0 || mActionIndex >= mList.size()) {
            return;
        }
        onEvent("reply_menu");
        CommentItem ci = mList.get(mActionIndex);
        String reply = null;
        if (!StringUtils.isEmpty(ci.mUserName)) {
            reply = "@" + ci.mUserName + " "; 
        }

        AsyncMobClickTask.onEvent(this, "xiangping", "write_comment"); 
        if (mSpipe.isSessionValid()) {
            mCommentDialog.show(mItem, reply);
        } else {
            mPendingReply = reply;
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQ_LOGIN_COMMENT);
        }
    }

    
    /**
     * The bounds check also drops taps on the footer row, whose position equals mList.size(). The
     * menu titles are format strings filled with the row's counts, and the "exist" variant is used
     * for whichever vote the user has already cast.
     */
    void handleItemClick(View view, int position) {
        if (mList == null || position < 0 || position >= mList.size()) {
            return;
        }
        onEvent("click_comment");
        mActionIndex = position;

        CommentItem item = mList.get(position);
        
        String diggfmt = null;
        String buryfmt = null;
        
        if (item.mUserDigg > 0) {
            diggfmt = getString(R.string.ss_action_digg_exist);
            buryfmt = getString(R.string.ss_action_bury);
        } else if (item.mUserBury > 0) {
            diggfmt = getString(R.string.ss_action_digg);
            buryfmt = getString(R.string.ss_action_bury_exist);
        } else {
            diggfmt = getString(R.string.ss_action_digg);
            buryfmt = getString(R.string.ss_action_bury);
        }
        
        mDiggAction.setTitle(String.format(diggfmt, item.mDiggCount));
        mBuryAction.setTitle(String.format(buryfmt, item.mBuryCount));
        
        mQuickAction.update();
        mQuickAction.show(view);
    }
    
    /**
     * Creates the PopupToast on first use and anchors it to the write-comment view; hint toasts
     * pass icon 0.
     */
    void showToast(int icon, int text) {
        if (mPopupToast == null) {
            mPopupToast = new PopupToast(this);
        }
        View p = mWriteComment;
        if (p != null) {
            mPopupToast.showToast(p, icon, text);
        }
    }
    
    /**
     * Held weakly so that this field does not keep the hint dialog reachable after it closes.
     */
    WeakReference<Dialog> mHintDlgRef;
    /**
     * Closes the hint if it is still open and the activity is alive; any exception from the
     * dismiss is swallowed.
     */
    final Runnable mHideHintTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isDestroyed() && mHintDlgRef != null) {
                    Dialog dlg = mHintDlgRef.get();
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                }
            } catch (Exception e) {
            }
        }
    };
    
    /**
     * Created as a field while the activity is constructed, so its messages are handled on the
     * main thread; CommentsThread sends its results here.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
    };
    
    /**
     * Routes the footer's loadMore hook to loadMoreComment, so loads started from the footer go
     * through the same mLoading check and request id as scroll loads, on any network.
     */
    private class MyListFooter extends ListFooter {
        public MyListFooter(View view) {
            super(view);
        }

        @Override
        protected void loadMore() {
            loadMoreComment();
        }
    }
}
