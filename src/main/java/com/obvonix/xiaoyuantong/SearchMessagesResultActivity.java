/*
 * Shows the results of a message search as a list. It reads the search filters (grade, class,
 * student, a time range and a message type) from the starting intent and runs one background
 * request. It then displays the campus notices or leave messages that come back. GetMessagesTask
 * makes the call and parses the reply off the UI thread, saves the items through the matching DAO
 * and sorts them into its own resultList. onPostExecute copies them into mMessageList, which is
 * the same list object CampusNoticeAdapter reads, so updateMessageList only has to notify the
 * adapter and end the loading display. Tapping a row marks it read and opens the matching detail
 * screen.
 */
package com.obvonix.xiaoyuantong;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.dao.CampusNoticeDao;
import com.obvonix.xiaoyuantong.dao.LeaveMessageDao;
import com.obvonix.xiaoyuantong.model.AttendanceInfo;
import com.obvonix.xiaoyuantong.model.CampusNotice;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.MessageList;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.MessageTimestampComparator;
import com.obvonix.xiaoyuantong.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class SearchMessagesResultActivity extends BaseActivity {
	public static final String TAG = "SearchMessagesResultActivity";

	/**
	 * Static, so it is shared by every instance of this activity and overwritten in each onCreate;
	 * the adapter, click handler and task read its id and role.
	 */
	private static UserInfo mCurrentUserInfo;
	private MessageList mMessageList;
	private RequstMessage mRequstMessage;

	/**
	 * Chooses how updateMessageList ends loading: true completes the pull-to-refresh gesture and
	 * is reset to false, false stops the central loading animation.
	 */
	private boolean isFooterRefresh;
	private AnimationDrawable loadingAnimation;

	private TextView mEmptyView;
	PullToRefreshListView mPullToRefreshListView;
	private CampusNoticeAdapter mCampusNoticeAdapter;
	ListView mCampusNoticeListView;
	private XiaoYunTongApplication mXiaoYunTongApplication;
	private ImageView loadingImageView;

	/**
	 * Search filters read from the intent in onCreate and passed unchanged to the search request;
	 * the time range comes from the extras named optTime and status.
	 */
	private String mGradeId;
	private String mClassId;
	private String mStudentId;
	private String mStartTime;
	private String mEndTime;
	/**
	 * Message type as an IMessage.MessageType ordinal; only MSG_CAMPUS_NOTICE selects the campus
	 * notice search, and every other value selects the leave-message search.
	 */
	private int mType;

	public GetMessagesTask mGetMessagesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messages);

		mXiaoYunTongApplication = (XiaoYunTongApplication) getApplication();
		mCurrentUserInfo = mXiaoYunTongApplication.userInfo;
		// Both helpers are keyed by the current user's id, so the application's userInfo must be
		// set before this screen opens, or this line throws.
		mRequstMessage = new RequstMessage(this, mCurrentUserInfo.id);
		mMessageList = new MessageList(this, mCurrentUserInfo);

		loadingImageView = ((ImageView) findViewById(R.id.loading_message_image));
		loadingImageView.setBackgroundResource(R.drawable.loading_howework_animation);
		// The animation is read from the background set just above, so setBackgroundResource must
		// run first.
		loadingAnimation = ((AnimationDrawable) loadingImageView.getBackground());

		initTitleBar();
		// Both views must exist before requestSearchResult, which uses mEmptyView and
		// mPullToRefreshListView.
		initListView();

		Intent intent = getIntent();
		if (intent != null) {
			mGradeId = intent.getStringExtra("fkGradeId");
			mClassId = intent.getStringExtra("fkClassId");
			mStudentId = intent.getStringExtra("fkStudentId");
			mStartTime = intent.getStringExtra("optTime");
			mEndTime = intent.getStringExtra("status");
			// Without an smsType extra the type defaults to attendance, which the task handles as
			// a leave-message search.
			mType = intent
					.getIntExtra("smsType", IMessage.MessageType.MSG_ATTENDENCE.ordinal());
			Log.d(TAG,
					String.format(
							  "gradeId:%s, classId:%s, studentId:%s, startTime:%s, endTime:%s, type:%d", mGradeId, mClassId, mStudentId,
							  mStartTime, mEndTime, mType));
		}

		requestSearchResult();
	}

	private void initListView() {
		mEmptyView = (TextView) findViewById(R.id.empty);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.campus_notie_list);
		mPullToRefreshListView.setEmptyView(mEmptyView);
		// Pulling is turned off; the list is filled only by the single request made in onCreate.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		mCampusNoticeListView = mPullToRefreshListView.getRefreshableView();
		// The adapter keeps this very list reference, so changes to mMessageList appear once
		// notifyDataSetChanged is called.
		mCampusNoticeAdapter = new CampusNoticeAdapter(this, mMessageList);
		mCampusNoticeListView.setAdapter(mCampusNoticeAdapter);

		mCampusNoticeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long rowId) {
						Log.i(TAG, "position " + position + " id " + rowId);
						// The click position is shifted down by one before indexing, so row
						// position 1 maps to list element 0; one row is counted ahead of the
						// messages.
						IMessage msgItem = mMessageList.get(position - 1);

						Intent intent = null;
						// Marked read before the type checks, so the unread label is gone when
						// onStart redraws the list on return.
						msgItem.setRead();
						if (msgItem instanceof CampusNotice) {
							intent = new Intent(SearchMessagesResultActivity.this,
									CampusNoticeDetailListActivity.class);
							intent.putExtra("cid", msgItem.getId());
							intent.putExtra("content", msgItem.getContent());
							intent.putExtra("optTime", msgItem.getDate());
							// Teachers get the receiver as the title, other roles the sender.
							if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
								intent.putExtra("title", msgItem.getReceiver());
							} else {
								intent.putExtra("title", msgItem.getSender());
							}
						} else if (msgItem instanceof LeaveMessage) {
							LeaveMessage leaveMsg = (LeaveMessage) msgItem;
							intent = new Intent(SearchMessagesResultActivity.this,
									LeaveMessageDetailListActivity.class);
							intent.putExtra("lid", msgItem.getId());
							if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
								intent.putExtra("receiver",
									msgItem.getReceiver(mCurrentUserInfo.id));
							} else {
								intent.putExtra("receiver",
									msgItem.getSender(mCurrentUserInfo.id));
							}
							intent.putExtra("studentId", leaveMsg.studentId);
							intent.putExtra("student", leaveMsg.student);
							intent.putExtra("lid", msgItem.getId());
							intent.putExtra("date", msgItem.getDate());
							intent.putExtra("content", msgItem.getContent());
						}
						// Other types, such as AttendanceInfo, leave intent null and open no
						// screen.
						if (intent != null) {
							startActivity(intent);
						}
					}
				});
	}

	private void initTitleBar() {
		mTitleBar = findViewById(R.id.title_bar);
		mTitleBar.setBackgroundResource(R.drawable.title_message_bmp);
		ImageButton back = (ImageButton) findViewById(R.id.back_button);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		back.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Redraws on return from a detail screen so read flags set in the click handler show; an
		// empty list has nothing to redraw.
		if (mMessageList.size() > 0) {
			mCampusNoticeAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void requestSearchResult() {

		// The loading image replaces the empty text until updateMessageList ends the loading.
		loadingImageView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
		loadingAnimation.start();
		if (Util.IsNetworkAvailable(this)) {
			mGetMessagesTask = new GetMessagesTask();
			mGetMessagesTask.execute();
		} else {
			mPullToRefreshListView.onRefreshComplete();
			// Ends the loading as a finished search does.
			updateMessageList();
			showToast(R.string.not_network);
		}
	}

	private void updateMessageList() {
		Log.d(TAG, "updateMessageList");
		refreshMessageListView();

		if (isFooterRefresh) {
			mPullToRefreshListView.onRefreshComplete();
			isFooterRefresh = false;
		} else {
			loadingAnimation.stop();
			loadingImageView.setVisibility(View.GONE);
		}

		// Scrolls to the last row; for example, with 5 rows in the list view getCount is 5 and the
		// selection goes to index 4.
		if (!mMessageList.isEmpty()) {
			mCampusNoticeListView.setSelection(mCampusNoticeListView.getCount() - 1);
		}

	}

	private void refreshMessageListView() {
		// An empty list shows the empty text instead of notifying. A search never empties the
		// list, since onPostExecute replaces it only when at least one item was found.
		if (!mMessageList.isEmpty()) {

			mCampusNoticeAdapter.notifyDataSetChanged();
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	public class GetMessagesTask extends AsyncTask<Void, Void, Boolean> {
		// Filled in the background and handed to mMessageList, the adapter's list, in
		// onPostExecute.
		ArrayList<IMessage> resultList = new ArrayList<IMessage>();

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean haveNewData = false;

			ResponseMessage responseMsg;
			// Each branch sets the empty text through runOnUiThread because views must not be
			// changed from this background thread.
			if (mType == IMessage.MessageType.MSG_CAMPUS_NOTICE.ordinal()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEmptyView.setText(R.string.no_campus_notice_data);
					}
				});

				responseMsg = mRequstMessage.requestCampusNoticeSearch(mCurrentUserInfo, mGradeId, mClassId, mStudentId,mStartTime, mEndTime);
				haveNewData = processCampusNoticeResponse(responseMsg);
				
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEmptyView.setText(R.string.no_leave_message);
					}
				});

				responseMsg = mRequstMessage.requestLeaveMessageSearch(mCurrentUserInfo, mGradeId, mClassId, mStudentId,mStartTime, mEndTime);
				haveNewData |= processLeaveMsgResponse(responseMsg);
			}
			
			// Sorting with MessageTimestampComparator happens here in the background, so
			// onPostExecute only copies the items.
			if (haveNewData && !resultList.isEmpty()) {
				Collections.sort(resultList, new MessageTimestampComparator());
			}

			return haveNewData;
		}

		private boolean processCampusNoticeResponse(ResponseMessage responseMsg) {
			Boolean ret = false;
			// Only a success code is parsed; any other code returns false and the shown list stays
			// as it was.
			if (responseMsg.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				CampusNoticeDao campusNoticeDao = new CampusNoticeDao(SearchMessagesResultActivity.this,
						mCurrentUserInfo.id);
				try {
					ArrayList<CampusNotice> campusNoticeList = JSONParser
							.praseCampusNotice(responseMsg.body);
					// A null or empty parse returns false, with no database write and resultList
					// left untouched.
					if (campusNoticeList != null && campusNoticeList.size() > 0) {
						// Items are stored in the local database before they are shown.
						campusNoticeDao.updateCampusNoticeDatabase(mCurrentUserInfo, campusNoticeList);
						// Cleared first so resultList holds only this response's items.
						resultList.clear();
						resultList.addAll(campusNoticeList);
						ret = true;
					}
				} catch (JSONException e) {
					// A parse error is logged and the method returns false.
					Log.t(TAG, e);
				} finally {
					// The DAO's database is closed on every path once the DAO is built, including
					// after a parse error.
					campusNoticeDao.colseDb();
				}
			}
			Log.d(TAG, "processCampusNotice failed:" + responseMsg.body);

			return ret;
		}

		/**
		 * Same steps as processCampusNoticeResponse, for leave messages parsed by
		 * JSONParser.praseLeaveMessage and stored by LeaveMessageDao.
		 */
		private boolean processLeaveMsgResponse(ResponseMessage responseMsg) {
			Boolean ret = false;
			if (responseMsg.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				LeaveMessageDao leaveMsgDao = new LeaveMessageDao(SearchMessagesResultActivity.this,
						mCurrentUserInfo.id);
				try {
					ArrayList<LeaveMessage> leaveMsgList = JSONParser
							.praseLeaveMessage(responseMsg.body);
					if (leaveMsgList != null && leaveMsgList.size() > 0) {
						leaveMsgDao.updateLeaveMessageDatabase(mCurrentUserInfo, leaveMsgList);
						resultList.clear();
						resultList.addAll(leaveMsgList);
						ret = true;
					}
				} catch (JSONException e) {
					Log.t(TAG, e);
				} finally {
					leaveMsgDao.colseDb();
				}
			}
			Log.d(TAG, "processCampusNotice failed:" + responseMsg.body);

			return ret;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On a false result the old contents stay; since the list starts empty, a failed first
			// search leaves it empty and the empty text shows.
			if (result) {
				mMessageList.clear();
				mMessageList.addAll(resultList);
			}

			// Runs on every outcome so the loading animation always stops.
			updateMessageList();

		}
	}

	/**
	 * Draws each message row from the list passed in, with one layout of fields for attendance
	 * entries and another for notices and leave messages.
	 */
	class CampusNoticeAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<IMessage> messageList;

		private CampusNoticeAdapter(Context context, ArrayList<IMessage> messageList) {
			this.context = context;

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
			// The item id is just the position, so rowId in the click handler carries no data id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageHolder viewHolder;
			// Rows are recycled: a new row caches its child views in a MessageHolder tag, and a
			// reused row reads them back.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.listitem_message, null);
				viewHolder = new MessageHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.bodyText = (TextView) convertView.findViewById(R.id.message_body);
				viewHolder.sendTime = (TextView) convertView.findViewById(R.id.send_time);
				viewHolder.sendName = (TextView) convertView.findViewById(R.id.send_name);
				viewHolder.waring = (TextView) convertView.findViewById(R.id.warning);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MessageHolder) convertView.getTag();
			}

			IMessage msgItem = messageList.get(position);
			// Each branch sets the visibility of waring and sendTime, because a recycled row may
			// still carry the state left by another message type.
			if (msgItem instanceof AttendanceInfo) {
				AttendanceInfo attInfo = (AttendanceInfo) msgItem;
				viewHolder.icon.setImageResource(R.drawable.icon_attendance);
				String content;
				// For a type other than 4, content "1" gives into_school and anything else gives
				// out_school, then time_label and the date. For example, content "1" with date d
				// shows into_school + time_label + d, while type 4 shows only no_att_exception.
				if (attInfo.type != 4) {
					if ("1".equals(msgItem.getContent())) {
						content = getString(R.string.into_school);
					} else {
						content = getString(R.string.out_school);
					}

					content = content + getString(R.string.time_label) + msgItem.getDate();
				} else {
					content = getString(R.string.no_att_exception);
				}
				viewHolder.bodyText.setText(content);

				// Type 0 shows lateForSchool and type 2 shows leaveEarly, both in red; any other
				// type hides the label but keeps its space.
				switch (attInfo.type) {
				case 0:
					viewHolder.waring.setText(R.string.lateForSchool);
					viewHolder.waring.setVisibility(View.VISIBLE);
					viewHolder.waring.setTextColor(getResources().getColor(R.color.red));
					break;
				case 2:
					viewHolder.waring.setText(R.string.leaveEarly);
					viewHolder.waring.setVisibility(View.VISIBLE);
					viewHolder.waring.setTextColor(getResources().getColor(R.color.red));
					break;
				default:
					viewHolder.waring.setVisibility(View.INVISIBLE);
					break;
				}

				// The time is already part of the body text, so the separate time field is hidden.
				viewHolder.sendTime.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.sendTime.setVisibility(View.VISIBLE);
				if (msgItem instanceof CampusNotice) {
					viewHolder.icon.setImageResource(R.drawable.icon_notice);
				} else {
					viewHolder.icon.setImageResource(R.drawable.icon_leavemsg);
				}

				// Unread notices and leave messages show a light blue unread label; read ones drop
				// the label and its space.
				if (msgItem.isRead() == false) {
					viewHolder.waring.setText(R.string.unread);
					viewHolder.waring.setVisibility(View.VISIBLE);
					viewHolder.waring.setTextColor(getResources().getColor(R.color.light_blue));
				} else {
					viewHolder.waring.setVisibility(View.GONE);
				}
				viewHolder.bodyText.setText(msgItem.getContent());
			}
			// The date is set on every row, even where the attendance branch hid the field.
			viewHolder.sendTime.setText(msgItem.getDate());
			// Teachers see the receiver's name and other roles the sender's, matching the click
			// handler.
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
                viewHolder.sendName.setText(msgItem.getReceiver(mCurrentUserInfo.id));
			} else {
                viewHolder.sendName.setText(msgItem.getSender(mCurrentUserInfo.id));
			}

			return convertView;
		}

		/**
		 * Caches a row's child views so getView does not look them up again on reuse.
		 */
		class MessageHolder {
			ImageView icon;
			TextView bodyText;
			TextView sendTime;
			TextView sendName;
			TextView waring;
		}
	}
}
