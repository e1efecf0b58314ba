/*
 * Runs a cascading search-filter panel where the user picks a grade, then a class, then a student,
 * plus a start date, an end date and a message type. The chosen ids and times are kept in fields
 * for subclasses to use. A click on a grade, class or student row first checks that the level
 * above it is chosen. startGetType then either reuses the cached list or runs GetTypeTask, which
 * fetches through RestClient off the main thread and fills the parallel info lists and name
 * arrays. showSelectDialog then hands off to the abstract chooser dialogs. A new grade clears
 * class and student, hiding the panel with GONE resets every selection, and the date dialogs keep
 * end no earlier than start and no more than one month after it.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.BaseActivity;
import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.model.ClassInfo;
import com.obvonix.xiaoyuantong.model.GradeInfo;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.StudentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One listener serves all six selector rows, which the constructor registers, and onClick
 * dispatches on the clicked view's id.
 */
public abstract class SearchFloatView implements View.OnClickListener {
    public static final String TAG = "FloatView";
    
    /**
     * Must be a BaseActivity, because both showToast overloads cast it to one.
     */
    protected Context mContext;
    protected View mRootView;
    
    protected SendNoticeView.AddCampusNoticeTask mAddCampusNoticeTask;

    protected UserInfo mCurrentUserInfo;
    protected ProgressDialog mProgressDialog;
    protected FloatView.SendStateListener mOnSendStateListener;
    /**
     * Both animations are built once in the constructor and reused on every show or hide.
     */
    protected Animation mShowAnimation;
    protected Animation mHideAnimation;
    
    protected View mSelectGradeView;
    protected View mSelectClassView;
    protected View mSelectStudentView;
    protected View mSelectStartTimeView;
    protected View mSelectEndTimeView;
    protected View mSelectMessageTypeView;
    
    protected TextView mGradeNameText;
    protected TextView mClassNameText;
    protected TextView mStudentNameText;
    protected TextView mStartTimeText;
    protected TextView mEndTimeText;
    protected TextView mMessageTypeText;
    
    /**
     * Assigned only when the user's role is teacher and null for other roles; the grade and class
     * requests read its id, ticket and default school id.
     */
    protected TeacherInfo mTeacherInfo;
    /**
     * Cached result of the last class request, and the other two lists work the same way.
     * isUpdateNeed skips the network when a list is non-empty, and gradeSelectionChanged clears
     * the class and student lists so they are fetched again for the new grade.
     */
    public List<ClassInfo> mClassInfoList;
    public ArrayList<GradeInfo> gradeInfoList;
    protected ArrayList<StudentInfo> mStudentInfoList;
    
    /**
     * Names the level a pending request or chooser dialog is for.
     */
    protected enum SearchType {
        ClassInfo, GradeInfo, StudentInfo
    }
    
    /**
     * Set in onClick before a request starts, then read again on the background thread and in
     * onPostExecute to choose the request, the parser and the dialog.
     */
    protected SearchType mCurrentSearchType;
    /**
     * Name arrays are built in list order, so index i picked in a chooser dialog is element i of
     * the matching info list, as gradeSelectionChanged relies on.
     */
    public CharSequence[] gradeNameList;
    public String[] classNameList;
    public String[] mStudentNameList;
    
    /**
     * Null or empty means not yet chosen; onClick uses mGradeId and mClassId to gate the next
     * level down.
     */
    protected String mStudentId;
    protected String mClassId;
    protected String mGradeId;
    /**
     * Held as full date-time strings: start at 00:00:00 of the picked day, end at 23:59:59.
     */
    protected String mStartTime;
    protected String mEndTime;
    protected IMessage.MessageType mType;
    protected GetTypeTask mGetTypeTask;
    
