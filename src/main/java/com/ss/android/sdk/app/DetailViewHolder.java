/*
 * Turns a ListView into a detail page. The detail view and an inflated summary layout are added as
 * two non-selectable headers, and an adapter over mComments shows a comment preview below them.
 * bindView resets the holder for a new item and shows the progress view. The caller then loads the
 * summary and passes it to bindSummary, which shows either the retry view (on null) or the summary
 * and its comments. onCommentPosted and onFavorChanged change the held summary in place and redraw
 * it.
 */
package com.ss.android.sdk.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.newmedia.AvatarLoader;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.SpipeItem;
import com.ss.android.sdk.SpipeView;
import com.ss.android.sdk.activity.CommentActivity;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.ItemSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * One detail page: a list whose headers are the item's detail view and its summary (counts,
 * loading state, retry), followed by a preview of the item's latest comments. Tapping the
 * comment count or a comment opens CommentActivity on the item.
 */
public class DetailViewHolder {

    /**
     * Called when the retry view is tapped; the caller is expected to load the summary again and
     * pass it to bindSummary.
     */
    public interface OnRetrySummaryListener {
        public void onRetrySummary(DetailViewHolder holder);
    }

    public final ListView mListView;
    public final View mDetailView;
    /**
     * Not final, since bindView swaps it for each new item.
     */
    public ISpipeItem mItem;
    /**
     * Null while a summary is loading or after a failed load; in that state onCommentPosted and
     * onFavorChanged skip the count updates.
     */
    ItemSummary mSummary;

    final Context mContext;
    final AvatarLoader mAvatarLoader;
    final DateTimeFormat mTimeFormat;
    final View mProgressView;
    final View mErrorView;
    final SpipeView mSummaryView;
    final View mCommentCountView;
    final List<CommentItem> mComments = new ArrayList<CommentItem>();
    final CommentsAdapter mAdapter = new CommentsAdapter();

    public DetailViewHolder(Context context, ListView listView, View detailView, boolean showAction,
            final OnRetrySummaryListener retryListener, View.OnClickListener commentListener,
            AvatarLoader avatarLoader) {
        mContext = context;
        mListView = listView;
        mDetailView = detailView;
        mAvatarLoader = avatarLoader;
        mTimeFormat = new DateTimeFormat(context);

        // Inflated against the list only for layout params; addHeaderView attaches it below.
        View summary = LayoutInflater.from(context).inflate(R.layout.ss_detail_summary, listView, false);
        mProgressView = summary.findViewById(R.id.ss_progress);
        mErrorView = summary.findViewById(R.id.ss_error);
        mSummaryView = (SpipeView) summary.findViewById(R.id.ss_summary);
        mCommentCountView = summary.findViewById(R.id.ss_comment_count);
        // Without actions, the digg and bury buttons are removed from the layout rather than
        // merely hidden.
        if (!showAction) {
            summary.findViewById(R.id.ss_digg).setVisibility(View.GONE);
            summary.findViewById(R.id.ss_bury).setVisibility(View.GONE);
        }
        mErrorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The holder passes itself, so one listener can serve several holders and still
                // know which summary to reload.
                retryListener.onRetrySummary(DetailViewHolder.this);
            }
        });
        mCommentCountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openComments();
            }
        });
        summary.findViewById(R.id.ss_write_comment).setOnClickListener(commentListener);

        // Both headers are added before setAdapter, which older ListView releases require. Passing
        // false for isSelectable keeps header taps from reaching the item-click listener.
        listView.addHeaderView(detailView, null, false);
        listView.addHeaderView(summary, null, false);
        listView.setAdapter(mAdapter);
        // Every comment row opens the full comments screen, not the comment that was tapped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openComments();
            }
        });
    }

    public ISpipeItem getItem() {
        return mItem;
    }

    /**
     * Shows a new item: its summary and comments are loaded afresh.
     */
    public void bindView(ISpipeItem item) {
        mItem = item;
        mSummary = null;
        // Clearing the preview first means the previous item's comments never show under the new
        // item.
        mComments.clear();
        mAdapter.notifyDataSetChanged();
        showLoadingSummary();
    }

    public void showLoadingSummary() {
        mProgressView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mSummaryView.setVisibility(View.GONE);
    }

    /**
     * A null summary (the load failed) shows the retry view.
     */
    public void bindSummary(ItemSummary summary) {
        mProgressView.setVisibility(View.GONE);
        // A failure leaves mSummary and the preview unchanged; after bindView both are already
        // empty.
        if (summary == null) {
            mErrorView.setVisibility(View.VISIBLE);
            mSummaryView.setVisibility(View.GONE);
            return;
        }
        mSummary = summary;
        mErrorView.setVisibility(View.GONE);
        mSummaryView.setVisibility(View.VISIBLE);
        mSummaryView.showSummary(summary);
        // The preview is replaced with the summary's comments, so a comment posted before the
        // summary arrived drops out of the list.
        mComments.clear();
        mComments.addAll(summary.mComments);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The posted comment goes to the top of the preview and into the count.
     */
    public void onCommentPosted(CommentItem comment) {
        // Index 0 puts the new comment first. The count rises only when a summary is held, for
        // example from 7 to 8.
        mComments.add(0, comment);
        mAdapter.notifyDataSetChanged();
        if (mSummary != null) {
            mSummary.mCommentCount++;
            mSummaryView.showSummary(mSummary);
        }
    }

    public void onFavorChanged(boolean favor) {
        // Repeating the same value changes nothing, so the count moves by at most one per real
        // change; for example, favoring an unfavorited item whose count is 4 gives 5.
        if (mSummary != null && mSummary.mFlagFavorite != favor) {
            mSummary.mFlagFavorite = favor;
            mSummary.mFavoriteCount += favor ? 1 : -1;
            mSummaryView.showSummary(mSummary);
        }
    }

    void openComments() {
        // CommentActivity gets no extras, because the item is handed over through the SpipeData
        // singleton. The cast throws ClassCastException for an ISpipeItem that is not a SpipeItem.
        SpipeData.instance().setSpipeItem((SpipeItem) mItem);
        mContext.startActivity(new Intent(mContext, CommentActivity.class));
    }

    class CommentsAdapter extends BaseAdapter {
        public int getCount() {
            return mComments.size();
        }

        public Object getItem(int position) {
            return mComments.get(position);
        }

        /**
         * The row position doubles as the id, because comments carry no stable id here.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused as is; every field is set again below.
            if (row == null) {
                row = LayoutInflater.from(mContext).inflate(R.layout.ss_embedded_comment_row, parent, false);
            }
            // The publish time is multiplied by 1000L because DateTimeFormat.format takes
            // milliseconds; the long factor keeps the product in long arithmetic.
            CommentItem item = mComments.get(position);
            ((TextView) row.findViewById(R.id.ss_user)).setText(item.mUserName);
            ((TextView) row.findViewById(R.id.ss_time)).setText(mTimeFormat.format(item.mPushlishTime * 1000L));
            ((TextView) row.findViewById(R.id.ss_content)).setText(item.mContent);
            // Avatar loading is left to the shared AvatarLoader passed to the constructor.
            mAvatarLoader.bindAvatar((ImageView) row.findViewById(R.id.ss_avatar), item.mAvatar);
            return row;
        }
    }
}
