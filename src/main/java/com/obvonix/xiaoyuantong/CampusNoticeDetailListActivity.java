/*
 * Shows a thread of campus notices read from the local CampusNoticeDao and sorted by timestamp,
 * with date rows mixed in. For teachers it shows notices matching a title, for parents notices
 * from one sender to the default child, and only a single notice when an entry id is passed. Every
 * rebuild goes through getNoticeList, which refills the shared mNoticeList in place. A pull from
 * the top raises the record limit and, when local data falls short, starts GetNoticeTask to fetch
 * a ten-day window ending at the oldest stored notice. Its result is written to the database and
 * the list rebuilt, and the pull indicator is closed later through mHandler messages.
 */
package com.obvonix.xiaoyuantong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.dao.CampusNoticeDao;
import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.TimeLineInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.MessageTimestampComparator;
import com.obvonix.xiaoyuantong.util.MyDateUtils;
import com.obvonix.xiaoyuantong.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class CampusNoticeDetailListActivity extends BaseActivity {

	private PullToRefreshListView mPullToRefreshListView;

	protected static final int ON_REFRESH_COMPLETE = 0x000;
	protected static final int ON_NO_NETWROK = 0x001;

	public static final String TAG = "CampusNoticeDetailListActivity";

	// 当前查询的记录数上限
	private int mCurrentLimit;

	// 每次下拉所请求的记录数
	private static final int LIMIT_STEP = 5;
	private ListView mNoticeListView;
	/**
	 * Shared by reference with the adapter, so it is only cleared and refilled, never replaced; a
	 * new list object would leave the adapter showing stale rows.
	 */
	private ArrayList<IMessage> mNoticeList;
	private NoticeDetailAdapter mNoticeDetailAdapter;
	private Calendar mEnd;
	private Calendar mStart;
	/**
	 * True from the moment a pull starts until the handler or a failed request closes the
	 * indicator; the handler ignores ON_REFRESH_COMPLETE while it is false.
	 */
	private boolean mIsHeaderRefreshed = false;
	/**
	 * From the "cid" extra; when set, only that one notice is loaded and the title or sender
	 * queries are skipped.
	 */
	private String mEntryId;
	private String mSenderId;
	private TextView mTitleTextView;
	private View mEmptyView;
	private String mTitle;
	private UserInfo mCurrentUserInfo;
	private CampusNoticeDao mCampusNoticeDao;
	/**
	 * Set once the server reports zero results and never reset, so later pulls only read what is
	 * already stored.
	 */
	private boolean mStopGetOnlineData = false;
	/**
	 * Created on the main thread with the activity, so the delayed messages below run on the UI
	 * thread and may touch the views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ON_REFRESH_COMPLETE:
				if (mIsHeaderRefreshed) {
					mPullToRefreshListView.onRefreshComplete();
					mIsHeaderRefreshed = false;
					// mCurrentCount is the row count, date rows included, taken when the pull
					// began; an unchanged count means nothing older was found.
					if (mCurrentCount == mNoticeList.size()) {
						showToast(R.string.all_data);
					} else {
						// Keeps the rows seen before the pull in view, 100 pixels from the top:
						// with 10 rows before and 16 after, it selects row 16 - 10 + 1 = 7.
						mNoticeListView.setSelectionFromTop(mNoticeList.size()
								- mCurrentCount + 1, 100);
					}
				}

				break;

			case ON_NO_NETWROK:
				mPullToRefreshListView.onRefreshComplete();
				mIsHeaderRefreshed = false;
				showToast(R.string.not_network);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * List size captured in onRefresh before the reload, compared by the handler to see how many
	 * rows were added.
	 */
	private int mCurrentCount;
	private RequstMessage mRequstMessage;
	private GetNoticeTask mUpdateNoticeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XiaoYunTongApplication application = (XiaoYunTongApplication) getApplication();
		mCurrentUserInfo = application.userInfo;

		setContentView(R.layout.activity_campusnotice_detail_list);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mEmptyView = findViewById(R.id.empty);

		Intent intent = getIntent();
		if (intent != null) {
			mTitle = intent.getStringExtra("title");
			mEntryId = intent.getStringExtra("cid");
			mSenderId = intent.getStringExtra("senderId");
			mTitleTextView.setText(mTitle);
		}

		mStart = Calendar.getInstance(Locale.CHINA);
		mStart.set(Calendar.DAY_OF_MONTH, mStart.get(Calendar.DAY_OF_MONTH) - 7);
		mEnd = Calendar.getInstance(Locale.CHINA);

		mCurrentLimit = LIMIT_STEP;

		mNoticeList = new ArrayList<IMessage>();

		initListView();
		// mIsHeaderRefreshed is still false here, so the first display comes from local data only
		// and no server request is made.
		getNoticeList(mIsHeaderRefreshed);

		mTitleTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CampusNoticeDetailListActivity.this.finish();
			}
		});

		// Must follow getNoticeList, which is where mCampusNoticeDao is first created; parents get
		// this sender's notices to the default child marked as read.
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			mCampusNoticeDao.updateCampusNoticeToRead(mSenderId,
					((ParentInfo) mCurrentUserInfo).defalutChild.id);
		}
		// Jumps to the last row.
		mNoticeListView.setSelection(mNoticeListView.getCount() - 1);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The DAO is created lazily, so it is null if getNoticeList never ran.
		if (mCampusNoticeDao != null) {
			mCampusNoticeDao.colseDb();
		}
		super.onDestroy();
	}

	private void initListView() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.campus_notice_list);
		mPullToRefreshListView.setEmptyView(mEmptyView);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						Log.i(TAG, "onRefresh()");
						if (Util.IsNetworkAvailable(CampusNoticeDetailListActivity.this)) {
							String label = getString(R.string.get_history);
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							mIsHeaderRefreshed = true;
							// Each pull widens the local query by LIMIT_STEP; for example 5
							// becomes 10, so up to five more stored notices can appear.
							mCurrentLimit += LIMIT_STEP;
							mCurrentCount = mNoticeList.size();
							getNoticeList(true);
						} else {
							// Without a network the indicator is still closed, after a short
							// delay, through the handler.
							mHandler.sendEmptyMessageDelayed(ON_NO_NETWROK, 500);
						}

					}
				});
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		mNoticeListView = mPullToRefreshListView.getRefreshableView();
		mNoticeDetailAdapter = new NoticeDetailAdapter(this, mNoticeList);

		mNoticeListView.setSelector(R.drawable.empty_selector);
		mNoticeListView.setAdapter(mNoticeDetailAdapter);

	}

	/**
	 * Rebuilds the list from the local database each time; the server is asked only when fewer
	 * notices exist locally than the current limit, online fetching has not been stopped, and the
	 * caller allows it.
	 */
	private void getNoticeList(boolean requsetOnlineData) {
		if (mCampusNoticeDao == null) {
			mCampusNoticeDao = new CampusNoticeDao(this, mCurrentUserInfo.id);
		}

		mNoticeList.clear();
		// The limit applies only to the title and sender queries; the single-entry query ignores
		// it.
		if (mEntryId == null) {
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
				mNoticeList.addAll(mCampusNoticeDao.queryCampusNoticeByTitle(
						mCurrentUserInfo.id, mTitle, mCurrentLimit));
			} else {
				mNoticeList.addAll(mCampusNoticeDao.queryCampusNoticeBySender(
						((ParentInfo) mCurrentUserInfo).defalutChild.id,
						mSenderId, mCurrentLimit));
			}
		} else {
			mNoticeList.add(mCampusNoticeDao.queryCampusNoticeByID(mEntryId,
					mCurrentUserInfo.id));
		}
		// Taken before the date rows are added.
		int noticeCount = mNoticeList.size();
		if (mNoticeList.isEmpty()) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			// Sorting must come before Util.addTimestamp, which inserts the date rows between the
			// ordered notices.
			Collections.sort(mNoticeList, new MessageTimestampComparator());
			Util.addTimestamp(mNoticeList);
		}
		mNoticeDetailAdapter.notifyDataSetChanged();

		// A full page of notices from local data, or a stopped or disallowed fetch, ends the
		// update here without a request. The date rows added above are not counted.
		if (noticeCount < mCurrentLimit && !mStopGetOnlineData
				&& requsetOnlineData) {
			String studentId = null;
			// Teachers pass a null student id, so the oldest timestamp is looked up without a
			// child filter.
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
				studentId = ((ParentInfo) mCurrentUserInfo).defalutChild.id;
			}
			Date endTime = null;
			try {
				// A parse failure leaves endTime null, which skips the request and only closes a
				// pending pull.
				endTime = DatesUtils.parseDatetime(mCampusNoticeDao
						.oldestNoticeTimestamp(studentId));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (endTime != null) {
				Calendar startTime = Calendar.getInstance(Locale.CHINA);
				startTime.setTime(endTime);
				// The request window runs from ten days before the oldest stored notice up to that
				// notice's time, so each fetch reaches further back.
				startTime.add(Calendar.DAY_OF_MONTH, -10);
				if (Util.IsNetworkAvailable(CampusNoticeDetailListActivity.this)) {
					mUpdateNoticeTask = new GetNoticeTask(mCurrentUserInfo,
							MyDateUtils.getFormattedString(startTime.getTime()),
							MyDateUtils.getFormattedString(endTime));
					mUpdateNoticeTask.execute();
				} else {
					mHandler.sendEmptyMessageDelayed(ON_NO_NETWROK, 1000);
				}

			} else if (mIsHeaderRefreshed) {
				mHandler.sendEmptyMessageDelayed(ON_REFRESH_COMPLETE, 1000);
			}

		} else {
			Log.d(TAG, "current limit:" + mCurrentLimit + " size:"
					+ mNoticeList.size() + " stopGet:" + mStopGetOnlineData);
			if (mIsHeaderRefreshed) {
				mHandler.sendEmptyMessageDelayed(ON_REFRESH_COMPLETE, 1000);
			}
		}
	}

	/**
	 * Draws both notice rows and date rows from one layout, showing one panel and hiding the other
	 * according to the element's type.
	 */
	class NoticeDetailAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<IMessage> noticeList;

		private NoticeDetailAdapter(Context context,
				ArrayList<IMessage> noticeList) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.noticeList = noticeList;
		}

		@Override
		public int getCount() {
			return noticeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is read and discarded; the row position is what gets returned.
			noticeList.get(position).getId();
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NoticeHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_campus_notice,
						null);
				viewHolder = new NoticeHolder();
				viewHolder.bodyText = (TextView) convertView
						.findViewById(R.id.content);
				viewHolder.sender = (TextView) convertView
						.findViewById(R.id.sender);
				viewHolder.receiverInfo = convertView
						.findViewById(R.id.receiver_info);
				viewHolder.receiver = (TextView) convertView
						.findViewById(R.id.receiver);
				viewHolder.notice = convertView.findViewById(R.id.notice);
				viewHolder.timeline = convertView.findViewById(R.id.timeline);
				viewHolder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (NoticeHolder) convertView.getTag();
			}

			// Any element that is not a CampusNotice is treated as a TimeLineInfo date row.
			if (noticeList.get(position) instanceof CampusNotice) {
				final CampusNotice notice = (CampusNotice) noticeList.get(position);
				viewHolder.timeline.setVisibility(View.GONE);
				viewHolder.notice.setVisibility(View.VISIBLE);

				viewHolder.bodyText.setText(notice.getContent());

				if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
					// With receivers "A,B,C" the row shows "A,B" followed by the "etc" string, and
					// a tap lists all three in a dialog.
					final CharSequence[] receivers = notice.receiver
							.split(",");
					if (receivers.length > 1) {
						viewHolder.receiver.setText(receivers[0] + ","
								+ receivers[1] + getString(R.string.etc));
						viewHolder.receiver
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										showReceiverList(receivers);
									}
								});
					} else {
						viewHolder.receiver.setText(notice.receiver);
						// Clears a listener that a recycled view may still carry from an earlier
						// multi-receiver row.
						viewHolder.receiver.setOnClickListener(null);
					}
				} else if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
					// Parents see no receiver line at all.
					viewHolder.receiverInfo.setVisibility(View.GONE);
				} else {
					final CharSequence[] receivers = notice.receiver
							.split(",");
					if (receivers.length > 1) {
						viewHolder.receiver.setText(receivers[0] + ","
								+ receivers[1] + getString(R.string.etc));
						viewHolder.receiver
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showReceiverList(receivers);
									}
								});
					} else {
						viewHolder.receiver.setText(notice.receiver);
						viewHolder.receiver.setOnClickListener(null);
					}
				}
			} else {
				TimeLineInfo info = (TimeLineInfo) noticeList.get(position);
				viewHolder.timeline.setVisibility(View.VISIBLE);
				viewHolder.notice.setVisibility(View.GONE);
				viewHolder.date.setText(info.getDate());
			}

			return convertView;
		}

		/**
		 * Shows the receivers as a plain list with no click action; an empty array shows nothing.
		 */
		private void showReceiverList(final CharSequence[] receivers) {
			if (receivers != null && receivers.length > 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						CampusNoticeDetailListActivity.this);
				builder.setItems(receivers, null);
				builder.create().show();
			}
		}

		/**
		 * Cached in the row's tag so getView avoids repeated findViewById calls when views are
		 * recycled.
		 */
		class NoticeHolder {
			TextView sendTime;
			TextView bodyText;
			TextView sender;
			View receiverInfo;
			TextView receiver;
			TextView date;

			View timeline;
			View notice;
		}

	}

	public class GetNoticeTask extends
			AsyncTask<Void, Void, ResponseMessage> {
		String userId;
		String roleId;
		String startTime;
		String endTime;

		public GetNoticeTask(UserInfo userInfo, String startTime, String endTime) {
			this.userId = userInfo.id;
			this.startTime = startTime;
			this.endTime = endTime;
			this.roleId = userInfo.roleType.toString();

			// The request helper is built once and then reused by every later task.
			if (mRequstMessage == null) {
				mRequstMessage = new RequstMessage(
						CampusNoticeDetailListActivity.this, mCurrentUserInfo.id);
			}
		}

		@Override
		protected ResponseMessage doInBackground(Void... params) {
			// Runs off the main thread, so it only makes the request; all database and view work
			// waits for onPostExecute.
			return mRequstMessage.requestNotice(mCurrentUserInfo, startTime, endTime);
		}

		@Override
		protected void onPostExecute(final ResponseMessage responseMessage) {
			// Clears the running-task reference first, on success and failure alike.
			mUpdateNoticeTask = null;

			if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				CampusNoticeDao noticeDao = updateNoticeDatabase(responseMessage);
				noticeDao.colseDb();
				// New data raises the limit again so the rebuild can show it. Example: limit 5,
				// pull raises it to 10, the server returns 3, and the limit becomes 15.
				if (responseMessage.total > 0) {
					mCurrentLimit += LIMIT_STEP;
				} else {
					mStopGetOnlineData = true;
				}

				// Passing false rebuilds from the database without starting another request, so
				// one pull makes at most one fetch.
				getNoticeList(false);
				if (mIsHeaderRefreshed) {
					mHandler.sendEmptyMessageDelayed(ON_REFRESH_COMPLETE, 1000);
				}
				mNoticeListView.setSelection(1);
			} else {
				// On failure the pull is closed at once instead of through the handler.
				showToast(responseMessage.message);
				mPullToRefreshListView.onRefreshComplete();
				mIsHeaderRefreshed = false;
			}
		}

		private CampusNoticeDao updateNoticeDatabase(
				ResponseMessage responseMessage) {
			if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				try {
					ArrayList<CampusNotice> noticeArrayList = JSONParser.praseCampusNotice(responseMessage.body);
					// Parsed notices are written through the activity's shared DAO, which is also
					// what this method returns.
					mCampusNoticeDao.updateCampusNoticeDatabase(mCurrentUserInfo, noticeArrayList);
				} catch (JSONException e) {
					// A malformed body is only logged; the list is still rebuilt from what was
					// already stored.
					Log.t(TAG, e);
				}
			}
			return mCampusNoticeDao;
		}

		@Override
		protected void onCancelled() {
			// Clears the reference so the activity no longer holds the cancelled task.
			mUpdateNoticeTask = null;
		}
	}
	
	
}
