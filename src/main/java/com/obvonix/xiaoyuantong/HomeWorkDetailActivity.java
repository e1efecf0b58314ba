/*
 * Shows the homework messages of one conversation, chosen by sender for a parent or by title for
 * other roles, and optionally narrowed by subject. onCreate reads the conversation keys from the
 * launching Intent and builds a date window from thirty days before the given time (or now) up to
 * tomorrow. It then either loads matching rows from the local HomeWorkDao or, when the Intent
 * already carries content, shows that single item alone. Loaded rows are sorted and passed through
 * Util.addTimestamp, and the inner adapter draws HomeWorkInfo entries as homework cards and any
 * other entry as a date line. A pull-down refresh widens the window and the row cap, and mHandler
 * later ends the refresh and scrolls back near the rows that were visible before.
 */
package com.obvonix.xiaoyuantong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.dao.HomeWorkDao;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.MessageTimestampComparator;
import com.obvonix.xiaoyuantong.util.MyDateUtils;
import com.obvonix.xiaoyuantong.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class HomeWorkDetailActivity extends BaseActivity {

    private String mTitle;
    private TextView mTitleTextView;
    private EditText mReplyContentEditText;
    private XiaoYunTongApplication mXiaoYunTongApplication;
    private ListView mHomeworkListView;
    private HomeworkDetailAdapter mHomeworkDetailAdapter;
    private ArrayList<IMessage> mHomeworkList;
    private UserInfo userInfo;
    /**
     * Row cap passed to every query. It starts at 30 and grows by LIMIT_STEP on each pull refresh,
     * so the first pull asks for 40 rows and the second for 50.
     */
    private int mCurrentLimit = 30;
    /**
     * Set only by a pull refresh. It tells the load methods to post to mHandler, which completes
     * the refresh and clears the flag again.
     */
    private boolean mIsHeaderRefreshed = false;
    private PullToRefreshListView mPullToRefreshListView;
    private String mSubjectName = null;
    private String mStartTime = null;
    private String mSender = null;
    private String mContent = null;
    private String mReceiver = null;
    /**
     * Query window bounds. The pull refresh moves mStart back, while mEnd keeps the value set in
     * onCreate.
     */
    private Calendar mStart;
    private Calendar mEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_work_detail);
        mXiaoYunTongApplication = (XiaoYunTongApplication) getApplication();
        userInfo = mXiaoYunTongApplication.userInfo;

        mTitleTextView = (TextView) findViewById(R.id.title);
        mReplyContentEditText = (EditText) findViewById(R.id.reply);
        mEmptyView = findViewById(R.id.empty);

        Intent intent = getIntent();
        if (intent != null) {
            mTitle = intent.getStringExtra("title");
            mStartTime = intent.getStringExtra("optTime");
            mSubjectName = intent.getStringExtra("subjectName");
            mSender = intent.getStringExtra("user_name");
            mContent = intent.getStringExtra("content");
            mReceiver = intent.getStringExtra("receiver");
            Log.w(TAG, "mTilte = " + mTitle + " mSender " + mSender + " mContent = " + mContent + "mReceiver = " + mReceiver);
            // Parents see the sender as the header because their queries are keyed by sender;
            // other roles see the conversation title.
            if (userInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
                mTitleTextView.setText(mSender);
            } else {
                mTitleTextView.setText(mTitle);
            }
        }
        // The list must exist before initListView, because the adapter keeps this same instance;
        // the load methods clear and refill it in place instead of replacing it.
        mHomeworkList = new ArrayList<IMessage>();
        mTitleTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initListView();
        // The start is the Intent's optTime when present, otherwise the current time, pulled back
        // 30 days; Calendar's lenient set rolls a day of zero or below into earlier months, so the
        // 10th minus 30 lands about 20 days into the previous month.
        mStart = Calendar.getInstance(Locale.CHINA);
        if (mStartTime != null) {
            mStart.setTime(MyDateUtils.getFormatDate(mStartTime, "yyyy-MM-dd HH:mm:ss"));
        }
        mStart.set(Calendar.DAY_OF_MONTH, mStart.get(Calendar.DAY_OF_MONTH) - 30);
        mEnd = Calendar.getInstance(Locale.CHINA);
        // The end is the current time plus one day, so entries stamped later today still fall
        // inside the window.
        mEnd.set(Calendar.DAY_OF_MONTH, mEnd.get(Calendar.DAY_OF_MONTH) + 1);
        String endTime = MyDateUtils.getFormattedString(mEnd.getTime());
        String startTime = MyDateUtils.getFormattedString(mStart.getTime());
        // Non-empty content means the launcher already supplied the message, so no database query
        // runs and only that item is shown.
        if (TextUtils.isEmpty(mContent)) {
            getHomeWorkList(startTime, endTime, mCurrentLimit);
        } else {
            getHomeWorkListItem();
        }
    }

    /**
     * Wires the pull-to-refresh list, its empty view and the adapter that shares mHomeworkList.
     */
    private void initListView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.detail_list);
        mEmptyView = findViewById(R.id.empty);
        mPullToRefreshListView.setEmptyView(mEmptyView);
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        Log.i(TAG, "onRefresh()");
                        if (Util.IsNetworkAvailable(HomeWorkDetailActivity.this)) {
                            String label = getString(R.string.get_history);
                            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                            mIsHeaderRefreshed = true;
                            mCurrentLimit += LIMIT_STEP;
                            // Snapshot of the list size before reloading, so mHandler can tell
                            // whether the reload brought any new rows and how many.
                            mCurrentCount = mHomeworkList.size();
                            // Calendar months are zero-based, so this sets the start to 1 February
                            // 2000, 01:01:01, which reaches back over effectively all stored
                            // history; mCurrentLimit then becomes the only cap on how much is
                            // loaded.
                            mStart.set(2000, 1, 1, 1, 1, 1);

                            getHomeWorkList(MyDateUtils.getFormattedString(mStart.getTime()),
                                    MyDateUtils.getFormattedString(mEnd.getTime()), mCurrentLimit);
                        } else {
                            // Without a network the list is not reloaded; the refresh indicator is
                            // closed 500 ms later through mListHandler.
                            mListHandler.sendEmptyMessageDelayed(0, 500);
                            showToast(R.string.not_network);
                        }
                    }
                });
        // Pulling works only from the top of the list, which is where the older history is loaded.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mHomeworkListView = mPullToRefreshListView.getRefreshableView();

        mHomeworkDetailAdapter = new HomeworkDetailAdapter(this, mHomeworkList);

        mHomeworkListView.setSelector(R.drawable.empty_selector);
        mHomeworkListView.setAdapter(mHomeworkDetailAdapter);
    }

    /**
     * Builds one HomeWorkInfo from the Intent extras and makes it the whole list. No timestamp
     * entries are added and nothing is read from or written to the database.
     */
    private void getHomeWorkListItem(){
        HomeWorkInfo homeWorkInfo = new HomeWorkInfo();
        homeWorkInfo.sendName = mSender;
        homeWorkInfo.subjectName = mSubjectName;
        homeWorkInfo.content = mContent;
        homeWorkInfo.receiver = mReceiver;
        mHomeworkList.clear();
        mHomeworkList.add(homeWorkInfo);
        if (!mHomeworkList.isEmpty()) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (mIsHeaderRefreshed) {
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
        mHomeworkDetailAdapter.notifyDataSetChanged();
        mHomeworkListView.setSelection(mHomeworkListView.getCount() - 1);
    }

    private HomeWorkDao homeWorkDao;

    /**
     * Queries the DAO within the given window, marks the conversation as read when rows come back,
     * sorts the rows, adds timestamp entries and refreshes the list. The DAO is created lazily
     * here and closed and nulled at the end, so each call opens a fresh one.
     */
    private void getHomeWorkList(String startTime, String endTime, int limit) {
        if (homeWorkDao == null) {
            homeWorkDao = new HomeWorkDao(this, userInfo.id);
        }
        Log.d(TAG, "startTime = " + startTime + "endTime = " + endTime);
        ArrayList<HomeWorkInfo> homeWorkInfoList = null;
        mHomeworkList.clear();
        // Parents query by their default child's id and the sender; other roles query by title.
        // Either query is narrowed by subject only when mSubjectName was supplied.
        if (userInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
            ParentInfo parent = (ParentInfo) userInfo;
            if (mSubjectName == null) {
                homeWorkInfoList = homeWorkDao.queryHomeWorkBySender(userInfo.id, parent.defalutChild.id, mSender, startTime,
                        endTime, limit);
                if (!homeWorkInfoList.isEmpty())
                    homeWorkDao.updateHomeWorkToReadNotSubject(userInfo.id, parent.defalutChild.id, mSender);
            } else {
                homeWorkInfoList = homeWorkDao.queryHomeWorkBySenderAndSubject(userInfo.id, parent.defalutChild.id, mSender, mSubjectName,
                        startTime, endTime, limit);
                if (!homeWorkInfoList.isEmpty())
                    homeWorkDao.updateHomeWorkToReadHasSubject(userInfo.id, parent.defalutChild.id, mSender, mSubjectName);
            }
        } else {
            if (mSubjectName == null) {
                homeWorkInfoList = homeWorkDao.queryHomeWorkByTitle(userInfo.id, mTitle, startTime, endTime, limit);
                if (!homeWorkInfoList.isEmpty())
                    homeWorkDao.updateHomeWorkToReadNotSubject(userInfo.id, mTitle);
            } else {
                homeWorkInfoList = homeWorkDao.queryHomeWorkByTitleAndSubject(userInfo.id, mTitle, mSubjectName, startTime, endTime,
                        limit);
                if (!homeWorkInfoList.isEmpty())
                    homeWorkDao.updateHomeWorkToReadHasSubject(userInfo.id, mTitle, mSubjectName);
            }
        }
        mHomeworkList.clear();
        mHomeworkList.addAll(homeWorkInfoList);
        // Rows are sorted before Util.addTimestamp runs, so the timestamp entries are placed
        // according to the final order.
        Collections.sort(mHomeworkList, new MessageTimestampComparator());
        homeWorkDao.colseDb();
        homeWorkDao = null;
        // The empty check runs before timestamp entries are added, so the empty view depends on
        // real rows only.
        if (!mHomeworkList.isEmpty()) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        if (mIsHeaderRefreshed) {
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
        Util.addTimestamp(mHomeworkList);
        mHomeworkDetailAdapter.notifyDataSetChanged();
        mHomeworkListView.setSelection(mHomeworkListView.getCount() - 1);
    }

    private int mCurrentCount;
    private View mEmptyView;
    /**
     * Runs one second after a load started by a pull refresh. If the size has not changed it
     * reports that all data is shown; otherwise it keeps the view near the old rows. For example,
     * going from 12 to 20 entries selects position 9, 100 pixels from the top.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mIsHeaderRefreshed) {
                mPullToRefreshListView.onRefreshComplete();
                mIsHeaderRefreshed = false;
                if (mCurrentCount == mHomeworkList.size()) {
                    showToast(R.string.all_data);
                } else {
                    mHomeworkListView.setSelectionFromTop(mHomeworkList.size() - mCurrentCount + 1, 100);
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Only closes the refresh indicator, for a refresh that reloaded nothing.
     */
    private Handler mListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mPullToRefreshListView.onRefreshComplete();
            super.handleMessage(msg);
        }
    };
    /**
     * Adapter over the activity's own list, which it holds by reference. Rows are recycled through
     * a HomeWorkHolder stored in each view's tag.
     */
    class HomeworkDetailAdapter extends BaseAdapter {

        private ArrayList<IMessage> homeworkList;
        private Context context;
        private LayoutInflater inflater;

        private HomeworkDetailAdapter(Context context, ArrayList<IMessage> homeworkList) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.homeworkList = homeworkList;
        }

        @Override
        public int getCount() {
            return homeworkList.size();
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
            HomeWorkHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_homework, null);
                viewHolder = new HomeWorkHolder();
                viewHolder.bodyText = (TextView) convertView.findViewById(R.id.content);
                viewHolder.sender = (TextView) convertView.findViewById(R.id.sender);
                viewHolder.receiver = (TextView) convertView.findViewById(R.id.receiver);
                viewHolder.receiverTitle = (TextView) convertView.findViewById(R.id.receiver_title);
                viewHolder.homework = convertView.findViewById(R.id.homework);
                viewHolder.date = (TextView) convertView.findViewById(R.id.date);
                viewHolder.timeline = convertView.findViewById(R.id.timeline);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HomeWorkHolder) convertView.getTag();
            }

            IMessage homework = homeworkList.get(position);

            if (homeworkList.get(position) instanceof HomeWorkInfo) {
                final HomeWorkInfo homeWork = (HomeWorkInfo) homework;
                viewHolder.homework.setVisibility(View.VISIBLE);
                viewHolder.timeline.setVisibility(View.GONE);
                viewHolder.bodyText.setText(homeWork.content);
                // For teachers the receiver field holds comma-separated names. For example,
                // "A,B,C" shows as "A,B" followed by the etc string, and tapping it lists all
                // three names.
                if (userInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
                    final CharSequence[] receivers = homeWork.receiver.split(",");
                    if (receivers.length >= 2) {
                        viewHolder.receiver.setText(receivers[0] + "," + receivers[1] + getString(R.string.etc));
                        viewHolder.receiver.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showReceiverList(receivers);
                            }
                        });
                    } else {
                        viewHolder.receiver.setText(homeWork.receiver);
                        // A recycled row may still carry a listener from an earlier multi-receiver
                        // item, so it is cleared here.
                        viewHolder.receiver.setOnClickListener(null);
                    }
                } else if (userInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
                    viewHolder.receiverTitle.setVisibility(View.GONE);
                }
                // The sender view shows the subject name, not the sender.
                viewHolder.sender.setText(homeWork.subjectName);
            } else {
                viewHolder.homework.setVisibility(View.GONE);
                viewHolder.timeline.setVisibility(View.VISIBLE);
                // Entries that are not HomeWorkInfo, such as the timestamp entries, show only
                // their date.
                viewHolder.date.setText(homeworkList.get(position).getDate());
            }
            return convertView;
        }

        class HomeWorkHolder {
            TextView bodyText;
            TextView sender;
            TextView receiver;
            TextView receiverTitle;
            TextView sendTime;
            View homework;
            TextView date;
            View timeline;
        }

        /**
         * Shows the receivers in a plain list dialog. The items have no click action, and a null
         * or empty array shows nothing.
         */
        private void showReceiverList(CharSequence[] receivers) {
            if (receivers == null || receivers.length <= 0) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeWorkDetailActivity.this);
            builder.setItems(receivers, null);
            builder.create().show();
        }
    }

    /**
     * Number of rows by which each pull refresh raises mCurrentLimit.
     */
    public static final int LIMIT_STEP = 10;
}
