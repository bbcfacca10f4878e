/*
 * Base activity that tracks whether it is in the foreground or destroyed, and passes its resume,
 * pause, stop and destroy callbacks on to registered LifeCycleMonitor objects. Each callback first
 * calls the framework's super method and then updates the status flags. For resume and pause it
 * then notifies MobClickCombiner (when enableMobClick allows) and the global activity hook from
 * AppHooks. Last, it walks the monitor container. Creation can also run the AppHooks init hook.
 */
package com.ss.android.common.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ss.android.common.lib.MobClickCombiner;
import com.ss.android.common.util.WeakListenerContainer;

public abstract class AbsFragmentActivity extends FragmentActivity {

    /**
     * True from onResume until the next onPause or onStop; read through isActive.
     */
    protected boolean mStatusActive;
    /**
     * Set once in onDestroy and never cleared; the isDestroyed override returns this flag instead
     * of the framework's own state.
     */
    protected boolean mStatusDestroyed;
    
    /**
     * Monitors such as icon adapters register here; every lifecycle callback below walks this
     * container, so a monitor sees resume, pause, stop and destroy in the activity's own order.
     */
    private WeakListenerContainer<LifeCycleMonitor> mMonitors;
    
    public AbsFragmentActivity() {
        super();
        mStatusActive = false;
        mStatusDestroyed = false;
        
        mMonitors = new WeakListenerContainer<LifeCycleMonitor>();
    }
    
    public void registerLifeCycleMonitor(LifeCycleMonitor monitor) {
        mMonitors.addListener(monitor);
    }
    
    public void unregisterLifeCycleMonitor(LifeCycleMonitor monitor) {
        mMonitors.removeListener(monitor);
    }
    
    /**
     * Subclasses return false to skip the MobClickCombiner calls in onCreate, onResume and
     * onPause.
     */
    protected boolean enableMobClick() {
        return true;
    }
    
    /**
     * Subclasses return false to skip the init hook in onCreate; the hook runs only when AppHooks
     * also has one set.
     */
    protected boolean enableInitHook() {
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (enableMobClick()) {
            MobClickCombiner.onError(this);
        }
        // The hook is looked up on each creation, so a hook installed later still applies to
        // activities created after that.
        AppHooks.InitHook hook = AppHooks.getInitHook();
        if (hook != null && enableInitHook()) {
            hook.tryInit(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mStatusActive = true;
        
        if (enableMobClick()) {
            MobClickCombiner.onResume(this);
        }
        
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityHook();
        if (hook != null) {
            hook.onActivityResumed(this);
        }
        
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                monitor.onResume();
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Cleared here as well as in onPause, so isActive reads false after a stop even without a
        // preceding pause callback.
        mStatusActive = false;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                monitor.onStop();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mStatusActive = false;

        if (enableMobClick()) {
            MobClickCombiner.onPause(this);
        }
        
        AppHooks.ActivityLifeCycleHook hook = AppHooks.getActivityHook();
        if (hook != null) {
            hook.onActivityPaused(this);
        }
        
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                monitor.onPause();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        mStatusDestroyed = true;
        if (!mMonitors.isEmpty()) {
            for (LifeCycleMonitor monitor : mMonitors) {
                monitor.onDestroy();
            }
        }
    }
    
    public boolean isActive() {
        return mStatusActive;
    }
    
    @Override
    public boolean isDestroyed() {
        return mStatusDestroyed;
    }
}
