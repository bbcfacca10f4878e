/*
 * Builds a four-tab main screen (recent, hot, favorites, more) for the single tag held in
 * SingleAppData, giving each list tab its own Bundle of tag, list type and URL header. onCreate
 * also starts a recommendation fetch and a repeating query for the recent tab's badge number, and
 * both report back through the listener callbacks onBannerReceived and onNumberObtained. The badge
 * query loops on its own: queryNumber arms a timer task, the task starts a NumberQueryThread, and
 * onNumberObtained schedules the next run 5 minutes later on success or 30 seconds later on
 * failure. The flag mQueryNumberResultTaken ties each answer to the task that asked for it.
 */
package com.ss.android.gallery.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.app.AbsTabActivity;
import com.ss.android.common.lib.AsyncMobClickTask;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.gallery.base.AppData;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.MainHelper;
import com.ss.android.gallery.base.R;
import com.ss.android.gallery.base.SingleAppData;
import com.ss.android.gallery.base.data.Picture;
import com.ss.android.gallery.base.db.PictureDBManager;
import com.ss.android.gallery.base.thread.GalleryQueryThread;
import com.ss.android.newmedia.data.Banner;
import com.ss.android.newmedia.recommend.ShowRecommendListener;
import com.ss.android.newmedia.thread.NumberQueryHandler;
import com.ss.android.newmedia.thread.NumberQueryListener;
import com.ss.android.newmedia.thread.NumberQueryThread;
import com.ss.android.newmedia.thread.RecommendHandler;
import com.ss.android.newmedia.thread.RecommendListener;
import com.ss.android.newmedia.thread.RecommendThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MainTabActivity extends AbsTabActivity implements RecommendListener, ShowRecommendListener,
		NumberQueryListener, AppData.OnPullToRefreshListener {

	private static final String TAG = "MainTabActivity";
	/**
	 * Tag read from SingleAppData in onCreate and shared by every tab's arguments.
	 */
	String mTag;
	/**
	 * Replaced in onCreate by RecommendThread.getScreenType, so this value stands only until then.
	 */
	protected String mScreenType = "android_hdpi";
	protected SingleAppData mAppData;
	static final String TAB_FAVOR = "favor";
	protected static final String TAB_HOT = "hot";
	static final String TAB_MORE = "more";
	protected static final String TAB_RECENT = "recent";
	NumberQueryHandler mNumberQueryHandler;
	Timer mQueryNumberTimer;
	QueryNumberTimerTask mQueryNumberTimerTask;
	MainHelper mMainHelper;

	/**
	 * Runs on the Timer's background thread and only starts the query thread, so the network work
	 * never blocks the timer.
	 */
	class QueryNumberTimerTask extends TimerTask {

		@Override
		public void run() {
			// Marks that this query really ran, so onNumberObtained will accept its answer; a
			// later queryNumber call clears the flag, and an answer that comes in after a
			// reschedule is dropped.
			mQueryNumberResultTaken = true;
			String paramTimestamp = mAppData.getTimestampOfTags();
			Thread thread = new NumberQueryThread(mNumberQueryHandler, paramTimestamp);
			thread.start();
			Logger.v(TAG, "start querying indicator number");
		}

	}

	/**
	 * Subclasses can override the more, recent and hot fragment classes; the favorites tab always
	 * uses TabFavorFragment.
	 */
	protected Class<? extends AbsFragment> getMoreClass() {
		return TabMoreFragment.class;
	}

	protected Class<? extends AbsFragment> getRecentClass() {
		return TabRecentFragment.class;
	}

	protected Class<? extends AbsFragment> getHotClass() {
		return TabHotFragment.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tab_activity);

		mAppData = SingleAppData.inst();
		mTag = mAppData.getSingleTag();

		mScreenType = RecommendThread.getScreenType(this);

		ArrayList<TabEntry> tabs = new ArrayList<TabEntry>();

		// Each tab gets a new Bundle instead of the same one reused, so a later tab's keys such as
		// hot_type never leak into an earlier tab's arguments.
		Bundle args = new Bundle();
		args.putString("tag", mTag);
		args.putInt("list_type", Constants.LIST_RECENT);
		String urlheader = GalleryQueryThread.getRecentUrl(mTag);
		args.putString("url_header", urlheader);
		tabs.add(new TabEntry(TAB_RECENT, R.string.main_tab_recent, R.drawable.ic_tab_recent, getRecentClass(), args));

		args = new Bundle();
		args.putString("tag", mTag);
		args.putInt("list_type", Constants.LIST_HOT);
		args.putInt("hot_type", Constants.HOT_WEEK);
		urlheader = GalleryQueryThread.getHotUrl(mTag);
		args.putString("url_header", urlheader);
		tabs.add(new TabEntry(TAB_HOT, R.string.main_tab_hot, R.drawable.ic_tab_hot, getHotClass(), args));

		args = new Bundle();
		args.putString("tag", mTag);
		args.putInt("list_type", Constants.LIST_FAVOR);
		tabs.add(new TabEntry(TAB_FAVOR, R.string.main_tab_favor, R.drawable.ic_tab_favor, TabFavorFragment.class,
				args));

		// The more tab is given no arguments (null).
		tabs.add(new TabEntry(TAB_MORE, R.string.main_tab_more, R.drawable.ic_tab_more, getMoreClass(), null));

		initTab(savedInstanceState, tabs);

		View view = getIndicatorView(TAB_RECENT);
		// Tapping the recent indicator while that tab is already shown refreshes its list as a
		// pull-to-refresh would and logs the event; from any other tab the tap just switches to
		// recent.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mTabHost.getCurrentTabTag().equals(TAB_RECENT)) {
					Fragment f = mTabManager.getCurrentFragment();
					if (f instanceof GalleryListFragment) {
						GalleryListFragment fragment = (GalleryListFragment) f;
						if (fragment.isViewValid()) {
							fragment.onPullRefresh();
						}
					}
					AsyncMobClickTask.onEvent(MainTabActivity.this, "new_tab", "click_tab_refresh");
				} else {
					mTabHost.setCurrentTabByTag(TAB_RECENT);
				}
			}
		});

		String app_name = mAppData.getAppContext().getAppName();
		// Fetches the recommendation banners off the UI thread; the handler is built on this
		// activity, which implements RecommendListener and receives them in onBannerReceived.
		Thread thread = new RecommendThread(new RecommendHandler(this), app_name, mScreenType);
		thread.start();

		mMainHelper = new MainHelper(this);
		mMainHelper.onCreate();

		// Paired with removeOnPullToRefreshListener in onDestroy.
		mAppData.addOnPullToRefreshListener(this);

		// 第一次query number延迟2s
		queryNumber(2000);

		// When offline at startup, and the database holds at least one cached picture for this
		// tag, the local-cache screen opens and a toast explains why.
		if (!NetworkUtils.isNetworkAvailable(this)) {
			PictureDBManager dbmanager = PictureDBManager.getInstance(this);
			List<Picture> list = dbmanager.queryByTag(mAppData.getSingleTag(), 1, Constants.LIST_LOCAL_CACHE, Constants.HOT_NONE);
			if (list != null && list.size() > 0) {
				startLocalCache(Constants.HOT_NONE);
				UIUtils.displayToast(this, R.string.tip_for_starting_local_cache_at_startup);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// re-trigger onTabChanged when the current fragment is missing or detached
		try {
			Fragment f = mTabManager.getCurrentFragment();
			// A missing or detached current fragment is recovered by switching to another tab and
			// back, which runs onTabChanged again. The other tab is more, or recent when the
			// current tab is more, so the two switches never target the same tag. Any exception
			// during this recovery is ignored.
			if (f == null || f.isDetached()) {
				String current = mTabHost.getCurrentTabTag();
				if (current != null) {
					Logger.v("EssayTab", "try to trigger onTabChanged " + current);
					String other = TAB_MORE;
					if (current.equals(other)) {
						other = TAB_RECENT;
					}
					mTabHost.setCurrentTabByTag(other);
					mTabHost.setCurrentTabByTag(current);
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mAppData.removeOnPullToRefreshListener(this);
		// Cancelling the timer drops any pending badge query; a thread that has already started
		// may still answer, which onNumberObtained handles by checking isDestroyed().
		if (mQueryNumberTimer != null) {
			mQueryNumberTimer.cancel();
		}

		if (mMainHelper != null) {
			mMainHelper.onDestroy();
		}
	}

	@Override
	public void onBackPressed() {
		// When a MainHelper exists it handles back presses entirely and super is not called.
		if (mMainHelper != null) {
			mMainHelper.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void handleTabSwitch(String tag, Fragment current, Fragment last) {
		super.handleTabSwitch(tag, current, last);

		if (TAB_RECENT.equals(tag)) {
			AsyncMobClickTask.onEvent(this, "new_tab", "enter");
		} else if (TAB_HOT.equals(tag)) {
			AsyncMobClickTask.onEvent(this, "hot_tab", "enter");
		} else if (TAB_FAVOR.equals(tag)) {
			AsyncMobClickTask.onEvent(this, "favorite_tab", "enter");
		} else if (TAB_MORE.equals(tag)) {
			AsyncMobClickTask.onEvent(this, "more_tab", "enter");
		}

		// Leaving a settings tab such as TabMoreFragment calls trySaveSetting on it, so its
		// changes are stored once the user switches away.
		if (last instanceof BaseSettingFragment) {
			BaseSettingFragment fragment = (BaseSettingFragment) last;
			fragment.trySaveSetting();
		}
	}

	@Override
	public void onBannerReceived(boolean successful, String jsonStr, List<Banner> data) {
		// Failed or empty results are ignored. The raw JSON is compared, ignoring case, with the
		// last stored string, and the new-recommendation flag is set and listeners notified only
		// when it differs, so the same response twice raises the flag only once.
		if (!successful || data == null || data.size() <= 0)
			return;
		String lastRecommendStr = mAppData.getLastRecommendStr();
		if (lastRecommendStr == null || !lastRecommendStr.equalsIgnoreCase(jsonStr)) {
			mAppData.setLastRecommendStr(jsonStr);
			mAppData.setHasNewRecommend(true);
			mAppData.notifyRecommendChangeListeners();
		}
	}

	@Override
	public void onPullToRefreshed(int listType, int hoteType) {
		// Only a refresh of the recent list clears its badge; the hot type argument plays no part.
		if (!isDestroyed() && listType == Constants.LIST_RECENT) {
			clearRecentIndicatorNumber();
		}
	}

	void clearRecentIndicatorNumber() {
		// Setting the number to 0 hides the badge, and the query loop restarts with a 5-minute
		// (300000 ms) delay, cancelling any pending query.
		updateIndicatorNumber(TAB_RECENT, 0);
		queryNumber(300000L);
	}

	public void updateIndicatorNumber(String tag, int number) {
		View view = getIndicatorView(tag);
		if (null != view) {
			view = view.findViewById(R.id.indicator_number);
			if (null != view && view instanceof TextView) {
				TextView numberView = (TextView) view;
				// Numbers above 99 are capped, so 150 shows as "99"; zero or negative hides the
				// badge and clears its text.
				if (number > 0) {
					if (number > 99) {
						number = 99;
					}
					numberView.setVisibility(View.VISIBLE);
					numberView.setText(String.valueOf(number));
				} else {
					numberView.setVisibility(View.GONE);
					numberView.setText("");
				}
			}
		}
	}

	boolean mQueryNumberResultTaken = false;

	public void queryNumber(long delay) {
		// Clearing the flag first means an answer from a query that already started is ignored
		// unless a newer task runs and sets it again.
		mQueryNumberResultTaken = false;
		if (mNumberQueryHandler == null)
			mNumberQueryHandler = new NumberQueryHandler(this);
		if (mQueryNumberTimer == null)
			mQueryNumberTimer = new Timer(true);
		// Only one query stays pending: the old task is cancelled and a new TimerTask is built,
		// because a TimerTask can be scheduled only once.
		if (mQueryNumberTimerTask != null)
			mQueryNumberTimerTask.cancel();
		mQueryNumberTimerTask = new QueryNumberTimerTask();
		mQueryNumberTimer.schedule(mQueryNumberTimerTask, delay);
		Logger.v(TAG, "schedule querying indicator number thread in " + delay + " millis");
	}

	@Override
	public void onNumberObtained(boolean successful, int hours, int number, String[] tags, int[] updateNumbers) {
		if (!isDestroyed() && mQueryNumberResultTaken) {
			if (successful) {
				// Only the first entry of updateNumbers drives the recent badge.
				if (updateNumbers != null && updateNumbers.length > 0) {
					Logger.v(TAG, "update indicator number: " + updateNumbers[0]);
					updateIndicatorNumber(TAB_RECENT, updateNumbers[0]);
				}
				queryNumber(300000L);
			} else {
				queryNumber(30000); // 30 seconds later
			}
		}
	}

	/**
	 * Subclasses can choose which activity shows the local cache.
	 */
	protected Class<? extends Activity> getActivityClsForLocalCache() {
		return FlowActivity.class;
	}

	protected void startLocalCache(int hotType) {
		Intent intent = new Intent(this, getActivityClsForLocalCache());
		Bundle bundle = new Bundle();
		// The local-cache list always uses LIST_LOCAL_CACHE, the current single tag and the given
		// hot type.
		bundle.putInt("list_type", Constants.LIST_LOCAL_CACHE);
		bundle.putString("title", getString(R.string.title_local_cache));
		bundle.putInt("hot_type", hotType);
		bundle.putString("tag", mAppData.getSingleTag());
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
