package com.ss.android.newmedia.thread;

import com.ss.android.newmedia.data.Banner;

import java.util.List;

public interface RecommendListener {
    /**
     * jsonStr is the answer's data object as text (banners and tags), so callers can tell a
     * changed answer from one already seen.
     */
    public void onBannerReceived(boolean successful, String jsonStr, List<Banner> data);
}
