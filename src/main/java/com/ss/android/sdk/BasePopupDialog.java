/*
 * A base dialog holding one PlatformItem per entry of SpipeData.PLATFORM_NAMES, all starting
 * checked. A SpipeHelper records which platforms are bound to the account. The helper refreshes
 * those flags at construction, on each show and on each account refresh, and redraws every row it
 * has built. Subclasses supply the layouts, start a PostMessageThread with mPostHandler, and may
 * extend the success and error handling. onItemSelectedChange is the hook the helper calls
 * whenever the set of checkable platforms may have changed.
 */
package com.ss.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.PostMessageThread;
import com.ss.android.sdk.app.SpipeData;
import com.ss.android.sdk.data.PlatformItem;

import java.util.ArrayList;

/**
 * Base of the panels that post a text to the server (comment, one-click share): holds the user's
 * platforms with their check states, and the handler that gets PostMessageThread's answer.
 */
public abstract class BasePopupDialog extends Dialog {

    protected Context mContext;
    /**
     * Parallel to SpipeData.PLATFORM_NAMES by index; an item's mSelected counts only while its
     * mLogin is true.
     */
    protected PlatformItem[] mPlatforms;
    protected SpipeHelper mSpipeHelper;

    /** Receives PostMessageThread's answer on the UI thread. */
    protected final Handler mPostHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == PostMessageThread.MSG_POST_OK) {
                handlePostSuccess(msg);
            } else if (msg.what == PostMessageThread.MSG_POST_ERROR) {
                handlePostError(msg.arg1);
            }
        }
    };

    public BasePopupDialog(Activity activity, int theme) {
        super(activity, theme);
        init(activity);
    }

    /** Called from the constructor; subclasses call super first. */
    protected void init(Activity activity) {
        mContext = activity;
        mPlatforms = new PlatformItem[SpipeData.PLATFORM_NAMES.length];
        for (int i = 0; i < mPlatforms.length; i++) {
            mPlatforms[i] = new PlatformItem(SpipeData.PLATFORM_NAMES[i], SpipeData.PLATFORM_VERBOSE[i]);
            mPlatforms[i].mSelected = true;
        }
        mSpipeHelper = new SpipeHelper();
        // No rows exist yet, so this only sets each item's mLogin flag.
        mSpipeHelper.refreshStates();
        SpipeData.instance().addAccountListener(mSpipeHelper);
    }

    protected abstract int getContentView();

    /** The layout of one platform row: a TextView ss_name and an ImageView ss_icon (the check mark). */
    public abstract int getPlatformItemView();

    /** Called after the user checks or unchecks a platform. */
    public void onItemSelectedChange() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // The panel sits at the top of the screen at full width and wraps its content height.
        getWindow().setGravity(Gravity.TOP);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // Re-reads the bound flags so that rows reflect sign-ins or unbindings made while the
        // panel was hidden.
        mSpipeHelper.refreshStates();
        super.show();
    }

    protected void handlePostSuccess(Message msg) {
        UIUtils.displayToast(mContext, R.string.ss_send_success);
    }

    protected void handlePostError(int code) {
        int text;
        // Each known network or session code gets its own text; any other code, including unlisted
        // ones, shows the generic failure text.
        switch (code) {
        case SpipeData.ERROR_NO_CONNECTION:
            text = R.string.ss_send_fail_no_connection;
            break;
        case SpipeData.ERROR_NETWORK_TIMEOUT:
            text = R.string.ss_send_fail_network_timeout;
            break;
        case SpipeData.ERROR_NETWORK_ERROR:
            text = R.string.ss_send_fail_network_error;
            break;
        case SpipeData.ERROR_SESSION_EXPIRED:
            text = R.string.ss_send_fail_session_expire;
            break;
        default:
            text = R.string.ss_send_fail_unknown;
            break;
        }
        UIUtils.displayToast(mContext, text);
    }

    /**
     * Builds the platform rows and keeps them in step with the account: only the platforms bound to
     * it can be checked; a tap on another starts its sign-in, which binds it.
     */
    public class SpipeHelper implements OnAccountRefreshListener {
        final ArrayList<View> mViews = new ArrayList<View>();

        public View getPlatformItemView(int index, final PlatformItem item, ViewGroup parent) {
            final View view = LayoutInflater.from(mContext).inflate(BasePopupDialog.this.getPlatformItemView(), parent, false);
            ((TextView) view.findViewById(R.id.ss_name)).setText(item.mVerbose);
            view.setTag(item);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap on an unbound platform starts its sign-in and leaves its check state
                    // alone. mContext is the Activity passed to the constructor, so the cast
                    // holds.
                    if (!item.mLogin) {
                        SpipeData.instance().startAuth((Activity) mContext, item.mName);
                        return;
                    }
                    item.mSelected = !item.mSelected;
                    bind(view);
                    onItemSelectedChange();
                }
            });
            bind(view);
            mViews.add(view);
            return view;
        }

        void bind(View view) {
            PlatformItem item = (PlatformItem) view.getTag();
            // Unbound rows are drawn half transparent. The check mark shows only when an item is
            // both bound and selected, so an item that stays selected while unbound appears
            // checked again once it is bound.
            view.setAlpha(item.mLogin ? 1f : 0.5f);
            view.findViewById(R.id.ss_icon).setVisibility(item.mLogin && item.mSelected ? View.VISIBLE : View.INVISIBLE);
        }

        public void refreshStates() {
            for (PlatformItem item : mPlatforms) {
                item.mLogin = SpipeData.instance().isPlatformBound(item.mName);
            }
            for (View view : mViews) {
                bind(view);
            }
        }

        public void onAccountRefresh(boolean bSuccess, int source) {
            refreshStates();
            // mViews stays empty until the rows are built in onCreate; skipping the hook before
            // then keeps subclass code from touching views that don't exist yet.
            if (!mViews.isEmpty()) {
                onItemSelectedChange();
            }
        }
    }
}
