package com.ss.android.sdk;

import android.content.Context;

import com.ss.android.common.util.Logger;
import com.ss.android.sdk.app.SpipeData;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the user's actions on items (favorite marks, downloads) to the server. Each report runs
 * on a thread of its own; a failed report is only logged.
 */
public class SpipeCore {

    static final String TAG = "SpipeCore";

    /**
     * getValue() is the type code the server knows.
     */
    public static enum ItemType {
        PICTURE(1);

        final int nativeInt;

        private ItemType(int ni) {
            nativeInt = ni;
        }

        public int getValue() {
            return nativeInt;
        }
    }

    public static void markFavorite(Context context, ISpipeItem item, boolean favor) {
        sendItemAction(item, favor ? "favorite" : "unfavorite");
    }

    public static void sendDownload(Context context, ISpipeItem item) {
        sendItemAction(item, "download");
    }

    static void sendItemAction(ISpipeItem item, String action) {
        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("action", action));
        params.add(new BasicNameValuePair("item_id", String.valueOf(item.getId())));
        params.add(new BasicNameValuePair("tag", item.getTag()));
        params.add(new BasicNameValuePair("item_type", String.valueOf(item.getItemType().getValue())));
        new Thread() {
            public void run() {
                try {
                    SpipeData.callSessionApi("/2/data/item_action/", params);
                } catch (Exception e) {
                    Logger.w(TAG, "item action failed: " + e);
                }
            }
        }.start();
    }
}
