package com.ss.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.common.R;

import java.io.File;

public class ToolUtils {
    /**
     * The launcher intent of the package, made to bring an existing task to the front instead of
     * starting a second one.
     */
    public static Intent getLaunchIntentForPackage(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return null;
        }
        intent.setPackage(null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Opens the installed app of the package; when it is not installed, downloads its APK from
     * downloadUrl into the Download folder and then hands the file to the installer.
     */
    public static void runApplication(Context context, final String packageName, final String downloadUrl) {
        Intent intent = getLaunchIntentForPackage(context, packageName);
        if (intent != null) {
            context.startActivity(intent);
            return;
        }
        UIUtils.displayToast(context, R.string.downloading);
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread("DownloadApk") {
            @Override
            public void run() {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                final File apk = new File(dir, packageName + ".apk");
                final boolean done = FileDownloader.downloadFile(appContext, 50 * 1024 * 1024, null, downloadUrl,
                        dir.getPath(), apk.getName(), null, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!done) {
                            UIUtils.displayToast(appContext, R.string.downloading_failed);
                            return;
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(install);
                    }
                });
            }
        }.start();
    }
}
