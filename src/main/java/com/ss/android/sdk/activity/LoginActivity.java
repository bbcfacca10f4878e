/*
 * Builds one tappable row for each server platform name, taking the icon and the display name from
 * the entry at the same index. A tap starts that platform's sign-in activity for a result. The
 * result is passed to SpipeData.onAuthActivityResult, which logs in on the server on another
 * thread and reports back through onAccountRefresh. A successful login sets RESULT_OK and closes
 * the screen. A failed one shows a toast and leaves the list open for another try.
 */
package com.ss.android.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.SpipeData;

/**
 * Lists the sign-in platforms; a tap opens that platform's sign-in, and once the server gave a
 * session the activity finishes with RESULT_OK.
 */
public class LoginActivity extends AbsFragmentActivity implements OnAccountRefreshListener {

    /**
     * These must keep the same order and length as SpipeData.PLATFORM_NAMES, which is five entries
     * each; otherwise a row shows the wrong icon or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] PLATFORM_ICONS = {R.drawable.ss_platform_weibo, R.drawable.ss_platform_tencent,
            R.drawable.ss_platform_renren, R.drawable.ss_platform_kaixin, R.drawable.ss_platform_qzone};

    SpipeData mSpipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss_login_activity);
        mSpipe = SpipeData.instance();
        mSpipe.addAccountListener(this);

        ViewGroup container = (ViewGroup) findViewById(R.id.ss_accounts_container);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < SpipeData.PLATFORM_NAMES.length; i++) {
            // Held in a final local so that each row's listener captures its own platform rather
            // than the loop index.
            final String platform = SpipeData.PLATFORM_NAMES[i];
            // The row is inflated with the container as its parent for layout params but is not
            // attached, so the addView below attaches it exactly once.
            View item = inflater.inflate(R.layout.ss_account_item, container, false);
            ((ImageView) item.findViewById(R.id.ss_icon)).setImageResource(PLATFORM_ICONS[i]);
            ((TextView) item.findViewById(R.id.ss_name)).setText(SpipeData.PLATFORM_VERBOSE[i]);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // startAuth uses request code REQ_AUTH, so the sign-in result returns to this
                    // activity's onActivityResult.
                    mSpipe.startAuth(LoginActivity.this, platform);
                }
            });
            container.addView(item);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the platform sign-in result goes to SpipeData; any other request code gets the
        // default handling.
        if (requestCode == SpipeData.REQ_AUTH) {
            mSpipe.onAuthActivityResult(this, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAccountRefresh(boolean bSuccess, int source) {
        // Only login outcomes matter here; logout and user-info events are skipped.
        if (source != SpipeData.SOURCE_LOGIN || isFinishing()) {
            return;
        }
        if (bSuccess) {
            UIUtils.displayToast(this, R.string.ss_login_success);
            setResult(RESULT_OK);
            finish();
        } else {
            // A cancelled sign-in arrives here as a failure with ERROR_UNKNOWN, so it shows the
            // generic text.
            UIUtils.displayToast(this, getErrorText(mSpipe.getLastError()));
        }
    }

    /**
     * Maps a SpipeData error code to a string resource. For example ERROR_NO_CONNECTION (12) gives
     * the no-connection text, and any server code gives the generic text.
     */
    static int getErrorText(int error) {
        switch (error) {
        case SpipeData.ERROR_NO_CONNECTION:
            return R.string.ss_states_fail_no_connection;
        case SpipeData.ERROR_NETWORK_TIMEOUT:
            return R.string.ss_states_fail_network_timeout;
        case SpipeData.ERROR_NETWORK_ERROR:
            return R.string.ss_states_fail_network_error;
        default:
            return R.string.ss_states_fail_unknown;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        mSpipe.removeAccountListener(this);
    }
}
