package com.ss.android.newmedia.thread;

import android.os.Handler;
import android.os.Message;

import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.data.Alert;
import com.ss.android.newmedia.data.AppNotice;

import java.util.List;

/**
 * Hands an AlertThread's result to the app data on the thread that made the handler.
 */
public class AlertHandler extends Handler {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        boolean successful = msg.what == AlertThread.MSG_OK;
        Object[] result = successful ? (Object[]) msg.obj : new Object[2];
        BaseAppData.inst().onAppAlertReceived(successful, (List<Alert>) result[0]);
        BaseAppData.inst().onAppNoticeReceived(successful, (List<AppNotice>) result[1]);
    }
}
