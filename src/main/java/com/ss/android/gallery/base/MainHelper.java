package com.ss.android.gallery.base;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ss.android.gallery.base.activity.MainTabActivity;
import com.ss.android.newmedia.BaseAppData;

/**
 * What the main screen does on its way in and out: the image cache size is calculated at the
 * start (the settings tab shows it), back asks before leaving the app, and the settings are saved
 * to the app_setting preferences when it goes away.
 */
public class MainHelper {
    private final MainTabActivity mActivity;
    private AlertDialog mExitDialog;

    public MainHelper(MainTabActivity activity) {
        mActivity = activity;
    }

    public void onCreate() {
        BaseAppData.inst().requestCalcCacheSize(new ImageManager(mActivity));
    }

    public void onBackPressed() {
        if (mExitDialog == null) {
            mExitDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.info_confirm_to_exit)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
        mExitDialog.show();
    }

    public void onDestroy() {
        if (mExitDialog != null) {
            mExitDialog.dismiss();
        }
        BaseAppData.inst().saveData(mActivity);
    }
}
