/*
 * Posts the user's feedback and shows the exchange with the server. onCreate loads the list
 * through query(null, null), and send checks the input, disables the button and calls query with
 * the text. query does all network work on a new thread and sends exactly one message to mHandler:
 * MSG_LIST_OK with a fresh item list in obj, or MSG_ERROR. mHandler runs on the main thread,
 * re-enables the button and swaps the list into mItems, which only the main thread touches.
 */
package com.ss.android.newmedia.feedback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.R;
import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.AbsConstants;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sends the user's feedback to the server under the app key it is started with ("key_appkey"),
 * and lists the messages sent so far with the answers to them.
 */
public class FeedbackActivity extends AbsFragmentActivity {
    static final String TAG = "FeedbackActivity";

    static final int MSG_LIST_OK = 1;
    static final int MSG_ERROR = 2;

    /** Type of an item the server wrote in answer; the user's own messages are 0. */
    static final int TYPE_ANSWER = 1;

    /**
     * mTimestamp is in seconds; mType is compared with TYPE_ANSWER.
     */
    static class FeedbackItem {
        String mContent;
        long mTimestamp;
        int mType;
    }

    /**
     * A missing extra leaves this null, and URLEncoder.encode then throws inside query, so the
     * load ends as a network error.
     */
    String mAppKey;
    EditText mContactView;
    EditText mInputView;
    View mSendButton;
    final List<FeedbackItem> mItems = new ArrayList<FeedbackItem>();
    FeedbackAdapter mAdapter;
    /**
     * SimpleDateFormat is not thread-safe, and it is used only in getView on the main thread.
     */
    final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The worker thread can outlive the screen, so results that arrive while it is
            // finishing are dropped.
            if (isFinishing()) {
                return;
            }
            // Re-enabled on both outcomes so that a failed send can be retried.
            mSendButton.setEnabled(true);
            if (msg.what == MSG_LIST_OK) {
                // arg1 is 1 when a message was sent before listing.
                if (msg.arg1 == 1) {
                    mInputView.setText("");
                }
                mItems.clear();
                // obj is always the list built in query when what is MSG_LIST_OK.
                mItems.addAll((List<FeedbackItem>) msg.obj);
                mAdapter.notifyDataSetChanged();
            } else {
                UIUtils.displayToast(FeedbackActivity.this, R.string.network_error);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        mAppKey = getIntent().getStringExtra("key_appkey");

        ((TextView) findViewById(R.id.title)).setText(R.string.title_feedback);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mContactView = (EditText) findViewById(R.id.feedback_contact);
        mInputView = (EditText) findViewById(R.id.feedback_input_text);
        mSendButton = findViewById(R.id.feedback_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        mAdapter = new FeedbackAdapter();
        listView.setAdapter(mAdapter);

        // The first load sends nothing, and the button is enabled again when it ends.
        query(null, null);
    }

    void send() {
        // Trimming makes text of spaces alone count as empty.
        String content = mInputView.getText().toString().trim();
        if (StringUtils.isEmpty(content)) {
            UIUtils.displayToast(this, R.string.info_too_less);
            return;
        }
        // The button is disabled so a second tap can't post again while the request runs.
        mSendButton.setEnabled(false);
        query(content, mContactView.getText().toString().trim());
    }

    /**
     * Posts the content first when there is one, then fetches the list, on a background thread.
     */
    void query(final String content, final String contact) {
        new Thread(TAG) {
            public void run() {
                // The message starts as MSG_ERROR, so every path that doesn't reach the success
                // branch reports an error.
                Message msg = mHandler.obtainMessage(MSG_ERROR);
                try {
                    String host = AbsConstants.getApiHost();
                    if (content != null) {
                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("appkey", mAppKey));
                        params.add(new BasicNameValuePair("content", content));
                        params.add(new BasicNameValuePair("contact", contact));
                        String response = NetworkUtils.executePost(8192, host + "/2/feedback/post_message/", params);
                        // Any reply other than message "success" ends the request without fetching
                        // the list.
                        if (!"success".equals(new JSONObject(response).getString("message"))) {
                            mHandler.sendMessage(msg);
                            return;
                        }
                        // arg1 = 1 tells the handler to clear the input box.
                        msg.arg1 = 1;
                    }
                    String response = NetworkUtils.executeGet(204800,
                            host + "/2/feedback/list/?appkey=" + URLEncoder.encode(mAppKey, "UTF-8"));
                    JSONObject json = new JSONObject(response);
                    if ("success".equals(json.getString("message"))) {
                        JSONArray array = json.getJSONArray("data");
                        List<FeedbackItem> items = new ArrayList<FeedbackItem>();
                        // getString, getLong and getInt throw on a missing field, so one bad item
                        // fails the whole list as MSG_ERROR.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject o = array.getJSONObject(i);
                            FeedbackItem item = new FeedbackItem();
                            item.mContent = o.getString("content");
                            item.mTimestamp = o.getLong("timestamp");
                            item.mType = o.getInt("type");
                            items.add(item);
                        }
                        msg.what = MSG_LIST_OK;
                        msg.obj = items;
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "feedback failed: " + e);
                }
                // The one place the message is sent on the success and exception paths.
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    class FeedbackAdapter extends BaseAdapter {
        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            // Positions serve as ids; the ids aren't stable.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows get every field set again, so no old content shows.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.feedback_item, parent, false);
            // The item time is in seconds and is multiplied by 1000 for Date, e.g. 60 becomes
            // 60000 ms.
            FeedbackItem item = mItems.get(position);
            // The user's messages keep to the right, the answers to the left.
            ((LinearLayout) view.findViewById(R.id.feedback_item_area)).setGravity(
                    item.mType == TYPE_ANSWER ? Gravity.LEFT : Gravity.RIGHT);
            ((TextView) view.findViewById(R.id.feedback_item_text)).setText(item.mContent);
            ((TextView) view.findViewById(R.id.feedback_item_time)).setText(
                    mTimeFormat.format(new Date(item.mTimestamp * 1000)));
            return view;
        }
    }
}
