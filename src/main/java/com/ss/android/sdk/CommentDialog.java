/*
 * Shows a comment editor limited to 140 characters and posts its text to the platforms the user
 * has logged into and selected. show() stores the item. It fills the field at once, or keeps the
 * text in mPendingText until onCreate has built the views. Each text change refreshes the
 * remaining-character count and the share button state. A share click checks the text, collects
 * platform names, blocks the dialog with a cover and starts a PostMessageThread with mPostHandler.
 * handlePostSuccess and handlePostError then unblock the dialog, and success also clears the
 * field, dismisses it and passes the CommentItem to the PostCallback.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.data.CommentItem;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

/**
 * Share dialog
 */
public class CommentDialog extends BasePopupDialog {

    /**
     * Upper bound on comment length. The input length filter and the truncation in setDefaultText
     * enforce it, and the remaining-count display counts down from it.
     */
    static final int MAX_CHAR_NUMBER = 140;

    View mHeaderCover;
    EditText mShareText;
    TextView mLimitText;
    Button mShareBtn;
    TextView mTipText;
    LinearLayout mPlatformContainer;
    
    /**
     * Receives the posted CommentItem on success. While it is null, a successful post only clears
     * and dismisses the dialog.
     */
    PostCallback mPostCallback;

    InputMethodManager mImm;
    ISpipeItem mItem;

    /**
     * Holds the tip resource most recently passed to showTip and starts as the select-platform
     * prompt.
     */
    int mPendingTip = R.string.ss_tip_select_platform;
    /**
     * Text handed to show() before onCreate has created mShareText. onCreate applies it and resets
     * it to null.
     */
    String mPendingText = null;
    final Handler mDummyHandler = new Handler();
    
    public CommentDialog(Activity context) {
        super(context, R.style.ss_comment_panel);
    }
    
    @Override
    protected int getContentView() {
        return R.layout.ss_share_header;
    }
    
    @Override
    public int getPlatformItemView() {
        return R.layout.ss_platform_item;
    }
    
