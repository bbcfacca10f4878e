package com.ss.android.newmedia.app;

/**
 * A screen that shows a short message with an optional icon (0 for none).
 */
public interface IToast {
    public void showToast(int icon, int textId);
}
