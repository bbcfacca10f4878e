package com.ss.android.common.load;

import com.ss.android.common.app.AbsFragmentActivity;
import com.ss.android.common.app.LifeCycleMonitor;

/**
 * Activity whose monitors are AbsFragmentActivity's LifeCycleMonitor objects: addLifeCycleMonitor
 * registers them in the same weak list, so they get resume, pause, stop and destroy from there.
 */
public abstract class LoadingActivity extends AbsFragmentActivity {

    public interface LifeCycleMoniter extends LifeCycleMonitor {
    }

    public void addLifeCycleMonitor(LifeCycleMoniter monitor) {
        registerLifeCycleMonitor(monitor);
    }
}
