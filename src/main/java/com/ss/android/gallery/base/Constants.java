/*
 * Constants shared by the gallery lists: tag names, item limits, list and hot type codes, bundle
 * keys and extra codes. AppData uses the list and hot type codes to pick its cache key prefixes
 * and DOWNLOAD_IN_BACKGROUND_COUNT to bound the background download number, while isAllHot tells
 * the all-tags hot variants apart from the per-tag ones.
 */
package com.ss.android.gallery.base;

import com.ss.android.newmedia.AbsConstants;

/**
 * 一般用于列表显示的常量都可以放在这里，全局的ArrayList之类的则放到AppData中
 *
 */
public class Constants extends AbsConstants {

    public static final String TAG_ALL = "__all__";

    public static final String TAG_PPMM = "ppmm";
    public static final String TAG_GIF = "gif";
    public static final String TAG_CAR = "car";
    public static final String TAG_HEAVY = "heavy";
    public static final String TAG_COMIC = "comic";
    public static final String TAG_MENG = "meng";
    public static final String TAG_PHOTOGRAPHY = "photography";
    public static final String TAG_HOME = "home";
    public static final String TAG_STREET = "street";
    public static final String TAG_FOOD = "food";
    public static final String TAG_DESIGN = "design";
    public static final String TAG_SEXY = "sexy";
    public static final String TAG_CLOTH = "cloth";
    public static final String TAG_WONDER = "wonder";

    /**
     * 离线缓存的条目上限
     */
    public static final int OFFLINE_COUNT = 200;

    /**
     * 本地缓存的条目上限
     */
    public static final int LOCAL_CACHE_COUNT = 300;

    /**
     * QUERY_COUNT_FOR_HOT is the larger count used for hot lists, against 20 for ordinary queries.
     */
    public static final int QUERY_COUNT = 20;
    public static final int QUERY_COUNT_FOR_HOT = 300;
    public static final int QUERY_THRESHOLD = 6;

    /**
     * Each list type selects its own cache key prefix in AppData.buildDataKey; a new type needs a
     * matching prefix there or its lists cannot be cached.
     */
    public static final int LIST_RECENT = 1;
    public static final int LIST_HOT = 2;
    public static final int LIST_FAVOR = 3;
    public static final int LIST_FEED = 4;

    public static final int LIST_LOCAL_CACHE = 5;

    /**
     * HOT_NONE matches no case in AppData.buildDataKey, so a LIST_HOT request with it gets no
     * cache key.
     */
    public static final int HOT_NONE = -1;
    public static final int HOT_HISTORY = 1;
    public static final int HOT_WEEK = 2;
    public static final int HOT_MONTH = 3;
    public static final int HOT_ALL_HISTORY = 4;
    public static final int HOT_ALL_WEEK = 5;
    public static final int HOT_ALL_MONTH = 6;

    public static final String BUNDLE_TAG = "tag";
    public static final String BUNDLE_LIST_TYPE = "list_type";
    public static final String BUNDLE_HOT_TYPE = "hot_type";
    public static final String BUNDLE_INDEX = "index";
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_JUMP_TAG = "jump_tag";
    public static final String BUNDLE_URL_HEADER = "url_header";
    public static final String BUNDLE_HOT_URL_HEADER = "hot_url_header";
    public static final String BUNDLE_IS_GIF = "is_gif";
    public static final String BUNDLE_OFFSET = "offset";
    public static final String BUNDLE_IS_FROM_FAVORITE = "is_favorite";

    public static final String BUNDLE_SHOW_BACK = "show_back";

    public static final int EXTRA_DIB = 0x101;
    public static final int EXTRA_GET_COVER = 0x102;

    /**
     * AppData.getDownloadNumber uses 3 times this value as the default and 5 times as the ceiling.
     */
    public static final int DOWNLOAD_IN_BACKGROUND_COUNT = 20;
    public static final String BUNDLE_FROM_DOWNLOAD = "from_download";

    /**
     * Depends on HOT_ALL_HISTORY, HOT_ALL_WEEK and HOT_ALL_MONTH being the contiguous codes 4 to
     * 6; inserting another code in that range would count it as an all-tags type.
     */
    public static boolean isAllHot(int hotType) {
        return ((hotType >= HOT_ALL_HISTORY) && (hotType <= HOT_ALL_MONTH));
    }
}
