/*
 * Floating form in which a teacher composes homework, picks a grade, one or more classes, a
 * subject and, for a single class, optional students, then sends it to the server. Each picker
 * click in onClick records the kind of list wanted in mCurrentSearchType and calls startGetType.
 * That either reuses a list already loaded or runs GetHomeWorkTask, which fetches and parses the
 * list and then opens the matching dialog. The choices are kept in shared fields that the dialogs
 * fill in. onPositiveClicked validates those fields with checkText and then runs SendHomeWorkTask,
 * which posts them as one JSON object. On success, hiding the view resets the whole form through
 * initData.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.BaseActivity;
import com.obvonix.xiaoyuantong.HomeWorkActivity;
import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.model.ClassInfo;
import com.obvonix.xiaoyuantong.model.StudentInfo;
import com.obvonix.xiaoyuantong.model.SubjectInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SendHomeWorkView extends FloatView implements IFloatView {
	/**
	 * Set by onClick just before startGetType. isUpdateNeed, GetHomeWorkTask and showSelectDialog
	 * all read it to decide which list to load or show.
	 */
	private SearchType mCurrentSearchType;
	private enum SearchType {
		ClassInfo, GradeInfo, SubjectInfo, StudentInfo
	};
	/**
	 * Instance field initializers (the subject area and text views below) run after super returns
	 * and before this body, so the views already exist when the listeners are attached here.
	 */
	public SendHomeWorkView(Context context, View rootView, TeacherInfo userInfo) {
		super(context, rootView, userInfo);
		mSubjectNameText.setOnClickListener(this);
		mSelectSubjectButton =(ImageView)mRootView.findViewById(R.id.select_subject_button);
		mSelectSubjectLayout.setOnClickListener(this);
		// Created here so isUpdateNeed and initData can call methods on it before any subject list
		// has been fetched.
		mSubjectInfoList =  new ArrayList<SubjectInfo>();
	}
	
	@Override
	public void onPositiveClicked() {
		// checkText shows its own toast on failure, so nothing further is done here when it
		// returns false.
		if(checkText()){
			if (Util.IsNetworkAvailable(mContext)) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage(mContext
						.getString(R.string.now_adding_homework));
				// The back key can cancel the spinner, which cancels the upload task. A completed
				// task has already nulled the field, so there is nothing to cancel then.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mSendHomeWorkTask != null && !mSendHomeWorkTask.isCancelled()) {
							mSendHomeWorkTask.cancel(true);
						}
					}

				});
				// Content, school, grade and subject are captured now. The class and student lists
				// are read later, on the task's worker thread.
				String content = mContentEditText.getText().toString();
				mProgressDialog.show();
				
				mSendHomeWorkTask = new SendHomeWorkTask(mTeacherInfo.defalutSchoolId, mGradeId, mSubjectId, content);
				mSendHomeWorkTask.execute((Void) null);
			} else {
				showToast(R.string.not_network);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The dialog is created up front for every click. Branches that will not fetch set it back
		// to null.
		if (Util.IsNetworkAvailable(mContext)) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			Log.i(TAG, "v.getId() " + v.getId());
			switch (v.getId()) {
			case R.id.select_grade_text:
			case R.id.select_grade_button:
			case R.id.select_grade_area:
				if (!TextUtils.isEmpty(mTeacherInfo.defalutSchoolId)) {
					mCurrentSearchType = SearchType.GradeInfo;
					mProgressDialog.setMessage(mContext
							.getString(R.string.now_geting_gradeinfo));
					startGetType();
				} else {
					showToast(R.string.select_school);
					mProgressDialog = null;
				}
				break;
			case R.id.select_class_text:
			case R.id.select_class_button:
			case R.id.select_class_area:
				if (!TextUtils.isEmpty(mGradeId)) {
					mCurrentSearchType = SearchType.ClassInfo;
					mProgressDialog.setMessage(mContext
							.getString(R.string.now_geting_classinfo));
					startGetType();
				} else {
					showToast(R.string.select_grade);
					mProgressDialog = null;
				}
				break;
			case R.id.select_subject_text:
			case R.id.select_subject_button:
			case R.id.select_subject_area:
				// A subject lookup needs at least one selected class whose first entry has a
				// non-empty id.
				if (!mSelectedClassInfoList.isEmpty()) {
					if(!TextUtils.isEmpty(mSelectedClassInfoList.get(0).id)){
						mCurrentSearchType = SearchType.SubjectInfo;
						mProgressDialog.setMessage(mContext
								.getString(R.string.now_geting_subjectinfo));
						startGetType();
					}else{
						showToast(R.string.select_class);
						mProgressDialog = null;
					}
					
				} else {
					showToast(R.string.select_class);
					mProgressDialog = null;
				}
				break;
			case R.id.select_student_text:
			case R.id.select_student_area:
			case R.id.select_student_button:
				// The student list is loaded for exactly one class, so with two or more classes
				// selected this only shows the select-class toast.
				if (mSelectedClassInfoList.size()==1) {
					mCurrentSearchType = SearchType.StudentInfo;
					mProgressDialog.setMessage(mContext
							.getString(R.string.now_geting_studentinfo));
					startGetType();
				} else {
					showToast(R.string.select_class);
					mProgressDialog = null;
				}
				break;
			// This button starts no fetch, so the spinner is dropped.
			case R.id.select_sendtype_button:
				mProgressDialog = null;
				break;
			default:
				break;
			}
		} else {
			showToast(R.string.not_network);
		}
	}
	/**
	 * Called either right after a fetch or straight from startGetType when cached data exists. It
	 * shows a "none found" toast when the name array for the current type is null or empty.
	 */
	private void showSelectDialog() {
		// show select dialog
		if (mCurrentSearchType == SearchType.GradeInfo) {
			if (gradeNameList != null && gradeNameList.length > 0)
				showSelectGradeDialog();
			else
				showToast(R.string.no_grade);
		} else if (mCurrentSearchType == SearchType.ClassInfo) {
			if (classNameList != null && classNameList.length > 0)
				showSelectClassDialog();
			else
				showToast(R.string.no_class);
		} else if (mCurrentSearchType == SearchType.StudentInfo) {
			if ( mStudentNameList!= null && mStudentNameList.length > 0)
				showSelectStudentDialog();
			else
				showToast(R.string.no_student);
		}else if (mCurrentSearchType == SearchType.SubjectInfo) {
			if ( mSubjectNameList!= null && mSubjectNameList.length > 0)
				showSelectSubjectDialog();
			else
				showToast(R.string.no_subject);
		}
	}

	/**
	 * The spinner and the fetch task appear only when the current type's list is not cached.
	 * Otherwise the dialog opens immediately.
	 */
	private void startGetType() {
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mGetAllClassTask != null && !mGetAllClassTask.isCancelled()) {
					mGetAllClassTask.cancel(true);
				}
			}
		});
		if (isUpdateNeed()) {
			mProgressDialog.show();
			mGetAllClassTask = new GetHomeWorkTask();
			mGetAllClassTask.execute((Void) null);
		} else {
			showSelectDialog();
		}
	}

	/**
	 * Returns true when the list for the current type is null or empty. Example: after one
	 * successful grade fetch, gradeInfoList holds entries and a second grade click opens the
	 * dialog with no network call.
	 */
	private boolean isUpdateNeed() {
		boolean ret = true;
		switch (mCurrentSearchType) {
		case ClassInfo:
			if (mClassInfoList != null && !mClassInfoList.isEmpty())
				ret = false;
			break;
		case GradeInfo:
			if (gradeInfoList != null && !gradeInfoList.isEmpty())
				ret = false;
			break;
		case SubjectInfo:
			if (mSubjectInfoList != null &&  !mSubjectInfoList.isEmpty())
				ret = false;
			break;	
		case StudentInfo:
			if (mStudentInfoList != null  && !mStudentInfoList.isEmpty())
				ret = false;
			break;

		default:
			break;
		}
		return ret;
	}

	@Override
	protected void showSelectGradeDialog() {
		// Single-choice list. Picking a grade also resets the subject label and mSubjectId, so
		// checkText will require a subject to be chosen again.
		if (gradeInfoList != null && gradeInfoList.size() > 0) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_grade).setItems(gradeNameList,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "which " + which);
							gradeSelectionChanged(which);
							mSubjectNameText.setText(R.string.select_subject);
							mSubjectId = null;
						}
					});
			builder.create().show();
		}
	}

	@Override
	protected void showSelectClassDialog() {
		if (gradeInfoList != null && gradeInfoList.size() > 0) {
			// The check array is created once with one false flag per class name and kept across
			// openings. Checks made here are written to it straight away, even if the dialog is
			// then cancelled.
			if (mClassSelectionState == null) {
				mClassSelectionState = getSelectionArray(classNameList.length);
			}
			updateClassSelectionStatus();
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_class).setMultiChoiceItems(classNameList,
					mClassSelectionState,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							Log.d(TAG, "which " + which);
							mClassSelectionState[which] = isChecked;
						}
					}).setPositiveButton(R.string.confirm, new
                    DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Confirm rebuilds the selected classes from the check flags. It then
							// clears any chosen students, because they belonged to the previous
							// class set.
							mSelectedStudentInfoList.clear();
							updateSelectedClassInfoList();
							if (mSelectedClassInfoList.isEmpty()) {
								mSelectStudentLayout.setVisibility(View.VISIBLE);
								
							} else if (mSelectedClassInfoList.size() > 1) {
								mSelectStudentLayout.setVisibility(View.GONE);	
							}else{
								mSelectStudentLayout.setVisibility(View.VISIBLE);
							}
							if (mSelectedClassInfoList.size() > 0) {
								StringBuilder selectedClasses = new StringBuilder();
								for (ClassInfo classInfo : mSelectedClassInfoList) {
									selectedClasses.append(classInfo.name);
									selectedClasses.append(",");
								}
								// Drops the trailing comma. Example: classes 1A and 1B build
								// "1A,1B," and the label shows "1A,1B".
								selectedClasses.deleteCharAt(selectedClasses
										.length() - 1);
								mClassNameText.setText(selectedClasses
										.toString());
							} else {
								mClassNameText.setText(R.string.select_class);
							}
							mSelectedStudentInfoList.clear();
							// Clearing the cached student list makes the next student click fetch
							// students for the newly chosen class.
							mStudentInfoList = null;
							mStudentSelectionState = null;
						}
					}).setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	}

	@Override
	protected void showSelectStudentDialog() {
		// Same pattern as the class dialog: a lazily created check array that persists between
		// openings, with the result applied on confirm.
		if ( mStudentInfoList != null && mStudentInfoList.size() > 0) {
			if (mStudentSelectionState == null) {
				mStudentSelectionState = getSelectionArray( mStudentNameList.length);
			}
			updateStudentSelectionStatus();
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_student).setMultiChoiceItems( mStudentNameList,
					mStudentSelectionState,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							Log.d(TAG, "which " + which);
							mStudentSelectionState[which] = isChecked;
						}
					}).setPositiveButton(R.string.confirm, new
                    DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							updateSelectedStudentInfoList();
							if (mSelectedStudentInfoList.size() > 0) {
								StringBuilder selectedStudent = new StringBuilder();
								for (StudentInfo studentInfo : mSelectedStudentInfoList) {
									selectedStudent.append(studentInfo.stuName);
									// The label shows at most two names. Example: for A, B, C the
									// loop appends "A", ",", "B", then the etc string plus a
									// space, and stops. deleteCharAt then removes that space. For
									// A and B it builds "A,B," and removes the final comma.
									if (mSelectedStudentInfoList.size() > 2 && (mSelectedStudentInfoList
											.indexOf(studentInfo) == 1)) {
										selectedStudent.append(mContext
												.getString(R.string.etc)+" ");
										break;
									} else {
										selectedStudent.append(",");
									}
								}
								selectedStudent.deleteCharAt(selectedStudent
										.length() - 1);
								mStudentNameText.setText(selectedStudent
										.toString());
							} else {
								mStudentNameText
										.setText(R.string.select_student);
							}
						}
					}).setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
	}	
	
	/**
	 * One spinner is shared by list fetches and the upload. Each path replaces it before use.
	 */
	private ProgressDialog mProgressDialog;
	private SendHomeWorkTask mSendHomeWorkTask;
	/**
	 * Holds the running list fetch, or null. onPostExecute and onCancelled set it back to null so
	 * the cancel listener skips a finished task.
	 */
	private GetHomeWorkTask mGetAllClassTask;

	public boolean isSendSuss = false;
	
	/**
	 * Set only by the subject dialog. It is cleared on a grade change and in initData, and
	 * checkText requires it.
	 */
	protected String mSubjectId;
	public ArrayList<SubjectInfo> mSubjectInfoList;
	
	/**
	 * Loads the list named by mCurrentSearchType on a worker thread. Back on the main thread it
	 * parses the list into the matching fields and opens its dialog.
	 */
	public class GetHomeWorkTask extends AsyncTask<Void, Void, ResponseMessage> {

		@Override
		protected ResponseMessage doInBackground(Void... params) {

			// If a request fails, the message holds a readable error and the code keeps whatever
			// ResponseMessage starts with. onPostExecute shows that message when the code is not
			// success.
			ResponseMessage responseMessage = new ResponseMessage();
			try {
				if (mCurrentSearchType == SearchType.GradeInfo) {
					responseMessage.body = RestClient.getGradeInfos(
							mTeacherInfo.id, 
							mTeacherInfo.ticket,
							mTeacherInfo.defalutSchoolId);
					
				} else if (mCurrentSearchType == SearchType.ClassInfo) {
					responseMessage.body = RestClient.getClassInfos(
							mTeacherInfo.id, 
							mTeacherInfo.ticket,
							mGradeId);
					
				} else if (mCurrentSearchType == SearchType.SubjectInfo) {
					responseMessage.body = RestClient.getSubjectInfoT(mTeacherInfo.defalutSchoolId);
					
				} else if (mCurrentSearchType == SearchType.StudentInfo) {
					responseMessage.body = RestClient.getStudentInfos(
							mSelectedClassInfoList.get(0).id);
				}
				// The body is parsed only when it is non-empty. An empty reply leaves the code
				// unset, so onPostExecute takes the error branch.
				if (!TextUtils.isEmpty(responseMessage.body))
					responseMessage.praseBody();

				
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
				Log.t(TAG, e);
			} catch (IOException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_error);
				Log.t(TAG, e);
			} catch (JSONException e) {
				Log.t(TAG, e);
			}
			return responseMessage;
		}

		@Override
		protected void onPostExecute(final ResponseMessage responseMessage) {
			mGetAllClassTask = null;
			Log.d(TAG, "responseMessage.code " + responseMessage.code);
			// Parse errors in the branches below are only logged. The list then stays empty, and
			// showSelectDialog reports "none found".
			if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				if (mCurrentSearchType == SearchType.GradeInfo) {
					try {
						parseGradeInfo(responseMessage.body);
					} catch (JSONException e) {
						Log.t(TAG, e);
					}
				} else if (mCurrentSearchType == SearchType.ClassInfo) {
					try {
						parseClassInfo(responseMessage.body);
					} catch (JSONException e) {
						Log.t(TAG, e);
					}
				} else if (mCurrentSearchType == SearchType.SubjectInfo) {
					try {
						parseSubjectInfo(responseMessage.body);
					} catch (JSONException e) {
						Log.t(TAG, e);
					}
				} else if (mCurrentSearchType == SearchType.StudentInfo) {
					try {
						parseStudentsInfo(responseMessage.body);
					} catch (JSONException e) {
						Log.t(TAG, e);
					}
				}
				// The spinner is dismissed before the dialog is opened in the success case, and
				// before the toast otherwise.
				mProgressDialog.dismiss();
				showSelectDialog();
			} else {
				mProgressDialog.dismiss();
				showToast(responseMessage.message);
			}
		}

		/**
		 * The cached list is replaced only when the body's code equals success and its total is
		 * above zero. Otherwise the earlier list is kept and the name array is rebuilt from it.
		 */
		private void parseGradeInfo(String searchTypeReslut)
				throws JSONException {
			if (!TextUtils.isEmpty(searchTypeReslut)) {
				if (JSONParser.getIntByTag(searchTypeReslut,
						"code") == ResponseMessage.RESULT_TAG_SUCCESS
						&& JSONParser.getIntByTag(searchTypeReslut,
								"total") > 0) {
						gradeInfoList = JSONParser
						.toParserGradeInfoList(searchTypeReslut);
				} else {
					JSONParser.getStringByTag(searchTypeReslut,
							"message");
				}

			}
			// The names are copied in list order, so a dialog index maps straight back to
			// gradeInfoList.
			if (gradeInfoList != null && gradeInfoList.size() > 0) {
				gradeNameList = new String[gradeInfoList.size()];
				for (int i = 0; i < gradeInfoList.size(); i++) {
					gradeNameList[i] = (gradeInfoList.get(i).name);
				}
			}
		}

		private void parseClassInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut)) {
				if (JSONParser.getIntByTag(reslut,
						"code") == ResponseMessage.RESULT_TAG_SUCCESS
						&& JSONParser.getIntByTag(reslut,
								"total") > 0) {
					mClassInfoList = JSONParser
							.toParserCalssInfoList(reslut);
				} else {
					JSONParser.getStringByTag(reslut,
							"message");
				}

			}
			// classNameList lines up index for index with mClassInfoList and with
			// mClassSelectionState.
			if (mClassInfoList != null && mClassInfoList.size() > 0) {
				classNameList = new String[mClassInfoList.size()];
				for (int i = 0; i < mClassInfoList.size(); i++) {
					classNameList[i] = (mClassInfoList.get(i).name);
				}
			}
		}
		
		private void parseSubjectInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut)) {
				if (JSONParser.getIntByTag(reslut,
						"code") == ResponseMessage.RESULT_TAG_SUCCESS
						&& JSONParser.getIntByTag(reslut,
								"total") > 0) {
					mSubjectInfoList = JSONParser
							.toParserSubjectInfoList(reslut);
				} else {
					JSONParser.getStringByTag(reslut,
							"message");
				}
			}
			// The subject dialog uses the position of the chosen name to look up the id in
			// mSubjectInfoList, so both lists must stay in the same order.
			if ( mSubjectInfoList != null &&  mSubjectInfoList.size() > 0) {
				mSubjectNameList  = new String[ mSubjectInfoList.size()];
				for (int i = 0; i < mSubjectInfoList.size(); i++) {
					mSubjectNameList[i] = (mSubjectInfoList.get(i).name);
				}
			}
		}

		private void parseStudentsInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut)) {
				if (JSONParser.getIntByTag(reslut,
						"code") == ResponseMessage.RESULT_TAG_SUCCESS
						&& JSONParser.getIntByTag(reslut,
								"total") > 0) {
					mStudentInfoList = JSONParser
							.toParserStudentInfoList(reslut);
				} else {
					JSONParser.getStringByTag(reslut,
							"message");
				}
			}
			// Names come from stuName, in the same order as mStudentInfoList, which the student
			// check array indexes.
			if (mStudentInfoList != null && mStudentInfoList.size() > 0) {
				mStudentNameList = new String[mStudentInfoList
						.size()];
				for (int i = 0; i < mStudentInfoList.size(); i++) {
					mStudentNameList[i] = (mStudentInfoList
							.get(i).stuName);
				}
			}
		}
		

		@Override
		protected void onCancelled() {
			mGetAllClassTask = null;
		}
	}
	
	/**
	 * Single choice. The name shown in the label and the id that is sent both come from the same
	 * index in mSubjectInfoList.
	 */
	protected void showSelectSubjectDialog() {
		if (mSubjectInfoList != null && mSubjectInfoList.size() > 0) {
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_subject).setItems(mSubjectNameList,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "which " + which);
							mSubjectNameText.setText(mSubjectInfoList.get(which).name);
							mSubjectId = mSubjectInfoList.get(which).id;
						}
					});
			builder.create().show();
		}
	}	
	
	/**
	 * The checks run in form order and only the first failure shows a toast. The trim check below
	 * rejects content made only of spaces. Example: content "  " passes isEmpty, sets isOK to
	 * true, then fails the trim check and returns false.
	 */
	@Override
	protected boolean checkText() {
		boolean isOK = false;
		String content = mContentEditText.getText().toString();
		if (mSelectedClassInfoList.isEmpty()) {
			showToast(R.string.select_class);
		} else if (TextUtils.isEmpty(mGradeId)) {
			showToast(R.string.select_grade);
		} else if (TextUtils.isEmpty(mSubjectId)) {
			showToast(R.string.select_subject);
		} else if (TextUtils.isEmpty(content)) {
			showToast(R.string.please_input_content);
		} else {
			isOK = true;
		}
		if(TextUtils.isEmpty(content.trim())){
			isOK = false;
			showToast(R.string.please_input_content);
		}
		return isOK;
	}
	
	/**
	 * Returns one false flag per list row, the "nothing checked" starting state for the
	 * multi-choice dialogs.
	 */
	private boolean[] getSelectionArray(int length) {
		boolean[] ret = new boolean[length];
		for (int i = 0; i < length; i++) {
			ret[i] = false;
		}
		return ret;
	}

	/**
	 * Uploads the homework on a worker thread, then reports the result to mSendStateListener and
	 * as a toast.
	 */
	public class SendHomeWorkTask extends
			AsyncTask<Void, Void, ResponseMessage> {
		String fkClassId;
		String fkGradeId;
		String content;
		
		String fkSchoolId;
		String fkSubjectId;
		public SendHomeWorkTask(String fkSchoolId,String fkGradeId, String fkSubjectId, String content) {
			this.fkClassId = fkClassId;
			this.fkGradeId = fkGradeId;
			this.content = content;

			this.fkSubjectId = fkSubjectId;
			this.fkSchoolId = fkSchoolId;

		}

		@Override
		protected ResponseMessage doInBackground(Void... params) {
			// The body carries the school, grade and subject ids and the content, plus fkClassId
			// and fkStudentId arrays. fkStudentId is sent as an empty array when no students were
			// chosen.
			JSONObject sendHomeWorkInfo = new JSONObject();
			JSONArray classIdArray = new JSONArray();
			JSONArray studentIdArray = new JSONArray();
			try {
				sendHomeWorkInfo.put("fkSchoolId", fkSchoolId);
				sendHomeWorkInfo.put("fkGradeId", fkGradeId);
				sendHomeWorkInfo.put("fkSubjectId", fkSubjectId);
				sendHomeWorkInfo.put("content", content.toString());
				for (ClassInfo classInfo : mSelectedClassInfoList) {
					classIdArray.put(classInfo.id);
				}
				if (!mSelectedStudentInfoList.isEmpty()) {
					for (StudentInfo studentInfo : mSelectedStudentInfoList) {
						studentIdArray.put(studentInfo.id);
					}
				}
				sendHomeWorkInfo.put("fkStudentId", studentIdArray);
				sendHomeWorkInfo.put("fkClassId", classIdArray);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(TAG,
					"sendHomeWorkInfo.toString() " + sendHomeWorkInfo.toString());
			ResponseMessage responseMessage = new ResponseMessage();

			try {
				responseMessage.body = RestClient
						.addHomeWorks(mTeacherInfo.id,mTeacherInfo.ticket,
												sendHomeWorkInfo.toString());
				Log.d(TAG, "SendHomeWorkTask response " + responseMessage.body);
				responseMessage.praseBody();
			} catch (ConnectTimeoutException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.request_time_out);
			} catch (SocketTimeoutException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.server_time_out);
			} catch (HttpHostConnectException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_server_error);
			} catch (JSONException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_error);
				Log.t(TAG, e);
			} catch (XmlPullParserException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_error);
				Log.t(TAG, e);
			} catch (IllegalArgumentException e) {
				Log.t(TAG, e);
				responseMessage.message = mContext
						.getString(R.string.illegal_content);
			} catch (IOException e) {
				responseMessage.message = mContext.getResources().getString(
						R.string.connection_error);
				Log.t(TAG, e);
			}
			return responseMessage;
		}

		@Override
		protected void onPostExecute(final ResponseMessage responseMessage) {
			mSendHomeWorkTask = null;
			Log.d(TAG, "responseMessage.code " + responseMessage.code);
			// On success, hiding the view resets the form through setVisibility and initData, and
			// the keyboard is closed. In every case the spinner is dismissed, the listener gets
			// the code and the message is shown.
			if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				setVisibility(View.GONE);
				((BaseActivity) mContext).hideIME();
				mProgressDialog.dismiss();
			} else {
				mProgressDialog.dismiss();
			}
			if (mSendStateListener != null)
				mSendStateListener.sendComplete(responseMessage.code);
			else
				Log.e(TAG, "send state listener not set");
			showToast(responseMessage.message);
		}

		@Override
		protected void onCancelled() {
			mSendHomeWorkTask = null;
		}
	}
	
	/**
	 * initData runs for every visibility change, so showing the view also starts with an empty
	 * form. The cast requires the host context to be a HomeWorkActivity when hiding.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.GONE) {
			((HomeWorkActivity)mContext).floatViewHided();
		}
		initData();
		super.setVisibility(visibility);
	}

	/**
	 * This resets the selections, labels, content, check arrays and subject list. gradeInfoList is
	 * not touched here, so the grade dialog keeps reusing the fetched grades.
	 */
	@Override
	protected void initData() {
		mSelectedStudentInfoList.clear();
		mSelectedClassInfoList.clear();
		mSelectedStudentInfoList.clear();
		mClassNameText.setText(R.string.select_class);
		mGradeNameText.setText(R.string.select_grade);
		mStudentNameText.setText(R.string.select_student);
		mContentEditText.setText("");
		mStudentSelectionState = null;
		mClassSelectionState = null;
		mSubjectInfoList.clear();
		mSubjectId = null;
		mGradeId = null;
		classNameList = null;
		mSubjectNameText.setText(R.string.select_subject);
	}

	@Override
	protected void showSelectTeacherDialog() {

	}
	/**
	 * Looked up from mRootView during field initialization, which happens after the superclass
	 * constructor has returned.
	 */
	protected View mSelectSubjectLayout = mRootView.findViewById(R.id.select_subject_area);
	protected TextView mSubjectNameText = (TextView) mRootView.findViewById(R.id.select_subject_text);
	public CharSequence[] mSubjectNameList;



	protected ImageView mSelectSubjectButton;
}
