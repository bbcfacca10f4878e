package com.ss.android.sdk;

import android.content.Context;

/**
 * An item that can be shown, commented, shared and favored through the spipe server.
 */
public interface ISpipeItem {

    SpipeCore.ItemType getItemType();

    long getId();

    String getTag();

    /**
     * Id followed by tag, for example id 42 and tag "a" give "42a".
     */
    String getItemKey();

    /**
     * The url the server knows the item by (its share page).
     */
    String getDataUrl();

    /**
     * Text the comment dialog starts with.
     */
    String getDefaultComment(Context context);

    /**
     * Text sent by the one-click share.
     */
    String getQuickShareContent(Context context);
}
