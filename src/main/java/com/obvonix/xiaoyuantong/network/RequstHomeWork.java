package com.obvonix.xiaoyuantong.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class RequstHomeWork {
    private static final String TAG = "RequstHomeWork";

    private Context mContext;
    private String mUserId;

    public static final String DEFALUT_LAST_UPDATE_TIME = "2010-01-01 00:00:00";

    private static Date mHomeWorkLastUpdateTime = null;
    private static Date mHomeWorkGetUnReadTime = null;
    public static final String MAX_ITEM_COUNT = "100";

    public static final String SP_HOMEWORK_TIME = "HomeWorkTime";

    private SimpleDateFormat mDateFormat = null;

    private static OnDataHomeWorkRefreshListener mOnDateRefreshListener = null;

    public static final String SP_KEY = "SPHomeWorkKey";
    public static final String SP_HOMEWORK_INIT_TIME = "HoemWorkInitTime";

    public RequstHomeWork(Context context, String id) {
        mContext = context;
        mUserId = id;

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        reset(id);
    }

    public void reset(String uid) {
        Log.d(TAG, "reset requset message");
        mUserId = uid;
        SharedPreferences sp = mContext.getSharedPreferences(mUserId + SP_KEY,
                Context.MODE_PRIVATE);

        try {
            mHomeWorkLastUpdateTime = mDateFormat.parse(sp.getString(
                    SP_HOMEWORK_TIME, DEFALUT_LAST_UPDATE_TIME));

            // Query no further back than five days
            Calendar time = Calendar.getInstance(Locale.CHINA);
            time.set(Calendar.DATE, time.get(Calendar.DATE) - 5);
            if (DatesUtils.formatDatetime(mHomeWorkLastUpdateTime).equals(DEFALUT_LAST_UPDATE_TIME)
                    || mHomeWorkLastUpdateTime.before(time.getTime())) {
                mHomeWorkLastUpdateTime = time.getTime();
            }

        } catch (ParseException e) {
            Log.t(TAG, e);
        }
        mHomeWorkGetUnReadTime = mHomeWorkLastUpdateTime;

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_HOMEWORK_INIT_TIME,
                DatesUtils.formatDatetime(mHomeWorkLastUpdateTime));
        editor.commit();
    }

    public void update(String date) {
        SharedPreferences sp = mContext.getSharedPreferences(mUserId + SP_KEY,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_HOMEWORK_TIME, date);
        editor.commit();
    }

    /**
     * 请求未读作业消息数
     */
    public ResponseMessage requestUnreadHomeWorkCountOnServer(UserInfo currentUserInfo) {
        ResponseMessage responseMessage = new ResponseMessage();

        StringBuilder info = new StringBuilder();
        if (currentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
            info.append("{}");
        } else if (currentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
            ParentInfo parentInfo = (ParentInfo) currentUserInfo;
            info.append("{");
            info.append("\"fkStudentId\":");
            info.append("\"" + parentInfo.defalutChild.id + "\"");
            info.append("}");
        }

        try {
            responseMessage.body = RestClient.getHomeWorkInfosCount(currentUserInfo.id, currentUserInfo.ticket,
                    currentUserInfo.roleType.toString(), info.toString(), mDateFormat.format(mHomeWorkGetUnReadTime), getEndTime());
            Log.i(TAG, "HomeWork Response " + responseMessage.body);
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
        } catch (JSONException e) {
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
     * 请求作业信息
     */
    public ResponseMessage requestHomeWorkInfo(UserInfo mCurrentUserInfo, String fkSchoolId,
                                               String fkGreade, String fkClassId, String fkStudentId,
                                               String fkSubject, String startTime, String endTime) {
        ResponseMessage responseMessage = new ResponseMessage();
        Date date = new Date(System.currentTimeMillis());

        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(fkSchoolId)) {
                json.put("fkSchoolId", fkSchoolId);
            }
            if (!TextUtils.isEmpty(fkGreade)) {
                json.put("fkGreade", fkGreade);
            }
            if (!TextUtils.isEmpty(fkClassId)) {
                json.put("fkClassId", fkClassId);
            }
            if (!TextUtils.isEmpty(fkStudentId)) {
                json.put("fkStudentId", fkStudentId);
            }
            if (!TextUtils.isEmpty(fkSubject)) {
                json.put("fkSubjectId", fkSubject);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // Empty bounds fall back to the last update time and the default end time
            String start, end;
            if (startTime.isEmpty()) {
                start = mDateFormat.format(mHomeWorkLastUpdateTime);
            } else {
                start = startTime;
            }

            if (endTime.isEmpty()) {
                end = getEndTime();
            } else {
                end = endTime;
            }

            Log.d(TAG, "get homeWork json.toString()   = " + json.toString() + " startTime = "
                    + start + " endTime  = " + end);
            responseMessage.body = RestClient.getHomeWorks(mCurrentUserInfo.id,
                    mCurrentUserInfo.ticket, mCurrentUserInfo.roleType.toString(), json.toString(),
                    start, end, String.valueOf(MAX_ITEM_COUNT));
            responseMessage.praseBody();

            if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
                if (startTime.isEmpty()) {
                    mHomeWorkLastUpdateTime = date;
                }
                if (mOnDateRefreshListener != null) {
                    final Timer timer = new Timer();
                    TimerTask timeTask = new TimerTask() {
                        @Override
                        public void run() {
                            mOnDateRefreshListener
                                    .onDataRefreshed(IMessage.MessageType.MSG_HOMEWORK);
                            // The one-shot timer's thread ends here.
                            timer.cancel();
                        }
                    };
                    timer.schedule(timeTask, 500);
                }
                update(mDateFormat.format(mHomeWorkLastUpdateTime));
                mHomeWorkGetUnReadTime = mHomeWorkLastUpdateTime;
            }
            Log.d(TAG, "HomeWork response " + responseMessage.body);

            if (responseMessage.body == null) {
                responseMessage.message = mContext.getString(R.string.connection_error);
            } else {
                responseMessage.praseBody();
            }
        } catch (ConnectTimeoutException e) {
            responseMessage.message = mContext.getString(R.string.request_time_out);
        } catch (SocketTimeoutException e) {
            responseMessage.message = mContext.getString(R.string.server_time_out);
        } catch (HttpHostConnectException e) {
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

    private String getEndTime() {
        return mDateFormat.format(new Date(System.currentTimeMillis() + (long) 5 * 60 * 1000));
    }

    public void setOnDataRefreshLisener(OnDataHomeWorkRefreshListener onDataRefreshListener) {
        mOnDateRefreshListener = onDataRefreshListener;
    }

    public interface OnDataHomeWorkRefreshListener {
        public void onDataRefreshed(IMessage.MessageType messageType);
    }
}
