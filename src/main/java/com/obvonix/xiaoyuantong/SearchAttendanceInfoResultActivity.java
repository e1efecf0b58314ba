/*
 * Shows a list of attendance records for a class or a student over a time span, fetched in the
 * background when the screen opens. onCreate reads the class, student, time span and status type
 * from the launching intent, then starts GetAttendanceInfoTask with ids chosen by the user's role.
 * The task builds two query strings and calls the absence endpoint for type 3, or the attendance
 * and then the exception endpoint for other types, collecting the parsed records in its own list.
 * onPostExecute copies that list into mAttendanceInfoList, and AttendanceAdapter draws each entry
 * either as a record row or as a date timeline row.
 */
package com.obvonix.xiaoyuantong;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.model.AttendanceInfo;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.TimeLineInfo;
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
import org.xmlpull.v1.XmlPullParserException;

/**
 * 点击出勤,缺勤或未知时展示相应学生出勤信息
 * 
 */
public class SearchAttendanceInfoResultActivity extends BaseActivity {
	/**
	 * DEBUG TAG
	 */
	public static final String TAG = "SearchAttendanceInfoResultActivity";
	
    //异常
	public static final int TYPE_EXCEPTION = 1;
	//未知
	public static final int TYPE_UNKNOWN = 2;
	
	public static final String TYPE = "showType";
    //查看详情(正常出勤)
	public static final int TYPE_DETAIL = 0;
	
	private ListView mAttendanceInfoListView;
	/**
	 * Backing list shared with mAttendanceAdapter. It is only refilled in place, on the UI thread
	 * in onPostExecute, so the adapter sees new rows after notifyDataSetChanged.
	 */
	private ArrayList<IMessage> mAttendanceInfoList;
	private AttendanceAdapter mAttendanceAdapter;
	/**
	 * Set while a request is running. onPostExecute and onCancelled reset it to null, and onPause
	 * cancels it when the screen is finishing.
	 */
	public GetAttendanceInfoTask mGetAttendanceInfoTask ;
	private String mClassId;
	private String mStudentId;
	private String mStartTime;
	private String mEndTime;
	/**
	 * Status filter sent as status in both query strings. A value of 3 selects the absence
	 * request; any other value selects the attendance plus exception requests.
	 */
	private int mType;
	
	/**
	 * Static copy of the application's user, read by the task on its background thread for the
	 * role, id and ticket.
	 */
	private static UserInfo curretUserInfo;
	private XiaoYunTongApplication mXiaoYunTongApplication;
	
	private ImageView loadingImageView;
	private AnimationDrawable loadingAnimation;
	private View emptyView;
	
