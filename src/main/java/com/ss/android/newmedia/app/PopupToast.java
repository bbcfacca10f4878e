/*
 * Shows short messages in one PopupWindow built from a single inflated layout that is reused for
 * every message. showToast fills the icon and text, shows the window if it is hidden and posts
 * mHideTask on mHandler. onDestroy removes any pending hide and closes the window.
 */
package com.ss.android.newmedia.app;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.android.newmedia.R;

/**
 * A toast drawn in a popup window over a view of the screen. It hides itself after two seconds; a
 * new message restarts the time.
 */
public class PopupToast {

    static final long DURATION = 2000;

    final PopupWindow mWindow;
    final ImageView mIcon;
    final TextView mText;
    /**
     * new Handler() binds to the constructing thread's Looper, so mHideTask runs on that thread.
     */
    final Handler mHandler = new Handler();

    public PopupToast(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_toast, null);
        mIcon = (ImageView) view.findViewById(R.id.icon);
        mText = (TextView) view.findViewById(R.id.text);
        mWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setAnimationStyle(R.style.ss_popup_toast_anim);
    }

    /**
     * An icon of 0 shows the text alone.
     */
    public void showToast(View parent, int icon, int textId) {
        if (icon == 0) {
            mIcon.setVisibility(View.GONE);
        } else {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(icon);
        }
        mText.setText(textId);
        // The pending hide is removed first, so each call restarts the two seconds. A message 1.5
        // s after another stays a full 2 s.
        mHandler.removeCallbacks(mHideTask);
        // A window already showing only gets its content changed.
        if (!mWindow.isShowing()) {
            mWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
        mHandler.postDelayed(mHideTask, DURATION);
    }

    final Runnable mHideTask = new Runnable() {
        public void run() {
            mWindow.dismiss();
        }
    };

    public void onDestroy() {
        mHandler.removeCallbacks(mHideTask);
        mWindow.dismiss();
    }
}
