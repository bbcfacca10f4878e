/*
 * Shows the banners the server recommends in a list. onActivityCreated starts a RecommendThread,
 * and its answer comes back through a RecommendHandler to onBannerReceived. That method refills
 * mBanners, hands the answer's tags to the subclass, and adds one download banner built from the
 * arguments whenever the list would otherwise be empty. The nested adapter reads mBanners
 * directly, so the fragment and the adapter share that one list, and the adapter must be notified
 * after each change. The adapter's resume, stop and destroy hooks are called from the fragment's
 * own.
 */
package com.ss.android.newmedia.recommend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.newmedia.R;
import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.load.MultiIconAdapter;
import com.ss.android.common.util.DigestUtils;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.newmedia.data.Banner;
import com.ss.android.newmedia.data.TagInfo;
import com.ss.android.newmedia.thread.RecommendHandler;
import com.ss.android.newmedia.thread.RecommendListener;
import com.ss.android.newmedia.thread.RecommendThread;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the banners the server recommends, with their icons; the app decides what a click does
 * and where the tags that come with the banners go. Reads the extras "app_name", "screen_type"
 * and "banner_default_name/_package/_url" (the banner shown when the server gives none).
 */
public abstract class BaseRecommendFragment extends AbsFragment implements RecommendListener {
    static final String TAG = "BaseRecommendFragment";
    /**
     * Passed as the first argument of each icon download in loadImageRemote; 512 * 1024 = 524288.
     */
    static final int MAX_ICON_BYTES = 512 * 1024;

    /**
     * The rows the adapter shows, also used by the click listener to map a position to a banner;
     * after onBannerReceived it holds at least one entry.
     */
    protected List<Banner> mBanners = new ArrayList<Banner>();
    protected BannerAdapter mAdapter;
    protected ListView mListView;
    /**
     * Hidden once the first answer arrives with the view still alive, whether the request
     * succeeded or not.
     */
    protected View mProgress;
    protected Context mContext;

    protected abstract void onBannerClicked(Banner info);

    protected abstract void saveGalleryTags(List<TagInfo> tags);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recommend_fragment, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mProgress = view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the adapter can draw a row, because getView and iconFile read it.
        mContext = getActivity();
        mAdapter = new BannerAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index mBanners directly, the same way getItem and getCount do.
                onBannerClicked(mBanners.get(position));
            }
        });
        // The fragment needs arguments: "app_name" and "screen_type" build the request here, and
        // the "banner_default_*" values are read later in onBannerReceived.
        Bundle args = getArguments();
        // The handler is made here on the UI thread, so onBannerReceived runs there; it holds the
        // fragment only weakly, so a pending request does not keep it alive.
        new RecommendThread(new RecommendHandler(this), args.getString("app_name"),
                args.getString("screen_type")).start();
    }

    @Override
    public void onBannerReceived(boolean successful, String jsonStr, List<Banner> data) {
        // The answer can arrive after the view is gone; it is then dropped without touching
        // mProgress or the list.
        if (!isViewValid()) {
            return;
        }
        mProgress.setVisibility(View.GONE);
        // Cleared on failure too, so a failed request leaves only the default banner below.
        mBanners.clear();
        if (successful) {
            mBanners.addAll(data);
            // Tags come from the same answer text and reach the subclass only on success; on
            // failure saveGalleryTags is not called.
            saveGalleryTags(parseTags(jsonStr));
        }
        Bundle args = getArguments();
        // Example: a failed request, or a successful one with zero banners, gives exactly one row,
        // a download banner named by "banner_default_name" with the single URL
        // "banner_default_url".
        if (mBanners.isEmpty()) {
            Banner banner = new Banner();
            banner.name = args.getString("banner_default_name");
            banner.verboseName = banner.name;
            banner.packageName = args.getString("banner_default_package");
            banner.action = Banner.ACTION_DOWNLOAD;
            banner.actionUrls = new String[] {args.getString("banner_default_url")};
            mBanners.add(banner);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the "tags" array of the answer's data object. A missing array gives an empty list; a
     * parse error is logged and returns the tags read before it.
     */
    static List<TagInfo> parseTags(String jsonStr) {
        List<TagInfo> tags = new ArrayList<TagInfo>();
        try {
            JSONArray array = new JSONObject(jsonStr).optJSONArray("tags");
            for (int i = 0; array != null && i < array.length(); i++) {
                tags.add(TagInfo.parse(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Logger.w(TAG, "bad tags: " + e);
        }
        return tags;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onActivityCreated having created mAdapter before onResume, onStop and
        // onDestroy run.
        mAdapter.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.onDestroy();
    }

    /**
     * Banner rows; icons are kept as files in the cache folder, named by the MD5 of their URL.
     */
    protected class BannerAdapter extends MultiIconAdapter<String, Void> {

        BannerAdapter() {
            super(R.drawable.banner_default, 0);
        }

        @Override
        public int getCount() {
            return mBanners.size();
        }

        @Override
        public Object getItem(int position) {
            return mBanners.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are stable only until the next refill of mBanners.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_for_recommend_list, parent, false);
            }
            Banner banner = mBanners.get(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(banner.verboseName);
            ((TextView) convertView.findViewById(R.id.desc)).setText(banner.description);
            String url = banner.iconUrl;
            // A null or empty iconUrl becomes a null key, so both cases reach bindImage the same
            // way; otherwise the URL is passed as both the key and the url argument.
            bindImage(url == null || url.length() == 0 ? null : url, url,
                    null, (ImageView) convertView.findViewById(R.id.icon));
            return convertView;
        }

        File iconFile(String url) {
            // The same URL always maps to the same file, which is how loadImageLocal finds what
            // loadImageRemote saved.
            return new File(new File(mContext.getCacheDir(), "banner_icons"), DigestUtils.md5Hex(url));
        }

        @Override
        protected Bitmap loadImageLocal(String key, String url, Void extra) {
            File file = iconFile(url);
            // Gives null when the icon has not been downloaded yet, or when the file cannot be
            // decoded.
            return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        }

        @Override
        protected Bitmap loadImageRemote(String key, String url, Void extra) {
            File file = iconFile(url);
            try {
                // The banner_icons folder may not exist yet; downloadFile is given that folder and
                // the file name separately.
                file.getParentFile().mkdirs();
                // The bitmap is decoded from the saved file only when downloadFile reports
                // success; a false result or an exception gives null.
                if (NetworkUtils.downloadFile(MAX_ICON_BYTES, url, file.getParent(), file.getName(), null, null)) {
                    return BitmapFactory.decodeFile(file.getPath());
                }
            } catch (Exception e) {
                Logger.w(TAG, "icon download failed: " + e);
            }
            return null;
        }
    }
}
