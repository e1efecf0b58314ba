/*
 * Lets a teacher or a parent write a leave message of up to 200 characters, pick its recipient
 * from list dialogs, and send it over the network. The picker dialogs fill the selection state
 * shared with FloatView (class, student, teacher). checkText validates that state for whichever
 * role is logged in, and onPositiveClicked then starts SendLeaveMessageTask behind a cancellable
 * spinner. For a parent the task posts straight to the chosen teacher; for a teacher it first
 * fetches the selected student's parents and posts to all of them. The result goes to the
 * send-state listener and to a toast, and on success the view closes.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import com.obvonix.xiaoyuantong.BaseActivity;
import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 表示发送请假留言的ui视图
 */
public class SendLeaveMessageFloatView extends FloatView implements IFloatView {

    /**
     * Holds the running send task so the progress dialog's cancel listener can stop it;
     * onPostExecute and onCancelled both set it back to null.
     */
    private SendLeaveMessageTask mSendLeaveMessageTask;

    public static final String TAG = "SendLeaveMessageFloatView";

    /**
     * Id of the teacher picked in the teacher dialog; null until one is picked and cleared again
     * by initData, and checkText blocks a parent's send while it is empty.
     */
    private String mSelectedTeacher;

    /**
     * 初始化
     * @param context
     * @param rootView
     * @param userInfo
     */
    public SendLeaveMessageFloatView(Context context, View rootView, UserInfo userInfo) {
        super(context, rootView, userInfo);
        // Caps the message body at 200 characters while it is typed, so longer text never reaches
        // the request.
        mContentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                200) });
    }

    /**
     * 点击确定发送请假留言信息
     */
    @Override
    public void onPositiveClicked() {
        // Nothing is shown or sent unless validation passes and a network is available; checkText
        // shows the toast that explains a failed check.
        if (checkText() && Util.IsNetworkAvailable(mContext)) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // 设置loading提示文字
            mProgressDialog.setMessage(mContext
                    .getString(R.string.now_adding_leave_message));
            // Cancelling the spinner, for example with the back button, also cancels the task,
            // which then finishes through onCancelled instead of onPostExecute.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // 如果正在发送请假信息,则取消
                    if (mSendLeaveMessageTask != null && !mSendLeaveMessageTask.isCancelled()) {
                        mSendLeaveMessageTask.cancel(true);
                    }
                }
            });
            String content = mContentEditText.getText().toString();
            mProgressDialog.show();
            //发送的人为老师
            if (mParentInfo == null) {
                mSendLeaveMessageTask = new SendLeaveMessageTask("", mGradeId,
                        mSelectedStudentInfoList.get(0).id, mSelectedStudentInfoList.get(0).id, content);
            } else {
                //发送的人为家长
                mSendLeaveMessageTask = new SendLeaveMessageTask("", mGradeId,
                        mParentInfo.defalutChild.fkClassId, mParentInfo.defalutChild.id, content);
            }
            // doInBackground reads the role, the chosen teacher and the first selected student
            // from this view's fields when it runs, not from the constructor arguments.
            mSendLeaveMessageTask.execute((Void) null);
        }
    }

    /**
     * 检查表单数据
     * @return
     */
    @Override
    protected boolean checkText() {
        // Starts false, so a view with neither teacher nor parent info never passes.
        boolean isOk = false;
        String content = mContentEditText.getText().toString();
        if (mTeacherInfo != null) {
            if (mSelectedClassInfoList.isEmpty()) {
                showToast(R.string.select_class);
            } else if (TextUtils.isEmpty(mGradeId)) {
                showToast(R.string.select_grade);
            } else if (mSelectedStudentInfoList.isEmpty()) {
                showToast(R.string.select_student);
            } else {
                isOk = true;
            }
        }
        // When both infos are set, the parent check runs second and its outcome replaces the
        // teacher result.
        if (mParentInfo != null) {
            if (TextUtils.isEmpty(mSelectedTeacher)) {
                showToast(R.string.select_teacher);
            } else {
                isOk = true;
            }
        }


        // Runs after the role checks and forces false on blank or whitespace-only text, so the
        // user can see two toasts: one for a missing selection and one for missing content.
        if (TextUtils.isEmpty(content.trim())) {
            showToast(R.string.please_input_content);
            isOk = false;
        }
        return isOk;
    }


    /**
     * 初始化ui数据
     */
    @Override
    protected void initData() {
        // Besides the base reset, drops the teacher choice so a reopened view shows the prompt
        // text instead of an earlier teacher.
        super.initData();
        mSelectedTeacher = null;
        mTeacherText.setText(R.string.select_teacher);
    }

    @Override
    protected void showSelectGradeDialog() {
        // With no grades loaded the call does nothing and no dialog opens.
        if (gradeInfoList != null && gradeInfoList.size() > 0) {
            AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
            builder.setTitle(R.string.select_grade).setItems(gradeNameList,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            Log.d(TAG, "which " + which);
                            // The tapped index is handed to the inherited gradeSelectionChanged,
                            // which handles the grade change.
                            gradeSelectionChanged(which);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void showSelectClassDialog() {
        if (mClassInfoList != null && mClassInfoList.size() > 0) {
            AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
            builder.setTitle(R.string.select_class).setItems(classNameList,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            Log.d(TAG, "which " + which);
                            // Only one class is kept selected: the list is cleared and refilled
                            // with the tapped entry.
                            mSelectedClassInfoList.clear();
                            mSelectedClassInfoList.add(mClassInfoList.get(which));
                            mClassNameText.setText(mClassInfoList.get(which).name);
                            // The loaded students belong to the old class, so the list and the
                            // selection are dropped and the label is reset; with a null list
                            // showSelectStudentDialog does nothing until students are loaded
                            // again.
                            mStudentInfoList = null;
                            mSelectedStudentInfoList.clear();
                            mStudentNameText.setText(R.string.select_student);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void showSelectStudentDialog() {
        if (mStudentInfoList != null && mStudentInfoList.size() > 0) {
            AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
            builder.setTitle(R.string.select_student).setItems(mStudentNameList,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            Log.d(TAG, "which " + which);
                            // One student at a time: the message goes to element 0's parents.
                            mSelectedStudentInfoList.clear();
                            mSelectedStudentInfoList.add(mStudentInfoList.get(which));
                            mStudentNameText.setText(mStudentInfoList.get(which).stuName);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void showSelectTeacherDialog() {
        if (mTeacherInfoList != null && mTeacherInfoList.size() > 0) {
            AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
            builder.setTitle(R.string.select_teacher).setItems(mTeacherNameList,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            Log.d(TAG, "which " + which);
                            mTeacherText.setText(mTeacherInfoList.get(which).name);
                            // Only the id is kept for sending; the name only goes to the label.
                            mSelectedTeacher = mTeacherInfoList.get(which).id;
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * 发送请假留言的异步任务,由于是老师和家长同时使用此接口,所以有些参数物理真实含义
     * 在老师身份下有些参数也许不存在
     */
    public class SendLeaveMessageTask extends AsyncTask<Void, Void, ResponseMessage> {
        String fkSchoolId;
        String fkGradeId;
        String fkClassId;
        String fkReceiverId;
        String content;

        public SendLeaveMessageTask(String fkSchoolId, String fkGradeId, String fkClassId,
                                    String fkReceiverId, String content) {
            this.fkClassId = fkClassId;
            this.fkGradeId = fkGradeId;
            this.content = content;
            this.fkReceiverId = fkReceiverId;
            this.fkSchoolId = fkSchoolId;
        }

        @Override
        protected ResponseMessage doInBackground(Void... voids) {
            // If any exception below is caught, this object holds just a user-facing message,
            // which onPostExecute shows as a toast.
            ResponseMessage responseMessage = new ResponseMessage();
            try {
                //家长登录
                if (mParentInfo != null) {
                    // Parent role: one request posts the message to the chosen teacher, with the
                    // parent's ticket, role type and default child.
                    responseMessage.body = RestClient.addLeaveMessage(mParentInfo.id,
                            mSelectedTeacher, content, mParentInfo.ticket,
                            mParentInfo.roleType.toString(), mParentInfo.defalutChild.id);
                    responseMessage.praseBody();
                } else {
                    //老师登录
                    responseMessage.body = RestClient
                            .getParentsByStudentId(mSelectedStudentInfoList.get(0).id);
                    responseMessage.praseBody();
                    // The teacher role needs two requests, and the first one fetches the student's
                    // parents; if that response has no datas, nothing is sent and only the
                    // no_parents message comes back.
                    if (responseMessage.datas != null) {
                        //解析json数组
                        ArrayList<ParentInfo> parentInfos = JSONParser
                                .parseParentInfo(responseMessage.datas);
                        StringBuilder info = new StringBuilder();
                        // Joins the parent ids with commas and no trailing comma, since i equals
                        // size - 1 only on the last entry. For ids a, b, c this builds "a,b,c"; a
                        // single parent gives just its id, and an empty array gives an empty
                        // string.
                        int i = 0;
                        for (ParentInfo parentInfo : parentInfos) {
                            if (i == parentInfos.size() - 1)
                                info.append(parentInfo.id);
                            else {
                                info.append(parentInfo.id);
                                info.append(",");
                            }
                            i++;
                        }
                        Log.i(TAG, "info" + info);
                        // A fresh object replaces the parent-lookup response, so the lookup's code
                        // and message cannot be taken for the result of the send.
                        responseMessage = new ResponseMessage();
                        // 此处接收者为逗号分隔的家长Id
                        responseMessage.body = RestClient.addLeaveMessage(
                                mTeacherInfo.id, info.toString(), content,
                                mTeacherInfo.ticket , mTeacherInfo.roleType.toString() , mSelectedStudentInfoList.get(0).id );
                        responseMessage.praseBody();
                    } else {
                        responseMessage.message = mContext.getString(R.string.no_parents);
                    }
                }
            } catch (ConnectTimeoutException e) {
                // ConnectTimeoutException, SocketTimeoutException and HttpHostConnectException are
                // all IOException subclasses, so they must be caught before the final IOException
                // clause to get their own messages.
                responseMessage.message = mContext.getString(R.string.request_time_out);
            } catch (SocketTimeoutException e) {
                responseMessage.message = mContext.getString(R.string.server_time_out);
            } catch (HttpHostConnectException e) {
                responseMessage.message = mContext.getString(R.string.connection_server_error);
            } catch (JSONException e) {
                responseMessage.message = mContext.getString(R.string.connection_error);
                Log.t(TAG, e);
            } catch (XmlPullParserException e) {
                responseMessage.message = mContext.getString(R.string.connection_error);
                Log.t(TAG, e);
            } catch (IllegalArgumentException e) {
                responseMessage.message = mContext.getString(R.string.illegal_content);
                Log.t(TAG, e);
            } catch (IOException e) {
                responseMessage.message = mContext.getString(R.string.connection_error);
                Log.t(TAG, e);
            }
            return responseMessage;
        }

        @Override
        protected void onPostExecute(ResponseMessage responseMessage) {
            // Once the reference is cleared, a later cancel from the dialog listener finds no task
            // to cancel.
            mSendLeaveMessageTask = null;
            Log.d(TAG, "responseMessage.code " + responseMessage.code);
            mProgressDialog.dismiss();
            // 如果注册监听不为空,则回调执行方法
            if (mSendStateListener != null) {
                // The listener gets the code whether the send succeeded or failed, including
                // whatever code is left in the response when an exception only set a message.
                mSendStateListener.sendComplete(responseMessage.code);
            } else {
                Log.e(TAG, "send state listener not set");
            }
            if (!TextUtils.isEmpty(responseMessage.message)) {
                showToast(responseMessage.message);
            }
            // Only success hides the view and the soft keyboard; on failure the typed text stays
            // for another try. The cast requires mContext to be a BaseActivity.
            if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
                setVisibility(View.GONE);
                ((BaseActivity)mContext).hideIME();
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true), onPostExecute does not run, so this is where the reference is
            // cleared; the spinner has already closed through its own cancel.
            mSendLeaveMessageTask = null;
        }
    }

}