    @Override
    protected void init(Activity activity) {
        super.init(activity);
        mImm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps the soft keyboard open whenever the dialog window has focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        mHeaderCover = findViewById(R.id.ss_header_cover);
        mShareText = (EditText) findViewById(R.id.ss_share_text);
        mLimitText = (TextView)findViewById(R.id.ss_limit_text);
        mShareBtn = (Button)findViewById(R.id.ss_share_btn);
        mTipText = (TextView) findViewById(R.id.ss_tip_text);
        mPlatformContainer = (LinearLayout) findViewById(R.id.ss_platform_list);
        
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleShareClick();
            }
        });
        
        // Blocks typing or pasting beyond MAX_CHAR_NUMBER, so the field never holds more than 140
        // characters.
        mShareText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_CHAR_NUMBER)});
        mShareText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            public void afterTextChanged(Editable s) {
                onShareTextChanged();
            }
        });
        // Sets the initial tip and button state before any default text is applied.
        updateShareButton();
        
        // swallow touches on the cover while a post is in progress
        mHeaderCover.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initPlatform();
        // Applied only here because setDefaultText writes to mShareText and mLimitText, which are
        // null until the findViewById calls above have run.
        setDefaultText(mPendingText);
        mPendingText = null;
        // Posted rather than run directly, so focus and the keyboard are requested after onCreate
        // returns and the window is being shown.
        mDummyHandler.postDelayed(mShowImeTask, 10);
    }

    /**
     * Focuses the field and opens the keyboard. For a SpipeItem the cursor goes to the end of the
     * default text; for any other item it goes to 0. For example, a default of "hello" becomes "
     * hello", and the cursor sits at 6 or at 0.
     */
    final Runnable mShowImeTask = new Runnable() {
        public void run() {
            if (mShareText != null) {
                mShareText.requestFocus();
                int index = 0;
                if (mItem instanceof SpipeItem) {
                    if (mShareText.getText() != null) {
                        index = mShareText.getText().length();
                    }
                }
                mShareText.setSelection(index);
                mImm.showSoftInput(mShareText, 0);
            }
        }
    };
    
    public void show(ISpipeItem item) {
        mItem = item;

        String text = mItem.getDefaultComment(getContext());
        mPendingText = null;
        // A null field means the dialog has never been created, so the text waits in mPendingText
        // until show() triggers onCreate.
        if (mShareText != null) {
            setDefaultText(text);
            mDummyHandler.postDelayed(mShowImeTask, 10);
        }
        else {
            mPendingText = text;
        }
      
        show();
    }

    /**
     * Same flow as show(ISpipeItem), but uses the caller's text instead of the item's default
     * comment.
     */
    public void show(SpipeItem item, String text) {
        mItem = item;
        
        mPendingText = null;
        if (mShareText != null) {
            setDefaultText(text);
            mDummyHandler.postDelayed(mShowImeTask, 10);
        }
        else {
            mPendingText = text;
        }
        
        show();
    }
    
    void initPlatform() {
        int i = 0;
        for (PlatformItem pi : mPlatforms) {
            // The loop counter is passed as the platform's position, so each row view matches its
            // index in mPlatforms.
            mPlatformContainer.addView(mSpipeHelper.getPlatformItemView(i, pi, mPlatformContainer));
            i++;
        }
    }

    @Override
    public void onItemSelectedChange() {
        boolean on = false;
        for (PlatformItem pi: mPlatforms) {
            if (pi.mLogin && pi.mSelected) {
                on = true;
                break;
            }
        }
        
        if (on) {
            showTip(R.string.ss_tip_pre_send);
        } else {
            showTip(R.string.ss_tip_select_platform);
        }
        
        if (mItem != null && mItem instanceof SpipeItem) {
            on = true;
        }
        if (on && mShareText.getText().length() > 0) {
            on = true;
        } else {
            on = false;
        }
        mShareBtn.setEnabled(on);
    }

    public void setPostCallback(PostCallback callback) {
        mPostCallback = callback;
    }
    
    /**
     * Turns null into "" and trims the text. Non-empty text gets one leading space and is cut to
     * 140 characters; for example, 150 trimmed characters become 151 with the space and are cut to
     * 140. Empty text leaves the field unchanged but still refreshes the count.
     */
    private void setDefaultText(String def) {
        if (def == null) {
            def = "";
        }
        def = def.trim();
        if (def.length() > 0) {
            def = " " + def;
            if (def.length() > MAX_CHAR_NUMBER) {
                def = def.substring(0, MAX_CHAR_NUMBER);
            }
            mShareText.setText(def);
        }
        onShareTextChanged();
    }

    void onShareTextChanged() {
        // For example, 30 characters typed shows 110. A negative count is clamped to 0.
        int n = MAX_CHAR_NUMBER - mShareText.getText().length();
        if (n < 0) {
            n = 0;
        }
        mLimitText.setText(String.valueOf(n));
        updateShareButton();
    }
    
    void updateShareButton() {
        boolean on = false;
        for (PlatformItem pi: mPlatforms) {
            if (pi.mLogin && pi.mSelected) {
                on = true;
                break;
            }
        }
        if (on) {
            showTip(R.string.ss_tip_pre_send);
        } else {
            showTip(R.string.ss_tip_select_platform);
        }
        
        // A SpipeItem may be posted with no platform selected, matching allow_no_plats in
        // handleShareClick. In every case the button also needs non-empty text.
        if (mItem != null && mItem instanceof SpipeItem) {
            on = true;
        }
        if (on && mShareText.getText().length() > 0) {
            on = true;
        } else {
            on = false;
        }
        mShareBtn.setEnabled(on); 
    }
    
    void showTip(int resId) {
        mPendingTip = resId;
        mTipText.setText(resId);
    }
    
    @Override
    protected void handlePostSuccess(Message msg) {
        // Undoes the blocking set up in handleShareClick before the dialog is closed.
        setCancelable(true);
        mHeaderCover.setVisibility(View.GONE);
        // Clearing the field fires the text watcher, which resets the count to 140 and disables
        // the button.
        mShareText.setText("");
        updateShareButton();
        if (isShowing()) {
            dismiss();
        }
        // The message object is cast to CommentItem. A failed cast or an exception thrown by the
        // callback is swallowed.
        if (msg.obj != null) {
            try {
                CommentItem item = (CommentItem) msg.obj;
                if (mPostCallback != null) {
                    mPostCallback.onPostSuccess(item);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    protected void handlePostError(int code) {
        super.handlePostError(code);

        // The typed text is kept, so the user can retry after the error.
        setCancelable(true);
        mHeaderCover.setVisibility(View.GONE);
        updateShareButton();
    }

    public void handleShareClick() {
        // With no item there is nothing to post to, so the dialog just closes.
        if (mItem == null) {
            dismiss();
            return;
        }
        String text = mShareText.getText().toString();
        if (text != null) {
            text = text.trim();
        }
        
        // Whitespace-only text is cleared from the field and rejected with a toast, and no thread
        // is started.
        if (text == null || text.length() == 0) {
            mShareText.setText("");
            UIUtils.displayToast(mContext, R.string.ss_error_empty_content);
            return;
        }
        
        mImm.hideSoftInputFromWindow(mShareText.getWindowToken(), 0);
        
        // Only platforms that are both logged in and selected receive the post.
        ArrayList<String> plats = new ArrayList<String>();
        for (PlatformItem item: mPlatforms) {
            if (item.mLogin && item.mSelected) {
                plats.add(item.mName);
            }
        }

        boolean allow_no_plats = mItem instanceof SpipeItem;
        if (allow_no_plats || !plats.isEmpty()) {
            // The visible cover swallows touches and the dialog can't be cancelled until the post
            // finishes.
            mHeaderCover.setVisibility(View.VISIBLE);
            setCancelable(false);
            AsyncMobClickTask.onEvent(getContext(), "xiangping", "write_confirm");
            
            // post message
            PostMessageThread t = new PostMessageThread(mContext, mPostHandler, plats, text, mItem);
            t.start();
        } else {
            // Refreshes the platform states before warning that no platform is selected.
            mSpipeHelper.refreshStates();
            UIUtils.displayToast(mContext, R.string.ss_error_no_platform);
        }
    }
    
    public interface PostCallback {
        public void onPostSuccess(CommentItem item);
    }
}
