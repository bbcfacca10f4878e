/*
 * A settings screen covering the version and update check, cache size and clearing, the
 * notification toggle, the download-count choice and the account entry. Lifecycle order matters:
 * onCreate fetches the shared AppData, onCreateView inflates the layout and registers for
 * cache-size results, onActivityCreated runs init to wire the views, and onResume refreshes the
 * version line and cache size. Toggling notifications or picking a download count only marks
 * mSettingChanged. Those changes are written in trySaveSetting, which onPause calls only when the
 * activity is finishing. The update check and cache clearing run on worker threads and report back
 * through Handlers, which re-check isViewValid before touching any views.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ss.android.common.AppContext;
import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.update.UpdateHelper;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.ImageManager;
import com.ss.android.gallery.base.R;
import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.NotifyService;
import com.ss.android.newmedia.feedback.FeedbackActivity;
import com.ss.android.sdk.activity.AccountActivity;
import com.ss.android.sdk.activity.LoginActivity;
import com.ss.android.sdk.app.OnAccountRefreshListener;
import com.ss.android.sdk.app.OnUserUpdateListener;
import com.ss.android.sdk.app.SpipeData;

import java.io.File;

/**
 * Implements three callbacks: account refresh, user-profile update and completion of the
 * cache-size calculation.
 */
