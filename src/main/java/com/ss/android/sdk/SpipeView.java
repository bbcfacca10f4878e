package com.ss.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.ItemSummary;

/**
 * A bar with an item's digg, bury, comment and favorite counts as the server keeps them
 * (layout ss_spipe_view); an Adapter loads them for the item it binds.
 */
public class SpipeView extends LinearLayout {

    final TextView mDiggView;
    final TextView mBuryView;
    final TextView mCommentCountView;
    final TextView mFavorCountView;

    public SpipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ss_spipe_view, this, true);
        mDiggView = (TextView) findViewById(R.id.ss_digg);
        mBuryView = (TextView) findViewById(R.id.ss_bury);
        mCommentCountView = (TextView) findViewById(R.id.ss_comment_count);
        mFavorCountView = (TextView) findViewById(R.id.ss_favor_count);
    }

    public void showSummary(ItemSummary summary) {
        Context context = getContext();
        mDiggView.setText(context.getString(R.string.ss_action_digg, summary.mDiggCount));
        mBuryView.setText(context.getString(R.string.ss_action_bury, summary.mBuryCount));
        mCommentCountView.setText(context.getString(R.string.ss_comment_count_fmt, summary.mCommentCount));
        mFavorCountView.setText(context.getString(R.string.ss_favor_count_fmt, summary.mFavoriteCount));
    }

    /**
     * Binds items to SpipeViews: the item's summary is fetched on a thread of its own and shown if
     * the view still shows that item.
     */
    public static class Adapter {
        final Handler mHandler = new Handler();

        public void bindView(final SpipeView view, final ISpipeItem item) {
            view.setTag(item);
            new Thread() {
                @Override
                public void run() {
                    final ItemSummary summary = SpipeData.instance().getItemSummary(item.getDataUrl(),
                            item.getId(), item.getTag(), item.getItemType().getValue(), 5);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (summary != null && view.getTag() == item) {
                                view.showSummary(summary);
                            }
                        }
                    });
                }
            }.start();
        }
    }
}