    /**
     * rootView must contain every select_* id looked up below, or the listener calls fail on a
     * null view.
     */
    public SearchFloatView(Context context, View rootView, UserInfo userInfo) {
        this.mRootView = rootView;
        mContext = context;
        mCurrentUserInfo = userInfo;
        // The cast is guarded by the role check, so a teacher-role user must really be a
        // TeacherInfo instance.
        if (userInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
            mTeacherInfo = (TeacherInfo) userInfo;
        }
        
        mGradeNameText = (TextView) mRootView.findViewById(R.id.select_grade_text);
        mClassNameText = (TextView) mRootView.findViewById(R.id.select_class_text);
        mStudentNameText = (TextView) mRootView.findViewById(R.id.select_student_text);
        mStartTimeText = (TextView) mRootView.findViewById(R.id.select_start_time_text);
        mEndTimeText = (TextView) mRootView.findViewById(R.id.select_end_time_text);
        mMessageTypeText = (TextView) mRootView.findViewById(R.id.select_type_text);
        
        mSelectGradeView = mRootView.findViewById(R.id.select_grade);
        mSelectGradeView.setOnClickListener(this);
        
        mSelectClassView = mRootView.findViewById(R.id.select_class);
        mSelectClassView.setOnClickListener(this);
        
        mSelectStudentView = mRootView.findViewById(R.id.select_student);
        mSelectStudentView.setOnClickListener(this);
        
        mSelectStartTimeView = mRootView.findViewById(R.id.select_start_time);
        mSelectStartTimeView.setOnClickListener(this);
        
        mSelectEndTimeView = mRootView.findViewById(R.id.select_end_time);
        mSelectEndTimeView.setOnClickListener(this);
        
        mSelectMessageTypeView = mRootView.findViewById(R.id.select_type);
        mSelectMessageTypeView.setOnClickListener(this);
        
        // Scale stays 1 horizontally while vertical scale goes from 0 to 1, so the panel grows
        // downward from the default pivot at its top-left corner; the hide animation reverses
        // this.
        mShowAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        mShowAnimation.setDuration(150);

        mHideAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
        mHideAnimation.setDuration(150);
    }

    /**
     * Same as setVisibility(visibility, true), so the change is animated.
     */
    public void setVisibility(int visibility) {
        setVisibility(visibility, true);
    }
    
    /**
     * Only GONE and VISIBLE are animated; any other value, such as INVISIBLE, is applied directly
     * and keeps the selections.
     */
    public void setVisibility(int visibility, boolean enableAnim) {
        if (visibility == View.GONE) {
            if (enableAnim) {
               mRootView.setAnimation(mHideAnimation);
               mHideAnimation.start();
            }
            // Hiding always clears the selections and labels, even when enableAnim is false.
            initData();
        } else if (visibility == View.VISIBLE) {
            if (enableAnim) {
                mRootView.setAnimation(mShowAnimation);
                mShowAnimation.start();
             }
        }
        mRootView.setVisibility(visibility);
    }
    
    /**
     * which is the index picked in the grade chooser. For example, picking index 1 takes
     * gradeInfoList.get(1) for both id and label, then drops the class and student choices and
     * caches, because they belonged to the previous grade.
     */
    protected void gradeSelectionChanged(int which) {
        mGradeId = gradeInfoList.get(which).id;
        mGradeNameText.setText(gradeInfoList.get(which).name);
        Log.d(TAG, "mGradeId: " + mGradeId);
        mClassNameText.setText(R.string.select_class);
        mClassInfoList = null;
        classNameList =null;
        mClassId = null;
        mStudentNameText.setText(R.string.select_student);
        mStudentInfoList = null;
        mStudentNameList = null;
        mStudentId = null;
    }
    
    /**
     * Resets ids, dates, type and all six labels, but keeps the cached grade, class and student
     * lists, so the next grade click opens its dialog without a request.
     */
    protected void initData() { 
        mClassId = null;
        mGradeId = null;
        mStudentId = null;
        mStartTime = null;
        mEndTime = null;
        mType = null;
        mClassNameText.setText(R.string.select_class);
        mGradeNameText.setText(R.string.select_grade);
        mStudentNameText.setText(R.string.select_student);
        mStartTimeText.setText(R.string.select_start_time);
        mEndTimeText.setText(R.string.select_end_time);
        mMessageTypeText.setText(R.string.select_message_type);
    }
    
