/*
 * Background service that pulls the signed-in user's homework from the server into the local
 * HomeWorkDao. onCreate builds the request helper and the DAO for that user, or stops the service
 * when there is no user. A start command runs a worker thread that waits 10 s, then calls
 * getHomeWorkHistory every 5 s until mIsGet is set or onDestroy sets isStop. Each fetch covers
 * from the later of the saved init time and five days ago up to now, then stores a new init time.
 */
package com.obvonix.xiaoyuantong;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.obvonix.xiaoyuantong.dao.HomeWorkDao;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.PermissionUserInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstHomeWork;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class HomeWorkService extends Service {

    private final IBinder mBinder = new HomeWorkBinder();
    private HomeWorkDao mHomeWorkDao;
    private XiaoYunTongApplication mXiaoYunTongApplication;
    private UserInfo mCurrentUserInfo;
    /**
     * Set by onDestroy and checked by the worker loop before each round.
     */
    private boolean isStop = false;
    public static final String TAG = HomeWorkService.class.getSimpleName();
    private GetHomeWorkHistoryDataThread historyThread;
    /**
     * Ends the worker loop. It is set after a successful fetch whose total is within
     * MAX_ITEM_COUNT, or at once for users without the message permission.
     */
    private boolean mIsGet = false;
    RequstHomeWork mHomeWorkRequst;

    @Override
    public void onCreate() {
        mXiaoYunTongApplication = (XiaoYunTongApplication) getApplication();
        mCurrentUserInfo = mXiaoYunTongApplication.userInfo;
        if (mCurrentUserInfo != null) {
            mHomeWorkRequst = new RequstHomeWork(mXiaoYunTongApplication, mCurrentUserInfo.id);
            mHomeWorkDao = new HomeWorkDao(mXiaoYunTongApplication, mCurrentUserInfo.id);
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "HomeWorkStart start()");
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // A start command spawns a thread only when none is running, so onDestroy interrupts the
        // only one.
        if (historyThread == null || !historyThread.isAlive()) {
            historyThread = new GetHomeWorkHistoryDataThread();
            historyThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    //获取历史数据
    private void getHomeWorkHistory() {
        // Users without MESSAGE_ID permission fetch nothing, and mIsGet is set so the loop stops.
        if (mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)) {
            SharedPreferences sp = getSharedPreferences(mCurrentUserInfo.id + RequstHomeWork.SP_KEY, MODE_PRIVATE);
            // 处理时间，方便往前取

            Calendar startTime = Calendar.getInstance(Locale.CHINA);
            String lastUpdateTimeString = sp.getString(RequstHomeWork.SP_HOMEWORK_INIT_TIME, RequstHomeWork.DEFALUT_LAST_UPDATE_TIME);
            Date lastUpdateTimeDate = null;
            //得到两个时间，一个是最后一次更新的时间戳，一个是以前的天数
            startTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH) - 5);
            try {
                lastUpdateTimeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(lastUpdateTimeString);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.t(TAG, e);
            }
            // The fetch starts five days ago unless a real saved time is newer. For example, a
            // saved time two days ago is used as is, while one ten days ago, or the default value,
            // is replaced by the five-day mark.
            if ((lastUpdateTimeString.equals(RequstHomeWork.DEFALUT_LAST_UPDATE_TIME)) || lastUpdateTimeDate.before(startTime.getTime())) {
                lastUpdateTimeDate = startTime.getTime();
            }

            if (Util.IsNetworkAvailable(mXiaoYunTongApplication)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                int ret = requestHomeWork(DatesUtils.fomartStartTime(lastUpdateTimeDate), dateFormat.format(new Date()));
                // A failed request returns -1, and a total above MAX_ITEM_COUNT also leaves mIsGet
                // false, so either case is fetched again after the next 5 s sleep.
                if (ret >= 0 && ret <= Integer.valueOf(RequstHomeWork.MAX_ITEM_COUNT)) {
                    mIsGet = true;
                }
            }

            // 记录本次大概的时间
            SharedPreferences.Editor editor = sp.edit();
            // The init time is rewritten after every round, even without a network or after a
            // failed request. Its value is whatever DatesUtils.getStartTime picks from the start
            // of today, the oldest stored homework timestamp and 0L.
            editor.putString(RequstHomeWork.SP_HOMEWORK_INIT_TIME, DatesUtils.formatDatetime(DatesUtils.getStartTime(DatesUtils.getStartOfTody(),
                    mHomeWorkDao.oldestHomeWorkTimestamp(), 0L)));

            editor.commit();
        } else {
            mIsGet = true;
        }
    }

    /**
     * Parents send their default child's school, grade, class and child ids; any other role is
     * cast to TeacherInfo and sends only the school id with blanks. Returns the server's total on
     * success and -1 otherwise.
     */
    private int requestHomeWork(final String startTime, final String endTime) {

        ResponseMessage responseMessage = null;
        if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
            ParentInfo parentInfo = (ParentInfo) mCurrentUserInfo;
            responseMessage = mHomeWorkRequst.requestHomeWorkInfo(mCurrentUserInfo, parentInfo.defalutChild.fkSchoolId,
                    parentInfo.defalutChild.fkGradeId, parentInfo.defalutChild.fkClassId, parentInfo.defalutChild.id, "", startTime,
                    endTime);
        } else {
            TeacherInfo teacherInfo = (TeacherInfo) mCurrentUserInfo;
            responseMessage = mHomeWorkRequst.requestHomeWorkInfo(mCurrentUserInfo, teacherInfo.fkSchoolId, "", "", "", "", startTime,
                    endTime);
        }
        if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
            HomeWorkDao homeWorkDao = updateHomeWorkDatabase(responseMessage);

            // The returned DAO is mHomeWorkDao itself, so the service's own DAO is the one closed
            // here after writing.
            homeWorkDao.colseDb();
            return responseMessage.total;
        }
        return -1;
    }

    /**
     * 
     * @param responseMessage
     * @return 作业数据库
     */
    private HomeWorkDao updateHomeWorkDatabase(ResponseMessage responseMessage) {
        try {
            ArrayList<HomeWorkInfo> homeWorkList = JSONParser.praseHomeWorks(responseMessage.body);
            mHomeWorkDao.updateHomeWorkDatabase(mCurrentUserInfo, homeWorkList);
        } catch (JSONException e) {
            Log.t(TAG, e);
        }
        return mHomeWorkDao;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "HomeWorkSerivce stop()");
        isStop = true;
        if (historyThread != null) {
            // interrupt wakes the worker from sleep. The resulting InterruptedException is caught
            // in run and ends the thread.
            historyThread.interrupt();
        }
    }

    class GetHomeWorkHistoryDataThread extends Thread {
        @Override
        public void run() {
            super.run();
            Thread.currentThread().setName("GetHomeWork");

            try {
                // The first round waits 10 s after the thread starts.
                sleep(10000);
                while (!mIsGet && !isStop) {
                    Log.d(TAG, "get home work service");
                    getHomeWorkHistory();
                    sleep(5000);
                }
            } catch (Exception e) {
                Log.t(TAG, e);
            }
        }
    };

    /**
     * Hands the service instance to clients bound in the same process.
     */
    public class HomeWorkBinder extends Binder {
        HomeWorkService getService() {
            return HomeWorkService.this;
        }
    }

}
