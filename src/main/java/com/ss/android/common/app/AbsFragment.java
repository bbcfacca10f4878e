package com.ss.android.common.app;

import android.support.v4.app.Fragment;

/**
 * Fragment that tells whether its view is usable and whether it has been destroyed, so that
 * callbacks arriving late (threads, handlers) can tell.
 */
public abstract class AbsFragment extends Fragment {
    protected boolean mStatusDestroyed = false;

    @Override
    public void onDestroy() {
        mStatusDestroyed = true;
        super.onDestroy();
    }

    public boolean isViewValid() {
        return getView() != null;
    }

    public boolean isDestroyed() {
        return mStatusDestroyed;
    }
}
