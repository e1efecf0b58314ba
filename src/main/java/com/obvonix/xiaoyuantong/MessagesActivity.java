/*
 * Shows one scrolling list that merges campus notices, leave messages and attendance records for
 * the logged-in user, and keeps it in step with the server. requestMsg starts a GetMessagesTask.
 * The task fetches each kind of data in the background, as far as the user's permissions allow:
 * notices and leave messages go to their DAOs, and attendance goes straight into mMessageList.
 * onPostExecute then calls updateMessageList, which reloads mMessageList and redraws the adapter.
 * A Timer posts AUTO_REFRESH to mHandler every two minutes for a silent full fetch, and a
 * LocalService broadcast also triggers a reload. The send and search float views share the title
 * bar's left and right buttons, whose tags hold the float view currently shown.
 */
package com.obvonix.xiaoyuantong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.dao.CampusNoticeDao;
import com.obvonix.xiaoyuantong.dao.LeaveMessageDao;
import com.obvonix.xiaoyuantong.model.AttendanceInfo;
import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.MessageList;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.PermissionUserInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;
import com.obvonix.xiaoyuantong.view.FloatView;
import com.obvonix.xiaoyuantong.view.IFloatView;
import com.obvonix.xiaoyuantong.view.SearchMessageFloatView;
import com.obvonix.xiaoyuantong.view.SendLeaveMessageFloatView;
import com.obvonix.xiaoyuantong.view.SendNoticeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Uses mLeftButton, mRightButton, mIsDevMode, showToast, initTitleBar, showLeftAndRightButton and
 * handleResponseError without declaring them, so they come from BaseActivity.
 */
public class MessagesActivity extends BaseActivity {
	public static final String TAG = "MessagesActivity";
	/**
	 * Passed to mMessageList.refreshListDataByCount on every redraw of the list.
	 */
	private static final int MAX_ITEM = 100;
	/**
	 * Codes 0 to 2 are posted from the background fetch when a request fails, and are only logged
	 * while the activity is not paused; code 3 ends a pull-to-refresh gesture.
	 */
	private static final int MSG_REQUEST_MESSAGE_FAILED = 0;
	private static final int MSG_REQUEST_NOTICE_FAILED = 1;
	private static final int MSG_REQUEST_ATT_FAILED = 2;
	private static final int CANCLE_REFRESH = 3;
	/**
	 * Set after the first full fetch starts LocalService and never cleared, so the service is
	 * started at most once per activity instance.
	 */
	private boolean mIsHistoryGetSeviceStarted = false;
	/**
	 * Static, so it is shared by every instance; each onCreate reassigns it from the application's
	 * userInfo.
	 */
	private static UserInfo mCurrentUserInfo;
	/**
	 * Set only for parents; onResume compares it with the current default child to detect a
	 * switch.
	 */
	private String mCurrentChildId;
	private CampusNoticeAdapter mCampusNoticeAdapter;
	PullToRefreshListView mPullToRefreshListView;
	ListView mCampusNoticeListView;
	private View mEmptyView;
	/**
	 * Non-null while a fetch is in flight and cleared in onPostExecute; AUTO_REFRESH skips its
	 * fetch while it is non-null.
	 */
	public GetMessagesTask mGetMessagesTask;
	private ImageView loadingImageView;
	private AnimationDrawable loadingAnimation;
	/**
	 * True between onPause and onResume; the handler only logs request failures when this is
	 * false.
	 */
	protected boolean mIsPause;
	/**
	 * True while a refresh started from the pull gesture is running, which tells updateMessageList
	 * to complete the gesture instead of stopping the loading animation.
	 */
	private boolean isFooterRefresh;
	private PopupWindow mPopupMenu;
	private IFloatView mSendNoticeView;
	private IFloatView mSendMessageView;
	private IFloatView mSearchMessageView;
	/**
	 * Created lazily by initLeftAndRightButton and shared by every float view; each handler finds
	 * its target through the clicked button's tag.
	 */
	private View.OnClickListener mSendNoticeClicked;
	private View.OnClickListener mCancelSendNoticeClicked;
	private XiaoYunTongApplication mXiaoYunTongApplication;
	private RequstMessage mRequstMessage;
	private MessageList mMessageList;

