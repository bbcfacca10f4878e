/*
 * Base for detail screens that offer one-click sharing and commenting on the current item. init()
 * builds both dialogs and, only on the first visit, shows a slide hint that closes itself after 8
 * seconds. handleComment and handleShare open their dialog only when the SpipeData session is
 * valid. Otherwise they start LoginActivity, and onActivityResult reopens the requested dialog
 * once login has produced a valid session. Subclasses supply the current item and the system share
 * action, and must call init() before either handler runs.
 */
package com.ss.android.sdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.load.LoadingActivity;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.CommentDialog;
import com.ss.android.sdk.ISpipeItem;
import com.ss.android.sdk.OneClickShareDialog;
import com.ss.android.sdk.app.SpipeData;

import java.lang.ref.WeakReference;

public abstract class AbsDetailActivity extends LoadingActivity implements DialogInterface.OnDismissListener {

    /**
     * These request codes let onActivityResult tell which dialog to reopen after login.
     */
    protected static final int REQ_LOGIN_SHARE = 11;
    protected static final int REQ_LOGIN_COMMENT = 12;

    protected SpipeData mSpipe;
    protected CommentDialog mCommentDialog;
    OneClickShareDialog mShareDialog;

    /**
     * Held weakly so the delayed hide task does not keep the hint dialog reachable.
     */
    WeakReference<Dialog> mSlideHintDlgRef;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpipe = SpipeData.instance();
    }
    
    protected abstract ISpipeItem getCurrentItem();
    protected abstract void handleSystemShare();
    
    protected void init() {
        mShareDialog = new OneClickShareDialog(this);

        mShareDialog.mOnShareMoreClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                handleSystemShare();
            }
        };
        
        mShareDialog.mOnSendBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read at click time, so the share uses whatever item is current when
                // the button is pressed.
                ISpipeItem item = getCurrentItem();
                if (item == null) {
                    mShareDialog.dismiss();
                    return;
                }
                Context context = AbsDetailActivity.this;
                mShareDialog.postMessage(item.getQuickShareContent(context), item);
                AsyncMobClickTask.onEvent(context, "xiangping", "share_confirm");
            }
        };

        mCommentDialog = new CommentDialog(this);
        // The callback comes from the subclass. The default here is null, so a successful comment
        // is not forwarded anywhere.
        mCommentDialog.setPostCallback(getCommentCallback());
        mCommentDialog.setOnDismissListener(this);

        if (showSlideHint()) {
            BaseAppData appData = BaseAppData.inst();
            // The flag is saved before the hint is shown, so the hint appears at most once even if
            // the screen closes early.
            appData.saveSlideShowed(this, true);

            Dialog dlg = new Dialog(this, R.style.slide_hint_dialog);
            dlg.setContentView(R.layout.slide_hint);
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
            dlg.getWindow().setGravity(Gravity.CENTER);
            dlg.show();
            mSlideHintDlgRef = new WeakReference<Dialog>(dlg);

            // Closes the hint after 8000 ms. onDestroy removes this pending task.
            mHandler.postDelayed(mHideHintTask, 8000);
        }
    }

    protected boolean showSlideHint() {
        BaseAppData appData = BaseAppData.inst();
        boolean hasShown = appData.getSlideHintShowed();
        return !hasShown;
    }

    final Runnable mHideHintTask = new Runnable() {
        public void run() {
            try {
                // The destroyed check and the catch keep a late run from failing after the
                // activity is gone.
                if (!isDestroyed() && mSlideHintDlgRef != null) {
                    Dialog dlg = mSlideHintDlgRef.get();
                    if (dlg != null && dlg.isShowing()) {
                        dlg.dismiss();
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    protected CommentDialog.PostCallback getCommentCallback() {
        return null;
    }
    
    protected void handleComment() {
        ISpipeItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        AsyncMobClickTask.onEvent(this, "xiangping", "write_comment");

        // Without a valid session the user logs in first, and onActivityResult shows the dialog
        // afterwards.
        if (mSpipe.isSessionValid()) {
            mCommentDialog.show(item);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivityForResult(intent, REQ_LOGIN_COMMENT);
        }
    }

    protected void handleShare() {
        ISpipeItem item = getCurrentItem();
        if (item == null) {
            return;
        }

        AsyncMobClickTask.onEvent(this, "xiangping", "share_button");
        
        if (mSpipe.isSessionValid()) {
            mShareDialog.show();
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivityForResult(intent, REQ_LOGIN_SHARE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mHideHintTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_LOGIN_COMMENT) {
            ISpipeItem item = getCurrentItem();
            // Reopens only if the session is now valid and the dialog is not already up. A
            // cancelled login leaves the session invalid, so nothing opens.
            if (item != null && mSpipe.isSessionValid() && !mCommentDialog.isShowing()) {
                mCommentDialog.show(item);
            }
        } else if (requestCode == REQ_LOGIN_SHARE) {
            ISpipeItem item = getCurrentItem();
            if (item != null && mSpipe.isSessionValid() && !mShareDialog.isShowing()) {
                mShareDialog.show();
            }
        } else if (requestCode == SpipeData.REQ_AUTH) {
            // result of the third-party authorization activity
            mSpipe.onAuthActivityResult(this, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
