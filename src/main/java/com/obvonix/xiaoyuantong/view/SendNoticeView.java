/*
 * Lets a teacher write a short campus notice for a grade, optionally narrowed to classes and
 * students, and sends it in the background. The positive button validates the input, shows a
 * cancelable spinner and starts AddCampusNoticeTask, which builds a JSON body by hand and posts it
 * through RestClient. The selection dialogs write into state held by FloatView: the checked-state
 * arrays and the selected class and student lists. The task later reads that same state. When the
 * task finishes it clears its reference, dismisses the spinner, reports the result code to the
 * send listener and hides the view on success.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.model.ClassInfo;
import com.obvonix.xiaoyuantong.model.StudentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SendNoticeView extends FloatView implements IFloatView {
    public static final String TAG = "SendNoticeView";

    /**
     * Holds the running send task so the progress dialog's cancel listener can stop it. It is
     * reset to null in both onPostExecute and onCancelled.
     */
    private AddCampusNoticeTask mAddCampusNoticeTask;

    public SendNoticeView(Context context, View rootView, TeacherInfo teacherInfo) {
        super(context, rootView, teacherInfo);
        // Caps the typed notice at 50 characters. checkText only checks that the text is not
        // blank.
        mContentEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
    }

    @Override
    public void onPositiveClicked() {
        // A send starts only when a grade is chosen, the text has non-whitespace content and Util
        // reports a network. checkText shows a toast when either of its checks fails.
        if (checkText() && Util.IsNetworkAvailable(mContext)) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(mContext.getString(R.string.now_adding_notice));
            // Touches outside are ignored, but cancelling the dialog (for example with the back
            // key) cancels the task with interruption. The task then ends in onCancelled rather
            // than onPostExecute, so the send listener is not called.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mAddCampusNoticeTask != null && !mAddCampusNoticeTask.isCancelled()) {
                        mAddCampusNoticeTask.cancel(true);
                    }
                }

            });
            // The text is sent untrimmed; trimming in checkText is used only for the emptiness
            // test.
            String content = mContentEditText.getText().toString();
            mProgressDialog.show();
            // The school id comes from the teacher's default school. The class and student lists
            // passed are the same list objects this view keeps updating.
            mAddCampusNoticeTask = new AddCampusNoticeTask(mTeacherInfo.defalutSchoolId, mGradeId, mSelectedClassInfoList,
                    mSelectedStudentInfoList, content);
            mAddCampusNoticeTask.execute((Void) null);
        }
    }

    /**
     * Check the input information when user create new message.
     * 
     * @return return true if check success; otherwise, return false.
     */
    protected boolean checkText() {
        boolean checkOk = false;
        String content = mContentEditText.getText().toString();
        // The grade is checked first, so when both the grade and the text are missing only the
        // select_grade toast appears.
        if (TextUtils.isEmpty(mGradeId)) {
            showToast(R.string.select_grade);
        } else if (TextUtils.isEmpty(content.trim())) {
            showToast(R.string.please_input_content);
        } else {
            checkOk = true;
        }
        return checkOk;
    }

    /**
     * Returns a new array of the given length with every entry false. It serves as the initial
     * checked state of a multi-choice dialog.
     */
    private boolean[] getSelectionArray(int length) {
        boolean[] selectArrays = new boolean[length];
        for (int i = 0; i < length; ++i) {
            selectArrays[i] = false;
        }
        return selectArrays;
    }

    protected void showSelectGradeDialog() {
        // Does nothing until grades are present. The tapped row index is passed to
        // gradeSelectionChanged.
        if (gradeInfoList != null && gradeInfoList.size() > 0) {
            AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
            builder.setTitle(R.string.select_grade).setItems(gradeNameList, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "which " + which);
                    gradeSelectionChanged(which);
                }

            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    protected void showSelectClassDialog() {
        if (gradeInfoList != null && gradeInfoList.size() > 0) {
            // The checked-state array is sized to classNameList and created only while it is null.
            // It is then reused on later openings, and updateClassSelectionStatus is called before
            // the dialog is built.
            if (mClassSelectionState == null) {
                mClassSelectionState = getSelectionArray(classNameList.length);
            }
            updateClassSelectionStatus();
            AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
            // The array is given to the dialog as its initial state, and each tap is written back
            // into it. Cancel has an empty handler, so it does not undo ticks made while the
            // dialog was open.
            builder.setTitle(R.string.select_class).setMultiChoiceItems(classNameList, mClassSelectionState,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            Log.d(TAG, "which " + which);
                            mClassSelectionState[which] = isChecked;
                        }
                    }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirm drops previously chosen students before rebuilding
                    // mSelectedClassInfoList from the checked state.
                    mSelectedStudentInfoList.clear();
                    updateSelectedClassInfoList();

                    // The student row stays visible for zero or exactly one selected class and is
                    // hidden for two or more.
                    if (mSelectedClassInfoList.isEmpty()) {
                        mSelectStudentLayout.setVisibility(View.VISIBLE);
                    } else if (mSelectedClassInfoList.size() > 1) {
                        mSelectStudentLayout.setVisibility(View.GONE);
                    } else {
                        mSelectStudentLayout.setVisibility(View.VISIBLE);
                    }
                    // Builds a comma-joined label. For classes A and B the builder holds "A,B,"
                    // and the trailing comma is deleted to give "A,B". The size check ensures
                    // there is a character to delete.
                    if (mSelectedClassInfoList.size() > 0) {
                        StringBuilder selectedClass = new StringBuilder();
                        for (ClassInfo selectClassInfo : mSelectedClassInfoList) {
                            selectedClass.append(selectClassInfo.name);
                            selectedClass.append(",");
                        }
                        selectedClass.deleteCharAt(selectedClass.length() - 1);
                        mClassNameText.setText(selectedClass.toString());
                    } else {
                        mClassNameText.setText(R.string.select_class);
                    }

                    // With the student list and its checked-state array set to null,
                    // showSelectStudentDialog returns early until mStudentInfoList is set again
                    // for the new class choice.
                    mSelectedStudentInfoList.clear();
                    mStudentInfoList = null;
                    mStudentSelectionState = null;
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    protected void showSelectStudentDialog() {
        // Opens only when students are present; the checked-state array is created from
        // mStudentNameList the first time.
        if (mStudentInfoList != null && mStudentInfoList.size() > 0) {
            if (mStudentSelectionState == null) {
                mStudentSelectionState = getSelectionArray(mStudentNameList.length);
            }
            updateStudentSelectionStatus();
            AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
            builder.setTitle(R.string.select_student).setMultiChoiceItems(mStudentNameList, mStudentSelectionState,
                    new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            Log.d(TAG, "which " + which);
                            mStudentSelectionState[which] = isChecked;
                        }
                    }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rebuilds mSelectedStudentInfoList from mStudentSelectionState before writing
                    // the label.
                    updateSelectedStudentInfoList();
                    if (mSelectedStudentInfoList.size() > 0) {
                        StringBuilder selectedStudent = new StringBuilder();
                        for (StudentInfo studentInfo : mSelectedStudentInfoList) {
                            selectedStudent.append(studentInfo.stuName);
                            // With three or more students the label shows only two names. After
                            // the second name (index 1) the etc string plus a space is appended
                            // and the loop stops, and deleteCharAt then removes that space.
                            // Selecting A, B and C gives "A" + "B" with the etc text between the
                            // commas, e.g. "A,B" followed by etc. With one or two students each
                            // name gets a comma, and the last comma is deleted.
                            if (mSelectedStudentInfoList.size() > 2 && mSelectedStudentInfoList.indexOf(studentInfo) == 1) {
                                selectedStudent.append(mContext.getString(R.string.etc) + " ");
                                break;
                            } else {
                                selectedStudent.append(",");
                            }
                        }
                        selectedStudent.deleteCharAt(selectedStudent.length() - 1);
                        mStudentNameText.setText(selectedStudent.toString());
                    } else {
                        mStudentNameText.setText(R.string.select_student);
                    }
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    protected void showSelectTeacherDialog() {
    }

    /**
     * Performs one send and delivers the outcome on the UI thread. The JSON builder reads the
     * view's current selected class and student lists directly, not the lists stored in this task.
     */
    public class AddCampusNoticeTask extends AsyncTask<Void, Void, ResponseMessage> {

        List<ClassInfo> mClassInfoList;
        String mGradeId;
        String content;
        String fkSchoolId;

        public AddCampusNoticeTask(String fkSchoolId, String gradeId, List<ClassInfo> classInfoList,
                List<StudentInfo> studentInfoList, String content) {
            mClassInfoList = classInfoList;
            mGradeId = gradeId;
            this.content = content;
            this.fkSchoolId = fkSchoolId;
        }

        @Override
        protected ResponseMessage doInBackground(Void... params) {
            // The body has the shape
            // {"fkSchoolId":"s","fkGradeId":"g","fkClassId":[...],"fkStudentId":[...],"content":"..."}.
            // fkClassId is [] when no class is selected, and fkStudentId is left out when no
            // student is selected. The school and grade ids are placed between quotes exactly as
            // they are.
            StringBuilder info = new StringBuilder();
            info.append("{");
            info.append("\"fkSchoolId\":");
            info.append("\"" + fkSchoolId + "\"");
            info.append(",");
            info.append("\"fkGradeId\":");
            info.append("\"" + mGradeId + "\"");
            if (mSelectedClassInfoList == null || mSelectedClassInfoList.isEmpty()) {
                info.append(",");
                info.append("\"fkClassId\":[]");
            } else {
                info.append(",");
                info.append("\"fkClassId\":");
                StringBuilder fkClassIdsBuilder = new StringBuilder();
                for (ClassInfo classInfo : mSelectedClassInfoList) {
                    // Class ids are appended without quotes, so their text appears as is: ids 3
                    // and 7 give [3,7]. Student ids below are quoted, e.g. ["11","12"].
                    fkClassIdsBuilder.append(classInfo.id);
                    fkClassIdsBuilder.append(",");
                }
                fkClassIdsBuilder.deleteCharAt(fkClassIdsBuilder.length() - 1);
                info.append("[" + fkClassIdsBuilder + "]");
            }
            if (!mSelectedStudentInfoList.isEmpty()) {
                info.append(",");
                info.append("\"fkStudentId\":");
                StringBuilder fkStudentIdBuilder = new StringBuilder();
                for (StudentInfo studentInfo : mSelectedStudentInfoList) {
                    fkStudentIdBuilder.append("\"");
                    fkStudentIdBuilder.append(studentInfo.id);
                    fkStudentIdBuilder.append("\",");
                }
                // Removes only the final comma, which keeps the closing quote of the last id.
                fkStudentIdBuilder.deleteCharAt(fkStudentIdBuilder.length() - 1);
                info.append("[" + fkStudentIdBuilder + "]");
            }
            info.append(",");
            info.append("\"content\":");
            // quote() escapes quotes, backslashes and line breaks typed by the user
            info.append(JSONObject.quote(content));
            info.append("}");
            Log.d(TAG, "info.toString() " + info.toString());
            // message is filled only by the catch blocks. The body is parsed only when the server
            // returned non-empty text, so an empty body leaves code untouched.
            ResponseMessage responseMessage = new ResponseMessage();
            try {
                responseMessage.body = RestClient.addMessageInfos(mTeacherInfo.id, mTeacherInfo.ticket, info.toString());
                Log.d(TAG, "AddCampusNoticeTask response " + responseMessage.body);
                if (!TextUtils.isEmpty(responseMessage.body)) {
                    responseMessage.praseBody();
                }
            } catch (ConnectTimeoutException e) {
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
                Log.t(TAG, e);
                responseMessage.message = mContext.getString(R.string.illegal_content);
            } catch (IOException e) {
                responseMessage.message = mContext.getString(R.string.connection_error);
                Log.t(TAG, e);
            }

            return responseMessage;
        }

        @Override
        protected void onPostExecute(ResponseMessage responseMessage) {
            // Runs on the UI thread. Clearing the reference first means a later cancel of the
            // dialog finds no task to stop.
            mAddCampusNoticeTask = null;
            Log.d(TAG, "responseMessage.code " + responseMessage.code);
            mProgressDialog.dismiss();
            // The listener receives the code for failures as well as for successes.
            if (mSendStateListener != null) {
                mSendStateListener.sendComplete(responseMessage.code);
            } else {
                Log.e(TAG, "send state listener not set");
            }
            if (!TextUtils.isEmpty(responseMessage.message)) {
                showToast(responseMessage.message);
            }
            // The view is hidden only on success. Otherwise it stays open with the typed content,
            // so the user can retry.
            if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
                setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            // The progress dialog is not dismissed here, because this path is entered through the
            // dialog's own cancel, which already closed it.
            mAddCampusNoticeTask = null;
        }

    }
}
