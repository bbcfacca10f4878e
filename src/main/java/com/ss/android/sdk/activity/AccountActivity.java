/*
 * Shows the account screen. onCreate registers with the SpipeData singleton for account events,
 * fills in the user name, and puts a confirmation dialog in front of logout. Confirming only
 * starts the logout request; the result comes back later through onAccountRefresh, which closes
 * the screen on success or shows a toast that names the failure. onDestroy removes the listener
 * again, so it must stay paired with the registration in onCreate.
 */
package com.ss.android.sdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.SpipeData;

/**
 * Shows the signed-in user's name, and logs out after a confirmation.
 */
public class AccountActivity extends AbsFragmentActivity implements OnAccountRefreshListener {

    SpipeData mSpipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ss_account_activity_2);
        mSpipe = SpipeData.instance();
        // The listener is registered before any logout can start, so the result of a logout
        // started from this screen is not missed.
        mSpipe.addAccountListener(this);

        ((TextView) findViewById(R.id.username)).setText(mSpipe.getUserName());
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(AccountActivity.this)
                        .setMessage(R.string.ss_logout_confirm)
                        .setNegativeButton(R.string.ss_cancel, null)
                        .setPositiveButton(R.string.ss_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs on a background thread inside SpipeData, so the screen
                                // stays open until onAccountRefresh reports the outcome.
                                mSpipe.logout();
                            }
                        }).show();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onAccountRefresh(boolean bSuccess, int source) {
        // Any source other than login passes this check, so an expired session found during a user
        // refresh (SOURCE_USER_INFO with success true) also closes the screen.
        if (source == SpipeData.SOURCE_LOGIN || isFinishing()) {
            return;
        }
        if (bSuccess) {
            finish();
        } else {
            int text;
            // For example ERROR_NETWORK_TIMEOUT (13) picks the timeout text, while a code not
            // listed, such as ERROR_SESSION_EXPIRED (105), falls to the generic text.
            switch (mSpipe.getLastError()) {
            case SpipeData.ERROR_NO_CONNECTION:
                text = R.string.ss_logout_fail_no_connection;
                break;
            case SpipeData.ERROR_NETWORK_TIMEOUT:
                text = R.string.ss_logout_fail_network_timeout;
                break;
            case SpipeData.ERROR_NETWORK_ERROR:
                text = R.string.ss_logout_fail_network_error;
                break;
            default:
                text = R.string.ss_logout_fail_unknown;
                break;
            }
            UIUtils.displayToast(this, text);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops SpipeData from calling into a destroyed activity.
        mSpipe.removeAccountListener(this);
    }
}
