/*
 * Shows one leave-message conversation, read from a local database through LeaveMessageDao, as a
 * pull-to-refresh list of message bubbles broken up by date rows, and lets the user answer a
 * message. getLeaveMsgList rebuilds the shared list mLeaveMessageList on every resume and after
 * every server fetch. A pull from the top raises mCurrentLimit, and when the database holds fewer
 * messages than that, it starts a GetLeaveMsgTask for a ten-day span ending at a date DatesUtils
 * derives. The send button picks a target through getMessageId and posts the answer in
 * SendReplyTask; on success a GetLeaveMsgTask fetches a ten-minute window around the answered
 * message, stores the result, reloads the list and closes the progress dialog. mHandler closes the
 * pull header after a delay and restores the reading position.
 */
package com.obvonix.xiaoyuantong;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.dao.LeaveMessageDao;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.LeaveMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.model.UserInfo.UserType;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.MessageTimestampComparator;
import com.obvonix.xiaoyuantong.util.MyDateUtils;
import com.obvonix.xiaoyuantong.util.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class used to reply or read the leave message.
 */
public class LeaveMessageDetailListActivity extends BaseActivity {
    public static final String TAG = "LeaveMessageDetailListActivity";

    private ListView mLeaveMsgListView;
    private LeaveMessageDetailAdapter mLeaveMessageDetailAdapter;
    private TextView mTitleTextView;
    /**
     * Shared by the adapter, the click handlers and getMessageId. It holds LeaveMessage items plus
     * the date rows that Util.addTimestamp inserts, and it is cleared and refilled in place so the
     * adapter keeps reading the same list object.
     */
    private ArrayList<IMessage> mLeaveMessageList;
    private EditText mReplyContentEditText;
    private Button mReplyButton;
    private SendReplyTask mSendReplyTask;
    /**
     * Created anew for each send. A failed send dismisses it in SendReplyTask; a successful send
     * leaves it open until the follow-up GetLeaveMsgTask finishes.
     */
    private ProgressDialog mProgressDialog;
    private TextView mReplyMessageTextView;
    private GetLeaveMsgTask mUpdateMsgTask;
    private UserInfo mCurrentUserInfo;
    private String mStudentId;
    private String mTeacherId;
    private LeaveMessageDao mLeaveMessageDao;
    private RequstMessage mRequstMessage;
    private Calendar mStart;
    private Calendar mEnd;
    private PullToRefreshListView mPullToRefreshListView;
    private View mEmptyView;
    protected static final int ON_REFRESH_COMPLETE = 0;
    /**
     * True from the start of a pull until the header is closed; both the handler and the fetch
     * code check it before closing the pull header.
     */
    private boolean mIsHeaderRefreshed;
    protected static final int ON_NO_NETWROK = 1;
    /**
     * The message the user tapped to answer; while it is null, getMessageId picks the newest
     * unanswered message from the other side.
     */
    private LeaveMessage mReplyMessage = null;
    private String mTitle;
    private String mStudentName;
    public final static int LIMIT_STEP = 5;
    /**
     * How many local messages the query may return. It starts at LIMIT_STEP and grows by
     * LIMIT_STEP on each pull, and again after each history fetch that reports a nonzero total.
     */
    private int mCurrentLimit = LIMIT_STEP;
    /**
     * Row count, date rows included, taken just before a pull; the handler compares it with the
     * size after the reload.
     */
    private int mCurrentCount;
    /**
     * The "lid" extra; when present, getLeaveMsgList loads only this one message instead of the
     * conversation.
     */
    private String mEntryId;
    /**
     * Set once a history fetch reports a total of zero; after that, pulls only reread the local
     * database and no longer ask the server.
     */
    private boolean mStopGetOnlineData = false;

