/*
 * Builds one date-sorted list of campus notices, leave messages and attendance entries for the
 * signed-in user, and the list itself is the merged view. Each source has its own backing list,
 * filled from a DAO according to the user's permissions and role: parents are served their default
 * child's data, and other roles are served their own. Attendance entries arrive separately through
 * addAttendanceInfo and reach the view only at the next refreshListDataByCount. Search refreshes
 * merge notices and leave messages but not attendance.
 */
package com.obvonix.xiaoyuantong.model;

import android.content.Context;

import com.obvonix.xiaoyuantong.dao.AttendanceInfoDao;
import com.obvonix.xiaoyuantong.dao.CampusNoticeDao;
import com.obvonix.xiaoyuantong.dao.LeaveMessageDao;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The inherited list contents are rebuilt from the backing lists on every refresh, so items added
 * directly are dropped at the next refresh.
 */
public class MessageList extends ArrayList<IMessage> {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "MessageList";
	private Context mContext;
	private UserInfo mCurrentUserInfo;
	/**
	 * Cleared before every reload, even when the permission check fails, so a missing permission
	 * leaves this section empty.
	 */
	private ArrayList<IMessage> mNotificationList = new ArrayList<IMessage>();
	private ArrayList<IMessage> mLeaveMsgList = new ArrayList<IMessage>();
	private ArrayList<IMessage> mAttendanceList = new ArrayList<IMessage>();
	/**
	 * Keyed by class id for teachers or by student name for parents, and replaced on each
	 * addAttendanceInfo call.
	 */
	private HashMap<String, AttendanceInfo> mAttendanceMap = new HashMap<String, AttendanceInfo>();
	/**
	 * Created by the first map-building call and reused afterwards.
	 */
	private AttendanceInfoDao mAttendanceInfoDao;

	public MessageList(Context context, UserInfo userInfo) {
		mContext = context;
		mCurrentUserInfo = userInfo;
	}

	/**
	 * Asks each DAO for up to count items, merges them with the attendance list already held,
	 * sorts oldest first, then keeps the newest count. Example: count 10 with 10 notices, 10 leave
	 * messages and 2 attendance entries merges 22 items, and trim drops the 12 oldest.
	 */
	public void refreshListDataByCount(int count) {
		refreshCampusNotice( count);
		refreshLeaveMsg( count);
		// Clearing first makes the refresh replace the contents rather than append to them.
		this.clear();
		this.addAll(mNotificationList);
		this.addAll(mLeaveMsgList);
		this.addAll(mAttendanceList);
		sort();
		trim(count);
	}

	/**
	 * Only the campus notice ordinal selects a notice search, and any other type value searches
	 * leave messages. The source that was not searched keeps what it last held, and those items
	 * are merged in as well. No trim is applied.
	 */
	public void refreshSearchResult(int type, String gradeId, String classId,
			String studentId, String startTime, String endTime) {
		Log.d(TAG, String.format("search for %s, stuId %s, time:%s~%s", type,
				studentId, startTime, endTime));
		if (type == IMessage.MessageType.MSG_CAMPUS_NOTICE.ordinal()) {
			updateCampusNoticeSearchResult(gradeId, classId, studentId,
					startTime, endTime);
		} else {
			updateLeaveMsgSearchResult(gradeId, classId, studentId, startTime,
					endTime);
		}
		this.clear();
		this.addAll(mNotificationList);
		this.addAll(mLeaveMsgList);
		sort();
	}

	/**
	 * Appends without clearing or sorting.
	 */
	public void refreshSearchResult(ArrayList<IMessage> list) {
		this.addAll(list);
	}

