/*
 * Builds a popup of tappable actions and places it above or below an anchor view. addActionItem
 * appends each item to mItems and a text view to mTrack in the same call, so bindTitle can look up
 * one index in both. update re-reads every title, and show measures the content before choosing
 * its side and position. A click dismisses the popup, then reports the item's position and action
 * id to the listener.
 */
package com.ss.android.common.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.newmedia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of actions popped up over or under an anchor view, with an arrow pointing at it. A tap on
 * an action tells the listener and closes the popup.
 */
public class QuickAction extends PopupWindow {

    /**
     * pos is the item's index in the order addActionItem was called, starting at 0.
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    final LayoutInflater mInflater;
    final View mRootView;
    final ViewGroup mTrack;
    final View mArrowUp;
    final View mArrowDown;
    /**
     * Grows only in addActionItem, in step with the views appended to mTrack there.
     */
    final List<ActionItem> mItems = new ArrayList<ActionItem>();
    OnActionItemClickListener mListener;

    public QuickAction(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mRootView = mInflater.inflate(R.layout.quickaction, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
        mArrowUp = mRootView.findViewById(R.id.arrow_up);
        mArrowDown = mRootView.findViewById(R.id.arrow_down);
        setContentView(mRootView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key events, so the back key dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        // without a background an outside touch does not dismiss the popup
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mListener = listener;
    }

    public void addActionItem(final ActionItem action) {
        // Read before the add, so pos is the new item's index: the third item added gets 2.
        final int pos = mItems.size();
        mItems.add(action);
        // Inflated against mTrack for its layout params but not attached; addView below attaches
        // it.
        TextView view = (TextView) mInflater.inflate(R.layout.action_item, mTrack, false);
        view.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissed before the listener runs, so the listener can open another window.
                dismiss();
                if (mListener != null) {
                    mListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
            }
        });
        mTrack.addView(view);
        // Must follow addView, since bindTitle reads child pos of mTrack.
        bindTitle(pos);
    }

    void bindTitle(int pos) {
        ((TextView) mTrack.getChildAt(pos)).setText(mItems.get(pos).getTitle());
    }

    /** Shows the titles set on the items since they were added. */
    @Override
    public void update() {
        // Titles may have changed on the items after they were added, so each one is bound again
        // before the window refreshes.
        for (int i = 0; i < mItems.size(); i++) {
            bindTitle(i);
        }
        super.update();
    }

    /** Pops up under the anchor, or over it when there is more room above. */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
        int top = location[1];
        int bottom = top + anchor.getHeight();
        // Chooses above when the space over the anchor's top exceeds the space under its bottom:
        // on a 1920 px screen, an anchor at top 1500 and 100 high leaves 1500 above and 320 below,
        // so it goes above.
        boolean above = top > screenHeight - bottom;
        mArrowUp.setVisibility(above ? View.GONE : View.VISIBLE);
        mArrowDown.setVisibility(above ? View.VISIBLE : View.GONE);
        // Measured unconstrained here because the popup is not shown yet and show needs its
        // natural size to place it.
        mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centres the popup on the anchor: anchor x 100 and width 200 with popup width 300 gives x
        // = 100 + (200 - 300) / 2 = 50.
        int x = location[0] + (anchor.getWidth() - mRootView.getMeasuredWidth()) / 2;
        // Above, the popup's bottom edge meets the anchor's top; below, its top edge meets the
        // anchor's bottom.
        int y = above ? top - mRootView.getMeasuredHeight() : bottom;
        // With NO_GRAVITY, x and y are taken as the screen position of the popup's top-left
        // corner.
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