    // Handler for the refresh complete and no network messages
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // refresh complete and set list selection to bottom after adding
            // new items
            switch (msg.what) {
            // Only acts when a pull started the reload, so the delayed message sent after a plain
            // reload does nothing.
            case ON_REFRESH_COMPLETE:
                if (mIsHeaderRefreshed) {
                    mPullToRefreshListView.onRefreshComplete();
                    mIsHeaderRefreshed = false;

                    // Equal sizes mean the pull found nothing older. Otherwise the new rows sit
                    // above the old ones: with 12 rows before and 17 after, position 6 is selected
                    // (five new rows plus one header row that positions count before the adapter
                    // items) and placed 100 pixels from the top.
                    if (mCurrentCount == mLeaveMessageList.size()) {
                        showToast(R.string.all_data);
                    } else {
                        mLeaveMsgListView.setSelectionFromTop(
                                mLeaveMessageList.size() - mCurrentCount + 1,
                                100);
                    }

                }

                break;
            // Ends a pull that could not reach the network, so the header does not stay open.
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
     * Date string of the message being answered, set by getMessageId and parsed after a successful
     * send to centre the follow-up fetch; it is cleared only when parsing succeeds.
     */
    String mRefreshStartDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XiaoYunTongApplication app = (XiaoYunTongApplication) this
                .getApplication();
        // The signed-in user; its id decides which messages count as sent by me and is passed to
        // every DAO and request.
        mCurrentUserInfo = app.userInfo;
        setContentView(R.layout.activity_leavemessage_detail_list);

        mTitleTextView = (TextView) findViewById(R.id.title);

        mReplyContentEditText = (EditText) findViewById(R.id.reply);

        mReplyButton = (Button) findViewById(R.id.send_reply);
        mReplyMessageTextView = (TextView) findViewById(R.id.reply_message_content);

        Intent intent = getIntent();

        if (intent != null) {
            // "receiver" becomes the title. A teacher's list is filtered by "studentId" and a
            // parent's list by "teacherId", while "lid" switches to single-message mode.
            mTitle = intent.getStringExtra("receiver");
            mStudentName = intent.getStringExtra("student");
            mStudentId = intent.getStringExtra("studentId");
            mTeacherId = intent.getStringExtra("teacherId");
            mEntryId = intent.getStringExtra("lid");
            mTitleTextView.setText(mTitle);
        }

        mStart = Calendar.getInstance(Locale.CHINA);
        mStart.add(Calendar.DAY_OF_MONTH, -7);

        mEnd = Calendar.getInstance(Locale.CHINA);
        mEnd.add(Calendar.DAY_OF_MONTH, +1);

        mLeaveMessageList = new ArrayList<IMessage>();

        initListView();

        mReplyButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run before the dialog is built, so an empty field or a missing
                // network shows only a toast.
                if (!checkText()) {
                    return;
                }

                if (!Util.IsNetworkAvailable(LeaveMessageDetailListActivity.this)) {

                    showToast(R.string.not_network);
                    return;
                }

                mProgressDialog = new ProgressDialog(
                        LeaveMessageDetailListActivity.this);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog
                        .setMessage(getString(R.string.now_reply_message));
                mProgressDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops a running send; onCancelled then clears
                        // mSendReplyTask.
                        if (mSendReplyTask != null
                                && !mSendReplyTask.isCancelled()) {
                            mSendReplyTask.cancel(true);
                        }
                    }
                });
                // trim removes trailing spaces; the text watcher has already stripped leading
                // ones.
                String replyContent = mReplyContentEditText.getText()
                        .toString().trim();
                mProgressDialog.show();

                // Besides the id, getMessageId records mRefreshStartDate, which the success path
                // of SendReplyTask needs.
                String messageId = getMessageId();

                if (messageId != null) {
                    mSendReplyTask = new SendReplyTask(messageId, replyContent);
                    mSendReplyTask.execute((Void) null);
                } else {
                    // No message can be answered, so the dialog shown above is closed at once.
                    mProgressDialog.dismiss();
                    showToast(R.string.no_msg_to_reply);
                }
            }
        });

        mTitleTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title doubles as a back button.
                LeaveMessageDetailListActivity.this.finish();
            }
        });

        mReplyContentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String oldString = s.toString();
                // Leading whitespace is removed as it is typed, so checkText also rejects
                // whitespace-only replies; a space between words stays, and the send trims the
                // end. setText fires this callback again, but the text is then already trimmed,
                // so it stops there.
                String newString = oldString.replaceFirst("^\\s+", "");
                if (!oldString.equals(newString)) {
                    mReplyContentEditText.setText(newString);
                    mReplyContentEditText.setSelection(newString.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Used by GetLeaveMsgTask.doInBackground; it is built last, but no task runs before
        // onResume.
        mRequstMessage = new RequstMessage(LeaveMessageDetailListActivity.this,
                mCurrentUserInfo.id);
    }

    /**
     * Initialize listview
     */
    private void initListView() {

        mPullToRefreshListView = (PullToRefreshListView) this
                .findViewById(R.id.leave_msg_list);

        mEmptyView = findViewById(R.id.empty);
        mPullToRefreshListView.setEmptyView(mEmptyView);

        mPullToRefreshListView
                .setOnRefreshListener(new OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        Log.i(TAG, "onRefresh()");
                        // Check network.
                        if (!Util.IsNetworkAvailable(LeaveMessageDetailListActivity.this)) {
                            // The delayed ON_NO_NETWROK message closes the header and shows the
                            // toast.
                            mHandler.sendEmptyMessageDelayed(ON_NO_NETWROK, 500);
                            return;
                        }

                        String label = getString(R.string.get_history);

                        // Set the header label.
                        refreshView.getLoadingLayoutProxy()
                                .setLastUpdatedLabel(label);
                        mIsHeaderRefreshed = true;

                        // Raising the limit first lets the local query return LIMIT_STEP more
                        // rows, for example 10 instead of 5. mCurrentCount keeps the old row total
                        // for the handler's comparison.
                        mCurrentLimit += LIMIT_STEP;
                        mCurrentCount = mLeaveMessageList.size();
                        getLeaveMsgList(true);
                    }
                });

        // Only a pull from the top is allowed, since older messages sit above the newer ones.
        mPullToRefreshListView.setMode(Mode.PULL_FROM_START);
        mLeaveMsgListView = mPullToRefreshListView.getRefreshableView();

        mLeaveMessageDetailAdapter = new LeaveMessageDetailAdapter(
                LeaveMessageDetailListActivity.this, mLeaveMessageList);
        mLeaveMsgListView.setSelector(R.drawable.empty_selector);
        mLeaveMsgListView.setAdapter(mLeaveMessageDetailAdapter);
        mLeaveMsgListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // Positions count the header row, so adapter index is position minus one; date
                // rows fail the instanceof test and are ignored.
                if (mLeaveMessageList.get(position - 1) instanceof LeaveMessage) {

                    LeaveMessage leaMsg = (LeaveMessage) mLeaveMessageList
                            .get(position - 1);

                    // A message that already carries a reply cannot be answered again.
                    if (!TextUtils.isEmpty(leaMsg.reply)) {
                        showToast(R.string.replied);
                    } else {

                        // Only messages from the other side can be chosen; tapping one of your own
                        // does nothing.
                        if (!mCurrentUserInfo.id.equals(leaMsg.senderId)) {
                            mReplyMessage = leaMsg;
                            // The quoted text shows which message the next send will answer, and
                            // the keyboard opens on the reply field.
                            mReplyMessageTextView
                                    .setText(String.format("%s:%s",
                                            getString(R.string.reply),
                                            leaMsg.content));
                            mReplyMessageTextView.setVisibility(View.VISIBLE);

                            mReplyContentEditText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.showSoftInput(mReplyContentEditText,
                                    InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }
        });
    }

    /**
     * Checking the input text
     * 
     * @return true is check ok
     */
    protected boolean checkText() {
        boolean checkOK = false;

        String replyContent = mReplyContentEditText.getText().toString();

        if (TextUtils.isEmpty(replyContent)) {

            showToast(R.string.please_input_content);
        } else {
            checkOK = true;
        }

        return checkOK;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing false reads only the database, with no server request, and the else branch in
        // getLeaveMsgList scrolls to the last row.
        getLeaveMsgList(false);
        mLeaveMsgListView.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Posts one answer on a background thread and, on success, starts the refresh that shows the
     * answer.
     */
    public class SendReplyTask extends AsyncTask<Void, Void, ResponseMessage> {

        String messagekID;
        String content;

        public SendReplyTask(String messageID, String replyContent) {
            messagekID = messageID;
            content = replyContent;

        }

        @Override
        protected ResponseMessage doInBackground(Void... params) {
            // When an exception is caught, code keeps the value ResponseMessage starts with, and
            // only message is filled with a readable error.
            ResponseMessage responseMessage = new ResponseMessage();

            try {
                // Sends the user's id, ticket and role with the answer; praseBody then fills code
                // and message from the server's body.
                responseMessage.body = RestClient.replyLeaveMessage(messagekID,
                        mCurrentUserInfo.id, content, mCurrentUserInfo.ticket,
                        mCurrentUserInfo.roleType.toString());
                responseMessage.praseBody();

            } catch (ConnectTimeoutException e) {
                responseMessage.message = (getString(R.string.request_time_out));
            } catch (SocketTimeoutException e) {
                responseMessage.message = getString(R.string.server_time_out);
            } catch (HttpHostConnectException e) {
                responseMessage.message = getString(R.string.connection_server_error);
            } catch (JSONException e) {
                responseMessage.message = (getString(R.string.connection_error));
                Log.t(TAG, e);
            } catch (IllegalArgumentException e) {
                responseMessage.message = getString(R.string.illegal_content);
                Log.t(TAG, e);
            } catch (XmlPullParserException e) {

                responseMessage.message = (getString(R.string.connection_error));
                Log.t(TAG, e);
            } catch (IOException e) {

                responseMessage.message = (getString(R.string.connection_error));
                Log.t(TAG, e);
            }

            return responseMessage;
        }

        @Override
        protected void onPostExecute(final ResponseMessage responseMessage) {
            // Clearing the field lets the dialog's cancel listener skip a finished task.
            mSendReplyTask = null;
            Log.d(TAG, "responseMessage.code " + responseMessage.code);
            if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {

                Calendar startTime = Calendar.getInstance(Locale.CHINA);
                Calendar endTime = Calendar.getInstance(Locale.CHINA);

                // The refresh window centres on the answered message's date. If parsing fails,
                // both times stay at now and the window is now plus or minus five minutes.
                try {
                    Log.d(TAG, "msg create date:" + mRefreshStartDate);
                    Date date = DatesUtils.parseDatetime(mRefreshStartDate);
                    startTime.setTime(date);
                    endTime = (Calendar) startTime.clone();
                    mRefreshStartDate = null;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // For a message dated 10:00 the window runs from 09:55 to 10:05; endTime is a
                // clone, so the two adds do not affect each other.
                startTime.add(Calendar.MINUTE, -5);
                endTime.add(Calendar.MINUTE, +5);

                // Mode "2" fetches just that window; this task's onPostExecute reloads the list
                // and dismisses the progress dialog, which this branch leaves open.
                mUpdateMsgTask = new GetLeaveMsgTask(mCurrentUserInfo, "2",
                        MyDateUtils.getFormattedString(startTime.getTime()),
                        MyDateUtils.getFormattedString(endTime.getTime()));
                mUpdateMsgTask.execute();
                responseMessage.message = getString(R.string.reply_ok);
                showToast(responseMessage.message);
                // Clearing the text and the quoted message resets the reply box for the next
                // answer.
                mReplyContentEditText.setText("");
                mReplyMessage = null;
                mReplyMessageTextView.setVisibility(View.GONE);
            } else {
                mProgressDialog.dismiss();
                hideIME();
                // Code 6 is mapped to RESLUT_TAG_LOGED_IN_SOME_WHERE before the shared error
                // handling sees it.
                if (responseMessage.code == 6) {
                    responseMessage.code = ResponseMessage.RESLUT_TAG_LOGED_IN_SOME_WHERE;
                }
                // When handleResponseError does not take the code, the message set in
                // doInBackground or by praseBody is shown instead.
                if (!handleResponseError(responseMessage.code)) {
                    showToast(responseMessage.message);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mSendReplyTask = null;
        }
    }

    /**
     * Rebuilds the list from the database and, only for a pull (isgettingHistory true), may fetch
     * older messages from the server; a successful fetch calls this again with false, so it does
     * not loop.
     */
    private void getLeaveMsgList(boolean isgettingHistory) {
        Log.d(TAG, "update leave msg list");
        // A fresh DAO is opened for each call and closed as soon as the query is done.
        mLeaveMessageDao = new LeaveMessageDao(
                LeaveMessageDetailListActivity.this, mCurrentUserInfo.id);
        mLeaveMessageList.clear();
        if (mEntryId == null) {
            // Teachers see the thread with one student; parents see the thread with one teacher
            // about their default child. Both branches mark the loaded thread as read.
            if (mCurrentUserInfo.roleType == UserType.ROLE_TEACHER) {
                mLeaveMessageList
                        .addAll(mLeaveMessageDao.queryLeaveMessageByStudent(
                                mStudentId, mCurrentLimit));
                mLeaveMessageDao.setReadByStudentId(mStudentId);
            } else {
                // The cast assumes any user who is not a teacher is a ParentInfo.
                ParentInfo parentInfo = (ParentInfo) mCurrentUserInfo;
                mLeaveMessageList.addAll(mLeaveMessageDao
                        .queryLeaveMessageByTeacher(mTeacherId,
                                parentInfo.defalutChild.id, mCurrentLimit));
                mLeaveMessageDao.setReadByTeacherId(mTeacherId,
                        parentInfo.defalutChild.id);
            }
        } else {
            // Single-message mode ignores mCurrentLimit and returns exactly the one row with that
            // id.
            mLeaveMessageList.add(mLeaveMessageDao
                    .queryLeaveMessageByID(mEntryId));
        }
        mLeaveMessageDao.colseDb();
        mLeaveMessageDao = null;
        // Taken before the date rows are added.
        int messageCount = mLeaveMessageList.size();

        if (!mLeaveMessageList.isEmpty()) {
            // Sorting first lets Util.addTimestamp see the messages in timestamp order before the
            // date rows go in.
            Collections.sort(mLeaveMessageList,
                    new MessageTimestampComparator());
            Util.addTimestamp(mLeaveMessageList);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // The adapter holds this same list, so one notify refreshes the rows.
        mLeaveMessageDetailAdapter.notifyDataSetChanged();

        // Older messages are requested from the server only on a pull. The local messages must
        // also fall short of the current limit, and no earlier history fetch may have come back
        // empty. The date rows added above are not counted.
        if (messageCount < mCurrentLimit && !mStopGetOnlineData
                && isgettingHistory) {

            if (mLeaveMessageDao == null) {
                mLeaveMessageDao = new LeaveMessageDao(LeaveMessageDetailListActivity.this,
                        mCurrentUserInfo.id);
            }
            // The fetch ends at a date DatesUtils derives from the start of today and the oldest
            // stored message time; when it returns null, no request is made.
            Date end = DatesUtils.getStartTime(DatesUtils.getStartOfTody(),
                    mLeaveMessageDao.oldestMessageTimestamp(), 0);
            mLeaveMessageDao.colseDb();
            mLeaveMessageDao = null;
            if (end != null) {
                Calendar startCal = Calendar.getInstance(Locale.CHINA);
                startCal.setTime(end);
                // The request covers the ten days before that end date; for example, an end of the
                // 20th gives a start of the 10th, at the same time of day.
                startCal.add(Calendar.DAY_OF_MONTH, -10);

                if (Util.IsNetworkAvailable(LeaveMessageDetailListActivity.this)) {
                    mUpdateMsgTask = new GetLeaveMsgTask(mCurrentUserInfo, "0",
                            MyDateUtils.getFormattedString(startCal.getTime()),
                            MyDateUtils.getFormattedString(end));
                    mUpdateMsgTask.execute();
                } else {
                    // Without network, the delayed message closes the pull header and shows the
                    // toast.
                    mHandler.sendEmptyMessageDelayed(LeaveMessageDetailListActivity.ON_NO_NETWROK,
                            1000);
                }
            }
        } else {
            // No server fetch is needed, so a pending pull is closed after a second and the list
            // jumps to its last row.
            if (mIsHeaderRefreshed) {
                mHandler.sendEmptyMessageDelayed(ON_REFRESH_COMPLETE, 1000);
            }
            mLeaveMsgListView.setSelection(mLeaveMsgListView.getCount() - 1);
        }

    }

    class LeaveMessageDetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<IMessage> leaveMessageList;

        private LeaveMessageDetailAdapter(Context context,
                ArrayList<IMessage> leaveMessageList) {
            inflater = LayoutInflater.from(context);
            this.leaveMessageList = leaveMessageList;
        }

        @Override
        public int getCount() {
            // The count includes date rows, because they are list items too.
            return leaveMessageList.size();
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
            Log.d(TAG, "gv position:" + position);

            LeaveMessageViewHolder holder;
            // New rows inflate the layout once and cache their child views in a holder; recycled
            // rows reuse that holder from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_leave_message,
                        null);
                holder = new LeaveMessageViewHolder();

                holder.left = (TextView) convertView.findViewById(R.id.left);
                holder.right = (TextView) convertView.findViewById(R.id.right);
                holder.content = (TextView) convertView
                        .findViewById(R.id.content);
                holder.contentLayout = (RelativeLayout) convertView
                        .findViewById(R.id.content_layout);

                holder.left1 = (TextView) convertView.findViewById(R.id.left1);
                holder.right1 = (TextView) convertView
                        .findViewById(R.id.right1);
                holder.content1 = (TextView) convertView
                        .findViewById(R.id.content1);
                holder.contentLayout1 = (RelativeLayout) convertView
                        .findViewById(R.id.content_layout1);

                holder.timeLine = convertView.findViewById(R.id.timeline);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (LeaveMessageViewHolder) convertView.getTag();
            }

            // Each item is either a message with an optional reply bubble or a date row, and the
            // unused parts are hidden because recycled views may still show them.
            if (leaveMessageList.get(position) instanceof LeaveMessage) {
                LeaveMessage msg = (LeaveMessage) leaveMessageList
                        .get(position);
                holder.timeLine.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.content.setText(msg.content);
                Log.d(TAG, "reply:" + msg.reply);
                // The second bubble appears only when the message has a reply.
                if (!TextUtils.isEmpty(msg.reply)) {
                    holder.content1.setText(msg.reply);
                    holder.contentLayout1.setVisibility(View.VISIBLE);
                } else {
                    holder.contentLayout1.setVisibility(View.GONE);
                }

                if (mCurrentUserInfo.id.equals(msg.senderId)) {
                    holder.right.setText(R.string.me);
                    holder.right1.setText("");
                    holder.left.setText("");
                    holder.left1.setText(msg.receiver
                            + getString(R.string.reply_mark));

                    holder.content.setBackgroundResource(R.drawable.msg_popup_grey);
                    holder.content1
                            .setBackgroundResource(R.drawable.msg_popup_blue);

                    // New layout params are built every time, because a recycled row may still
                    // carry the opposite side's alignment rules.
                    LayoutParams lp = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.LEFT_OF, R.id.right);
                    holder.content.setLayoutParams(lp);

                    lp = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.left1);
                    holder.content1.setLayoutParams(lp);
                } else {
                    // A message from the other side shows the sender on the left and my reply on
                    // the right.
                    holder.left.setText(msg.sender);
                    holder.left1.setText("");
                    holder.right.setText("");
                    holder.right1.setText(LeaveMessageDetailListActivity.this.getString(R.string.me)
                            + LeaveMessageDetailListActivity.this.getString(R.string.reply_mark));

                    holder.content.setBackgroundResource(R.drawable.msg_popup_blue);
                    holder.content1
                            .setBackgroundResource(R.drawable.msg_popup_grey);

                    LayoutParams lp = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.left);
                    holder.content.setLayoutParams(lp);

                    lp = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.LEFT_OF, R.id.right1);
                    holder.content1.setLayoutParams(lp);
                }
            } else {
                // A date row hides both bubbles and shows only the timeline with the item's date.
                holder.contentLayout.setVisibility(View.GONE);
                holder.contentLayout1.setVisibility(View.GONE);
                holder.timeLine.setVisibility(View.VISIBLE);
                holder.date.setText(leaveMessageList.get(position).getDate());
            }

            return convertView;
        }

        class LeaveMessageViewHolder {

            TextView left;
            TextView right;
            TextView content;
            RelativeLayout contentLayout;
            TextView left1;
            TextView right1;
            TextView content1;
            RelativeLayout contentLayout1;
            TextView date;
            View timeLine;
        }
    }

    /**
     * Returns the id of the message to answer and stores its date in mRefreshStartDate, or returns
     * null when there is nothing to answer.
     */
    private String getMessageId() {
        String msgID = null;

        if (mReplyMessage != null) {
            mRefreshStartDate = mReplyMessage.date;
            msgID = mReplyMessage.id;
        } else {
            // Scans from the last row backwards, so the bottom-most qualifying message wins; date
            // rows are skipped by the instanceof test.
            for (int i = mLeaveMessageList.size() - 1; i >= 0; i--) {
                IMessage message = mLeaveMessageList.get(i);
                LeaveMessage leaMsg = null;

                if (message instanceof LeaveMessage) {
                    leaMsg = (LeaveMessage) message;
                    // Qualifies only if it has no reply yet and was sent by someone other than the
                    // current user.
                    if (TextUtils.isEmpty(leaMsg.reply)
                            && (!leaMsg.senderId.equals(mCurrentUserInfo.id))) {
                        Log.d(TAG, "reply " + leaMsg.id + "("
                                + leaMsg.content + ") will be replied");
                        mRefreshStartDate = leaMsg.date;
                        return leaMsg.id;
                    }
                }
            }
            Log.d(TAG, "MessageId is null");
        }
        return msgID;

    }

    /**
     * Get or update leave message
     */
    public class GetLeaveMsgTask extends
            AsyncTask<Void, Void, ResponseMessage> {

        /**
         * In this file "0" marks a history fetch from a pull and "2" marks the refresh after a
         * reply.
         */
        String userId;
        String sOrR;
        String startTime;
        String endTime;
        String roleId;

        public GetLeaveMsgTask(UserInfo userInfo, String sOrR,
                String startTime, String endTime) {
            super();
            this.userId = userInfo.id;
            this.sOrR = sOrR;
            this.startTime = startTime;
            this.endTime = endTime;
            roleId = userInfo.roleType.toString();
        }

        @Override
        protected ResponseMessage doInBackground(Void... params) {
            // The request uses the current user and the stored mode and time range; the result is
            // handled on the main thread in onPostExecute.
            return mRequstMessage.requestMessage(mCurrentUserInfo, sOrR,
                    startTime, endTime);
        }

        @Override
        protected void onPostExecute(final ResponseMessage responseMessage) {
            mUpdateMsgTask = null;
            if (responseMessage.code == (ResponseMessage.RESULT_TAG_SUCCESS)) {
                // Stores the fetched messages, then closes the DAO that updateLeaveMsgDatabase
                // opened.
                LeaveMessageDao leaUpdateDao = updateLeaveMsgDatabase(responseMessage);
                leaUpdateDao.colseDb();

                // A history fetch that returned messages raises the limit so the reload can show
                // them. An empty one sets mStopGetOnlineData, which turns off later server
                // fetches.
                if (sOrR.equals("0") && responseMessage.total > 0) {
                    mCurrentLimit += LIMIT_STEP;
                } else if (sOrR.equals("0")) {
                    mStopGetOnlineData = true;
                }
                // The reload passes false, so it cannot start another fetch.
                getLeaveMsgList(false);

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // Hides the keyboard after a sent answer; it relies on some view still having
                // focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // After a history fetch, any open pull header is closed after a second and the
                // list jumps to position 1, the first row after the header.
                if (sOrR.equals("0")) {

                    if (mIsHeaderRefreshed) {
                        mHandler.sendEmptyMessageDelayed(ON_REFRESH_COMPLETE, 1000);
                    }

                    mLeaveMsgListView.setSelection(1);
                }

            } else {
                // On failure the dialog and pull header close at once, and the server's message is
                // shown.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mPullToRefreshListView.onRefreshComplete();
                mIsHeaderRefreshed = false;
                showToast(responseMessage.message);
            }
        }

        /**
         * Opens a DAO and writes the parsed messages into it; the caller must close the returned
         * DAO.
         */
        private LeaveMessageDao updateLeaveMsgDatabase(
                ResponseMessage responseMessage) {
            LeaveMessageDao leaDao = new LeaveMessageDao(LeaveMessageDetailListActivity.this,
                    mCurrentUserInfo.id);

            if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {

                try {

                    // A JSON parse error is only logged; the DAO is still returned so the caller
                    // can close it.
                    ArrayList<LeaveMessage> leaveMsgList = JSONParser
                            .praseLeaveMessage(responseMessage.body);
                    leaDao.updateLeaveMessageDatabase(mCurrentUserInfo, leaveMsgList);
                } catch (JSONException e) {
                    Log.t(TAG, e);
                }
            }

            return leaDao;
        }

        @Override
        protected void onCancelled() {
            // Clearing the field matches onPostExecute, so a new task can be assigned.
            mUpdateMsgTask = null;
        }
    }
}