    /**
     * The network check covers every row, including the date and type rows. A new ProgressDialog
     * is made on each click, but it is shown only if startGetType actually starts a fetch, and it
     * is dropped when a prerequisite is missing.
     */
    @Override
    public void onClick(View v) {
        if (Util.IsNetworkAvailable(mContext)) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            Log.i(TAG, "v.getId() " + v.getId());
            switch (v.getId()) {
                case R.id.select_grade_button:
                case R.id.select_grade:
                    // mTeacherInfo is only assigned when the user role is teacher; other roles
                    // get the school toast.
                    if (mTeacherInfo != null && !TextUtils.isEmpty(mTeacherInfo.defalutSchoolId)) {
                        mCurrentSearchType = SearchType.GradeInfo;
                        mProgressDialog.setMessage(mContext.getString(R.string.now_geting_gradeinfo));
                        startGetType();
                    } else {
                       showToast(R.string.select_school);
                       mProgressDialog = null;
                    }
                    break;
                case R.id.select_class_button:
                case R.id.select_class:
                    // A class can only be looked up once a grade id is set.
                    if (!TextUtils.isEmpty(mGradeId)) {
                        mCurrentSearchType = SearchType.ClassInfo;
                        mProgressDialog.setMessage(mContext.getString(R.string.now_geting_classinfo));
                        startGetType();
                    } else {
                        showToast(R.string.select_grade);
                        mProgressDialog = null;
                    }
                    break;
                case R.id.select_student:
                case R.id.select_student_button:
                    // A student can only be looked up once a class id is set.
                    if (!TextUtils.isEmpty(mClassId)) {
                        mCurrentSearchType = SearchType.StudentInfo;
                        mProgressDialog.setMessage(mContext.getString(R.string.now_geting_studentinfo));
                        startGetType();
                    } else {
                        showToast(R.string.select_class);
                        mProgressDialog = null;
                    }
                    break;
                case R.id.select_type:            
                    showSelectTypeDialog();
                    break;
                case R.id.select_start_time:
                    showSelectStartTimeDialog();
                    break;
                case R.id.select_end_time:
                    // The end-date check parses mStartTime, so the start date must be chosen
                    // first.
                    if (!TextUtils.isEmpty(mStartTime)) {
                        showSelectEndTimeDialog();
                    } else {
                        showToast(R.string.select_start_time);
                    }
                    break;
                default:
                    break;
            }
        } else {
            showToast(R.string.not_network);
        }
    }
    
    /**
     * Runs after a fetch finishes or directly from cache. An absent or empty name array shows a
     * "no grade/class/student" toast instead of a dialog.
     */
    private void showSelectDialog() {
        if (mCurrentSearchType == SearchType.GradeInfo) {
            if (gradeNameList != null && gradeNameList.length > 0) {
                showSelectGradeDialog();
            } else {
                showToast(R.string.no_grade);
            }
        } else if (mCurrentSearchType == SearchType.ClassInfo) {
            if (classNameList != null && classNameList.length > 0) {
                showSelectClassDialog();
            } else {
                showToast(R.string.no_class);
            }
        } else if (mCurrentSearchType == SearchType.StudentInfo) {
            if (mStudentNameList != null && mStudentNameList.length > 0) {
                showSelectStudentDialog();
            } else {
                showToast(R.string.no_student);
            }
        }
    }
    
    /**
     * Runs one lookup for the current search type. The outer field mGetTypeTask refers to the
     * running instance so the progress dialog's cancel listener can stop it.
     */
    public class GetTypeTask extends AsyncTask<Void, Void, ResponseMessage> {
        
        @Override
        protected ResponseMessage doInBackground(Void... params) {
            // Starts empty; each caught exception fills message with localized text, which
            // onPostExecute toasts when the code is not success.
            ResponseMessage responseMessage = new ResponseMessage();
            try {
                // Grade and class lookups send the teacher id and ticket, while the student lookup
                // sends only the class id.
                if (mCurrentSearchType == SearchType.GradeInfo) {
                    responseMessage.body =  RestClient.getGradeInfos(mTeacherInfo.id, 
                            mTeacherInfo.ticket, mTeacherInfo.defalutSchoolId);
                } else if (mCurrentSearchType == SearchType.ClassInfo) {
                    responseMessage.body = RestClient.getClassInfos(mTeacherInfo.id, 
                            mTeacherInfo.ticket, mGradeId);
                } else if (mCurrentSearchType == SearchType.StudentInfo) {
                    responseMessage.body = RestClient.getStudentByClass(mClassId);
                }
                // An empty body is not parsed, leaving the response fields as constructed.
                if (!TextUtils.isEmpty(responseMessage.body)) {
                    responseMessage.praseBody();
                }
            } catch (ConnectTimeoutException e) {
                // Only a connect timeout sets an explicit code here; the other handlers set just
                // the message.
                responseMessage.code = -1;
                responseMessage.message = mContext
                        .getString(R.string.request_time_out);
            } catch (SocketTimeoutException e) {
                responseMessage.message = mContext
                        .getString(R.string.server_time_out);
            } catch (HttpHostConnectException e) {
                responseMessage.message = mContext
                        .getString(R.string.connection_server_error);
            } catch (JSONException e) {
                responseMessage.message = mContext
                        .getString(R.string.connection_error);
                Log.t(TAG, e);
            } catch (XmlPullParserException e) {
                responseMessage.message = mContext
                        .getString(R.string.connection_error);
                Log.t(TAG, e);
            } catch (IOException e) {
                responseMessage.message = mContext
                        .getString(R.string.connection_error);
                Log.t(TAG, e);
            }
            return responseMessage;
        }

        @Override
        protected void onPostExecute(final ResponseMessage responseMessage) {
            // Cleared first so a later cancel of the progress dialog does not touch a finished
            // task.
            mGetTypeTask = null;
            Log.d(TAG, "responseMessage.code " + responseMessage.code);
            if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
                // With a total of 0 nothing is parsed and the name arrays stay as they were, so
                // showSelectDialog decides from their current contents.
                if (responseMessage.total > 0) {
                    try {
                        if (mCurrentSearchType == SearchType.GradeInfo) {
                            parseGradeInfo(responseMessage.body);
                        } else if (mCurrentSearchType == SearchType.ClassInfo) {
                            parseClassInfo(responseMessage.body);
                        } else if (mCurrentSearchType == SearchType.StudentInfo) {
                            parseStudentInfo(responseMessage.body);
                        }
                    } catch (JSONException e) {
                        Log.t(TAG, e);
                    }
                }
                // The spinner is dismissed before the chooser or empty-result toast appears.
                mProgressDialog.dismiss();
                showSelectDialog();
            } else {
                mProgressDialog.dismiss();
                showToast(responseMessage.message);
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) this runs instead of onPostExecute, so no list or name array is
            // updated.
            mGetTypeTask = null;
        }
        
        /**
         * Checks the code inside the body again. On success it replaces gradeInfoList; otherwise
         * the old list stays, and the name array is rebuilt from whatever list remains. For
         * example, three parsed grades give a three-element gradeNameList in the same order.
         */
        private void parseGradeInfo(String searchTypeReslut)
                throws JSONException {
            if (!TextUtils.isEmpty(searchTypeReslut)) {
                Log.d(TAG, "result schoolsInfo " + searchTypeReslut);
                int code = JSONParser.getIntByTag(searchTypeReslut, "code");
                if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
                    gradeInfoList = JSONParser.toParserGradeInfoList(searchTypeReslut);
                } else {
                    String message = JSONParser.getStringByTag(searchTypeReslut, "message");
                }
            }
            // Reset first so an empty or missing list leaves null rather than stale names, which
            // showSelectDialog reports as "no grade".
            gradeNameList = null;
            if (gradeInfoList != null && gradeInfoList.size() > 0) {
                gradeNameList = new String[gradeInfoList.size()];
                for (int i = 0; i < gradeInfoList.size(); i++) {
                    gradeNameList[i] = gradeInfoList.get(i).name;
                }
            }
            
        }

        /**
         * Same steps as parseGradeInfo, applied to mClassInfoList and classNameList.
         */
        private void parseClassInfo(String reslut)
                throws JSONException {
            if (!TextUtils.isEmpty(reslut)) {
                Log.d(TAG, "result schoolsInfo " + reslut);
                int code = JSONParser.getIntByTag(reslut, "code");
                if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
                    mClassInfoList =  JSONParser.toParserCalssInfoList(reslut);
                } else {
                    String message = JSONParser.getStringByTag(reslut, "message");
                }
            }
            classNameList =null;
            if (mClassInfoList != null && mClassInfoList.size() > 0) {
                classNameList = new String[mClassInfoList.size()];
                for(int i = 0; i < mClassInfoList.size(); i++) {
                    classNameList[i] = mClassInfoList.get(i).name;
                }
            }
        }
        
        /**
         * Same steps for students; the displayed name comes from each student's stuName.
         */
        private void parseStudentInfo(String reslut)
                throws JSONException {
            if (!TextUtils.isEmpty(reslut)) {
                Log.d(TAG, "result studentInfo " + reslut);
                int code = JSONParser.getIntByTag(reslut, "code");
                if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
                    mStudentInfoList = JSONParser.parseStudentList(reslut);
                } else {
                    String message = JSONParser.getStringByTag(reslut, "message");
                }
            }
            mStudentNameList = null;
            if (mStudentInfoList != null && mStudentInfoList.size() > 0) {
                mStudentNameList = new String[mStudentInfoList.size()];
                for(int i = 0; i < mStudentInfoList.size(); i++) {
                   mStudentNameList[i] = mStudentInfoList.get(i).stuName;
                }
            }
        }
    }
    
    /**
     * The cancel listener is attached before the dialog is shown, so dismissing the spinner with
     * back cancels the running task.
     */
    private void startGetType() {
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mGetTypeTask != null && !mGetTypeTask.isCancelled()) {
                    mGetTypeTask.cancel(true);
                }
            }
        });

        // For example, a second grade click with a non-empty cached gradeInfoList opens the
        // chooser at once, with no spinner and no request.
        if (isUpdateNeed()) {
            mProgressDialog.show();
            mGetTypeTask = new GetTypeTask();
            mGetTypeTask.execute((Void) null);
        } else {
            showSelectDialog();
        }
    }

    
    /**
     * Subclasses show the message-type chooser; the grade, class and student choosers read the
     * name arrays filled by GetTypeTask.
     */
    protected abstract void showSelectTypeDialog();
    
    protected abstract void showSelectGradeDialog();

    protected abstract void showSelectStudentDialog();

    protected abstract void showSelectClassDialog();

    /**
     * Builds a date-only picker for the end date. For example, with a start on the 10th of a
     * month, the limit is 00:00:00 on the 10th of the next month. An end on the 9th of that month,
     * stored as 23:59:59, passes; an end on that 10th is after the limit and is rejected.
     */
    protected void showSelectEndTimeDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dateTimePicker = layoutInflater.inflate(
                R.layout.view_datetime_picker, null);
        final DatePicker datePicker = (DatePicker) dateTimePicker
                .findViewById(R.id.datePicker);
        // Blocking focus to the picker's children keeps the soft keyboard from opening on its text
        // fields.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder dateBuilder = Util.getAlertDialogBuilder(mContext);
        dateBuilder.setView(dateTimePicker);
        dateBuilder.setTitle(R.string.select_end_time);
        dateBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months are zero-based, hence the +1; the year is printed as
                        // is.
                        mEndTime = String.format("%s-%02d-%02d 23:59:59", datePicker.getYear(),
                                        datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                        Calendar startCalendar = Calendar.getInstance(Locale.CHINA);
                        Calendar endCalendar = Calendar.getInstance(Locale.CHINA);
                        try {
                            startCalendar.setTime(DatesUtils.parseDatetime(mStartTime));
                            endCalendar.setTime(DatesUtils.parseDatetime(mEndTime));
                            // A clone is used so that adding one month does not move
                            // startCalendar.
                            Calendar compareCalendar = (Calendar) startCalendar.clone();
                            compareCalendar.add(Calendar.MONTH, 1);
                            // An end before the start, or more than one month after it, clears
                            // mEndTime, reopens this dialog and resets the label, with a toast
                            // naming which rule failed.
                            if (endCalendar.before(startCalendar)
                                    || endCalendar.after(compareCalendar)) {
                                mEndTime = null;
                                showSelectEndTimeDialog();
                                if (endCalendar.before(startCalendar)) {
                                    showToast(R.string.illegal_date);
                                } else {
                                    showToast(R.string.period_should_less_than_a_month);
                                }
                                mEndTimeText.setText(R.string.select_end_time);
                            } else {
                                mEndTimeText.setText(String.format("%s-%02d-%02d",
                                        datePicker.getYear(),
                                        datePicker.getMonth() + 1,
                                        datePicker.getDayOfMonth()));
                            }
                        } catch (ParseException e) {
                            Log.t(TAG, e);
                        }
                    }
                });
        dateBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = dateBuilder.create();
        alertDialog.show();
    }

    /**
     * Sets the start date. If an end date already exists, it checks the same range rules from the
     * start side and, on failure, clears the start instead of the end.
     */
    protected void showSelectStartTimeDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dateTimePicker = layoutInflater.inflate(
                R.layout.view_datetime_picker, null);
        final DatePicker datePicker = (DatePicker) dateTimePicker
                .findViewById(R.id.datePicker);
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        AlertDialog.Builder dateBuilder = Util.getAlertDialogBuilder(mContext);
        dateBuilder.setView(dateTimePicker);
        dateBuilder.setTitle(R.string.select_start_time);
        dateBuilder.setPositiveButton(R.string.confirm,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mStartTime = String.format("%s-%02d-%02d 00:00:00",
                                datePicker.getYear(), datePicker.getMonth() + 1,
                                datePicker.getDayOfMonth());
                        // The label is set at once and then either kept or reset by the range
                        // check below.
                        mStartTimeText.setText(String.format("%s-%02d-%02d",
                                datePicker.getYear(),
                                datePicker.getMonth() + 1,
                                datePicker.getDayOfMonth()));
                        // With no end date yet there is nothing to compare, so any start date is
                        // accepted.
                        if (mEndTime != null) {
                            Calendar startCalendar = Calendar
                                    .getInstance(Locale.CHINA);
                            Calendar endCalendar = Calendar
                                    .getInstance(Locale.CHINA);
                            try {
                                startCalendar.setTime(DatesUtils
                                        .parseDatetime(mStartTime));
                                endCalendar.setTime(DatesUtils
                                        .parseDatetime(mEndTime));
                                Calendar compareCalendar = (Calendar) startCalendar
                                        .clone();
                                compareCalendar.add(Calendar.MONTH, 1);
                                if (endCalendar.before(startCalendar)
                                        || endCalendar
                                                .after(compareCalendar)) {
                                    mStartTime = null;
                                    showSelectStartTimeDialog();
                                    if (endCalendar.before(startCalendar)) {
                                        showToast(R.string.illegal_date);
                                    } else {
                                        showToast(R.string.period_should_less_than_a_month);
                                    }
                                    mStartTimeText.setText(R.string.select_start_time);
                                } else {
                                    mStartTimeText
                                            .setText(String.format("%s-%02d-%02d",
                                                    datePicker.getYear(),
                                                    datePicker.getMonth() + 1,
                                                    datePicker.getDayOfMonth()));
                                }
                            } catch (ParseException e) {
                                Log.t(TAG, e);
                            }
                        }
                    }
                });
        dateBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alertDialog = dateBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns true when a fetch is needed, meaning the cached list for the current level is null
     * or empty; an empty cached result is therefore requested again on every click.
     */
    private boolean isUpdateNeed() {
        boolean ret = true;
        switch (mCurrentSearchType) {
            case GradeInfo:
                if (gradeInfoList != null && !gradeInfoList.isEmpty()) {
                    ret = false;
                }
                break;
            case ClassInfo:
                if (mClassInfoList != null && !mClassInfoList.isEmpty()) {
                    ret = false;
                }
                break;
            case StudentInfo:
                if (mStudentInfoList != null && !mStudentInfoList.isEmpty()) {
                    ret = false;
                }
                break;
            default:
                break;
        }
        return ret;
    }
    
    // 检测 内容是否合法
    protected abstract boolean checkText();
    
    /**
     * Stored for subclasses to report send progress.
     */
    public void setOnSendStateListener(FloatView.SendStateListener l) {
        mOnSendStateListener = l;
    }

    /**
     * Both overloads depend on mContext being a BaseActivity; any other Context throws a
     * ClassCastException here.
     */
    protected void showToast(int res) {
        ((BaseActivity) mContext).showToast(res);
    }
    
    protected void showToast(String res) {
        ((BaseActivity) mContext).showToast(res);
    }
    
    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not visible.
     */
    public boolean isVisible() {
        return mRootView.getVisibility() == View.VISIBLE;
    }
    
}
