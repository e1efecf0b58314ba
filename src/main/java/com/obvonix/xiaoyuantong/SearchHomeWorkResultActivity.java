/*
 * Shows the results of a homework search. It reads the grade, class, student, subject and
 * time-range filters from the launching Intent, fetches matching homework from the server in a
 * background task, saves new entries to the local database by user role, and lists the results
 * sorted by timestamp. onCreate must run initListView before starting the task, because
 * onPostExecute and the no-network branch both use the views and animation it sets up.
 * mHomeWorkList is shared by reference with the adapter, so the task refills it in place and then
 * notifies the adapter.
 */
package com.obvonix.xiaoyuantong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.dao.HomeWorkDao;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.MessageTimestampComparator;
import com.obvonix.xiaoyuantong.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SearchHomeWorkResultActivity extends BaseActivity {
	public static final String TAG = "SearchHomeWorkResultActivity";
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mHomeWorkListView;
	/**
	 * The same list instance is handed to HomeWorkAdapter, so it must be changed in place and
	 * never reassigned, or the adapter would keep showing the old list.
	 */
	private ArrayList<IMessage> mHomeWorkList;
	private HomeWorkAdapter mHomeWorkAdapter;
	/**
	 * Non-null only while a fetch is pending; onPostExecute and onCancelled set it back to null.
	 */
	private GetHomeWorkTask mUpdateHomeWorkTask;
	private String mClassId;
	private String mGreadId;
	private UserInfo mCurrentUserInfo;
	private String mStudentId;
	private String mSchoolId;
	private View mEmptyView;
	private ImageView loadingImageView;
	private AnimationDrawable loadingAnimation;
	private String mStartTime;
	private String mEndTime;
	private String mSubjectId;
	private String mSubjectName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取当前用户信息
		XiaoYunTongApplication application = (XiaoYunTongApplication)this.getApplication();
        // mCurrentUserInfo is read later on the background thread and in getView, so both rely on
        // it being non-null here.
        mCurrentUserInfo = application.userInfo;
		setContentView(R.layout.activity_home_work);
		Intent intent = getIntent();
		// A missing extra comes back as null, and the task then leaves that key out of its filter
		// JSON, because TextUtils.isEmpty treats null as empty.
		if(intent!=null){
			mGreadId = intent.getStringExtra("fkGradeId");
			mClassId = intent.getStringExtra("fkClassId");
			mStudentId = intent.getStringExtra("fkStudentId");
			mStartTime = intent.getStringExtra("startTime");
			mEndTime = intent.getStringExtra("endTime");
			mSubjectId =intent.getStringExtra("fkSubjectId");
			mSubjectName =intent.getStringExtra("subjectName");
		}
		//更新习题列表
		mHomeWorkList = new ArrayList<IMessage>();
		initListView();
		if(Util.IsNetworkAvailable(SearchHomeWorkResultActivity.this)) {
			// Argument order is school, class, grade, subject, student, start, end, limit, which
			// differs from the order of the task's fields; mGreadId goes third to land in
			// fkGreade.
			mUpdateHomeWorkTask = new GetHomeWorkTask(mSchoolId, mClassId,mGreadId,mSubjectId,mStudentId,mStartTime,mEndTime,"");
			mUpdateHomeWorkTask.execute((Void) null);
		} else {
			// This resets the pull-to-refresh state and the loading animation when no request is
			// sent.
			mPullToRefreshListView.onRefreshComplete();
			loadingAnimation.stop();
			loadingImageView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
			showToast(R.string.not_network);
		}
		mHomeWorkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// The inner ListView counts the pull-to-refresh header as position 0, so list
				// indexes are one lower; tapping the first homework row gives position 1, which
				// maps to index 0.
				String rowId = mHomeWorkList.get(position-1).getId();
				mHomeWorkList.get(position -1).setRead();
				Log.i(TAG, "id "+rowId);
				Intent intent = new Intent(SearchHomeWorkResultActivity.this, HomeWorkDetailActivity.class);
				intent.putExtra("title",  mHomeWorkList.get(position -1).getTitle());
				intent.putExtra("user_name",  mHomeWorkList.get(position -1).getSender());
				// The cast holds because the list is filled only from praseHomeWorks, which yields
				// HomeWorkInfo objects.
				HomeWorkInfo  homeworkInfo = (HomeWorkInfo) mHomeWorkList.get(position -1);
				intent.putExtra("subjectName", homeworkInfo.subjectName);
                intent.putExtra("content", homeworkInfo.content);
				intent.putExtra("receiver", homeworkInfo.receiver);
				// The detail screen receives the search range that was used, not a time taken from
				// the tapped item.
				intent.putExtra("startTime", mStartTime);
				intent.putExtra("endTime", mEndTime);
				startActivity(intent);
			}});
		ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The back button is shown and wired before the title bar is set up; initTitleBar gets
		// only the bar view and an icon.
		initTitleBar(findViewById(R.id.title_bar), R.drawable.title_homework_bmp , null, null);
	}

	/**
	 * Binds the list to the pull-to-refresh view, shows the looping loading animation, and hides
	 * the empty view. It must run before any task result arrives, because onPostExecute stops this
	 * animation and toggles this empty view.
	 */
	private void initListView() {
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.home_work_list);
		mEmptyView = findViewById(R.id.empty);
		// The empty view stays hidden and the loading animation runs until the task's
		// onPostExecute, or until onCreate finds no network.
		mEmptyView.setVisibility(View.GONE);
		loadingImageView = (ImageView)findViewById(R.id.loading_message_image);
		loadingImageView.setBackgroundResource(R.drawable.loading_howework_animation);
		loadingAnimation = (AnimationDrawable) loadingImageView.getBackground();
		loadingImageView.setVisibility(View.VISIBLE);
		loadingAnimation.start();
		// Only pull-from-start is allowed, so no footer load-more gesture is offered.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mHomeWorkListView = mPullToRefreshListView.getRefreshableView();
		mHomeWorkAdapter = new HomeWorkAdapter(this, mHomeWorkList);
		mHomeWorkListView.setSelector(R.drawable.empty_selector);
		mHomeWorkListView.setAdapter(mHomeWorkAdapter);
	}
	
	
	/**
	 * 获取作业列表
	 *
	 */
	public class GetHomeWorkTask extends AsyncTask<Void, Void, ResponseMessage> {
		String fkSchoolId="";
		String fkClassId="";
		String fkSubject="";
		String fkStudentId="";
		String fkGreade="";
		String startTime="";
		String endTime="";
		String limit="";
		/**
		 * Not a constructor argument; doInBackground sets it to the receiver of the first returned
		 * homework.
		 */
		String receiver="";
		
		public GetHomeWorkTask(String fkSchoolId,String fkClassId,String fkGreade,String fkSubject,String fkStudentId,String startTime,String endTime,String limit) {
			this.fkSchoolId=fkSchoolId;
			this.fkClassId=fkClassId;
			this.fkSubject=fkSubject;
			this.fkStudentId=fkStudentId;
			this.fkGreade=fkGreade;
			this.startTime=startTime;
			this.endTime=endTime;
			this.limit=limit;
		}

		/**
		 * Builds a JSON filter holding only the ids that are non-empty, sends it with the user's
		 * id, ticket and role, the time range and "0" to RestClient.getHomeWorks, and turns each
		 * network or parse failure into a user-facing message. On success it saves entries the
		 * local database does not hold yet, and then returns the message for onPostExecute.
		 */
		@Override
		protected ResponseMessage doInBackground(Void... args) {
			ResponseMessage responseMessage = new ResponseMessage();
			JSONObject json = new JSONObject();
			
			try {
				if(!TextUtils.isEmpty(fkSchoolId)){
					json.put("fkSchoolId",fkSchoolId);
				}
				if(!TextUtils.isEmpty(fkGreade)){
					json.put("fkGreade", fkGreade);
				}
				if(!TextUtils.isEmpty(fkClassId)){
					json.put("fkClassId", fkClassId);
				}
				if(!TextUtils.isEmpty(fkStudentId)){
					json.put("fkStudentId", fkStudentId);
				}
				if(!TextUtils.isEmpty(fkSubject)){
					json.put("fkSubjectId", fkSubject);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Log.d(TAG, "json.toString()   = "+ json.toString());
			try {
				responseMessage.body = RestClient.getHomeWorks(mCurrentUserInfo.id,
						mCurrentUserInfo.ticket, mCurrentUserInfo.roleType.toString(), 
						json.toString(), 
						startTime, endTime, "0");
				Log.d(TAG, "HomeWork response "+ responseMessage.body);
				// A null body is reported as a connection error; only a non-null body goes to
				// praseBody, and code is tested below.
				if(responseMessage.body==null){
					responseMessage.message=getString(R.string.connection_error);
				}else {
					responseMessage.praseBody();
				}
			} catch (ConnectTimeoutException e) {
				responseMessage.message=getString(R.string.request_time_out);
			}  catch (SocketTimeoutException e) {
				responseMessage.message = getString(R.string.server_time_out);
			}  catch (HttpHostConnectException e) {
				responseMessage.message=getString(R.string.connection_server_error);
			} catch (JSONException e) {
				responseMessage.message=getString(R.string.connection_server_error);
				Log.t(TAG, e);
			} catch (XmlPullParserException e) {
				responseMessage.message=getString(R.string.connection_error);
				Log.t(TAG, e);
			} catch (IOException e) {
				responseMessage.message=getString(R.string.connection_error);
				Log.t(TAG, e);
			}
			//获取服务器作业列表
			HomeWorkDao homeWorkDao = new HomeWorkDao(SearchHomeWorkResultActivity.this, mCurrentUserInfo.id);
			if(responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
					try {
						ArrayList<HomeWorkInfo> homeWorkInfoList = JSONParser.praseHomeWorks(responseMessage.body, mCurrentUserInfo.id);
						if(homeWorkInfoList != null && homeWorkInfoList.size()>0 ){
							HomeWorkInfo firstHomework = homeWorkInfoList.get(0);
							receiver = firstHomework.receiver;
							// 保存到数据库
							for (HomeWorkInfo homeWorkInfo : homeWorkInfoList) {
								Log.i(TAG, "homeWorkInfo.fkStudentId "+ homeWorkInfo.fkStudentId);
								// Parents dedupe on the homework id, user id and default child's
								// id, and teachers on the homework id and user id. Any other role
								// saves nothing, so a repeated search inserts no duplicate rows.
								if(mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT){
									// A parent-role user object is assumed to be a ParentInfo with
									// a non-null defalutChild.
									ParentInfo parentInfo = (ParentInfo) mCurrentUserInfo;
									//根据用户Id和作业Id查询表中是否存在
									HomeWorkInfo findInfo = homeWorkDao.queryHomeWorkByUserIdAndStudentId(homeWorkInfo.id, mCurrentUserInfo.id, parentInfo.defalutChild.id);
									if(findInfo==null){
										long insertResult = homeWorkDao.addHomeWork(homeWorkInfo, mCurrentUserInfo.id, parentInfo.defalutChild.id);
										Log.i(TAG, "HomeWork insertResult "+ insertResult);
									}
								}else if(mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER){
									//根据用户Id和作业Id查询表中是否存在
									HomeWorkInfo findInfo = homeWorkDao.queryHomeWorkByUserId(homeWorkInfo.id, mCurrentUserInfo.id);
									if(findInfo==null){
										long insertResult = homeWorkDao.addHomeWork(homeWorkInfo, mCurrentUserInfo.id);
										Log.i(TAG, "HomeWork insertResult "+ insertResult);
									}
								}

							}
						}
					} catch (JSONException e) {
						Log.t(TAG, e);
					}
			}
			
			homeWorkDao.colseDb();
			return responseMessage;
		}

		/**
		 * Runs on the UI thread and parses the body a second time to build the displayed list.
		 */
		@Override
		protected void onPostExecute(ResponseMessage responseMessage) {
			mUpdateHomeWorkTask = null;
			//服务器作业列表
			if(responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				ArrayList<HomeWorkInfo> homeWorkInfoList = null;
				try {
					homeWorkInfoList = JSONParser.praseHomeWorks(responseMessage.body, mCurrentUserInfo.id);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.t(TAG, e);
				}
				// A null or empty parse result leaves earlier list contents untouched; the empty
				// view then appears only if the list is still empty.
				if(homeWorkInfoList != null && homeWorkInfoList.size()>0){
					mHomeWorkList.clear();
					mHomeWorkList.addAll(homeWorkInfoList);
					// Sorted after addAll, so the adapter always sees the list already in
					// comparator order.
					Collections.sort(mHomeWorkList, new MessageTimestampComparator());
					mHomeWorkAdapter.notifyDataSetChanged();
				}
				if(mHomeWorkList.isEmpty()){
					mEmptyView.setVisibility(View.VISIBLE);
				}
			} else {
				// On any failure the empty view is shown alongside the toast, whatever the list
				// currently holds.
				mEmptyView.setVisibility(View.VISIBLE);
				showToast(responseMessage.message);
			}
			
			// The loading indicator is stopped and hidden on both the success and the failure
			// path.
			loadingAnimation.stop();
			loadingImageView.setVisibility(View.GONE);
			
		}

		@Override
		protected void onCancelled() {
			// Only clears the task reference; onPostExecute does not run after a cancel, so no
			// views are updated here.
			mUpdateHomeWorkTask = null;
		}
	}
	
	/**
	 * 消息适配器
	 *
	 */
	class HomeWorkAdapter extends BaseAdapter{

		/**
		 * Holds the activity's mHomeWorkList by reference, so notifyDataSetChanged reflects
		 * refills done by the task.
		 */
		private ArrayList<IMessage> homeWorkList;
		private Context context;
		private LayoutInflater inflater;

		private HomeWorkAdapter(Context context,ArrayList<IMessage> homeWorkInfoList) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.homeWorkList = homeWorkInfoList;
		}

		@Override
		public int getCount() {
			return homeWorkList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item, and getItemId returns 0; the click listener reads mHomeWorkList
			// directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HomeWorkHolder viewHolder;

			// Rows are inflated once and then recycled; the holder in the view's tag avoids
			// repeating findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.homework_item, null);
				viewHolder = new HomeWorkHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.bodyText = (TextView) convertView.findViewById(R.id.homework_body);
				viewHolder.sendTime = (TextView) convertView.findViewById(R.id.send_time);
				viewHolder.sendName = (TextView) convertView.findViewById(R.id.send_name);
				viewHolder.isRead = (TextView) convertView.findViewById(R.id.is_read);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (HomeWorkHolder) convertView.getTag();
			}
			// The read label is hidden on every bind, so the text set below is never visible.
			viewHolder.isRead.setVisibility(View.INVISIBLE);
			HomeWorkInfo homeWorkInfo = (HomeWorkInfo) homeWorkList.get(position);
			// Teachers see "[subject]:content" with the title as the name line; other roles see
			// "[sender]:content" with the sender as the name line. For example, subject Math with
			// content p.12 becomes "[Math]:p.12".
			if(mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER){
				viewHolder.bodyText.setText("["+homeWorkInfo.subjectName + "]:" + homeWorkInfo.content);
				viewHolder.sendName.setText(homeWorkInfo.title);
			}else{
				viewHolder.sendName.setText(homeWorkInfo.sendName);
				viewHolder.bodyText.setText("["+homeWorkInfo.sendName + "]:" + homeWorkInfo.content);
			}
			viewHolder.sendTime.setText(homeWorkInfo.optTime);
			viewHolder.icon.setBackgroundResource(R.drawable.icon_homework);
			// An isRead value of 0 means unread; any other value shows the read label.
			if(homeWorkInfo.isRead.intValue()==0){
				viewHolder.isRead.setText(R.string.unread);
			}else{
				viewHolder.isRead.setText(R.string.readed);
			}
			

			return convertView;
		}

		/**
		 * Caches the row's child views for recycled rows.
		 */
		class HomeWorkHolder {
			ImageView icon;
			TextView bodyText;
			TextView sendName;
			TextView isRead;
			TextView sendTime;
		}
	}
}
