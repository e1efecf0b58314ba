/*
 * Drives a floating homework-search panel in which the user picks a grade, class, student, subject
 * and time range, then launches a result screen with those choices. Each picker click goes through
 * onClick, which checks the network and a prerequisite selection and then sets mCurrentSearchType.
 * startGetType then either shows a cached list or runs GetHomeWorkDataTask, whose onPostExecute
 * parses the reply into info and name lists and opens the chooser through showSelectDialog.
 * Choices write ids into shared fields, which checkText validates before onPositiveClicked passes
 * them on as extras. For parent accounts the grade, class and student pickers are hidden and those
 * ids come from the default child.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.SearchHomeWorkResultActivity;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.PermissionUserInfo;
import com.obvonix.xiaoyuantong.model.SubjectInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * mCurrentSearchType is shared by the click handler, the background task and the chooser dialogs,
 * so it must be set before a lookup starts and must not change while one runs.
 */
public class SearchHomeWorkFloatView extends SearchFloatView implements
		IFloatView {
	private GetHomeWorkDataTask mGetHomeWorkTask;
	private ProgressDialog mProgressDialog;
	private SearchType mCurrentSearchType;
	private UserInfo mCurrentUserInfo;
	private ParentInfo mParentInfo;
	/**
	 * mSubjectInfoList and mSubjectNameList are index-aligned: the name at position i belongs to
	 * the info at i, so a dialog's which index selects both.
	 */
	public ArrayList<SubjectInfo> mSubjectInfoList;
	public CharSequence[] mSubjectNameList;
	/**
	 * Stays null until a subject is picked; checkText and the start-time picker both refuse to
	 * continue while it is empty.
	 */
	protected String mSubjectId;
	protected String mSubjectName;

	public SearchHomeWorkFloatView(Context context, View floatView,
			UserInfo userInfo) {
		super(context, floatView, userInfo);
		mCurrentUserInfo = userInfo;
		mSubjectInfoList = new ArrayList<SubjectInfo>();
		// Parents skip the grade, class and student pickers, so those ids are taken from the
		// default child; the cast relies on ROLE_PARENT meaning the object is a ParentInfo.
		if (userInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			mSelectClassView.setVisibility(View.GONE);
			mSelectGradeView.setVisibility(View.GONE);
			mSelectStudentView.setVisibility(View.GONE);
			mParentInfo = (ParentInfo) userInfo;
			mClassId = mParentInfo.defalutChild.fkClassId;// 班级id
			mGradeId = mParentInfo.defalutChild.fkGradeId;
			mStudentId = mParentInfo.defalutChild.id;
		}
		// initData clears every selection and then, for parents, restores the same child ids set
		// just above.
		initData();
	}

	/**
	 * Resets each selection to null and each label to its prompt text; for parents it reapplies
	 * the child's class, grade and student ids, which needs mParentInfo to be assigned already, as
	 * the constructor does before calling it.
	 */
	protected void initData() {
		mClassId = null;
		mGradeId = null;
		mStudentId = null;
		mStartTime = null;
		mEndTime = null;
		mSubjectId = null;
		mType = null;
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			mClassId = mParentInfo.defalutChild.fkClassId;// 班级id
			mGradeId = mParentInfo.defalutChild.fkGradeId;
			mStudentId = mParentInfo.defalutChild.id;
		}
		mClassNameText.setText(R.string.select_class);
		mGradeNameText.setText(R.string.select_grade);
		mStudentNameText.setText(R.string.select_student);
		mStartTimeText.setText(R.string.select_start_time);
		mEndTimeText.setText(R.string.select_end_time);
		mMessageTypeText.setText(R.string.select_subject);
	}

	@Override
	public void onPositiveClicked() {
		// The campus-notice type is refused unless the user holds the MESSAGE_ID permission;
		// otherwise validation and a network check must both pass before the search is launched.
		if (mType == IMessage.MessageType.MSG_CAMPUS_NOTICE
				&& !mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID)) {
			this.showToast(R.string.permission_denied);
		} else if (checkText() && Util.IsNetworkAvailable(mContext)) {

			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(mContext.getString(R.string.search));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (mGetHomeWorkTask != null
							&& !mGetHomeWorkTask.isCancelled()) {
						mGetHomeWorkTask.cancel(true);
					}
				}
			});
			// The selected ids, the time range and the subject name reach the result activity as
			// string extras under these keys; unselected values are put as null.
			Bundle extra = new Bundle();
			if (checkText()) {
				Intent i = new Intent(mContext, SearchHomeWorkResultActivity.class);
				extra.putString("fkGradeId", mGradeId);
				extra.putString("fkClassId", mClassId);
				extra.putString("fkStudentId", mStudentId);
				extra.putString("startTime", mStartTime);
				extra.putString("endTime", mEndTime);
				extra.putString("fkSubjectId", mSubjectId);
				extra.putString("subjectName", mSubjectName);
				i.putExtras(extra);
				mContext.startActivity(i);
				
				// The panel hides itself and reports success to the listener once the result
				// activity has been started.
				setVisibility(View.GONE);
				if (mOnSendStateListener != null) {
					mOnSendStateListener
							.sendComplete(ResponseMessage.RESULT_TAG_SUCCESS);
				} else {
					Log.e(TAG, "send state listener == null");
				}
			}
			
		}
	}

	protected void showSelectGradeDialog() {
		if (gradeInfoList != null && gradeInfoList.size() > 0) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			// The which index also indexes gradeInfoList, because gradeNameList is built in the
			// same order; gradeSelectionChanged receives that index.
			builder.setTitle(R.string.select_grade).setItems(gradeNameList,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "which " + which);
							gradeSelectionChanged(which);

						}
					});
			builder.create().show();
		}
	}

	protected void showSelectClassDialog() {
		if (mClassInfoList != null && mClassInfoList.size() > 0) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_class).setItems(classNameList,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "which " + which);
							// Choosing a class drops the cached student list and student id, so
							// the next student lookup refetches for the new class instead of
							// reusing the previous class's pupils.
							mClassId = mClassInfoList.get(which).id;
							mClassNameText.setText(mClassInfoList.get(which).name);
							mStudentInfoList = null;
							mStudentId = null;
							mStudentNameText.setText(R.string.select_student);
						}
					});
			builder.create().show();
		}
	}

	protected void showSelectStudentDialog() {
		if (mStudentInfoList != null && mStudentInfoList.size() > 0) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_student).setItems(
					mStudentNameList,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "which " + which);
							// which indexes both mStudentNameList and mStudentInfoList, since the
							// name array is filled in list order by parseStudentsInfo.
							mStudentId = mStudentInfoList.get(which).id;
							mStudentNameText.setText(mStudentInfoList.get(which).stuName);
						}
					});
			builder.create().show();
		}
	}

	protected void showSelectTypeDialog() {
		if (mSubjectInfoList != null && mSubjectInfoList.size() > 0) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_subject).setItems(
					mSubjectNameList,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "which " + which);
							// The label, id and name are all read from the same list entry, so the
							// subject name sent with the search always matches the chosen id.
							mMessageTypeText.setText(mSubjectInfoList
									.get(which).name);
							mSubjectId = mSubjectInfoList.get(which).id;
							mSubjectName = mSubjectInfoList.get(which).name;
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Teachers must pick a grade and then a class before the shared checks. After that, subject,
	 * start time and end time are tested in that order, and only the first missing one gets a
	 * toast. For example, a teacher with a grade but no class sees the select_class toast and gets
	 * false without the subject being checked.
	 */
	protected boolean checkText() {
		boolean ret = false;
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
			if (TextUtils.isEmpty(mGradeId)) {
				this.showToast(R.string.select_grade);
				return ret;
			}
			if (TextUtils.isEmpty(mClassId)) {
				this.showToast(R.string.select_class);
				return ret;
			}
		}
		ret = true;
		if (TextUtils.isEmpty(mSubjectId)) {
			this.showToast(R.string.select_subject);
			ret = false;
		} else if (TextUtils.isEmpty(mStartTime)) {
			this.showToast(R.string.select_start_time);
			ret = false;
		} else if (TextUtils.isEmpty(mEndTime)) {
			this.showToast(R.string.select_end_time);
			ret = false;
		}
		return ret;
	}

	/**
	 * Picks the dialog from mCurrentSearchType; a null or empty name array yields a "no
	 * grade/class/student/subject" toast instead, which is how an empty server reply reaches the
	 * user.
	 */
	private void showSelectDialog() {
		if (mCurrentSearchType == SearchType.GradeInfo) {
			if (gradeNameList != null && gradeNameList.length > 0) {
				showSelectGradeDialog();
			} else {
				this.showToast(R.string.no_grade);
			}
		} else if (mCurrentSearchType == SearchType.ClassInfo) {
			if (classNameList != null && classNameList.length > 0) {
				showSelectClassDialog();
			} else {
				this.showToast(R.string.no_class);
			}
		} else if (mCurrentSearchType == SearchType.StudentInfo) {
			if (mStudentNameList != null && mStudentNameList.length > 0) {
				showSelectStudentDialog();
			} else {
				this.showToast(R.string.no_student);
			}
		} else if (mCurrentSearchType == SearchType.SubjectInfo) {
			if (mSubjectNameList != null && mSubjectNameList.length > 0) {
				showSelectTypeDialog();
			} else {
				this.showToast(R.string.no_subject);
			}
		}
	}

	/**
	 * The network check comes before the switch, so every picker needs a connection even when its
	 * list is already cached. Each lookup requires the level above it: grade needs a school id,
	 * class needs a grade, and student and subject both need a class. When the prerequisite is
	 * missing, the prepared progress dialog is dropped.
	 */
	@Override
	public void onClick(View v) {
		if (!Util.IsNetworkAvailable(mContext)) {
			this.showToast(R.string.not_network);
			return;
		}
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		Log.i(TAG, "v.getId() " + v.getId());

		switch (v.getId()) {
		case R.id.select_grade_button:
		case R.id.select_grade:
			if (!TextUtils.isEmpty(mTeacherInfo.defalutSchoolId)) {
				mCurrentSearchType = SearchType.GradeInfo;
				mProgressDialog
						.setMessage(mContext
								.getString(R.string.now_geting_gradeinfo));
				startGetType();
			} else {
				this.showToast(R.string.select_school);
				mProgressDialog = null;
			}
			break;
		case R.id.select_class_button:
		case R.id.select_class: {
			if (!TextUtils.isEmpty(mGradeId)) {
				mCurrentSearchType = SearchType.ClassInfo;
				mProgressDialog
						.setMessage(mContext
								.getString(R.string.now_geting_classinfo));
				startGetType();
			} else {
				this.showToast(R.string.select_grade);
				mProgressDialog = null;
			}
			break;
		}
		case R.id.select_student:
		case R.id.select_student_button: {
			if (!TextUtils.isEmpty(mClassId)) {
				mCurrentSearchType = SearchType.StudentInfo;
				mProgressDialog
						.setMessage(mContext
								.getString(R.string.now_geting_studentinfo));
				startGetType();
			} else {
				this.showToast(R.string.select_class);
				mProgressDialog = null;
			}
			break;
		}

		case R.id.select_type: {
			if (!TextUtils.isEmpty(mClassId)) {
				mCurrentSearchType = SearchType.SubjectInfo;
				mProgressDialog
						.setMessage(mContext
								.getString(R.string.now_geting_subjectinfo));
				startGetType();
			} else {
				this.showToast(R.string.select_class);
				mProgressDialog = null;
			}
			break;
		}

		// Time pickers need no lookup; the start time is gated on a chosen subject and the end
		// time on a chosen start time.
		case R.id.select_start_time:
			if (!TextUtils.isEmpty(mSubjectId)) {
				showSelectStartTimeDialog();
			} else {
				this.showToast(R.string.select_subject);
				mProgressDialog = null;
			}

			break;

		case R.id.select_end_time:
			if (!TextUtils.isEmpty(mStartTime)) {
				showSelectEndTimeDialog();
			} else {
				this.showToast(R.string.select_start_time);
			}
			break;
		}
	}

	/**
	 * Expects onClick to have set mProgressDialog and mCurrentSearchType. Cancelling the spinner
	 * cancels the running task, so AsyncTask calls onCancelled instead of onPostExecute and no
	 * chooser opens.
	 */
	private void startGetType() {
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (mGetHomeWorkTask != null && !mGetHomeWorkTask.isCancelled()) {
					mGetHomeWorkTask.cancel(true);
				}
			}
		});
		// Cached lists are shown directly; otherwise they are fetched first
		if (isUpdateNeed()) {
			mProgressDialog.show();
			// Parents query with the child's id and school, teachers with their own id and default
			// school; the ticket goes along with each request.
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
				mGetHomeWorkTask = new GetHomeWorkDataTask(
						mParentInfo.defalutChild.id, mParentInfo.ticket,
						mParentInfo.defalutChild.fkSchoolId);
			} else {
				mGetHomeWorkTask = new GetHomeWorkDataTask(mTeacherInfo.id,
						mTeacherInfo.ticket, mTeacherInfo.defalutSchoolId);
			}

			mGetHomeWorkTask.execute((Void) null);
		} else {
			showSelectDialog();
		}

	}

	/**
	 * Holds the requester id, ticket and school id. The endpoint it calls is read from
	 * mCurrentSearchType at run time, and class and student lookups also read mGradeId and
	 * mClassId from the enclosing view.
	 */
	public class GetHomeWorkDataTask extends
			AsyncTask<Void, Void, ResponseMessage> {
		String id = null;
		String ticket = null;
		String schoolId = null;

		public GetHomeWorkDataTask(String id, String ticket, String schoolId) {
			this.id = id;
			this.ticket = ticket;
			this.schoolId = schoolId;
		}

		@Override
		protected ResponseMessage doInBackground(Void... params) {
			ResponseMessage responseMessage = new ResponseMessage();
			try {
				if (mCurrentSearchType == SearchType.GradeInfo) {
					responseMessage.body = RestClient.getGradeInfos(id, ticket,
							schoolId);
				} else if (mCurrentSearchType == SearchType.ClassInfo) {
					responseMessage.body = RestClient.getClassInfos(id, ticket,
							mGradeId);
				} else if (mCurrentSearchType == SearchType.SubjectInfo) {
					responseMessage.body = RestClient
							.getSubjectInfoT(schoolId);
				}else if (mCurrentSearchType == SearchType.StudentInfo) {
					responseMessage.body = RestClient
							.getStudentInfos(mClassId);
				}
				if (!TextUtils.isEmpty(responseMessage.body)) {
					responseMessage.praseBody();
				}
			} catch (ConnectTimeoutException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.request_time_out);
			} catch (SocketTimeoutException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.server_time_out);
			} catch (HttpHostConnectException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_server_error);
			} catch (XmlPullParserException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_error);
				e.printStackTrace();
			} catch (IOException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_error);
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return responseMessage;
		}

		@Override
		protected void onPostExecute(final ResponseMessage responseMessage) {
			// Clearing the reference first lets the cancel listener and later clicks see that no
			// task is in flight.
			mGetHomeWorkTask = null;
			Log.d(TAG, "responseMessage.code " + responseMessage.code);
			// The list is parsed and shown only when the response code is success; otherwise the
			// error is shown. The progress dialog is dismissed either way.
			if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				if (mCurrentSearchType == SearchType.GradeInfo) {
					try {
						parseGradeInfo(responseMessage.body);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (mCurrentSearchType == SearchType.ClassInfo) {
					try {
						parseClassInfo(responseMessage.body);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if (mCurrentSearchType == SearchType.SubjectInfo) {
					try {
						parseSubjectInfo(responseMessage.body);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else if (mCurrentSearchType == SearchType.StudentInfo) {
					try {
						parseStudentsInfo(responseMessage.body);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mProgressDialog.dismiss();
				showSelectDialog();
			} else {
				mProgressDialog.dismiss();
				showToast(responseMessage.message);
			}
		}

		/**
		 * The body's own code tag is checked again, and on a non-success code the previous
		 * gradeInfoList is kept. The name array is then rebuilt from whatever list remains; for
		 * example, three grades give a three-element array in the same order, and an empty or null
		 * list leaves it null.
		 */
		private void parseGradeInfo(String searchTypeReslut)
				throws JSONException {
			if (!TextUtils.isEmpty(searchTypeReslut)) {
				Log.d(TAG, "result schoolsInfo " + searchTypeReslut);
				int code = JSONParser.getIntByTag(searchTypeReslut, "code");
				if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
					gradeInfoList = JSONParser
							.toParserGradeInfoList(searchTypeReslut);
				} else {
					JSONParser.getStringByTag(searchTypeReslut, "message");
				}
			}
			gradeNameList = null;
			if (gradeInfoList != null && gradeInfoList.size() > 0) {
				gradeNameList = new String[gradeInfoList.size()];
				for (int i = 0; i < gradeInfoList.size(); i++) {
					gradeNameList[i] = gradeInfoList.get(i).name;
				}
			}
		}

		/**
		 * Follows the same pattern as grades: on success the class list is replaced, classNameList
		 * is reset, and it is rebuilt in list order from the class names.
		 */
		private void parseClassInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut)) {
				Log.d(TAG, "result schoolsInfo " + reslut);
				int code = JSONParser.getIntByTag(reslut, "code");
				if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
					mClassInfoList = JSONParser
							.toParserCalssInfoList(reslut);
				} else {
					JSONParser.getStringByTag(reslut, "message");
				}
			}

			classNameList = null;
			if (mClassInfoList != null && mClassInfoList.size() > 0) {
				classNameList = new String[mClassInfoList.size()];
				for (int i = 0; i < mClassInfoList.size(); i++) {
					classNameList[i] = mClassInfoList.get(i).name;
				}
			}
		}
		/**
		 * On success the subject list is replaced and a fresh name array is built in list order
		 * when the list holds at least one subject.
		 */
		private void parseSubjectInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut)) {
				int code = JSONParser.getIntByTag(reslut, "code");
				if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
					mSubjectInfoList = JSONParser
							.toParserSubjectInfoList(reslut);
				} else {
					JSONParser.getStringByTag(reslut, "message");
				}
			}

			if (mSubjectInfoList != null && mSubjectInfoList.size() > 0) {
				mSubjectNameList = new String[mSubjectInfoList.size()];
				for (int i = 0; i < mSubjectInfoList.size(); i++) {
					mSubjectNameList[i] = mSubjectInfoList.get(i).name;
				}
			}
		}
		/**
		 * Follows the same pattern for students, except that names come from stuName; a null or
		 * empty list leaves mStudentNameList null, which showSelectDialog turns into the
		 * no_student toast.
		 */
		private void parseStudentsInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut)) {
				Log.d(TAG, "result studentInfo " + reslut);
				int code = JSONParser.getIntByTag(reslut, "code");
				if (code ==ResponseMessage.RESULT_TAG_SUCCESS) {
					mStudentInfoList = JSONParser.parseStudentList(reslut);
				} else {
					JSONParser.getStringByTag(reslut, "message");
				}
			}

			mStudentNameList = null;
			if (mStudentInfoList != null && mStudentInfoList.size() > 0) {
				mStudentNameList = new String[mStudentInfoList.size()];
				for (int i = 0; i < mStudentInfoList.size(); i++) {
					mStudentNameList[i] = mStudentInfoList.get(i).stuName;
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Clearing the reference on cancel matches onPostExecute, so a cancelled lookup does
			// not leave a stale task that the cancel listener would try to cancel again.
			mGetHomeWorkTask = null;
		}
	}

	/**
	 * Returns true when the list for the current type is null or empty, so an empty reply is
	 * requested again on the next click while a non-empty list is reused without a request.
	 */
	private boolean isUpdateNeed() {
		boolean ret = true;
		switch (mCurrentSearchType) {
		case ClassInfo:
			if (mClassInfoList == null || mClassInfoList.isEmpty()) {
				ret = true;
			} else {
				ret = false;
			}
			break;
		case GradeInfo:
			if (gradeInfoList == null || gradeInfoList.isEmpty()) {
				ret = true;
			} else {
				ret = false;
			}

			break;
		case StudentInfo:
			if (mStudentInfoList == null || mStudentInfoList.isEmpty()) {
				ret = true;
			} else {
				ret = false;
			}
			break;
		case SubjectInfo:
			if (mSubjectInfoList == null || mSubjectInfoList.isEmpty()) {
				ret = true;
			} else {
				ret = false;
			}
			break;
		}
		return ret;
	}

	/**
	 * Names the four lookups that share the task and the chooser; the value set in onClick selects
	 * the endpoint, the parser and the dialog.
	 */
	private enum SearchType {
		ClassInfo, GradeInfo, SubjectInfo, StudentInfo
	};

	@Override
	public void setOnSendStateListener(FloatView.SendStateListener listener) {
	}
}
