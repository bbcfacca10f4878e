/*
 * Turns one server alert into a dialog and opens its target. parse reads every field with opt
 * getters, so missing keys become 0 or "" instead of throwing, and an incomplete alert fails
 * isValid. Callers check isValid and wait getLatency before showAlert. AppNotice.fireAction also
 * uses openAction.
 */
package com.ss.android.newmedia.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToolUtils;
import com.ss.android.newmedia.R;

import org.json.JSONObject;

/**
 * An in-app alert from the server: shown as a dialog once the app has been in use for latency
 * seconds; its button opens the app named by package when installed, else the action url.
 */
public class Alert {
    long mRuleId;
    int mLatency;
    String mTitle;
    String mMessage;
    String mActionUrl;
    String mPackage;
    long mExpireTime;

    public static Alert parse(JSONObject json) {
        Alert alert = new Alert();
        // latency is only stored here and returned by getLatency.
        alert.mRuleId = json.optLong("rule_id");
        alert.mLatency = json.optInt("latency");
        alert.mTitle = json.optString("title");
        alert.mMessage = json.optString("message");
        alert.mActionUrl = json.optString("action_url");
        alert.mPackage = json.optString("package");
        alert.mExpireTime = json.optLong("expire_time");
        return alert;
    }

    public long getRuleId() {
        return mRuleId;
    }

    public int getLatency() {
        return mLatency;
    }

    /**
     * A message, something to open, and not expired (expire_time in seconds, 0 never expires).
     */
    public boolean isValid() {
        // expire_time is in seconds, so it is multiplied by 1000 to compare with
        // currentTimeMillis.
        return !StringUtils.isEmpty(mMessage)
                && (!StringUtils.isEmpty(mActionUrl) || !StringUtils.isEmpty(mPackage))
                && (mExpireTime <= 0 || mExpireTime * 1000 > System.currentTimeMillis());
    }

    public void showAlert(final Activity activity) {
        // An empty title falls back to R.string.tip.
        new AlertDialog.Builder(activity)
                .setTitle(StringUtils.isEmpty(mTitle) ? activity.getString(R.string.tip) : mTitle)
                .setMessage(mMessage)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package and URL are read when the button is clicked.
                        openAction(activity, mPackage, mActionUrl);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    static void openAction(Context context, String packageName, String actionUrl) {
        Intent intent = null;
        // The package comes first; when no launch intent comes back for it, the action URL is
        // tried.
        if (!StringUtils.isEmpty(packageName)) {
            intent = ToolUtils.getLaunchIntentForPackage(context, packageName);
        }
        if (intent == null && !StringUtils.isEmpty(actionUrl)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
        }
        // With neither a launch intent nor a URL, nothing opens.
        if (intent != null) {
            // NEW_TASK is needed because the context may not be an Activity, as when
            // AppNotice.fireAction passes a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
