/*
 * A share panel. onCreate builds one row per platform through the helper, wires the send, cancel
 * and more buttons, and sets the send button and tip from the set of bound, checked platforms.
 * postMessage starts a PostMessageThread for that set. Its answer comes back through mPostHandler,
 * either to handlePostSuccess, which closes the panel, or to handlePostError, which shows the
 * error and restores the button and tip.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

/**
 * Panel that shares the current item to the user's checked platforms in one tap. The owner sets
 * what "send" and "more" (the system share) do.
 */
public class OneClickShareDialog extends BasePopupDialog {

    /**
     * Set by the owner and may be null; each is checked before it is called.
     */
    public View.OnClickListener mOnSendBtnClickListener;
    public View.OnClickListener mOnShareMoreClickListener;

    View mSendBtn;
    TextView mTipText;

    public OneClickShareDialog(Activity activity) {
        super(activity, R.style.ss_share_panel);
    }

    @Override
    protected int getContentView() {
        return R.layout.ss_share_dialog;
    }

    @Override
    public int getPlatformItemView() {
        return R.layout.ss_platform_item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSendBtn = findViewById(R.id.send);
        mTipText = (TextView) findViewById(R.id.ss_tip_text);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mOnSendBtnClickListener != null) {
                    mOnSendBtnClickListener.onClick(v);
                }
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The panel is closed before the owner's "more" action runs.
                dismiss();
                if (mOnShareMoreClickListener != null) {
                    mOnShareMoreClickListener.onClick(v);
                }
            }
        });
        LinearLayout list = (LinearLayout) findViewById(R.id.ss_platform_list);
        for (int i = 0; i < mPlatforms.length; i++) {
            list.addView(mSpipeHelper.getPlatformItemView(i, mPlatforms[i], list));
        }
        // Runs only after every row exists, so the send button and tip start out matching the
        // bound, checked platforms.
        onItemSelectedChange();
    }

    @Override
    public void onItemSelectedChange() {
        // Example: with every platform unbound the set is empty, so send is disabled and the tip
        // asks the user to select a platform.
        boolean on = !checkedPlatforms().isEmpty();
        mSendBtn.setEnabled(on);
        mTipText.setText(on ? R.string.ss_tip_pre_send : R.string.ss_tip_select_platform);
    }

    ArrayList<String> checkedPlatforms() {
        ArrayList<String> plats = new ArrayList<String>();
        for (PlatformItem item : mPlatforms) {
            // An unbound platform keeps its mSelected flag but is left out until it is bound.
            if (item.mLogin && item.mSelected) {
                plats.add(item.mName);
            }
        }
        return plats;
    }

    /**
     * Posts text about item to the checked platforms; the panel stays open until the answer.
     */
    public void postMessage(String text, ISpipeItem item) {
        ArrayList<String> plats = checkedPlatforms();
        // The account may have changed since the rows were drawn; refreshStates redraws them, and
        // nothing is posted.
        if (plats.isEmpty()) {
            mSpipeHelper.refreshStates();
            UIUtils.displayToast(mContext, R.string.ss_error_no_platform);
            return;
        }
        // Send stays disabled while a post is in flight; handlePostError re-enables it through
        // onItemSelectedChange, and on success the panel closes.
        mSendBtn.setEnabled(false);
        mTipText.setText(R.string.ss_tip_sending);
        new PostMessageThread(mContext, mPostHandler, plats, text, item).start();
    }

    @Override
    protected void handlePostSuccess(Message msg) {
        super.handlePostSuccess(msg);
        dismiss();
    }

    @Override
    protected void handlePostError(int code) {
        super.handlePostError(code);
        // The button and tip are recomputed from the current set rather than simply re-enabled,
        // since bindings may have changed during the post.
        onItemSelectedChange();
    }
}
