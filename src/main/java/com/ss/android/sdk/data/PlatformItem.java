package com.ss.android.sdk.data;

/**
 * A platform the user may post to: its name as the server knows it, its display name, whether the
 * user's account is bound to it (mLogin) and whether the user picked it for this post (mSelected).
 */
public class PlatformItem {
    public final String mName;
    public final int mVerbose;
    public boolean mLogin;
    public boolean mSelected;

    public PlatformItem(String name, int verbose) {
        mName = name;
        mVerbose = verbose;
    }
}
