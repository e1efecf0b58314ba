/*
 * Builds request payloads for attendance, campus notices, leave messages and class lists, calls
 * RestClient, and returns a ResponseMessage. When a call throws, the ResponseMessage's message
 * field gets a localized error string. The incremental fetches pick a start time from a remembered
 * last-fetch time and the newest timestamp in a local DAO, using DatesUtils.getStartTime. On
 * success they move that remembered time forward and notify the OnDataRefreshListener. The
 * remembered times, both DAOs and the listener are static, so every instance shares them. reset,
 * called from the constructor, loads the times from the per-user SharedPreferences file, and
 * update writes them back two days earlier.
 */
package com.obvonix.xiaoyuantong.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.dao.CampusNoticeDao;
import com.obvonix.xiaoyuantong.dao.LeaveMessageDao;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.PermissionUserInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 处理各种消息请求。
 * <p>reset 时从 SharedPreferences 读取各类消息的最后更新时间，
 * update 时把更新时间写回 SharedPreferences。
 */
public class RequstMessage {
    public static final String TAG = "RequstMessage";

    public static final String SP_CAMPUS_NOTICE_LAST_UPDATE_TIME = "campustNoticeUpdateTime";
    public static final String SP_LEAVE_MSG_LAST_UPDATE_TIME = "LeaveMsgUpdateTime";
    public static final String SP_BREIF_ATTENDANCE_LAST_UPDATE_TIME = "breifAttendaceLastUpdateTime";

    /**
     * 默认的最后获取时间
     */
    public static final String DEFALUT_LAST_UPDATE_TIME = "2000-01-01 00:00:00";

    /**
     * Item limit passed to RestClient by most list requests; requestCampusNoticeSearch passes 1000
     * instead.
     */
    public static final int MAX_ITEM_COUNT = 100;

    /**
     * One minute in milliseconds (60 * 1000 = 60000), added to or subtracted from Date.getTime()
     * values.
     */
    public static final int MINUTE = 60 * 1000;

    /**
     * Suffix of the SharedPreferences file name: the user id is prepended, so user "42" reads and
     * writes the file "42lastUpdateTime".
     */
    public static final String SP_KEY = "lastUpdateTime";
    /**
     * Key read by requestLatestLeaveMessageReply to find where the reply window starts.
     */
    public static final String LAST_REPLY_UPDATE_TIME = "last_reply_update_time";

    /**
     * Used to open SharedPreferences and to look up the error strings put into
     * ResponseMessage.message.
     */
    private Context mContext;

    /**
     * Pattern "yyyy-MM-dd HH:mm:ss" matches DEFALUT_LAST_UPDATE_TIME, so the default parses with
     * the same formatter as stored values.
     */
    private  SimpleDateFormat mDateFormat;

    // 公告和请假条内容的最后, 获取时间
    private static Date mCampusNoticeLastUpdateTime, mLeaveMsgLastUpdateTime, mLeaveMsgUpdateStartTime;
    /**
     * Recomputed as today's midnight both in reset and at the start of each
     * requestLatestAttendanceInfo call.
     */
    private static Calendar mBreifAttendanceLastUpdateTime;

    /**
     * Both DAOs are static and are replaced each time the constructor runs, so every instance
     * queries the DAOs built for the most recently constructed user.
     */
    private static CampusNoticeDao mCampusNoticeDao;
    private static LeaveMessageDao mLeaveMessageDao;

    /**
     * Selects the SharedPreferences file used by reset and update; reset overwrites it.
     */
    private  String mUserId;

    /**
     * A single static listener shared by all instances; while it is null, no refresh notifications
     * are sent.
     */
    private static OnDataRefreshListener mOnDateRefreshListener;

    /**
     * Receives the message type whose data may have changed. It is called on whatever thread runs
     * the request method that triggers it.
     */
    public interface OnDataRefreshListener {
        void onDataRefreshed(IMessage.MessageType messageType);
    }