	/**
	 * Selects which requests GetMessagesTask makes; the task sets NONE once it finishes.
	 */
	private enum RefreshType {
		NONE, MESSAGE, NOTICE, ALL
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_messages);
		mXiaoYunTongApplication = (XiaoYunTongApplication) getApplication();
		mCurrentUserInfo = mXiaoYunTongApplication.userInfo;
		mRequstMessage = new RequstMessage(this, mCurrentUserInfo.id);
		// CampusNoticeAdapter takes an ArrayList<IMessage>, so this list is the adapter's backing
		// data, and changes show after notifyDataSetChanged.
		mMessageList = new MessageList(this, mCurrentUserInfo);
		mEmptyView = this.findViewById(R.id.empty);
		mPullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.campus_notie_list);
		mCampusNoticeAdapter = new CampusNoticeAdapter(this, mMessageList);
		loadingImageView = (ImageView) this.findViewById(R.id.loading_message_image);
		loadingImageView.setBackgroundResource(R.drawable.loading_howework_animation);
		// The cast needs the background just set to inflate as an AnimationDrawable; the running
		// state of this animation later decides whether the empty view may show.
		loadingAnimation = (AnimationDrawable) loadingImageView.getBackground();
		initListView();
		// First full fetch, non-silent, so the loading animation shows until updateMessageList
		// stops it.
		requestMsg(RefreshType.ALL);

		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			mCurrentChildId = ((ParentInfo) (mCurrentUserInfo)).defalutChild.id;
		}

		initAddAndSearchButton();
		initPopupMenu();

		// When the user has none of the four permissions, the empty view shows permission_denied;
		// this cast needs R.id.empty to be a TextView.
		if (!mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_DETAILS_ID)
				&& !mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_NUNORMAL_ID)
				&& !mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)
				&& !mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)) {
			((TextView) mEmptyView).setText(R.string.permission_denied);
		}
		
		// Registered here and unregistered in onDestroy, so MESSAGE_UPDATED broadcasts are handled
		// while the activity is paused too.
		IntentFilter filter = new IntentFilter();
        filter.addAction(LocalService.MESSAGE_UPDATED);
        registerReceiver(receiver, filter);
	}

	/**
	 * Called from onPostExecute after each ALL fetch; the flag and the isFinishing check keep it
	 * from starting the service again or after the activity is closing.
	 */
	private void startHistoryGetService() {
		if (!mIsHistoryGetSeviceStarted && !isFinishing()) {
			Intent intent = new Intent(this, LocalService.class);
			this.startService(intent);
			mIsHistoryGetSeviceStarted = true;
		}
	}

	/**
	 * Stops the service only if this instance started it.
	 */
	private void stopHistoryGetService() {
		if (mIsHistoryGetSeviceStarted) {
			Intent intent = new Intent(this, LocalService.class);
			this.stopService(intent);
		}
	}

	private void initPopupMenu() {
		View v = LayoutInflater.from(this).inflate(R.layout.popup_message_menu, null);
		// The last argument makes the popup focusable; with a background drawable and outside
		// touch enabled, a tap outside it dismisses it.
		mPopupMenu = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupMenu.setFocusable(true);
		mPopupMenu.setBackgroundDrawable(new BitmapDrawable());
		mPopupMenu.setOutsideTouchable(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws the rows when the activity becomes visible again, for example after a detail
		// screen marked an item read.
		if (mMessageList.size() > 0) {
			mCampusNoticeAdapter.notifyDataSetChanged();
		}
	}

	private static final int AUTO_REFRESH = 4;
	/**
	 * 2 * 60 * 1000 = 120000 ms, so a silent refresh is posted every two minutes.
	 */
	private static final int AUTO_REFRESH_PERIOD = 2 * 60 * 1000;
	/**
	 * True while a send float view is open (set by showFloatView); showAddAndSearchButton and
	 * hideAllFloatViews clear it.
	 */
	private boolean mPauseAutoRefresh = false;

	@Override
	public void onResume() {
		super.onResume();
		mIsPause = false;

		// For a parent whose default child changed while away, the list is cleared, request state
		// is reset, a full fetch starts, and only then is the new child id stored.
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT
				&& !((ParentInfo) (mCurrentUserInfo)).defalutChild.id.equals(mCurrentChildId)) {
			mMessageList.onChildChanged();
			mCampusNoticeAdapter.notifyDataSetChanged();
			Log.i(TAG, "child changed, last:" + mCurrentChildId + ", current:"
					+ ((ParentInfo) (mCurrentUserInfo)).defalutChild.id);
			// Receives the previous child id, because mCurrentChildId is updated only after this
			// call.
			mRequstMessage.reset(mCurrentChildId);
			requestMsg(RefreshType.ALL);
			mCurrentChildId = ((ParentInfo) (mCurrentUserInfo)).defalutChild.id;
			if (!mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_DETAILS_ID)
					&& !mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_NUNORMAL_ID)
					&& !mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)
					&& !mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)) {
				((TextView) mEmptyView).setText(R.string.permission_denied);
			}
		} else {
			// With no child switch, the list is reloaded and the selected row restored, since the
			// reload can move the selection.
			int selectedItem = mCampusNoticeListView.getSelectedItemPosition();
			refreshMessageListView();
			if (selectedItem != AdapterView.INVALID_POSITION) {
				mCampusNoticeListView.setSelection(selectedItem);
			}
		}
		
		// The TimerTask runs on the Timer's own thread, so it only posts to mHandler, and the
		// fetch starts on the main thread.
		if (mTask == null) {
			mTask = new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(AUTO_REFRESH);
					Log.w(TAG, "auto refresh");
				};
			};
		}
		
		// Created once and kept through pauses until onDestroy; the zero delay posts a silent
		// refresh right after the first onResume.
		if (null == mTimer) {
			mTimer = new Timer();
			mTimer.schedule(mTask, 0, AUTO_REFRESH_PERIOD);
		}
	}

	@Override
	public void onPause() {
		// Called before the float views are hidden, with hideAllFloatViews(false) closing them
		// without animation.
		mRequstMessage.update();
		hideAllFloatViews(false);
		mIsPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopHistoryGetService();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private Timer mTimer;
	private TimerTask mTask;
	/**
	 * Reloads the list from storage whenever LocalService broadcasts MESSAGE_UPDATED.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LocalService.MESSAGE_UPDATED)) {
				updateMessageList();
			}
		}
	};
	
	/**
	 * Created on the main thread, so handleMessage runs there even when the process methods post
	 * to it from doInBackground.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_MESSAGE_FAILED:
				if (!mIsPause) {
					Log.d(TAG, "get msg failed!");
				}
				break;
			case MSG_REQUEST_NOTICE_FAILED:
				if (!mIsPause) {
					Log.d(TAG, "get notice failed!");
				}
				break;
			case MSG_REQUEST_ATT_FAILED:
				if (!mIsPause) {
					Log.d(TAG, "get att info failed");
				}
				break;
			// Posted 500 ms after a pull with no network, so the refresh header closes after a
			// short delay.
			case CANCLE_REFRESH:
				mPullToRefreshListView.onRefreshComplete();
				isFooterRefresh = false;
				break;
			case AUTO_REFRESH:
				// A silent full fetch runs only when no fetch is in flight and no send float view
				// is open.
				if (mGetMessagesTask == null && !mPauseAutoRefresh)	{
					Log.w(TAG, "auto refresh request msg");
					requestMsg(RefreshType.ALL, true);
				} else {
					Log.d(TAG, String.format("mGetMessagesTask == null:%s, mPauseAutoRefresh:%s", mGetMessagesTask == null, mPauseAutoRefresh));
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void initListView() {
		// With network, starts a full fetch and marks it as a gesture refresh; offline, closes the
		// header after 500 ms and shows a toast.
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "onRefresh()");
				if (Util.IsNetworkAvailable(MessagesActivity.this)) {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					isFooterRefresh = true;
					mGetMessagesTask = new GetMessagesTask(RefreshType.ALL);
					mGetMessagesTask.execute((Void) null);
				} else {
					mHandler.sendEmptyMessageDelayed(CANCLE_REFRESH, 500);
					showToast(R.string.not_network);
				}
			}
		});

		mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				Log.i(TAG, "onLastItemVisible()");
			}

		});

		// The pull gesture is disabled, so refreshes come from requestMsg and the timer.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mCampusNoticeListView = mPullToRefreshListView.getRefreshableView();
		mCampusNoticeListView.setAdapter(mCampusNoticeAdapter);
		mPullToRefreshListView.setScrollEmptyView(true);
		mCampusNoticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Log.i(TAG, "position " + position + " id " + rowId);
				// The refreshable list counts one leading row before the messages, so click
				// position maps to mMessageList index position - 1. For example, the first
				// message arrives as position == 1.
				IMessage msgItem = mMessageList.get(position - 1);
				// Marking the item read here lets the adapter drop its unread label on the next
				// redraw, which onStart and onResume trigger.
				msgItem.setRead();
				Intent intent = null;
				// The detail screen is chosen by the item's class; any item that is neither a
				// CampusNotice nor a LeaveMessage is cast to AttendanceInfo.
				if (msgItem instanceof CampusNotice) {
					intent = new Intent(MessagesActivity.this, CampusNoticeDetailListActivity.class);
					intent.putExtra("content", msgItem.getContent());
					intent.putExtra("optTime", msgItem.getDate());
					// Teachers see the receiver as the title; other roles see the sender and also
					// get senderId.
					if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
						intent.putExtra("title", msgItem.getReceiver());
					} else {
						intent.putExtra("title", msgItem.getSender(mCurrentUserInfo.id));
						intent.putExtra("senderId",((CampusNotice)msgItem).senderId);
					}

				} else if (msgItem instanceof LeaveMessage) {
					String id;
					LeaveMessage leaveMsg = (LeaveMessage)msgItem;
					intent = new Intent(MessagesActivity.this, LeaveMessageDetailListActivity.class);
					intent.putExtra("receiver", msgItem.getReceiver(mCurrentUserInfo.id));
					intent.putExtra("studentId", leaveMsg.studentId);
					intent.putExtra("student", leaveMsg.student);
					intent.putExtra("date", msgItem.getDate());
					intent.putExtra("content", msgItem.getContent());
					// teacherId holds the other party of the message: if the user is the receiver,
					// it is the sender. For example, with receiverId "u1", senderId "t9" and user
					// "u1", the extra is "t9".
					if (mCurrentUserInfo.id.equals(leaveMsg.receiverId)) {
						id = leaveMsg.senderId;
					} else {
						id = leaveMsg.receiverId;
					}
					intent.putExtra("teacherId", id);
				} else {// attendance info
					AttendanceInfo info = (AttendanceInfo) msgItem;
					intent = new Intent(MessagesActivity.this, AttendanceInfoActivity.class);
					intent.putExtra("fkClassId", info.fkClassId);
					intent.putExtra("aid", msgItem.getId());
					intent.putExtra("direc", info.direc);
					Log.i(TAG, "mAttendanceInfoList.get(position).direc " + info.direc);
					intent.putExtra("stuName", info.stuName);
					intent.putExtra("attTime", info.attTime);
					// Teachers get TYPE 10 when the record's type is 4 and 11 otherwise; every
					// other role gets -1.
					if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
						if (info.type != 4) {
							intent.putExtra(SearchAttendanceInfoResultActivity.TYPE, 11);
						} else {
							intent.putExtra(SearchAttendanceInfoResultActivity.TYPE, 10);
						}

					} else {
						intent.putExtra(SearchAttendanceInfoResultActivity.TYPE, -1);
					}

				}
				if (intent != null) {
					startActivity(intent);
				}

			}

		});
	}

	private void initAddAndSearchButton() {
		View titleBar = this.findViewById(R.id.title_bar);

		// The float views must exist before the listeners below, which use them on click.
		initFloatViews();
		View.OnClickListener onSearchClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initLeftAndRightButton();
				showLeftAndRightButton(mCancelSendNoticeClicked, mSendNoticeClicked, R.string.cancel, R.string.confirm,
						R.drawable.title_message_bmp);
				// set the tag for the left or right button
				mLeftButton.setTag(mSearchMessageView);
				mRightButton.setTag(mSearchMessageView);
				// Search opens directly, not through showFloatView, so mPauseAutoRefresh is not
				// set here.
				mSearchMessageView.setVisibility(View.VISIBLE);
				if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
					ParentInfo pinfo = (ParentInfo) mCurrentUserInfo;
					((SearchMessageFloatView) mSearchMessageView).switchToParentMode(pinfo.defalutChild.fkGradeId,
							pinfo.defalutChild.fkClassId, pinfo.defalutChild.id);
				}
				// The list is disabled while the search view covers it and is enabled again by
				// showAddAndSearchButton.
				mCampusNoticeListView.setEnabled(false);
				mPullToRefreshListView.setEnabled(false);
			}
		};

		View.OnClickListener onAddClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPopupButtonClick(v);
			}
		};

		this.initTitleBar(titleBar, R.drawable.title_message_bmp, onAddClicked, onSearchClicked);
	}

	/**
	 * mSendNoticeView is created only for teachers and stays null for other roles, so its users
	 * check it for null first.
	 */
	private void initFloatViews() {
		mSendMessageView = new SendLeaveMessageFloatView(this, this.findViewById(R.id.leave_message), mCurrentUserInfo);
		mSendMessageView.setOnSendStateListener(mSendStateListener);

		mSearchMessageView = new SearchMessageFloatView(this, this.findViewById(R.id.search_message), mCurrentUserInfo);
		mSearchMessageView.setOnSendStateListener(mSendStateListener);

		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
			mSendNoticeView = new SendNoticeView(this, this.findViewById(R.id.new_notice),
					(TeacherInfo) mCurrentUserInfo);
			mSendNoticeView.setOnSendStateListener(mSendStateListener);
		}
	}

	private void requestMsg(RefreshType type) {
		requestMsg(type, false);
	}
	
	/**
	 * In silent mode the loading animation and the no-network toast are skipped; updateMessageList
	 * later reads the loading image's visibility to tell a silent fetch from a visible one.
	 */
	private void requestMsg(RefreshType type, boolean isSilentMode) {
		if (Util.IsNetworkAvailable(this)) {
			if (!isSilentMode) {
				loadingImageView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				loadingAnimation.start();
			}
			
			// A new task replaces any task still referenced here.
			mGetMessagesTask = new GetMessagesTask(type);
			mGetMessagesTask.execute();
		} else {
			// show the no network
			mPullToRefreshListView.onRefreshComplete();
			if (!isSilentMode) {
				showToast(R.string.not_network);
			}
			// Offline, the empty view shows only when there is nothing cached to list.
			mEmptyView.setVisibility(mMessageList.isEmpty() ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * doInBackground does the network and database work off the main thread; onPostExecute runs on
	 * the main thread and updates the views.
	 */
	public class GetMessagesTask extends AsyncTask<Void, Void, Boolean> {
		RefreshType mRefreshType;

		public GetMessagesTask(RefreshType type) {
			mRefreshType = type;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ResponseMessage responseMsg;
			Boolean haveNewData = false;
			// A full fetch asks for notices (MESSAGE_ID), leave messages and their replies
			// (LEAVE_ID), and attendance, which needs no permission check here; |= never
			// short-circuits, so every permitted request runs.
			if (mRefreshType == RefreshType.ALL) {
				if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)) {
					responseMsg = mRequstMessage.requestLatestCampusNotice(mCurrentUserInfo);
					haveNewData = processCampusNoticeResponse(responseMsg);
				}

				if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)) {
					responseMsg = mRequstMessage.requestLatestLeaveMessage(mCurrentUserInfo);
					haveNewData |= processLeaveMsgResponse(responseMsg);
					
					responseMsg = mRequstMessage.requestLatestLeaveMessageReply(mCurrentUserInfo);
					haveNewData |= processLeaveMsgReplyResponse(responseMsg);
				}
				
				responseMsg = mRequstMessage.requestLatestAttendanceInfo(mCurrentUserInfo);
				haveNewData |= processBreifAttendanceInfoResponse(responseMsg);
			} else if (mRefreshType == RefreshType.NOTICE) {
				if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)) {
					// query from five minutes before now to five minutes after
					Calendar start = Calendar.getInstance(Locale.CHINA);
					Calendar end = Calendar.getInstance(Locale.CHINA);
					start.add(Calendar.MINUTE, -5);
					end.add(Calendar.MINUTE, 5);
					// At 10:00 the window is 09:55 to 10:05; Calendar.getInstance(Locale.CHINA)
					// still uses the default time zone, since the locale does not set it.
					responseMsg = mRequstMessage.requestNotice(mCurrentUserInfo, DatesUtils.formatDatetime(start.getTime()),
							DatesUtils.formatDatetime(end.getTime()));
					haveNewData = processCampusNoticeResponse(responseMsg);
				}
			} else if (mRefreshType == RefreshType.MESSAGE) {
				if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)){
					// query from five minutes before now to five minutes after
					Calendar start = Calendar.getInstance(Locale.CHINA);
					Calendar end = Calendar.getInstance(Locale.CHINA);
					start.add(Calendar.MINUTE, -5);
					end.add(Calendar.MINUTE, 5);
					responseMsg = mRequstMessage.requestMessage(mCurrentUserInfo, "1",
							DatesUtils.formatDatetime(start.getTime()), DatesUtils.formatDatetime(end.getTime()));
					haveNewData |= processLeaveMsgResponse(responseMsg);
				}
			}
			return haveNewData;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			updateMessageList();
			if (mRefreshType == RefreshType.ALL) {
				startHistoryGetService();
			}
			
			mRefreshType = RefreshType.NONE;
			mGetMessagesTask = null;
		}
	}

	/**
	 * Needs LEAVE_ID; otherwise it shows a toast and closes the popup menu if it is open.
	 */
	public void showSendMessage(View v) {
		if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)) {
			initLeftAndRightButton();
			showLeftAndRightButton(mCancelSendNoticeClicked, mSendNoticeClicked, R.string.cancel, R.string.confirm,
					R.drawable.title_send_leave_message_bmp);
			this.showFloatView(mSendMessageView);

		} else {
			this.showToast(R.string.permission_denied);
			if (mPopupMenu != null && mPopupMenu.isShowing()) {
				mPopupMenu.dismiss();
			}
		}

	}

	/**
	 * Tags both title buttons with the float view so the shared click listeners act on it,
	 * disables the list and pauses auto refresh; a null view, such as mSendNoticeView for a
	 * non-teacher, is ignored.
	 */
	private void showFloatView(IFloatView floatViewInterface) {
		if (floatViewInterface != null) {
			mLeftButton.setTag(floatViewInterface);
			mRightButton.setTag(floatViewInterface);
			floatViewInterface.setVisibility(View.VISIBLE);
			mCampusNoticeListView.setEnabled(false);
			mPullToRefreshListView.setEnabled(false);
			if (mPopupMenu != null && mPopupMenu.isShowing()) {
				mPopupMenu.dismiss();
			}
			
			mPauseAutoRefresh = true;
		}
	}

	/**
	 * Only teachers with MESSAGE_ID may open the notice view; otherwise it shows the same denial
	 * as showSendMessage.
	 */
	public void showSendNotice(View v) {
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER
				&& mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)) {
			initLeftAndRightButton();
			showLeftAndRightButton(mCancelSendNoticeClicked, mSendNoticeClicked, R.string.cancel, R.string.confirm,
					R.drawable.title_send_notice_bmp);
			this.showFloatView(mSendNoticeView);
		} else {
			this.showToast(R.string.permission_denied);
			if (mPopupMenu != null && mPopupMenu.isShowing()) {
				mPopupMenu.dismiss();
			}
		}
	}

	/**
	 * Builds the two listeners once. Cancel hides the tagged float view and restores the title
	 * buttons; confirm calls onPositiveClicked only when the network is available.
	 */
	private void initLeftAndRightButton() {
		if (null == mCancelSendNoticeClicked) {
			mCancelSendNoticeClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((IFloatView) v.getTag()).setVisibility(View.GONE);
					 showAddAndSearchButton();
				}
			};
		}

		if (null == mSendNoticeClicked) {
			mSendNoticeClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Util.IsNetworkAvailable(MessagesActivity.this)) {
						((IFloatView) v.getTag()).onPositiveClicked();
					} else {
						showToast(R.string.not_network);
					}
				}
			};
		}
	}

	public void onPopupButtonClick(View button) {

		// Parents in dev mode go straight to the leave-message view; otherwise the popup menu
		// opens, or closes if it is already showing.
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT && mIsDevMode) {
			// parents in dev mode go straight to sending a message, without the popup menu
			showSendMessage(null);
		}
		// otherwise toggle the popup menu
		else if (mPopupMenu.isShowing()) {
			mPopupMenu.dismiss();
		} else {
			// Anchored below the add button and shifted 20 px to the left.
			mPopupMenu.showAsDropDown(button, -20, 0);
			mPopupMenu.setTouchable(true);
		}
	}

	/**
	 * Returns true only when the parsed list has at least one notice and was written to the DAO; a
	 * parse error is logged and gives false. The finally block closes the database on every path,
	 * including the early return.
	 */
	private boolean processCampusNoticeResponse(ResponseMessage responseMsg) {
		if (responseMsg.code == ResponseMessage.RESULT_TAG_SUCCESS) {
			CampusNoticeDao noticeDao = new CampusNoticeDao(this, mCurrentUserInfo.id);
			try {
				ArrayList<CampusNotice> noticeList = JSONParser.praseCampusNotice(responseMsg.body);
				if (null != noticeList && noticeList.size() > 0) {
					noticeDao.updateCampusNoticeDatabase(mCurrentUserInfo, noticeList);
					return true;
				}

			} catch (JSONException e) {
				Log.t(TAG, e);
			} finally {
				noticeDao.colseDb();
			}
		} else {
			responseMsg.logFailure(TAG, "request campus notice");
			// Posted at once, unlike the leave-message and attendance failures, which are delayed
			// by 500 ms.
			mHandler.sendEmptyMessage(MSG_REQUEST_NOTICE_FAILED);
		}

		return false;
	}

	/**
	 * Same flow as processCampusNoticeResponse, for leave messages stored through LeaveMessageDao.
	 */
	private boolean processLeaveMsgResponse(ResponseMessage responseMsg) {
		if (responseMsg.code == ResponseMessage.RESULT_TAG_SUCCESS) {
			LeaveMessageDao leaveMsgDao = new LeaveMessageDao(this, mCurrentUserInfo.id);
			try {
				ArrayList<LeaveMessage> leaveMsgList = JSONParser.praseLeaveMessage(responseMsg.body);
				if (null != leaveMsgList && leaveMsgList.size() > 0) {
					leaveMsgDao.updateLeaveMessageDatabase(mCurrentUserInfo, leaveMsgList);
					return true;
				}

			} catch (JSONException e) {
				Log.t(TAG, e);
			} finally {
				leaveMsgDao.colseDb();
			}
		} else {
			responseMsg.logFailure(TAG, "request message");
			mHandler.sendEmptyMessageDelayed(MSG_REQUEST_MESSAGE_FAILED, 500);
		}

		return false;
	}

	private LeaveMessageDao updateLeaveMsgDatabase(ResponseMessage responseMessage) {
		LeaveMessageDao leaveMsgDao = new LeaveMessageDao(this, mCurrentUserInfo.id);
		if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
			try {
				ArrayList<LeaveMessage> leaveMessageoList = JSONParser.praseLeaveMessage(responseMessage.body);
				leaveMsgDao.updateLeaveMessageDatabase(mCurrentUserInfo, leaveMessageoList);
			} catch (JSONException e) {
				Log.t(TAG, e);
			}
		}
		return leaveMsgDao;
	}
	
	/**
	 * Writes the parsed replies and, when returnLastReply is true, returns the DAO's latest reply
	 * timestamp; it returns null in every other case, and colseDb is called on each exit path.
	 */
	private String updateMessageReplyDatabase(ResponseMessage responseMessage, boolean returnLastReply) {
		LeaveMessageDao leaveMsgDao = new LeaveMessageDao(this, mCurrentUserInfo.id);
		if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
			try {
				ArrayList<LeaveMessage> leaveMessageList = JSONParser.praseLeaveMessage(responseMessage.body);
				leaveMsgDao.updateLeaveMessageDatabase(mCurrentUserInfo, leaveMessageList);
				if (returnLastReply) {
					String latestReplyTimestamp = leaveMsgDao.latestReplyTimestamp();
					leaveMsgDao.colseDb();
					return latestReplyTimestamp;
				}
			} catch (JSONException e) {
				Log.t(TAG, e);
				leaveMsgDao.colseDb();
			}
		}
		
		leaveMsgDao.colseDb();
		return null;
	}
	
	/**
	 * On success, saves the latest reply timestamp under LAST_REPLY_UPDATE_TIME in the preferences
	 * file named by user id plus SP_KEY; for user "42" the file is "42" followed by SP_KEY.
	 * Returns false in every case, and failures are not posted to the handler.
	 */
	private boolean processLeaveMsgReplyResponse(ResponseMessage responseMessage) {
		/*
		 *  判断返回状态是否成功
		 */
		if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
			String lastReplyUpdateTime = updateMessageReplyDatabase(responseMessage, true);
			if (!TextUtils.isEmpty(lastReplyUpdateTime)) {
				SharedPreferences sp = getSharedPreferences(mCurrentUserInfo.id + RequstMessage.SP_KEY, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(RequstMessage.LAST_REPLY_UPDATE_TIME, lastReplyUpdateTime);
				editor.commit();
				Log.d(TAG, "saved last reply update time" + lastReplyUpdateTime);
			}
		}
		
		return false;
	}

	/**
	 * Attendance records go into mMessageList, not a DAO. Returns false in every case; a failure
	 * is posted to the handler unless the server denied permission.
	 */
	private boolean processBreifAttendanceInfoResponse(ResponseMessage responseMsg) {
		if (responseMsg.code == ResponseMessage.RESULT_TAG_SUCCESS) {
			try {
				ArrayList<AttendanceInfo> breifAttendanceInfoList = JSONParser
						.praseAttendanceInfo(responseMsg.body);
				if (breifAttendanceInfoList != null) {
					mMessageList.addAttendanceInfo(mCurrentUserInfo, breifAttendanceInfoList);
				}
			} catch (JSONException e) {
				Log.t(TAG, e);
			}
		} else {
			responseMsg.logFailure(TAG, "request att info");
			if (responseMsg.code != ResponseMessage.RESLUT_TAG_PERMISSION_DENIED) {
				mHandler.sendEmptyMessageDelayed(MSG_REQUEST_ATT_FAILED, 500);
			}
		}

		return false;
	}

	/**
	 * A gesture refresh only closes the header. Otherwise a hidden loading image marks a silent
	 * fetch, which skips the badge update and does not jump the list to its last row.
	 */
	private void updateMessageList() {
		Log.d(TAG, "updateMessageList");
		boolean isAutoRefresh = false;
		refreshMessageListView();
		if (this.isFooterRefresh) {
			mPullToRefreshListView.onRefreshComplete();
			isFooterRefresh = false;
		} else {
			// a hidden loading indicator means the request ran silently
			isAutoRefresh = loadingImageView.getVisibility() != View.VISIBLE;
			if (!isAutoRefresh) {
				mRequstMessage.updateBadge();
			}
			loadingAnimation.stop();
			loadingImageView.setVisibility(View.GONE);
		}

		if (mMessageList.isEmpty()) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			if (!isAutoRefresh) {
				// getCount() includes the leading row, so getCount() - 1 is the last message row;
				// with 5 messages the count is 6 and the selection is 5.
				mCampusNoticeListView.setSelection(mCampusNoticeListView.getCount() - 1);
			}
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * The empty view is held back while the loading animation runs, so it does not show during the
	 * first load; the adapter is notified only on the non-empty or loading path.
	 */
	private void refreshMessageListView() {
		mMessageList.refreshListDataByCount(MAX_ITEM);
		if (mMessageList.isEmpty() && !loadingAnimation.isRunning()) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mCampusNoticeAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Also re-enables the list and resumes auto refresh; every path that closes a float view goes
	 * through here.
	 */
	@Override
	public void showAddAndSearchButton() {
		super.showAddAndSearchButton();
		mCampusNoticeListView.setEnabled(true);
		mPullToRefreshListView.setEnabled(true);
		mPauseAutoRefresh = false;
	}

	/**
	 * On failure the float view stays open for another try. On success a narrow NOTICE or MESSAGE
	 * fetch starts for whichever view is still visible, checked before showAddAndSearchButton
	 * runs.
	 */
	FloatView.SendStateListener mSendStateListener = new FloatView.SendStateListener() {
		@Override
		public void sendComplete(int result) {
			if (result != ResponseMessage.RESULT_TAG_SUCCESS) {
				handleResponseError(result);
			} else {
				if (null != mSendNoticeView && mSendNoticeView.isVisible()) {
					requestMsg(RefreshType.NOTICE);
				}
				if (null != mSendMessageView && mSendMessageView.isVisible()) {
					requestMsg(RefreshType.MESSAGE);
				}

				showAddAndSearchButton();
			}
		}
	};

	/**
	 * Reads the same list object as mMessageList, so rows follow each reload after
	 * notifyDataSetChanged; item ids are simply positions.
	 */
	class CampusNoticeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<IMessage> messageList;
		private CampusNoticeAdapter(Context context, ArrayList<IMessage> messageList) {
			this.inflater = LayoutInflater.from(context);
			this.messageList = messageList;
		}
		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the row's child views in the row's tag so reused rows skip findViewById.
		 */
		class MessageHolder {
			TextView bodyText;
			TextView sendTime;
			TextView sendName;
			ImageView icon;
			TextView waring;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_message, null);
				viewHolder = new MessageHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.bodyText = (TextView) convertView.findViewById(R.id.message_body);
				viewHolder.sendTime = (TextView) convertView.findViewById(R.id.send_time);
				viewHolder.sendName = (TextView) convertView.findViewById(R.id.send_name);
				viewHolder.waring = (TextView) convertView.findViewById(R.id.warning);

				convertView.setTag(viewHolder);
			} else
				viewHolder = (MessageHolder) convertView.getTag();

			IMessage msgItem = messageList.get(position);
			AttendanceInfo attInfo;
			if (msgItem instanceof AttendanceInfo) {
				attInfo = (AttendanceInfo) msgItem;
				viewHolder.icon.setImageResource(R.drawable.icon_attendance);
				String tmpBodyText;
				// For types other than 4, teachers see the sender on a first line, then
				// into_school when the content is "1" and out_school otherwise, then time_label
				// and the date; type 4 shows only no_att_exception.
				if (attInfo.type != 4) {
					tmpBodyText = "";
					if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
						tmpBodyText = msgItem.getSender() + "\r\n";
					}
					if ("1".equals(msgItem.getContent())) {
						tmpBodyText += getString(R.string.into_school);
					} else {
						tmpBodyText += getString(R.string.out_school);
					}
					tmpBodyText += getString(R.string.time_label) + msgItem.getDate();
				} else {
					tmpBodyText = getString(R.string.no_att_exception);
				}
				viewHolder.bodyText.setText(tmpBodyText);
				// For attendance rows, sendTime holds a red status instead of a time:
				// lateForSchool for type 0, leaveEarly for type 2, and hidden for any other type.
				switch (attInfo.type) {
				case 0:
					viewHolder.sendTime.setText(R.string.lateForSchool);
					viewHolder.sendTime.setVisibility(View.VISIBLE);
					viewHolder.sendTime.setTextColor(getResources().getColor(R.color.red));
					break;
				case 2:
					viewHolder.sendTime.setText(R.string.leaveEarly);
					viewHolder.sendTime.setVisibility(View.VISIBLE);
					viewHolder.sendTime.setTextColor(getResources().getColor(R.color.red));
					break;
				default:
					viewHolder.sendTime.setVisibility(View.INVISIBLE);
				}
				if (msgItem.isRead()) {
					viewHolder.waring.setVisibility(View.GONE);
				} else {
					viewHolder.waring.setText(R.string.unread);
					viewHolder.waring.setVisibility(View.VISIBLE);
					viewHolder.waring.setTextColor(getResources().getColor(R.color.light_blue));
				}
			} else {
				// Reused rows may still be red or invisible from an attendance item, so colour and
				// visibility are reset before the date is shown.
				viewHolder.sendTime.setTextColor(getResources().getColor(R.color.black));
				viewHolder.sendTime.setVisibility(View.VISIBLE);

				if (msgItem instanceof CampusNotice) {
					viewHolder.icon.setImageResource(R.drawable.icon_notice);
				} else {
					viewHolder.icon.setImageResource(R.drawable.icon_leavemsg);
				}

				if (!msgItem.isRead()) {
					viewHolder.waring.setText(R.string.unread);
					viewHolder.waring.setVisibility(View.VISIBLE);
					viewHolder.waring.setTextColor(getResources().getColor(R.color.light_blue));
				} else {
					viewHolder.waring.setVisibility(View.GONE);
				}
				viewHolder.bodyText.setText(msgItem.getContent());
				viewHolder.sendTime.setText(msgItem.getDate());
			}

			// Applies to every row type: teachers see the receiver, other roles see the sender,
			// both resolved against the user's id.
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
				// teacher
				viewHolder.sendName.setText(msgItem.getReceiver(mCurrentUserInfo.id));
			} else {
				viewHolder.sendName.setText(msgItem.getSender(mCurrentUserInfo.id));
			}

			return convertView;
		}

	}

	/***
	 * Hides the visible float view, if any.
	 * Returns true if no float view was visible.
	 */
	@Override
	public boolean onBackKeyPressed() {
		// Asks for animation, unlike onPause.
		return hideAllFloatViews(true);
	}

	/**
	 * Restores the title buttons first, then hides only the first visible view in the order
	 * search, notice, message; returns true only when none was visible. The notice view is
	 * null-checked because only teachers have one.
	 */
	private boolean hideAllFloatViews(boolean enableAnimation) {
		boolean isSuccess = false;
		// Hide all float view
		showAddAndSearchButton();
		if (mSearchMessageView.isVisible()) {
			mSearchMessageView.setVisibility(View.GONE, enableAnimation);
		} else if (null != mSendNoticeView && mSendNoticeView.isVisible()) {
			mSendNoticeView.setVisibility(View.GONE, enableAnimation);
		} else if (mSendMessageView.isVisible()) {
			mSendMessageView.setVisibility(View.GONE, enableAnimation);
		} else {
			isSuccess = true;
		}
		mPauseAutoRefresh = false;
		return isSuccess;
	}
}