	/**
	 * Applies the same permission and role checks as the count-based load, but queries by start
	 * and end time.
	 */
	private void refreshCampusNotice(String startTime, String endTime) {
		ArrayList<CampusNotice> campusNoticeList = null;
		if(mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)){
			final CampusNoticeDao noticeDao = new CampusNoticeDao(mContext,
					mCurrentUserInfo.id);
			// Parents are queried for their default child, and every other role by its own id.
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
				ParentInfo parent = (ParentInfo) mCurrentUserInfo;
				campusNoticeList = noticeDao.queryCampusNoticeByTimestamp(
						parent.id , parent.defalutChild.id,
						startTime, endTime);
			} else {
				campusNoticeList = noticeDao.queryCampusNoticeByTimestamp(
						mCurrentUserInfo.id, startTime, endTime);
			}
		}

		mNotificationList.clear();
		if (campusNoticeList != null) {

			mNotificationList.addAll(campusNoticeList);
		}

	}

	/**
	 * No permission check is made here. Parents still get their default child's notices in the
	 * time range, regardless of studentId, while other roles search by the given student id.
	 */
	private void updateCampusNoticeSearchResult(String gradeId, String classId,
			String studentId, String startTime, String endTime) {

		ArrayList<CampusNotice> campusNoticeList = null;

		final CampusNoticeDao noticeDao = new CampusNoticeDao(mContext,
				mCurrentUserInfo.id);
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			ParentInfo parent = (ParentInfo) mCurrentUserInfo;
			campusNoticeList = noticeDao.queryCampusNoticeByTimestamp(
					parent.id , parent.defalutChild.id, startTime,
					endTime);
		} else {
			campusNoticeList = noticeDao.searchCampusNoticeByStudentId(
					mCurrentUserInfo.id, studentId, startTime, endTime);
		}

		mNotificationList.clear();
		if (campusNoticeList != null) {

			mNotificationList.addAll(campusNoticeList);
		}

	}

	/**
	 * The count is handed to the DAO as a decimal string.
	 */
	private void refreshCampusNotice(int count) {

		ArrayList<CampusNotice> campusNoticeList = null;
		if(mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)){
			final CampusNoticeDao noticeDao = new CampusNoticeDao(mContext,
					mCurrentUserInfo.id);
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
				ParentInfo parent = (ParentInfo) mCurrentUserInfo;
				Log.d(TAG, "current child:" + parent.defalutChild.name + " id:"
						+ parent.defalutChild.id);
				campusNoticeList = noticeDao.queryCampusNoticeByCount(
						count + "", parent.id ,
						parent.defalutChild.id);
			} else {
				campusNoticeList = noticeDao.queryCampusNoticeByCount(
						count + "", mCurrentUserInfo.id);
			}
		}
		

		mNotificationList.clear();
		if (campusNoticeList != null) {

			mNotificationList.addAll(campusNoticeList);
		}

	}

	/**
	 * Replaces the leave list with the DAO's search for this user, student and time range, without
	 * any role or permission check.
	 */
	private void updateLeaveMsgSearchResult(String gradeId, String classId,
			String studentId, String startTime, String endTime) {

		final LeaveMessageDao leaveMsgDao = new LeaveMessageDao(mContext,
				mCurrentUserInfo.id);
		ArrayList<LeaveMessage> leaveMessageoList = leaveMsgDao
				.searchLeaveMessageByTimestamp(mCurrentUserInfo.id, studentId,
						startTime, endTime);
		Log.i(TAG, "leaveMessageoList.size()" + leaveMessageoList.size());
		mLeaveMsgList.clear();
		mLeaveMsgList.addAll(leaveMessageoList);
	}

	/**
	 * Loads only if the user holds the leave permission; parents get messages for their default
	 * child.
	 */
	private void refreshLeaveMsg(int count) {
		ArrayList<LeaveMessage> leaveMessageoList =null;
		if(mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)){
			final LeaveMessageDao leaveMsgDao = new LeaveMessageDao(mContext,
					mCurrentUserInfo.id);

			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
				ParentInfo parent = (ParentInfo) mCurrentUserInfo;
				Log.d(TAG, "current child:" + parent.defalutChild.name + " id:"
						+ parent.defalutChild.id);
				leaveMessageoList = leaveMsgDao.queryLeaveMessageByCount(
						mCurrentUserInfo.id, parent.defalutChild.id, count + "");
			} else {
				leaveMessageoList = leaveMsgDao.queryLeaveMessageByCount(
						mCurrentUserInfo.id, count + "");
			}
		}
		

		mLeaveMsgList.clear();
		if (leaveMessageoList != null) {
			Log.i(TAG, "leaveMessageoList.size()" + leaveMessageoList.size());
			mLeaveMsgList.addAll(leaveMessageoList);
		}

	}

	private void refreshAttendenceExeceptionInfo(String startTime, String endTime) {

	}

	// Keeps only the last "retain" entries (the newest after sorting).
	private void trim(int retain) {
		if (this.size() > retain) {
			this.removeRange(0, this.size() - retain);
		}
	}

	public void addAttendanceInfoOnTop() {

	}

	/**
	 * Parents get one entry for the default child, and every other role is cast to TeacherInfo and
	 * gets one entry per class. The result replaces the attendance list.
	 */
	public void addAttendanceInfo(UserInfo user,
			ArrayList<AttendanceInfo> breifAttendanceInfoList) {
		if (user.roleType == UserInfo.UserType.ROLE_PARENT) {
			addAttendanceInfo((ParentInfo) user, breifAttendanceInfoList);
		} else {
			addAttendanceInfo((TeacherInfo) user, breifAttendanceInfoList);
		}
	}
	
	/**
	 * Each class in defalutClass yields exactly one row. A matched record only gets its className
	 * set. An unmatched class gets a placeholder stamped with the current time, type 4 and read
	 * status.
	 */
	public void addAttendanceInfo(TeacherInfo teacherInfo,ArrayList<AttendanceInfo> breifAttendanceInfoList) {
		if (mAttendanceList == null) {
			mAttendanceList = new ArrayList<IMessage>();			
		} else {
			mAttendanceList.clear();
		}
		mAttendanceMap = getAttInfoMap(breifAttendanceInfoList);
		Iterator<Map.Entry<String, String>> iter = teacherInfo.defalutClass.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, String> entry =iter.next();
			String id = entry.getKey();
			String name =entry.getValue();
			AttendanceInfo attendanceInfo = mAttendanceMap.get(id);
			Log.d(TAG, "ClassId:" + id + "className:" + name+ "info:"+attendanceInfo);
			if (attendanceInfo == null) {
				attendanceInfo = new AttendanceInfo();
				// The placeholder shows the class name in the student-name slot.
				attendanceInfo.stuName = name; 
				attendanceInfo.className = name;
				attendanceInfo.attTime = DatesUtils.currentDatetime();
				attendanceInfo.type = 4;
				attendanceInfo.fkClassId = id;
				attendanceInfo.setRead();
			}else{
				attendanceInfo.className = name;
			}
			mAttendanceList.add(attendanceInfo);
		}
		
	}

	/**
	 * Yields exactly one entry, for the default child, looked up by the child's name, with the
	 * same kind of placeholder when no record matches.
	 */
	public void addAttendanceInfo(ParentInfo parent,
			ArrayList<AttendanceInfo> breifAttendanceInfoList) {
		if (mAttendanceList == null) {
			mAttendanceList = new ArrayList<IMessage>();
			
		} else {
			mAttendanceList.clear();
		}
		mAttendanceMap = getChildInfoMap(breifAttendanceInfoList);
		ChildInfo child = parent.defalutChild;
		// The lookup is by name, so records for two children who share a name collide on one key.
		AttendanceInfo attendanceInfo = mAttendanceMap.get(child.name);
		Log.d(TAG, "student name:" + child.name);
		if (attendanceInfo == null) {
			attendanceInfo = new AttendanceInfo();
			attendanceInfo.stuName = child.name;
			attendanceInfo.attTime = DatesUtils.currentDatetime();
			attendanceInfo.type = 4;
			attendanceInfo.fkClassId = child.fkClassId;
			attendanceInfo.setRead();
		}
		mAttendanceList.add(attendanceInfo);

	}
	
	/**
	 * Empties every backing list and the merged view so the previous child's data disappears; a
	 * later refresh and addAttendanceInfo fill them again.
	 */
	public void onChildChanged(){
		if (mAttendanceList == null) {
			mAttendanceList = new ArrayList<IMessage>();			
		} else {
			mAttendanceList.clear();
		}
		mNotificationList.clear();
		mLeaveMsgList.clear();
		this.clear();
	}

	// Groups by class id; a class stays unread if any earlier entry for it was unread.
	private HashMap<String, AttendanceInfo> getAttInfoMap(
			ArrayList<AttendanceInfo> breifInfoList) {
		final HashMap<String, AttendanceInfo> infoMap = new HashMap<String, AttendanceInfo>();
		if (mAttendanceInfoDao == null) {
			mAttendanceInfoDao = new AttendanceInfoDao(mContext,
					mCurrentUserInfo.id);
		}
		// A record not yet stored locally is saved; otherwise its read flag is copied from the
		// stored copy.
		for (AttendanceInfo breifInfo : breifInfoList) {
			AttendanceInfo infoLocal = mAttendanceInfoDao
					.queryAttendanceInfobyID(breifInfo.getId());
			if (infoLocal == null) {
				mAttendanceInfoDao.addAttendanceInfo(breifInfo);
			} else {
				breifInfo.isRead = infoLocal.isRead;
			}
			// The last record for a class takes the map slot but inherits unread from the one it
			// replaces. Example: A (unread), then B (read) for class 7, leaves B in the slot with
			// isRead set to UNREAD.
			if (infoMap.containsKey(breifInfo.fkClassId.toString())) {
				if (!infoMap.get(breifInfo.fkClassId.toString()).isRead()) {
					breifInfo.isRead = Notice.UNREAD;
				}
			}
			infoMap.put(breifInfo.fkClassId.toString(), breifInfo);
		}
		return infoMap;
	}

	// Groups by student name; a student stays unread if any earlier entry for them was unread.
	private HashMap<String, AttendanceInfo> getChildInfoMap(
			ArrayList<AttendanceInfo> breifInfoList) {
		final HashMap<String, AttendanceInfo> infoMap = new HashMap<String, AttendanceInfo>();
		if (mAttendanceInfoDao == null) {
			mAttendanceInfoDao = new AttendanceInfoDao(mContext,
					mCurrentUserInfo.id);

		}
		// Same merge as getAttInfoMap, keyed by stuName instead of class id.
		for (AttendanceInfo breifInfo : breifInfoList) {
			AttendanceInfo infoLocal = mAttendanceInfoDao
					.queryAttendanceInfobyID(breifInfo.getId());
			if (infoLocal == null) {
				mAttendanceInfoDao.addAttendanceInfo(breifInfo);
			} else {
				breifInfo.isRead = infoLocal.isRead;
			}
			if (infoMap.containsKey(breifInfo.stuName)) {
				if (!infoMap.get(breifInfo.stuName).isRead()) {
					breifInfo.isRead = Notice.UNREAD;
				}
			}
			infoMap.put(breifInfo.stuName, breifInfo);
		}
		return infoMap;
	}

	/**
	 * Ascending order puts the newest items at the end, which trim relies on.
	 */
	private void sort() {
		Collections.sort(this, new MessageDateComparator());
	}

	static class MessageDateComparator implements Comparator<IMessage> {

		/**
		 * Parses both dates as yyyy-MM-dd HH:mm:ss and puts the earlier one first, falling back to
		 * comparing senders when the times are equal. A parse failure is logged and 0 is returned,
		 * so the pair counts as equal.
		 */
		public int compare(IMessage arg0, IMessage arg1) {
			int result = 0;
			SimpleDateFormat simple = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			Date date0 = null;
			Date date1 = null;
			try {
				date0 = simple.parse(arg0.getDate());
				date1 = simple.parse(arg1.getDate());
				result = date0.compareTo(date1);
				if (result == 0) {
					result = arg0.getSender().compareTo(arg1.getSender());
				}
			} catch (ParseException e) {
				Log.t(TAG, e);
			}

			return result;
		}

	};

}
