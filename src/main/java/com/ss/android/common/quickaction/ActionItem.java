package com.ss.android.common.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: an id handed back on click, a title and an optional icon.
 */
public class ActionItem {
    private final int mActionId;
    private String mTitle;
    private final Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Shown from the next QuickAction.update() on. */
    public void setTitle(String title) {
        mTitle = title;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
