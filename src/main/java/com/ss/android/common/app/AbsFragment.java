package com.ss.android.common.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment that tracks whether its view is usable and whether it has been destroyed, so that
 * callbacks arriving late (threads, handlers) can tell.
 */
public abstract class AbsFragment extends Fragment {
    protected boolean mStatusViewValid = false;
    protected boolean mStatusDestroyed = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mStatusViewValid = true;
    }

    @Override
    public void onDestroyView() {
        mStatusViewValid = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mStatusDestroyed = true;
        super.onDestroy();
    }

    public boolean isViewValid() {
        return mStatusViewValid && getView() != null;
    }

    public boolean isDestroyed() {
        return mStatusDestroyed;
    }
}
