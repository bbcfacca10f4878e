/*
 * Builds a tab bar from a list of TabEntry: initTab inflates each tab's indicator from
 * tab_indicator, keeps it by tag, and hands the tab to TabManager. TabManager is the TabHost's
 * change listener. On each change it detaches the previous fragment, adds or reattaches the new
 * one, runs the transaction at once, and then calls handleTabSwitch so that ITabFragment pages
 * hear of the switch. The current tab's tag goes into the saved state and is made current again in
 * initTab. Fragments restored by the FragmentManager are found by tag in addTab and detached, so
 * only the current tab's fragment stays attached.
 */
package com.ss.android.common.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ss.android.common.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity with a TabHost whose tabs are fragments: the TabHost only draws the indicators, the
 * TabManager shows the current tab's fragment in realtabcontent and detaches the last one.
 */
public abstract class AbsTabActivity extends AbsFragmentActivity {
    /**
     * Bundle key under which onSaveInstanceState stores the current tab's tag and initTab reads it
     * back.
     */
    static final String KEY_TAB = "tab";

    protected TabHost mTabHost;
    protected TabManager mTabManager;
    /**
     * Indicator views by tab tag, filled only by initTab for getIndicatorView; with a duplicate
     * tag the later view wins.
     */
    private final HashMap<String, View> mIndicators = new HashMap<String, View>();

    /**
     * The tag names the tab in the TabHost, in mIndicators and in the FragmentManager. titleId and
     * iconId fill the indicator. cls and args build the fragment the first time the tab becomes
     * current.
     */
    public static class TabEntry {
        final String tag;
        final int titleId;
        final int iconId;
        final Class<?> cls;
        final Bundle args;

        public TabEntry(String tag, int titleId, int iconId, Class<?> cls, Bundle args) {
            this.tag = tag;
            this.titleId = titleId;
            this.iconId = iconId;
            this.cls = cls;
            this.args = args;
        }
    }

    /**
     * Needs the content view set first (tab_activity: a TabHost with realtabcontent). The tab
     * saved in savedInstanceState becomes current again.
     */
    protected void initTab(Bundle savedInstanceState, ArrayList<TabEntry> tabs) {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById must have setup() called before any tab is added.
        mTabHost.setup();
        // The constructor registers TabManager as the change listener before any tab exists, so
        // the switch to the first tab, made when that tab is added, already reaches onTabChanged.
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (TabEntry entry : tabs) {
            // Inflated against the tab widget for its layout params but not attached; the TabHost
            // adds it through setIndicator.
            View indicator = inflater.inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
            ((TextView) indicator.findViewById(R.id.indicator_title)).setText(entry.titleId);
            ((ImageView) indicator.findViewById(R.id.indicator_icon)).setImageResource(entry.iconId);
            mIndicators.put(entry.tag, indicator);
            mTabManager.addTab(mTabHost.newTabSpec(entry.tag).setIndicator(indicator), entry.cls, entry.args);
        }
        // Without a saved state the first tab, made current when it was added, stays current.
        if (savedInstanceState != null) {
            // Switching here runs onTabChanged, which detaches the first tab's fragment and shows
            // the saved tab's fragment.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString(KEY_TAB));
        }
    }

    protected View getIndicatorView(String tag) {
        return mIndicators.get(tag);
    }

    /**
     * Called after the fragment of tab tag became current; tells the fragments that implement
     * ITabFragment.
     */
    protected void handleTabSwitch(String tag, Fragment current, Fragment last) {
        // last is null on the first switch; instanceof is false for null, so nothing is called.
        if (last instanceof ITabFragment) {
            ((ITabFragment) last).onTabUnSelected();
        }
        if (current instanceof ITabFragment) {
            ((ITabFragment) current).onTabSelected();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mTabHost is still null if initTab never ran, and then no tab is saved.
        if (mTabHost != null) {
            outState.putString(KEY_TAB, mTabHost.getCurrentTabTag());
        }
    }

    /**
     * Inner class rather than static, so onTabChanged can call the activity's handleTabSwitch.
     * mLastTab is the tab whose fragment is attached.
     */
    public class TabManager implements TabHost.OnTabChangeListener {
        private final FragmentActivity mActivity;
        private final TabHost mHost;
        private final int mContainerId;
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        /**
         * Null until the first onTabChanged; getCurrentFragment then returns null.
         */
        private TabInfo mLastTab;

        final class TabInfo {
            final String tag;
            final Class<?> cls;
            final Bundle args;
            /**
             * Created on first selection, or found by tag after a restore; afterwards kept and
             * only detached or attached.
             */
            Fragment fragment;

            TabInfo(String tag, Class<?> cls, Bundle args) {
                this.tag = tag;
                this.cls = cls;
                this.args = args;
            }
        }

        TabManager(FragmentActivity activity, TabHost host, int containerId) {
            mActivity = activity;
            mHost = host;
            mContainerId = containerId;
            mHost.setOnTabChangedListener(this);
        }

        void addTab(TabHost.TabSpec spec, Class<?> cls, Bundle args) {
            final Context context = mActivity;
            // The TabHost's own content stays empty; fragments go to the container.
            spec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return new View(context);
                }
            });
            String tag = spec.getTag();
            TabInfo info = new TabInfo(tag, cls, args);
            // A fragment restored from a saved state is detached until its tab is current.
            info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }
            // The tab is stored here before mHost.addTab because adding the first tab makes it
            // current and calls onTabChanged, which looks the tag up in mTabs.
            mTabs.put(tag, info);
            mHost.addTab(spec);
        }

        public Fragment getCurrentFragment() {
            return mLastTab != null ? mLastTab.fragment : null;
        }

        @Override
        public void onTabChanged(String tabId) {
            TabInfo newTab = mTabs.get(tabId);
            // Re-selecting the current tab returns early: no detach, no reattach, no
            // handleTabSwitch.
            if (mLastTab == newTab) {
                return;
            }
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            Fragment last = null;
            if (mLastTab != null && mLastTab.fragment != null) {
                last = mLastTab.fragment;
                ft.detach(last);
            }
            if (newTab.fragment == null) {
                // Tagged with the tab's tag, so that after the activity is recreated addTab can
                // find it with findFragmentByTag.
                newTab.fragment = Fragment.instantiate(mActivity, newTab.cls.getName(), newTab.args);
                ft.add(mContainerId, newTab.fragment, newTab.tag);
            } else {
                ft.attach(newTab.fragment);
            }
            mLastTab = newTab;
            ft.commit();
            // Runs the commit now, so the fragments passed to handleTabSwitch are already attached
            // or detached.
            mActivity.getSupportFragmentManager().executePendingTransactions();
            // current is the newly shown fragment; last is the one just detached, or null on the
            // first switch.
            handleTabSwitch(tabId, newTab.fragment, last);
        }
    }
}