	PullToRefreshListView mPullToRefreshView;
	/**
	 * Lets onPostExecute choose between ending a pull-to-refresh gesture and hiding the first-load
	 * animation; while false, the animation is stopped and hidden.
	 */
	private boolean isFooterRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_info);
		mXiaoYunTongApplication = (XiaoYunTongApplication) getApplication(); 
		curretUserInfo = mXiaoYunTongApplication.userInfo;

		/** 拉动刷新 */
		mPullToRefreshView = (PullToRefreshListView) this
				.findViewById(R.id.attendanceinfo_list);

		emptyView = this.findViewById(R.id.empty);
		mAttendanceInfoListView = mPullToRefreshView.getRefreshableView();
		// The ListView shows emptyView by itself when the adapter has no rows. It is hidden again
		// below while a request is loading, so the empty message does not appear before data
		// arrives.
		mAttendanceInfoListView.setEmptyView(emptyView);

		Intent intent = getIntent();
		if(intent  != null) {
			mClassId = intent.getStringExtra("fkClassId");
			mStudentId = intent.getStringExtra("fkStudentId");
			mStartTime = intent.getStringExtra("attTime");
			// The start of the time span is read from the attTime extra and the end from the aid
			// extra; both are passed unchanged to every request.
			mEndTime = intent.getStringExtra("aid");
			// Without a type extra the value defaults to 3, which selects the absence request.
			mType = intent.getIntExtra("type", 3);
			Log.d(TAG,String.format("ClassId:%s, studentId:%s, type:%s", mClassId, mStudentId, mType));

		}
		
		/** 设置说明 返回 */
		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//返回
			    finish();
			}
		});
		
		/**
		  设置下拉刷新属性
		  */
		mPullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		registerForContextMenu(mAttendanceInfoListView);
		
		mAttendanceInfoList = new ArrayList<IMessage>();
		mAttendanceAdapter = new AttendanceAdapter(this, mAttendanceInfoList);
		
		loadingImageView = (ImageView) findViewById(R.id.loading_message_image);
		loadingImageView.setBackgroundResource(R.drawable.loading_howework_animation);
		loadingAnimation = (AnimationDrawable) loadingImageView
				.getBackground();
		
		mAttendanceInfoListView.setAdapter(mAttendanceAdapter);
		// Without network the task is not started, so onPostExecute never runs and the list stays
		// empty apart from the toast.
		if (Util.IsNetworkAvailable(this)) {
			loadingImageView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			loadingAnimation.start();
			// A teacher queries the class and optional student from the intent. A parent ignores
			// those extras and queries the default child's school, class and id. For other roles
			// no task is started.
			if(curretUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER){  //老师
				TeacherInfo teacherInfo = (TeacherInfo) curretUserInfo;
				mGetAttendanceInfoTask = new GetAttendanceInfoTask(teacherInfo.defalutSchoolId, mClassId, mStudentId);
				mGetAttendanceInfoTask.execute((Void) null);
			}else if(curretUserInfo.roleType == UserInfo.UserType.ROLE_PARENT){  //家长
				ParentInfo parentInfo = (ParentInfo) curretUserInfo;
				mGetAttendanceInfoTask = new GetAttendanceInfoTask(parentInfo.defalutChild.fkSchoolId, parentInfo.defalutChild.fkClassId, parentInfo.defalutChild.id);
				mGetAttendanceInfoTask.execute((Void) null);
			}
			}else{
				showToast(R.string.not_network);
			}
		
		//设置标题
		initTitleBar(findViewById(R.id.title_bar), R.drawable.title_attendance_info_bmp, null, null);
	}
	
	@Override
	public void onPause(){
		// The task is cancelled with interruption only when the activity is finishing, so a plain
		// pause keeps the request alive. After cancel, onCancelled runs instead of onPostExecute,
		// so the views of a closing screen are not updated.
		if(isFinishing() && mGetAttendanceInfoTask != null)
			mGetAttendanceInfoTask.cancel(true);
		super.onPause();
	}
	
	/**
	 * Loads the records for the role of the current user; onPostExecute hands them to
	 * mAttendanceInfoList, which the adapter reads.
	 */
	public class GetAttendanceInfoTask extends AsyncTask<Void, Void, ResponseMessage> {
	    
		/**
		 * For a parent the query strings use defalutChild.id from the user, not these fields.
		 */
		String fkStudentId;
		String fkClassId;
		String fkSchoolId;
		// Filled in the background and handed to the adapter's list in onPostExecute.
		ArrayList<IMessage> resultList = new ArrayList<IMessage>();
		
		public GetAttendanceInfoTask(String fkSchoolId, String fkClassId, String fkStudentId){
			this.fkSchoolId = fkSchoolId;
			this.fkClassId = fkClassId;
			this.fkStudentId = fkStudentId;
		}

		@Override
		protected ResponseMessage doInBackground(Void... params) {

			// One ResponseMessage is reused for every request, so onPostExecute gets the code and
			// message of the last request made, or the message set by a catch block.
			ResponseMessage responseMessage = new ResponseMessage();
			// The two query strings differ only for a teacher: infoForExce sends fkClassId as an
			// unquoted array, while infoForInfo sends it as a quoted string. With school s1, class
			// c1, student st1 and type 1, infoForExce is
			// {"fkSchoolId":"s1","fkClassId":[c1],"fkStudentId":["st1"],status:1} and infoForInfo
			// is {"fkSchoolId":"s1","fkClassId":"c1","fkStudentId":["st1"],status:1}.
			StringBuilder infoForExce = new StringBuilder(); //info for exception
			StringBuilder infoForInfo = new StringBuilder(); //info for information
			infoForExce.append("{");
			infoForInfo.append("{");
			infoForExce.append("\"fkSchoolId\"");
			infoForExce.append(":");
			infoForInfo.append("\"fkSchoolId\"");
			infoForInfo.append(":");
			infoForExce.append("\""+fkSchoolId+"\"");
			infoForInfo.append("\""+fkSchoolId+"\"");
			infoForExce.append(",");
			infoForInfo.append(",");
			
			if(curretUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER){
				infoForExce.append("\"fkClassId\"");
				infoForExce.append(":");
				infoForInfo.append("\"fkClassId\"");
				infoForInfo.append(":");
				infoForExce.append("["+fkClassId+"]");
				infoForInfo.append("\""+fkClassId+"\"");
				// With an empty or null student id the teacher query covers the whole class.
				if(!TextUtils.isEmpty(fkStudentId)) {
					infoForExce.append(",");
					infoForInfo.append(",");
					infoForExce.append("\"fkStudentId\"");
					infoForInfo.append("\"fkStudentId\"");
					infoForExce.append(":");
					infoForInfo.append(":");
					infoForExce.append("[\""+fkStudentId+"\"]");
					infoForInfo.append("[\""+fkStudentId+"\"]");
				}
			}else if(curretUserInfo.roleType == UserInfo.UserType.ROLE_PARENT){
			    // Parent queries carry no class id, and fkStudentId is a plain quoted string in
			    // both strings rather than an array.
			    ParentInfo parentInfo = (ParentInfo) curretUserInfo;
                infoForExce.append("\"fkStudentId\"");
                infoForInfo.append("\"fkStudentId\"");
                infoForExce.append(":");
                infoForInfo.append(":");
                infoForExce.append("\""+parentInfo.defalutChild.id+"\"");
                infoForInfo.append("\""+parentInfo.defalutChild.id+"\"");
			}
			
			infoForExce.append(",status:"+mType);
			infoForInfo.append(",status:"+mType);
			infoForExce.append("}");
			infoForInfo.append("}");
			Log.d(TAG,"info.toString() "+infoForExce.toString());
			try {   //获取班级出勤
				// Type 3 uses only the absence endpoint, with infoForExce. The same start, end and
				// trailing 0 are passed to every endpoint.
				if(mType == 3){ //缺勤
					resultList.clear();
					responseMessage.body = RestClient
		                    .getAbsenceInfos(curretUserInfo.id,
		                    		curretUserInfo.roleType.toString(),
		                    		curretUserInfo.ticket,
		                    		infoForExce.toString(),
		    						mStartTime,
		    						mEndTime,
		    						0);
		                responseMessage.praseBody();
		 
		                if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
		                	processAttendanceInfo(responseMessage);
		                }else{
		                	resultList.clear();
		                }
				}else{  //异常 与出席
					resultList.clear();
					responseMessage.body = RestClient
		                    .getAttendanceInfos(curretUserInfo.id,
		                    		curretUserInfo.roleType.toString(),
		                    		curretUserInfo.ticket,
		                    		infoForInfo.toString(),
		    						mStartTime,
		    						mEndTime,
		    						0);
		                responseMessage.praseBody();
		         
		                if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
		                	// Attendance records are added first and exception records are
		                	// appended to the same list; the sort below interleaves them by time.
		                	processAttendanceInfo(responseMessage);
		                	//获取异常数据
		    				responseMessage.body = RestClient
			                    .getAttendanceExceptionInfos(curretUserInfo.id,
			                    		curretUserInfo.roleType.toString(),
			                    		curretUserInfo.ticket,
			                    		infoForExce.toString(),
			    						mStartTime,
			    						mEndTime,
			    						0);
			                responseMessage.praseBody();
			                if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
			                	processAttendanceInfo(responseMessage);
			                }else{
			                	// A failed exception request clears resultList, which also drops
			                	// the attendance records added just before. Its code then triggers
			                	// the toast in onPostExecute.
			                	resultList.clear();
			                }
				     	}	
		                
				}
				 // Records are sorted with MessageTimestampComparator before Util.addTimestamp
				 // runs, so the adapter receives an ordered list. Any entry that is not an
				 // AttendanceInfo is drawn as a TimeLineInfo date row.
				 if (!resultList.isEmpty()) {
		             	Collections.sort(resultList, new MessageTimestampComparator());
		             	Util.addTimestamp(resultList);
				 }
			} catch (ConnectTimeoutException stex) {
				responseMessage.message = getString(R.string.request_time_out);
				Log.t(TAG, stex);
			} catch (SocketTimeoutException stex) {
				responseMessage.message = getString(R.string.server_time_out);
				Log.t(TAG, stex);
			} catch (HttpHostConnectException hhce) {
				responseMessage.message = getString(R.string.connection_server_error);
				Log.t(TAG, hhce);
			} catch (JSONException e) {
				responseMessage.message = getString(R.string.connection_server_error);
				Log.t(TAG, e);
			} catch (XmlPullParserException e) {
				responseMessage.message = getString(R.string.connection_error);
				Log.t(TAG, e);
			} catch (IOException e) {
				responseMessage.message = getString(R.string.connection_error);
				Log.t(TAG, e);
			}
			return responseMessage;

		}
		
	    /**
	     * 处理考勤信息
	     * 
	     * @param responseMessage
	     */
	    private void processAttendanceInfo(ResponseMessage responseMessage) {
	        // Parse failures are logged and swallowed, so a malformed body adds nothing while the
	        // response code still reads as success.
	        try {
	            ArrayList<AttendanceInfo> attendanceInfoList = JSONParser
	                    .praseAttendanceInfo(responseMessage.body);
	            // A null or empty parse result leaves resultList unchanged. Records are appended
	            // and never replace earlier ones.
	            if (attendanceInfoList != null && attendanceInfoList.size() > 0){ 
	            	resultList.addAll(attendanceInfoList);
	            }
	        } catch (JSONException e) {
	            Log.t(TAG, e);
	        }
	    }
		
		@Override
		protected void onPostExecute(final ResponseMessage responseMessage) {
			// Runs on the UI thread, so the shared list is changed only here. The field is cleared
			// so onPause does not try to cancel a finished task.
			mGetAttendanceInfoTask = null;
			mAttendanceInfoList.clear();
			// The existing list is refilled instead of replaced, which keeps the adapter's
			// reference to it valid.
			mAttendanceInfoList.addAll(resultList);
			// The toast shows responseMessage.message as left by the last request or by a catch
			// block.
			if (responseMessage.code != ResponseMessage.RESULT_TAG_SUCCESS) {
				showToast(responseMessage.message);
			} 
			// Set explicitly because onCreate hid emptyView while loading.
			if(mAttendanceInfoList.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			mAttendanceAdapter.notifyDataSetChanged();
			
			if (isFooterRefresh) {
				mPullToRefreshView.onRefreshComplete();
				isFooterRefresh = false;
			} else {
				loadingAnimation.stop();
				loadingImageView.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Only clears the field. The list and loading views are left untouched, since onPause
			// cancels only when the activity is finishing.
			mGetAttendanceInfoTask = null;
		}
	}
	
	/**
	 * Reads the shared list directly without copying it, so getCount always follows the list's
	 * current size.
	 */
	class AttendanceAdapter extends BaseAdapter {
		private ArrayList<IMessage> attendanceInfos;
		private Context context;
		private LayoutInflater inflater;

		private AttendanceAdapter(Context context, ArrayList<IMessage> attendanceInfos) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.attendanceInfos = attendanceInfos;
		}

		@Override
		public int getCount() {
			return attendanceInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    Log.i(TAG, "getView()");
			AttendanceHolder viewHolder;
			// 如果缓存convertView为空，则需要创建View
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_attendance, null);
				viewHolder = new AttendanceHolder();
				viewHolder.studentName = (TextView) convertView.findViewById(R.id.name);
				viewHolder.attendanceStateText =(TextView) convertView.findViewById(R.id.attendace_state);
				viewHolder.dateText =(TextView) convertView.findViewById(R.id.date_time);
				viewHolder.attendanceType = (ImageView) convertView.findViewById(R.id.attendance_type);
				viewHolder.attendanceLayout = (LinearLayout) convertView.findViewById(R.id.attendance_layout);
				viewHolder.attendanceInfo = convertView.findViewById(R.id.att_info);
				viewHolder.timeline = convertView.findViewById(R.id.timeline);
				viewHolder.date = (TextView) convertView.findViewById(R.id.date);
				// 将设置好的布局保存到缓存中，并将其设置在Tag里，以便后面方便取出Tag
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AttendanceHolder) convertView.getTag();
			}
			
			// 设置资源
			if (attendanceInfos.get(position) instanceof AttendanceInfo) {
				viewHolder.attendanceInfo.setVisibility(View.VISIBLE);
				viewHolder.timeline.setVisibility(View.GONE);
				
				AttendanceInfo attInfo = (AttendanceInfo) attendanceInfos.get(position);
			    viewHolder.studentName.setText(attInfo.stuName);
			    Log.i(TAG, "homeWorkList.get(position).getContent() " + attInfo.direc);
			    // direc 1 shows the arrival icon and background, 2 shows the leave ones, and any
			    // other value shows the unknown ones.
			    if (attInfo.direc == 1) {
		            viewHolder.attendanceType.setImageResource(R.drawable.icon_att_arrival);
		            viewHolder.attendanceLayout.setBackgroundResource(R.drawable.bg_att_arrival);
			    } else  if (attInfo.direc == 2){
		            viewHolder.attendanceType.setImageResource(R.drawable.icon_att_leave);
	                viewHolder.attendanceLayout.setBackgroundResource(R.drawable.bg_att_leave);
			    	
			    } else {    // 未知、异常
	                viewHolder.attendanceType.setImageResource(R.drawable.icon_att_unknown);
	                viewHolder.attendanceLayout.setBackgroundResource(R.drawable.bg_att_unknown);
	                //TODO 异常 添加异常信息
			    }
			    
			    // type 0 shows the late label and 2 the early-leave label. Other values clear the
			    // text so a recycled row does not keep an old label.
			    if(attInfo.type == 0) {//迟到
			        viewHolder.attendanceStateText.setText(R.string.lateForSchool);
			    } else if (attInfo.type == 2){//早退
	                viewHolder.attendanceStateText.setText(R.string.leaveEarly);
			    } else {
			        viewHolder.attendanceStateText.setText("");
			    }
			    viewHolder.dateText.setText(attInfo.attTime);
			    
			} else {
			    // Any entry that is not an AttendanceInfo is cast to TimeLineInfo and shown as a
			    // date separator.
			    TimeLineInfo info = (TimeLineInfo) attendanceInfos.get(position);
			    viewHolder.attendanceInfo.setVisibility(View.GONE);
			    viewHolder.timeline.setVisibility(View.VISIBLE);
			    viewHolder.date.setText(info.getDate());
			}
			return convertView;
		}
		
		/**
		 * Caches the child views of one inflated row in its tag, so getView looks them up only
		 * once per row.
		 */
		class AttendanceHolder {
            /** 学生姓名 */
            TextView studentName;   
            /** 考勤状态 */
            TextView attendanceStateText;
            /** 考勤时间 */
            TextView dateText;
            /** 考勤类型 */        
            ImageView attendanceType;
            /** 考勤信息 */
            View attendanceInfo;
            /** 考勤信息背景 */
            LinearLayout attendanceLayout;

            /** 时间线 */
            View timeline;
            /** 时间线日期信息 */
            TextView date;
		}
	}
	
}
