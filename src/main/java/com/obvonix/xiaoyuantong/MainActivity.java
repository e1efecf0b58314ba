/*
 * Hosts the three tab screens through the LocalActivityManager. showTab starts or reuses a tab's
 * activity and puts its window into the content area. Badge counts come from BadgeTask, which
 * refreshBadges starts on creation and whenever either request object reports refreshed data. Back
 * keys go to the current tab before this screen finishes, and an "ExitApp" broadcast finishes it
 * too.
 */
package com.obvonix.xiaoyuantong;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.RequstHomeWork;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;

/**
 * The main screen: tabs for messages, homework and settings, each an activity shown inside this
 * one, with the unread counts on the server as badges. The selected tab is kept in
 * XiaoYunTongApplication.currentTab.
 */
public class MainActivity extends ActivityGroup {

	/**
	 * The three arrays run in parallel: index i gives a tab's activity, label and icon, and the
	 * same index picks its badge in BadgeTask.
	 */
	private static final Class<?>[] TABS = { MessagesActivity.class, HomeWorkActivity.class, SettingsActivity.class };
	private static final int[] TAB_LABELS = { R.string.message, R.string.home_work, R.string.setting };
	private static final int[] TAB_ICONS = { R.drawable.icon_tab_message, R.drawable.icon_tab_homework,
			R.drawable.icon_tab_setting };

	private XiaoYunTongApplication mApplication;
	private UserInfo mUserInfo;
	private RequstMessage mRequstMessage;
	private RequstHomeWork mRequstHomeWork;
	private ViewGroup mTabContent;
	private ViewGroup mTabs;
	private BadgeTask mBadgeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mApplication = (XiaoYunTongApplication) getApplication();
		mUserInfo = mApplication.userInfo;
		// No user is set until LoginActivity succeeds. Here the screen returns before any field
		// below is set, which onDestroy detects through mRequstMessage.
		if (mUserInfo == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		mRequstMessage = new RequstMessage(this, mUserInfo.id);
		mRequstHomeWork = new RequstHomeWork(this, mUserInfo.id);

		mTabContent = (ViewGroup) findViewById(android.R.id.tabcontent);
		mTabs = (ViewGroup) findViewById(android.R.id.tabs);
		for (int i = 0; i < TABS.length; i++) {
			View tab = LayoutInflater.from(this).inflate(R.layout.tab_item, mTabs, false);
			((TextView) tab.findViewById(R.id.title)).setText(TAB_LABELS[i]);
			((ImageView) tab.findViewById(R.id.icon)).setImageResource(TAB_ICONS[i]);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
			mTabs.addView(tab);
		}
		// Reopens the tab that was selected last.
		showTab(mApplication.currentTab);

		mRequstMessage.setOnDataRefreshLisener(new RequstMessage.OnDataRefreshListener() {
			@Override
			public void onDataRefreshed(IMessage.MessageType messageType) {
				refreshBadges();
			}
		});
		mRequstHomeWork.setOnDataRefreshLisener(new RequstHomeWork.OnDataHomeWorkRefreshListener() {
			@Override
			public void onDataRefreshed(IMessage.MessageType messageType) {
				refreshBadges();
			}
		});
		refreshBadges();
		// The settings' exit closes this screen too, as it does the screens of the tabs.
		registerReceiver(mExitReceiver, new IntentFilter("ExitApp"));
	}

	private final BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Shows the tab's activity, started the first time and kept afterwards.
	 */
	private void showTab(int index) {
		mApplication.currentTab = index;
		// The id is the class's simple name, which getCurrentTab uses to find the same activity.
		View content = getLocalActivityManager().startActivity(TABS[index].getSimpleName(),
				new Intent(this, TABS[index])).getDecorView();
		mTabContent.removeAllViews();
		mTabContent.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < mTabs.getChildCount(); i++) {
			mTabs.getChildAt(i).setSelected(i == index);
		}
	}

	public Activity getCurrentTab() {
		return getLocalActivityManager().getActivity(TABS[mApplication.currentTab].getSimpleName());
	}

	@Override
	protected void onDestroy() {
		// These exist only when onCreate got past the login check, so there are listeners and a
		// receiver to undo.
		if (mRequstMessage != null) {
			mRequstMessage.setOnDataRefreshLisener(null);
			mRequstHomeWork.setOnDataRefreshLisener(null);
			unregisterReceiver(mExitReceiver);
		}
		super.onDestroy();
	}

	/**
	 * The Back key goes to the current tab first; the app is left only when the tab lets it go.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only key-up acts, but key-down is consumed as well, so one press leads to one check.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Activity current = getCurrentTab();
				// A tab that is not a BaseActivity lets Back finish at once; otherwise
				// onBackKeyPressed returns false when it only closed something.
				if (!(current instanceof BaseActivity) || ((BaseActivity) current).onBackKeyPressed()) {
					finish();
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Asks the server for the unread counts, from any thread; one request runs at a time.
	 */
	private void refreshBadges() {
		// mBadgeTask is read and written only on the main thread, here and in onPostExecute, so
		// the null check needs no lock; a refresh asked for while one runs is dropped, not queued.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBadgeTask == null && !isFinishing()) {
					mBadgeTask = new BadgeTask();
					mBadgeTask.execute();
				}
			}
		});
	}

	private class BadgeTask extends AsyncTask<Void, Void, int[]> {
		@Override
		protected int[] doInBackground(Void... params) {
			// A failed request counts as 0, which hides that part of the badge; for example, 3
			// unread notices and 2 unread leave messages give a message badge of 5.
			int messages = total(mRequstMessage.requestUnreadCampusNoticeCountOnServer(mUserInfo))
					+ total(mRequstMessage.requestUnreadLeaveMessageCountOnServer(mUserInfo));
			return new int[] { messages, total(mRequstHomeWork.requestUnreadHomeWorkCountOnServer(mUserInfo)) };
		}

		private int total(ResponseMessage response) {
			return response.code == ResponseMessage.RESULT_TAG_SUCCESS ? response.total : 0;
		}

		@Override
		protected void onPostExecute(int[] counts) {
			mBadgeTask = null;
			// counts has two entries, so only the message and homework tabs get badges.
			for (int i = 0; i < counts.length; i++) {
				TextView badge = (TextView) mTabs.getChildAt(i).findViewById(R.id.badge);
				badge.setText(String.valueOf(counts[i]));
				badge.setVisibility(counts[i] > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
}
