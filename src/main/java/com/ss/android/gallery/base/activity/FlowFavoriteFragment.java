/*
 * Shows the favorites of one tag in the flow list that FlowFragment provides and adds favorite
 * sync on top of it. On resume, refreshFavorList queries the database only when the stored
 * favorite change time differs from the last one loaded. The result is converted to PictureRef
 * entries, shown through refresh(mData), and the empty view is toggled. handleSyncFavor requires a
 * valid session and sends the user to login first if needed. The sync result comes back through
 * mSyncHandler to handleSyncMsg, which bumps the change time when items arrived.
 */
package com.ss.android.gallery.base.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.data.PictureRef;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.FavoritesThread;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.SpipeData;

import java.util.List;

public class FlowFavoriteFragment extends FlowFragment {

    /**
     * Looked up after the base view is built and shown in place of mPullToRefresh when the list is
     * empty.
     */
    protected View mEmptyView;

    protected static final int REQ_DETAIL = 10;
    protected static final int REQ_SYNC_FAVOR = 11;

    /**
     * Guards against starting a second sync and is cleared in handleSyncMsg on an OK or ERROR
     * message.
     */
    boolean mIsSyncing = false;

    @Override
    protected boolean getQueryDataOnCreated() {
        return false;
    }

    @Override
    public void onScrollToBottom() {

    }

    /**
     * Favorite change time last queried. A value of -1 forces the next refreshFavorList to query.
     */
    long mRefreshedTime = -1;

    /**
     * Delivers FavoritesThread results to handleSyncMsg on the Looper of the thread that built the
     * fragment.
     */
    final Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleSyncMsg(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mEmptyView = view.findViewById(R.id.empty_view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshFavorList();
    }

    public void handleSyncFavor() {
        // Without a valid session, login is started with REQ_SYNC_FAVOR and onActivityResult
        // starts the sync afterwards.
        if (SpipeData.instance().isSessionValid()) {
            startSyncFavorList();
        } else {
            Intent intent = new Intent(mContext, LoginActivity.class);
            startActivityForResult(intent, REQ_SYNC_FAVOR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. The sync starts only if the session is valid once login
        // returns.
        if (requestCode == REQ_SYNC_FAVOR) {
            if (SpipeData.instance().isSessionValid()) {
                startSyncFavorList();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void startSyncFavorList() {
        // The call is ignored without a live view or notify view, or while a sync is running.
        if (!isViewValid() || mNotifyView == null || mIsSyncing)
            return;

        mIsSyncing = true;

        String hint = getString(R.string.fav_hint_syncing);
        showNotify(hint, false);
        FavoritesThread t = new FavoritesThread(getActivity(), mSyncHandler, mTag, false);
        t.start();
        AsyncMobClickTask.onEvent(mContext, EVENT_ID, "fav_sync");
    }

    public boolean isSyncing() {
        return mIsSyncing;
    }

    void handleSyncMsg(Message msg) {
        if (!isViewValid())
            return;

        switch (msg.what) {
        case FavoritesThread.MSG_SYNC_OK:
            mIsSyncing = false;

            String hint;

            // arg1 is the count put into the hint. A value of 0 gives the "none" hint.
            if (msg.arg1 > 0) {
                String format = getString(R.string.fav_hint_sync_number);
                hint = String.format(format, msg.arg1);
            } else {
                hint = getString(R.string.fav_hint_sync_none);
            }

            showNotify(hint, true);

            if (msg.arg1 > 0) {
                // Bumping the change time makes refreshFavorList see a new value and query the
                // database.
                AppData.inst().setFavorChangeTime(System.currentTimeMillis() / 1000);
                refreshFavorList();
            } else {
                // With nothing new, only the view hook runs and no query is made.
                refreshView();
            }
            break;
        case FavoritesThread.MSG_SYNC_ERROR:
            mIsSyncing = false;
            handleSyncError(msg.arg1);
            break;
        default:
            break;
        }
    }

    void handleSyncError(int error) {
        int hintRes;
        // Network codes get their own hints. Every other code falls back to the unknown-error
        // text.
        switch (error) {
        case SpipeData.ERROR_NO_CONNECTION:
            hintRes = R.string.fav_hint_no_connection;
            break;
        case SpipeData.ERROR_NETWORK_TIMEOUT:
            hintRes = R.string.fav_hint_network_timeout;
            break;
        case SpipeData.ERROR_NETWORK_ERROR:
            hintRes = R.string.fav_hint_network_error;
            break;
        default:
            hintRes = R.string.fav_hint_unknown_error;
            break;
        }
        showNotify(getString(hintRes), true);
    }

    void refreshFavorList() {
        long changedTime = AppData.inst().getFavorChangeTime();
        // mRefreshedTime is updated before the task runs. If the view is gone when the task
        // finishes, the list is dropped and mRefreshedTime cleared, so the next resume queries
        // again.
        if (mRefreshedTime != changedTime) {
            mRefreshedTime = changedTime;
            RefreshFavorite rf = new RefreshFavorite();
            rf.execute();
        } else {
            refreshView();
        }
    }

    /**
     * Empty here. It runs when the list is unchanged or a sync brought nothing new.
     */
    protected void refreshView() {

    }

    void onFavorListRefreshed(List<PictureRef> list) {
        // INVISIBLE keeps the list's layout space while the empty view is shown.
        if (list.isEmpty()) {
            mPullToRefresh.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mPullToRefresh.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
        // mData is refilled in place before the hook and refresh, so both see the new list.
        mData.clear();
        mData.addAll(list);
        onRefreshDataReceivedHook();
        refresh(mData);
    }

    private class RefreshFavorite extends AsyncTask<Void, Void, List<Picture>> {

        @Override
        protected List<Picture> doInBackground(Void... params) {
            PictureDBManager dbManager = PictureDBManager.getInstance(mContext);
            List<Picture> list = dbManager.queryByFavor(mTag, true);
            return list;
        }

        @Override
        protected void onPostExecute(List<Picture> list) {
            if (!isViewValid()) {
                mRefreshedTime = -1;
                return;
            }

            // Unlike the query, this conversion to PictureRef runs on the main thread, and only
            // after the view check above.
            List<PictureRef> refList = mAppData.getPictureData(list);
            onFavorListRefreshed(refList);
        }
    }

}