    /**
     * Context and userId must be non-null, because reset immediately builds the preferences file
     * name and opens it.
     */
    public RequstMessage(Context context, String userId) {
        mContext = context;
        mUserId = userId;
        // Must be created before reset, because reset parses the stored times with this formatter.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        // reset runs before the DAOs are built. This is safe here only because reset does not
        // touch the DAOs.
        reset(userId);
        mCampusNoticeDao = new CampusNoticeDao(context, userId);
        mLeaveMessageDao = new LeaveMessageDao(context, userId);
    }

    /**
     * Switches to another user's stored times. The listener is told about all three message types
     * before the new times are loaded.
     */
    public void reset(final String userId) {
        Log.d(TAG, "reset requset message");
        mUserId = userId;
        // Missing keys fall back to DEFALUT_LAST_UPDATE_TIME, so a first run starts every window
        // from the year 2000.
        SharedPreferences sp = mContext.getSharedPreferences(mUserId + SP_KEY, Context.MODE_PRIVATE);
        // Notifications fire before the parse below. A listener that immediately reads these times
        // still sees the previous user's values.
        if (null != mOnDateRefreshListener) {
            // 通知各类消息刷新
            mOnDateRefreshListener.onDataRefreshed(IMessage.MessageType.MSG_ATTENDENCE);
            mOnDateRefreshListener.onDataRefreshed(IMessage.MessageType.MSG_CAMPUS_NOTICE);
            mOnDateRefreshListener.onDataRefreshed(IMessage.MessageType.MSG_LEAVE_MSG);
        }

        try {
            // Both leave-message fields read the same key. The first feeds
            // requestUnreadLeaveMessageCountOnServer and the second feeds
            // requestLatestLeaveMessage and update.
            mLeaveMsgLastUpdateTime = mDateFormat.parse(sp.getString(SP_LEAVE_MSG_LAST_UPDATE_TIME, DEFALUT_LAST_UPDATE_TIME));
            mLeaveMsgUpdateStartTime = mDateFormat.parse(sp.getString(SP_LEAVE_MSG_LAST_UPDATE_TIME, DEFALUT_LAST_UPDATE_TIME));
            mCampusNoticeLastUpdateTime = mDateFormat.parse(sp.getString(SP_CAMPUS_NOTICE_LAST_UPDATE_TIME, DEFALUT_LAST_UPDATE_TIME));
            // 考勤从当天零点开始
            mBreifAttendanceLastUpdateTime = Calendar.getInstance();
            // Only hour, minute and second are zeroed. Milliseconds keep the current value, so a
            // call at 14:23:05.678 yields 00:00:00.678.
            mBreifAttendanceLastUpdateTime.set(Calendar.HOUR_OF_DAY, 0);
            mBreifAttendanceLastUpdateTime.set(Calendar.MINUTE, 0);
            mBreifAttendanceLastUpdateTime.set(Calendar.SECOND, 0);
            Log.d(TAG, "last notice update time:" + mDateFormat.format(mCampusNoticeLastUpdateTime));
            Log.d(TAG, "last message update time:" + mDateFormat.format(mLeaveMsgUpdateStartTime));
        } catch (ParseException e) {
            Log.t(TAG, e);
        }
    }