public class BaseSettingFragment extends AbsFragment implements
        OnAccountRefreshListener, OnUserUpdateListener, BaseAppData.CacheSizeListener {
    
    // inner message
    static final int MSG_UPDATE_ERROR = 1;
    /**
     * These codes are posted by the update-check thread to mHandler and dispatched in
     * handleUpdateMessage.
     */
    static final int MSG_UPDATE_NONE = 2;
    static final int MSG_UPDATE_AVAIL = 3;

    protected AppData mAppData;
    
    /**
     * The event category is sent with every label in onEvent. The field is non-final, so a
     * subclass can assign a different category.
     */
    protected String EVENT_ID = "more_tab";

    private View mView;

    protected TextView mFoundUpdate;
    protected CheckBox mNotifyCheckBox;
    protected String mVersionName;
    protected AlertDialog mUpdateCheckDialog = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * results posted by the update thread are handled there.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            handleUpdateMessage(msg);
        }
    };

    /**
     * Holds an index into mChoiceText and download_choices; the stored download number is (mChoice
     * + 1) * AppData.CHOICE_STEP.
     */
    protected int mChoice;
    protected String[] mChoiceText;
    protected TextView mNumberView;
    protected TextView mAccountEntryView;

    protected SpipeData mSpipeData;

    /**
     * Set by the notify toggle and by changeChoice, and cleared by trySaveSetting once it saves.
     */
    protected boolean mSettingChanged = false;
    protected boolean mLogin = false;
    protected TextView mCacheText;
    
    static final int DLG_NOTIFY_TIME = 10;
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so an update found or a cache size computed while the screen was
        // hidden shows up when the user returns.
        refreshVersionInfo();
        refreshCacheSize();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        // Saving happens only when the activity is finishing. A pause that does not finish leaves
        // the changes pending in mSettingChanged until a later pause that does.
        if (activity != null && activity.isFinishing()) {
            trySaveSetting();
        }
    }
    
    /**
     * When the helper reports that the current version is out of date, shows found_update with the
     * latest version and marks the view selected. Otherwise, including when no helper exists,
     * shows the installed version from mVersionName, which init sets before the first onResume.
     */
    void refreshVersionInfo() {
        UpdateHelper helper = UpdateHelper.getInstance();
        boolean updated = false;

        if (null != helper) {
            if (helper.isCurrentVersionOut()) {
                String version = helper.getLastVersion();
                String fmt = getString(R.string.found_update);
                mFoundUpdate.setText(String.format(fmt, version));
                mFoundUpdate.setSelected(true);
                updated = true;
            }
        }

        if (!updated) {
            String fmt = getString(R.string.setting_version_fmt);
            mFoundUpdate.setText(String.format(fmt, mVersionName));
            mFoundUpdate.setSelected(false);
        }
    }
    
    /**
     * Does nothing when the fragment is destroyed, nothing has changed, or the activity or AppData
     * is missing. The flag is cleared before writing, so a repeated call with no new changes does
     * nothing.
     */
    public void trySaveSetting() {
        if (!isDestroyed()) {
            if (mSettingChanged) {
                Activity activity = getActivity();
                if (activity != null && mAppData != null) {
                    mSettingChanged = false;
                    
                    AppContext appContext = mAppData.getAppContext();
                    String appName = appContext.getAppName();
                    String channel = appContext.getChannel();
                    // With notifications on, NotifyService gets a one-element schedule holding the
                    // notify time and an alarm is scheduled. With them off, it is initialised with
                    // a null schedule.
                    if (mAppData.getNotifyEnabled()) {
                        int[] schedule = new int[1];
                        schedule[0] = mAppData.getNotifyTime();
                        NotifyService.init(activity, appName, channel, schedule);
                        NotifyService.scheduleAlarm(activity);
                    } else {
                        NotifyService.init(activity, appName, channel, null);
                    }
                        
                    // This is the inverse of getChoice: for example, choice index 1 stores 2 *
                    // CHOICE_STEP.
                    mAppData.setDownloadNumber((mChoice + 1) * AppData.CHOICE_STEP);
                    mAppData.saveSettings(activity);
                }               
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // AppData must be in place before onCreateView, which registers this fragment as a cache
        // listener.
        mAppData = AppData.inst();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        init();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.setting_fragment, container, false);
        
        if (mAppData != null) {
            // This registration is paired with removeCacheListener in onDestroyView, so size
            // results are not delivered to a destroyed view.
            mAppData.addCacheListener(this);           
        }
        
        return mView;
    }
    
    @Override
    public void onDestroyView() {
        if (mAppData != null) {
            mAppData.removeCacheListener(this);
        }
        
        super.onDestroyView();
    }
    
    private View mBackView;
    /**
     * Needs mView from onCreateView and mAppData from onCreate; it is called from
     * onActivityCreated, after both.
     */
    protected void init() {
        TextView titleView = (TextView) mView
                .findViewById(R.id.title);
        titleView.setText(R.string.title_setting);
        
        mBackView = mView.findViewById(R.id.back);
        boolean horizentialMode = false;
        Bundle argBundle = getArguments();
        // The back view is shown only when the arguments set show_back, and it forwards clicks to
        // the activity's back press; otherwise it is hidden.
        if (argBundle != null && argBundle.getBoolean("show_back")) {
            horizentialMode = true;
        }
        
        if (mBackView != null) {
            if (horizentialMode) {
                mBackView.setVisibility(View.VISIBLE);
                mBackView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    }

                });
            } else {
                mBackView.setVisibility(View.GONE);
            }
        }

        TextView releaseView = (TextView) mView
                .findViewById(R.id.release_info);
        mVersionName = mAppData.getAppContext().getVersion();
        // Falls back to "1.0" when the context reports no version, which gives a release line such
        // as "v1.0 Build " followed by the release_build string.
        if (null == mVersionName) {
            mVersionName = "1.0";
        }
        String build = getString(R.string.release_build);
        releaseView.setText(String.format("v%s Build %s", mVersionName, build));

        View clearSettingView = mView.findViewById(R.id.clear);
        clearSettingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmClearCache();
            }

        });

        mCacheText = (TextView) mView.findViewById(R.id.cache_size);
        
        View feedbackView = mView.findViewById(R.id.feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), FeedbackActivity.class);
                i.putExtra("key_appkey",
                        mAppData.getAppContext().getFeedbackAppKey());
                startActivity(i);

                onEvent("feedback");
            }

        });

        View friendRecommendation = mView.findViewById(R.id.friend_recommendation);
        friendRecommendation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String msg = getString(R.string.recommendation);
                it.putExtra(Intent.EXTRA_TEXT, msg);
                it.setType("text/plain");
                Intent newIt = Intent.createChooser(
                        it,
                        getResources().getString(R.string.title_recommend));
                newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIt);
                
                onEvent("share_app");
            }
        });
        
        View updateView = mView.findViewById(R.id.update);
        updateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkUpdate();
            }

        });
        mFoundUpdate = (TextView) mView
                .findViewById(R.id.found_update);

        mNotifyCheckBox = (CheckBox) mView.findViewById(R.id.checkbox_notify);
        // The initial state is set before the listener is attached, so loading the saved value
        // neither marks the settings changed nor logs an event.
        mNotifyCheckBox.setChecked(mAppData.getNotifyEnabled());
        mNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                onNotifyEnableChanged(isChecked);
            }
            
        });
        
        View view = mView.findViewById(R.id.download);
        mNumberView = (TextView) mView.findViewById(R.id.download_number);
        mNumberView.setVisibility(View.VISIBLE);
        int downloadNumber = mAppData.getDownloadNumber();
        // A stored count of zero or below is replaced with 20 and written back to mAppData before
        // it is mapped to a choice.
        if (downloadNumber <= 0) {
            downloadNumber = 20;
            mAppData.setDownloadNumber(downloadNumber);
        }

        mChoiceText = getResources()
                .getStringArray(R.array.download_choices);
        mChoice = getChoice(downloadNumber);
        updateChoiceView();
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChoice();
            }
        });
        
        mAccountEntryView = (TextView)mView.findViewById(R.id.account_entry);
        View mAccountView = mView.findViewById(R.id.account);
        mAccountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAccountClick();
            }
        });
        // The account and user-update listeners are registered here, and mLogin takes a snapshot
        // of the session state that onAccountRefresh later keeps current.
        mSpipeData = SpipeData.instance();
        mSpipeData.addAccountListener(this);
        mSpipeData.addUserUpdateListener(this);
        
        mLogin = mSpipeData.isSessionValid();
        if (mLogin) {
            mAccountEntryView.setText(mSpipeData.getUserName());
        }
    }
    
    void showConfirmClearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.hint_confirm_clear);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, mClearListener);
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Only the dialog's positive button clears the cache; cancelling leaves it untouched.
     */
    DialogInterface.OnClickListener mClearListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();
            clearCache();
        }

    };

    protected void onEvent(String labelName) {
        AsyncMobClickTask.onEvent(getActivity(), EVENT_ID, labelName);
    }
    
    /**
     * Stores the new state in AppData right away, but the notification service is reconfigured
     * only when trySaveSetting runs.
     */
    void onNotifyEnableChanged(boolean isChecked) {
        mSettingChanged = true;
        mAppData.setNotifyEnabled(isChecked);
        if (isChecked) {
            onEvent("notify_on");
        } else {
            onEvent("notify_off");
        }
    }
    
    void checkUpdate() {
        onEvent("check_version");
        
        Context context = getActivity();
        UpdateHelper helper = UpdateHelper.getInstance();
        // If a download is already running, or there is no network, the method only shows an
        // informational dialog and starts no check.
        if (helper.isUpdating()) {
            new AlertDialog.Builder(context)
            .setTitle(R.string.tip)
            .setMessage(R.string.info_downloading)
            .setPositiveButton(R.string.confirm, null).show();
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            new AlertDialog.Builder(context)
            .setTitle(R.string.tip)
            .setMessage(R.string.network_unavailable)
            .setPositiveButton(R.string.confirm, null).show();
        } else {
            // This dialog cannot be cancelled and stays up until handleUpdateMessage dismisses it.
            mUpdateCheckDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.checking_update)
                    .setCancelable(false).show();
            // Runs the blocking check off the UI thread. A failed check posts ERROR, an up-to-date
            // version posts NONE, and otherwise the raw what's-new text rides as the message
            // object of AVAIL.
            Thread t = new Thread() {
                public void run() {
                    UpdateHelper helper = UpdateHelper.getInstance();
                    if (!helper.checkUpdate()) {
                        mHandler.sendEmptyMessage(MSG_UPDATE_ERROR);
                    } else if (!helper.isCurrentVersionOut()) {
                        mHandler.sendEmptyMessage(MSG_UPDATE_NONE);
                    } else {
                        String whatsnew = helper.getWhatsNew();
                        Message msg = mHandler.obtainMessage(MSG_UPDATE_AVAIL,
                                whatsnew);
                        mHandler.sendMessage(msg);
                    }
                }
            };
            t.start();
        }
    }
    
    /**
     * Dismisses the checking dialog, then shows a result dialog chosen by msg.what; unknown codes
     * only dismiss it.
     */
    void handleUpdateMessage(Message msg) {
        // The screen may have gone, and its dialog with it, while the check ran.
        if (!isViewValid())
            return;
        Context mContext = getActivity();
        mUpdateCheckDialog.dismiss();
        switch (msg.what) {
        case MSG_UPDATE_ERROR:
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.network_error)
                    .setPositiveButton(R.string.confirm,
                            null).show();
            break;
        case MSG_UPDATE_NONE:
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.no_update_version)
                    .setPositiveButton(R.string.confirm,
                            null).show();
            break;
        case MSG_UPDATE_AVAIL:
            String whatsnew = "";
            // Stays empty when the message carries no String; otherwise parseWhatsNew turns the
            // raw text into the dialog message.
            if (msg.obj != null && msg.obj instanceof String) {
                whatsnew = UpdateHelper.parseWhatsNew((String)msg.obj);
            }
            DialogInterface.OnClickListener listener
            = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doUpdate();
                    onEvent("update_version_confirm");
                }
            };
            new AlertDialog.Builder(mContext)
            .setTitle(R.string.update_info)
            .setMessage(whatsnew)
            .setPositiveButton(R.string.label_update, listener)
            .setNegativeButton(R.string.ssl_cancel, null)
            .show();
            break;
        default:
            break;
        }
    }
    
    /**
     * Acts only while the current version is out of date. It installs an already-downloaded APK
     * through ACTION_VIEW with the package-archive MIME type, or starts the download when none is
     * ready. The availability notification is always cancelled, and the ready notification only
     * when a file exists.
     */
    void doUpdate() {
        UpdateHelper helper = UpdateHelper.getInstance();
        if (helper.isCurrentVersionOut()) {
            helper.cancelNotifyAvai();
            File file = helper.getUpdateReadyApk();
            if (file != null) {
                helper.cancelNotifyReady();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
                startActivity(intent);
            } else {
                helper.startDownload();
            }
        }
    }

    private AlertDialog mAlertDialog;

    /**
     * Shows a non-cancellable progress dialog, clears the image cache on a worker thread, then
     * posts to ClearPicHandler to dismiss the dialog and recompute the size.
     */
    private void clearCache() {

        onEvent("clear_cache");

        mAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(
                R.string.tip).setMessage(R.string.clearing_cache).setCancelable(false).show();

        // Created here on the calling thread, so its handleMessage runs on that thread rather than
        // on the worker.
        ClearPicHandler handler = new ClearPicHandler();

        Thread clearThread = new Thread() {

            public void run() {

                // When clearing takes under 500ms, the thread sleeps a full 500ms rather than the
                // remainder. A 200ms clear therefore keeps the dialog up for about 700ms.
                long startTime = System.currentTimeMillis();
                ImageManager manager = new ImageManager(getActivity());
                manager.clearAllCache();
                Bundle bunlde = new Bundle();
                // ClearPicHandler never reads this data; any message it receives triggers the same
                // refresh.
                bunlde.putString("1", "1");
                long endTime = System.currentTimeMillis();
                // keep the progress dialog visible for at least 500ms
                if (endTime - startTime < 500) {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                Message msg = new Message();
                msg.setData(bunlde);
                handler.sendMessage(msg);
            }
        };
        clearThread.start();
    }

    /**
     * Acts only while the view is valid. It shows the " - " placeholder, dismisses the progress
     * dialog and asks AppData to recompute the size, and the new figure arrives through
     * onCacheSizeCalculated.
     */
    class ClearPicHandler extends Handler {

        public void handleMessage(Message msg) {

            if (isViewValid()) {
                updateCacheSize(-1);
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                mAlertDialog = null;
                if (mAppData != null) {
                    ImageManager mgr = new ImageManager(getActivity());
                    mAppData.requestCalcCacheSize(mgr);
                }
            }
        }

    }
    

    /**
     * Returns the first index i with number <= (i + 1) * CHOICE_STEP. For example, any number from
     * CHOICE_STEP + 1 to 2 * CHOICE_STEP gives 1, and zero or a negative number gives 0. Numbers
     * above every step fall through to 4.
     */
    protected int getChoice(int number) {
        for (int i = 0; i < AppData.CHOICE_COUNT; i++) {
            if (number <= (i + 1) * AppData.CHOICE_STEP)
                return i;
        }
        return 4;
    }

    protected void updateChoiceView() {
        // Assumes mChoice is a valid index into mChoiceText, which getChoice and changeChoice keep
        // within the range checked against CHOICE_COUNT.
        mNumberView.setText(mChoiceText[mChoice]);
        mNumberView.setTextColor(getResources().getColor(R.color.download_number));
    }

    /**
     * Opens a single-choice list with the current choice preselected; tapping an item dismisses
     * the dialog and applies the choice.
     */
    protected void showChoice() {
        int checked = mChoice;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_set_download_number);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                changeChoice(which);
            }
        };
        builder.setSingleChoiceItems(R.array.download_choices, checked,
                listener);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    protected void changeChoice(int choice) {
        // Ignores indexes outside 0 to CHOICE_COUNT - 1. The event label carries the resulting
        // count, so choice 2 logs wifi_download_ followed by 3 * CHOICE_STEP.
        if (choice >= 0 && choice < AppData.CHOICE_COUNT) {
            mSettingChanged = true;
            onEvent(String.format("wifi_download_%d", (choice + 1) * AppData.CHOICE_STEP));
            mChoice = choice;
            updateChoiceView();
        }
    }

    /**
     * Opens the account screen when mLogin is set, and the login screen otherwise.
     */
    protected void onAccountClick() {
        Context context = getActivity();
        if (mLogin) {
            Intent intent = new Intent(context, AccountActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            startActivity(intent);
        }
    }
    
    @Override
    public void onUserUpdate(boolean bSuccess, int error) {
        // A failed update leaves the shown name as it is.
        if (bSuccess) {
            mAccountEntryView.setText(mSpipeData.getUserName());
        }
    }

    @Override
    public void onAccountRefresh(boolean bSuccess, int source) {
        // On success, re-reads the session: a valid one shows the user name, and an ended one
        // switches the entry back to the login prompt.
        if (bSuccess) {
            mLogin = mSpipeData.isSessionValid();
            if (mLogin) {
                mAccountEntryView.setText(mSpipeData.getUserName());
            } else {
                mAccountEntryView.setText(getString(R.string.ss_click_to_login));
            }
        }
    }
    
    /**
     * Shows the stored size if it has already been calculated, or the placeholder until
     * onCacheSizeCalculated delivers a value.
     */
    protected void refreshCacheSize() {
        if (isViewValid() && mCacheText != null) {
            if (mAppData.isCacheSizeCalculated()) {
                updateCacheSize(mAppData.getCacheSize());
            } else {
                updateCacheSize(-1);
            }
        }
    }
    
    /**
     * A negative size shows " - ". Otherwise sizes use binary units with two decimals: 1572864
     * gives "1.50MB", 2048 gives "2.00KB" and 512 gives "512B".
     */
    void updateCacheSize(long cacheSize) {
        String sizeText;
        if (cacheSize < 0) {
            sizeText = " - ";
        } else {
            if (cacheSize >= 1024 * 1024) {
                sizeText = String.format("%.2fMB", cacheSize / (1024f * 1024f));
            } else if (cacheSize >= 1024 ) {
                sizeText = String.format("%.2fKB", cacheSize / 1024f);
            } else {
                sizeText = String.format("%dB", cacheSize);
            }
        }
        String fmt = getString(R.string.cache_size_fmt);
        mCacheText.setText(String.format(fmt, sizeText));
    }
    
    /**
     * Updates the label for every result whatever its requiredId, provided the view and label
     * still exist.
     */
    @Override
    public void onCacheSizeCalculated(int requiredId, long cacheSize) {
        if (isViewValid() && mCacheText != null) {
            updateCacheSize(cacheSize);            
        }
    }
}