    /**
     * Writes the leave-message start time and the campus-notice time, each moved back two calendar
     * days. A time of 10:00 on day D is stored as 10:00 on day D-2, so the next reset re-fetches
     * those two days.
     */
    public void update() {
        SharedPreferences sp = mContext.getSharedPreferences(mUserId + SP_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        // 回退两天再保存
        Calendar calendar = Calendar.getInstance(Locale.CHINA);

        // Uses mLeaveMsgUpdateStartTime, which requestLatestLeaveMessage advances, not
        // mLeaveMsgLastUpdateTime.
        calendar.setTime(mLeaveMsgUpdateStartTime);
        // DAY_OF_YEAR arithmetic on a lenient Calendar rolls across month and year boundaries.
        calendar.add(Calendar.DAY_OF_YEAR, -2);

        editor.putString(SP_LEAVE_MSG_LAST_UPDATE_TIME, mDateFormat.format(calendar.getTime()));
        calendar.setTime(mCampusNoticeLastUpdateTime);
        calendar.add(Calendar.DAY_OF_YEAR, -2);
        editor.putString(SP_CAMPUS_NOTICE_LAST_UPDATE_TIME, mDateFormat.format(calendar.getTime()));
        // commit writes synchronously, so it should not be called where blocking I/O matters.
        editor.commit();
    }

    /**
     * 获取当天的考勤简报信息。
     * @param userInfo
     * @return
     */
    public ResponseMessage requestLatestAttendanceInfo(UserInfo userInfo) {
        // Returns today's attendance summary. Without either attendance permission it returns
        // PERMISSION_DENIED and makes no network call.
        ResponseMessage responseMessage = new ResponseMessage();
        StringBuilder info = new StringBuilder();

        if (!userInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_DETAILS_ID) && !userInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_NUNORMAL_ID)) {
            responseMessage.code = ResponseMessage.RESLUT_TAG_PERMISSION_DENIED;
        } else {

            // The JSON is built by string concatenation. A teacher at school 7 produces
            // {"fkSchoolId":"7"}. A parent whose default child is id 3 at school 7 produces
            // {"fkSchoolId":"7","fkStudentId":"3"}.
            if (userInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
                info.append("{");
                info.append("\"fkSchoolId\":");
                info.append("\"" + userInfo.fkSchoolId + "\"");
            } else if (userInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
                ParentInfo parentInfo = (ParentInfo)userInfo;

                info.append("{");
                info.append("\"fkSchoolId\":");
                info.append("\"" + parentInfo.defalutChild.fkSchoolId + "\"");
                info.append(",");
                info.append("\"fkStudentId\":");
                info.append("\"" + parentInfo.defalutChild.id + "\"");
            }

            // Closes the object opened in either branch above.
            info.append("}");
            Log.d(TAG, "info.toString() " + info.toString());

            try {
                // 从当天零点开始查询
                mBreifAttendanceLastUpdateTime = Calendar.getInstance(Locale.CHINA);
                mBreifAttendanceLastUpdateTime.set(Calendar.HOUR_OF_DAY, 0);
                mBreifAttendanceLastUpdateTime.set(Calendar.MINUTE, 0);
                mBreifAttendanceLastUpdateTime.set(Calendar.SECOND, 0);

                // 如果有考勤异常项权限
                if (userInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_DETAILS_ID)) {
                    // The argument order here is id, role, ticket. This differs from the notice
                    // calls, which pass id, ticket, role.
                    responseMessage.body = RestClient.getAttendanceExceptionInfos(userInfo.id, userInfo.roleType.toString(), userInfo.ticket, info.toString(),
                            DatesUtils.fomartStartTime(mBreifAttendanceLastUpdateTime.getTime()), DatesUtils.getEndTimeString(mBreifAttendanceLastUpdateTime.getTime()),
                            RequstMessage.MAX_ITEM_COUNT);
                    responseMessage.praseBody();
                }
                // 如果家长有考勤权限，并且没有获取到考勤异常信息, 那么获取考勤显示
                if (userInfo.permission.hasPermission(PermissionUserInfo.ATTENDANCE_NUNORMAL_ID) && userInfo.roleType == UserInfo.UserType.ROLE_PARENT
                        && responseMessage.total <= 0) {
                    responseMessage.body = RestClient.getAttendanceInfos(userInfo.id, userInfo.roleType.toString(), userInfo.ticket, info.toString(),
                            DatesUtils.fomartStartTime(mBreifAttendanceLastUpdateTime.getTime()), DatesUtils.getEndTimeString(mBreifAttendanceLastUpdateTime.getTime()),
                            MAX_ITEM_COUNT);
                    responseMessage.praseBody();
                }
            } catch (ConnectTimeoutException stex) {
                responseMessage.message = mContext.getString(R.string.request_time_out);
            } catch (SocketTimeoutException stex) {
                responseMessage.message = mContext.getString(R.string.server_time_out);
            } catch (HttpHostConnectException hhce) {
                responseMessage.message = mContext.getString(R.string.connection_server_error);
            }
            catch (JSONException e) {
                responseMessage.message = mContext.getString(R.string.connection_server_error);
                Log.t(TAG, e);
            } catch (XmlPullParserException e) {
                responseMessage.message = mContext.getString(R.string.connection_error);
                Log.t(TAG, e);
            } catch (IOException e) {
                responseMessage.message = mContext.getString(R.string.connection_error);
                Log.t(TAG, e);
            }
        }

        return responseMessage;
    }

    /**
     * 获取最新的校园通知。
     * @param curretUserInfo
     * @return
     */
    public ResponseMessage requestLatestCampusNotice(UserInfo curretUserInfo) {
        // Captured before the request is sent. After a success, the next window therefore starts
        // no later than the moment this request began.
        Date currentDate = new Date(System.currentTimeMillis());

        String studentId = null;
        // Parents look up the newest stored notice for their default child. Teachers pass a null
        // student id.
        if (curretUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
            studentId = ((ParentInfo) curretUserInfo).defalutChild.id;
        }

        // Combines the remembered fetch time with the DAO's newest notice timestamp, using an
        // offset of -60000 ms.
        Date startQueryDate = DatesUtils.getStartTime(mCampusNoticeLastUpdateTime,
               mCampusNoticeDao.latestNoticeTimestamp(studentId), -MINUTE);

        ResponseMessage responseMessage = requestNotice(curretUserInfo,
                DatesUtils.fomartStartTime(startQueryDate),
                DatesUtils.getEndTimeString(startQueryDate));

        Log.i(TAG, "requset latestCampusNotice:"
                + DatesUtils.fomartStartTime(startQueryDate) + "/"
                + DatesUtils.getEndTimeString(startQueryDate));

        // Only a successful result advances the remembered time and notifies the listener. A
        // failure leaves the old start time in place, so the next call asks for the same window
        // again.
        if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
            mCampusNoticeLastUpdateTime = currentDate;
            // 请求成功, 通知刷新
            if (null != mOnDateRefreshListener) {
                mOnDateRefreshListener.onDataRefreshed(IMessage.MessageType.MSG_CAMPUS_NOTICE);
            }
        }

        return responseMessage;
    }

    /**
     * 获取通知
     * @param curretUserInfo 当前个人用户信息。
     * @param start
     * @param end
     * */
    public ResponseMessage requestNotice(UserInfo curretUserInfo, String start, String end) {
        // Fetches notices in [start, end]. A teacher sends {}, and a parent sends
        // {"fkStudentId":"<default child id>"}. For any other role the payload string is empty.
        ResponseMessage responseMessage = new ResponseMessage();
        StringBuilder info = new StringBuilder();

        if (curretUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
            info.append("{}");
        } else if (curretUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
            ParentInfo parentInfo = (ParentInfo)curretUserInfo;

            info.append("{");
            info.append("\"fkStudentId\":");
            info.append("\"" + parentInfo.defalutChild.id + "\"");
            info.append("}");
        }


        try {
            // Items are capped at MAX_ITEM_COUNT (100).
            responseMessage.body = RestClient.getMessageInfos(curretUserInfo.id, curretUserInfo.ticket,
                    curretUserInfo.roleType.toString(), info.toString(), start, end, MAX_ITEM_COUNT);
            Log.i(TAG, "CampusNotice Response " + responseMessage.body);
            responseMessage.praseBody();
        } catch (ConnectTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
            stex.printStackTrace();
        } catch (SocketTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
            stex.printStackTrace();
        } catch (HttpHostConnectException hhce) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
            Log.t(TAG, hhce);
        }
        catch (JSONException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (XmlPullParserException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (IOException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        }

        return responseMessage;
    }

    /**
     * 获取未读的校园通知的数量。
     * @param curretUserInfo
     * @return
     */
    public ResponseMessage requestUnreadCampusNoticeCountOnServer(UserInfo curretUserInfo) {
        // Sends the same payload as requestNotice, but asks the server for a count instead of the
        // items.
        ResponseMessage responseMessage = new ResponseMessage();
        StringBuilder info = new StringBuilder();

        if (curretUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
            info.append("{}");
        } else if (curretUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
            ParentInfo parentInfo = (ParentInfo)curretUserInfo;

            info.append("{");
            info.append("\"fkStudentId\":");
            info.append("\"" + parentInfo.defalutChild.id + "\"");
            info.append("}");
        }

        try {
            String studentId = null;
            if (curretUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
                studentId = ((ParentInfo) curretUserInfo).defalutChild.id;
            }
            // Null for teachers, matching requestLatestCampusNotice.
            String latestDbNotice = mCampusNoticeDao.latestNoticeTimestamp(studentId);
            // 由上次拉取时间与数据库中最新通知时间确定起始时间
            Date startQueryDate = DatesUtils.getStartTime(mCampusNoticeLastUpdateTime, latestDbNotice, 1000);
            // 向后推两分钟
            startQueryDate.setTime(startQueryDate.getTime() + 2 * MINUTE);

            responseMessage.body = RestClient.getMessageInfosCount(curretUserInfo.id, curretUserInfo.ticket,
                    curretUserInfo.roleType.toString(), info.toString(),
                    DatesUtils.fomartStartTime(startQueryDate),
                    DatesUtils.getEndTimeString(startQueryDate));

            Log.i(TAG, "CampusNotice Response " + responseMessage.body);
            responseMessage.praseBody();
        } catch (ConnectTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
            stex.printStackTrace();
        } catch (SocketTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
            stex.printStackTrace();
        } catch (HttpHostConnectException hhce) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
            Log.t(TAG, hhce);
        }
        catch (JSONException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (XmlPullParserException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (IOException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        }

        return responseMessage;
    }

    /**
     * 查找校园通知
     * @param gradeId - 老师查询时使用
     * @param classId - 老师查询时使用
     * @param studentId - 老师查询时使用
     * @param start
     * @param end
     * @return
     */
    public ResponseMessage requestCampusNoticeSearch(UserInfo curretUserInfo,
                                                     String gradeId, String classId, String studentId,
                                                     String start, String end) {
        // Builds a search payload. A teacher's grade, class and student filters are included only
        // when non-empty. A parent's arguments are ignored, and the default child's school and
        // student ids are used instead.
        ResponseMessage responseMessage = new ResponseMessage();
        JSONObject info = new JSONObject();

        try {
            if (curretUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
                if (!TextUtils.isEmpty(gradeId))
                    info.put("gradeId", gradeId);
                if (!TextUtils.isEmpty(classId))
                    info.put("classId", classId);
                if (!TextUtils.isEmpty(studentId))
                    info.put("fkStudentId", studentId);
            } else if (curretUserInfo.roleType == UserInfo.UserType.ROLE_PARENT)  {
                ParentInfo parentInfo = (ParentInfo) curretUserInfo;

                info.put("fkSchoolId", parentInfo.defalutChild.fkSchoolId);
                info.put("fkStudentId", parentInfo.defalutChild.id);
            }
        } catch (JSONException e) {
            Log.t(TAG, e);
        }
        Log.d(TAG, "info.toString() " + info.toString());

        try {
            responseMessage.body = RestClient.getMessageInfos(curretUserInfo.id, curretUserInfo.ticket,
                    curretUserInfo.roleType.toString(), info.toString(), start, end, 1000);
            Log.i(TAG, "CampusNotice Response " + responseMessage.body);
            responseMessage.praseBody();
        } catch (ConnectTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
        } catch (SocketTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
        } catch (HttpHostConnectException hhce) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
        }
        catch (JSONException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (XmlPullParserException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (IOException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        }

        return  responseMessage;
    }

    /**
     * 获取最新的留言信息。
     * @param currentUser
     */
    public ResponseMessage requestLatestLeaveMessage(UserInfo currentUser) {
        // Follows the same pattern as requestLatestCampusNotice, but reads leave-message state and
        // passes "0" as sOrR.
        Date currentDate = new Date(System.currentTimeMillis());

        // The DAO's newest message is not filtered by student.
        Date updateStartDate = DatesUtils.getStartTime(mLeaveMsgUpdateStartTime,
                mLeaveMessageDao.latestMessageTimestamp(), -MINUTE);

        // Because sOrR is "0", requestMessage also sets mLeaveMsgLastUpdateTime to the current
        // time, even if the request fails.
        ResponseMessage responseMessage = requestMessage(currentUser, "0",
                DatesUtils.fomartStartTime(updateStartDate),
                DatesUtils.getEndTimeString(updateStartDate));
        Log.i(TAG, "requset latestMessage:"
                + DatesUtils.fomartStartTime(updateStartDate) + "/"
                + DatesUtils.getEndTimeString(updateStartDate));

        if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
            // Only this path advances mLeaveMsgUpdateStartTime, which is the value update
            // persists.
            mLeaveMsgUpdateStartTime = currentDate;
            // 请求成功, 通知刷新
            if (null != mOnDateRefreshListener) {
                mOnDateRefreshListener.onDataRefreshed(IMessage.MessageType.MSG_LEAVE_MSG);
            }
        }

        return responseMessage;
    }

    /**
     * 获取留言信息, sOrR 为 "3" 时获取留言回复。
     * @param currentUser
     * @param sOrR
     * @param start
     * @param end
     */
    public ResponseMessage requestMessage(UserInfo currentUser, String sOrR, String start, String end) {
        // Picks between two RestClient.getLeaveMessages overloads. "3" sends a JSON payload, and
        // any other value sends sOrR as given.
        ResponseMessage responseMessage = new ResponseMessage();

        try {
            // For replies, RestClient receives "0" as sOrR and an info object holding startTime
            // and endTime. The same start and end values are also passed as separate arguments.
            if ("3".equals(sOrR)) {
                JSONObject info = new JSONObject();
                info.put("startTime", start);
                info.put("endTime", end);
                responseMessage.body = RestClient.getLeaveMessages(currentUser.id, "0", info.toString(),
                        start, end, currentUser.roleType.toString(), RequstMessage.MAX_ITEM_COUNT);
            } else {
                // The count request reads this field. It is set before the network call, so a
                // failed fetch still moves it to now.
                Date date = new Date(System.currentTimeMillis());
                mLeaveMsgLastUpdateTime = date;
                responseMessage.body = RestClient.getLeaveMessages(currentUser.id, sOrR, start, end,
                        currentUser.roleType.toString(), RequstMessage.MAX_ITEM_COUNT);
                Log.d(TAG, "leave msg body:" + responseMessage.body);
            }

            responseMessage.praseBody();
        } catch (ConnectTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
        } catch (SocketTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
        } catch (HttpHostConnectException hhce) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
        } catch (JSONException e) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
            Log.t(TAG, e);
        } catch (XmlPullParserException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (IOException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        }

        return responseMessage;
    }

    /**
     * Wraps requestMessage with "3" and then calls praseBody again on the same response. A
     * JSONException at this point is only printed.
     */
    public ResponseMessage requestMessageReplies(UserInfo currentUser, String startTime, String endTime) {
        ResponseMessage response = requestMessage(currentUser, "3", startTime, endTime);

        Log.d(TAG, "update message replies, body:" + response.body);
        try {
            response.praseBody();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 请求成功, 通知刷新
        if (response.code == ResponseMessage.RESULT_TAG_SUCCESS
                && null != mOnDateRefreshListener) {
            mOnDateRefreshListener.onDataRefreshed(IMessage.MessageType.MSG_LEAVE_MSG);
        }

        return response;
    }

    /**
     *
     * @param currentUser
     * @return total from server
     */
    public ResponseMessage requestUnreadLeaveMessageCountOnServer(UserInfo currentUser) {
        // Counts unread leave messages on the server. A parent sends the default child's gradeId,
        // classId and studentId. Other roles send {}.
        ResponseMessage responseMessage = new ResponseMessage();
        JSONObject info = new JSONObject();

        if (currentUser.roleType == UserInfo.UserType.ROLE_PARENT) {
            ParentInfo parent = (ParentInfo)currentUser;
            try {
                info.put("gradeId", parent.defalutChild.fkGradeId);
                info.put("classId", parent.defalutChild.fkClassId);
                info.put("studentId", parent.defalutChild.id);
            } catch (JSONException e) {
                // A failed put is logged, and the request still runs with whatever keys were
                // already added.
                Log.t(TAG, e);
            }
        }

        try {
            // This uses mLeaveMsgLastUpdateTime, which requestMessage sets, rather than
            // mLeaveMsgUpdateStartTime. The offset is 1000 ms, followed by 2 * MINUTE.
            Date orignateDate = DatesUtils.getStartTime(mLeaveMsgLastUpdateTime,
                    mLeaveMessageDao.latestMessageTimestamp(), 1000);
            // start time + 2 minutes
            orignateDate.setTime(orignateDate.getTime() + 2 * MINUTE);

            // roleType.toString() is passed both as the second argument and as the last argument.
            responseMessage.body = RestClient.getLeaveMessagesCount(currentUser.id, currentUser.roleType.toString(),
                    info.toString(), DatesUtils.fomartStartTime(orignateDate), DatesUtils.getEndTimeString(orignateDate),
                    currentUser.roleType.toString());

            responseMessage.praseBody();
        } catch (ConnectTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
        } catch (SocketTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
        } catch (HttpHostConnectException hhce) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
        } catch (JSONException e) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
            Log.t(TAG, e);
        } catch (XmlPullParserException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (IOException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        }

        return responseMessage;
    }

    /**
     * Search filters are added only when non-empty, whatever the user's role. The student filter
     * key is "studentId" here, whereas the notice search uses "fkStudentId".
     */
    public ResponseMessage requestLeaveMessageSearch(UserInfo currentUser,
                                                      String gradeId, String classId, String studentId,
                                                      String startTime, String endTime) {
        ResponseMessage responseMessage = new ResponseMessage();
        try {
            JSONObject info = new JSONObject();
            if (!TextUtils.isEmpty(gradeId)) info.put("gradeId", gradeId);
            if (!TextUtils.isEmpty(classId)) info.put("classId", classId);
            if (!TextUtils.isEmpty(studentId)) info.put("studentId", studentId);

            // Always passes "0" as sOrR and caps the result at MAX_ITEM_COUNT.
            responseMessage.body = RestClient.getLeaveMessages(currentUser.id, "0", info.toString(),
                    startTime, endTime, currentUser.roleType.toString(), MAX_ITEM_COUNT);

            Log.d(TAG, "leave msg body:" + responseMessage.body);
            responseMessage.praseBody();
        } catch (ConnectTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
        } catch (SocketTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
        } catch (HttpHostConnectException hhce) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
        } catch (JSONException e) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
            Log.t(TAG, e);
        } catch (XmlPullParserException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (IOException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        }

        return responseMessage;
    }

    /**
     * Requests the class list for a teacher id. No ticket or role is sent.
     */
    public ResponseMessage requestClassInfo(String teacherId) {
        ResponseMessage responseMessage = new ResponseMessage();

        try {
            responseMessage.body = RestClient.getClsByTeacher(teacherId);
            responseMessage.praseBody();
        } catch (ConnectTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
        } catch (SocketTimeoutException stex) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
        } catch (HttpHostConnectException hhce) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
        } catch (JSONException e) {
            responseMessage.message = mContext.getString(R.string.connection_server_error);
            Log.t(TAG, e);
        } catch (XmlPullParserException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        } catch (IOException e) {
            responseMessage.message = mContext.getString(R.string.connection_error);
            Log.t(TAG, e);
        }

        return responseMessage;
    }

    /**
     * Replaces the single static listener for every instance. Passing null turns notifications
     * off.
     */
    public void setOnDataRefreshLisener(OnDataRefreshListener l) {
        mOnDateRefreshListener = l;
    }

    /**
     * Formats the current time plus 300000 ms, so a call at 10:00:00 returns the string for
     * 10:05:00.
     */
    private String getEndTime() {
        return mDateFormat.format(new Date(System.currentTimeMillis() + 5 *MINUTE));
    }

    /**
     * Fetches leave-message replies from a chosen start time to the end of today. The start comes
     * from the stored LAST_REPLY_UPDATE_TIME if present, otherwise from the newest reply time in
     * the DAO, otherwise from today's midnight.
     */
    public ResponseMessage requestLatestLeaveMessageReply(UserInfo currentUserInfo) {
        SharedPreferences sp =mContext.getSharedPreferences(currentUserInfo.id + SP_KEY, Context.MODE_PRIVATE);
        // This reads from the file of currentUserInfo.id, which may differ from mUserId. Nothing
        // in this class writes LAST_REPLY_UPDATE_TIME.
        String lastUpdateTime = sp.getString(LAST_REPLY_UPDATE_TIME, "");

        if (TextUtils.isEmpty(lastUpdateTime)) {
            // Used only when the preference is empty. A reply without a replyDatetime leaves the
            // start empty.
            LeaveMessage msg = mLeaveMessageDao.queryLatestReplyLeaveMessage(currentUserInfo.id);
            if (null != msg && !TextUtils.isEmpty(msg.replyDatetime)) {
                lastUpdateTime = msg.replyDatetime;
            }
        }
        Log.d(TAG, "last reply update time" + lastUpdateTime);

        try {
            // With no known time, the window starts at today's midnight and is not shifted back.
            if (TextUtils.isEmpty(lastUpdateTime)) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                lastUpdateTime = DatesUtils.formatDatetime(calendar.getTime());
            } else {
                // 往前回退5分钟
                Date lastUpdateDatetime = DatesUtils.parseDatetime(lastUpdateTime);
                // A known time is moved back 300000 ms, so "10:03:00" becomes "09:58:00". Replies
                // near the boundary are fetched again.
                lastUpdateDatetime.setTime(lastUpdateDatetime.getTime() - 5 *MINUTE);
                lastUpdateTime = DatesUtils.formatDatetime(lastUpdateDatetime);
            }
        } catch (Exception e) {
            Log.t(TAG, e);
        }

        // The end bound is DatesUtils.endOfTodayDatetime(), regardless of the start value.
        return requestMessageReplies(currentUserInfo, lastUpdateTime, DatesUtils.endOfTodayDatetime());
    }

    /**
     * 更新badge
     */
    public void updateBadge() {
        // Only MSG_LEAVE_MSG is signalled. The other message types are not notified here.
        if (null != mOnDateRefreshListener) {
            mOnDateRefreshListener.onDataRefreshed(IMessage.MessageType.MSG_LEAVE_MSG);
        }
    }
}
