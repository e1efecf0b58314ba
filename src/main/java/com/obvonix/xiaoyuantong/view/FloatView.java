/*
 * Base controller for a panel inside a given root view where a user picks a grade, classes,
 * students or a teacher and types content; subclasses supply the pick dialogs and the text check.
 * A click on a picker area first checks the network, then records the search type in
 * mCurrentSearchType. It then shows the pick dialog from cached lists, or runs GetTypeTask to
 * fetch them through RestClient. The task parses the response into info lists plus parallel name
 * arrays and then shows the matching dialog. Selections live in parallel boolean arrays that the
 * update methods turn into selected-info lists and back, and hiding the panel through
 * setVisibility resets selections and text.
 */
package com.obvonix.xiaoyuantong.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.BaseActivity;
import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.model.ClassInfo;
import com.obvonix.xiaoyuantong.model.GradeInfo;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.StudentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.model.UserInfo.UserType;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;
import com.obvonix.xiaoyuantong.view.SendNoticeView.AddCampusNoticeTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnClickListener so the constructor can route the picker views' clicks to onClick.
 */
public abstract class FloatView implements OnClickListener {
	public final static String TAG = "FloatView";
	protected Context mContext;
	protected ProgressDialog mProgressDialog;
	protected GetTypeTask mGetTypeTask;
	/**
	 * Set by onClick before startGetType; GetTypeTask and showSelectDialog read it later to choose
	 * the endpoint, the parser and the dialog.
	 */
	protected SearchType mCurrentSearchType;
	protected View mRootView;
	protected View mSelectGradeLayout;
	protected View mSelectClassLayout;
	protected View mSelectStudentLayout;

	protected View mSelectTeacherArea;
	protected TextView mGradeNameText;
	protected TextView mClassNameText;
	protected TextView mStudentNameText;
	/**
	 * Rebuilt by parseStudentInfo in the same order as mStudentInfoList, so a dialog index maps
	 * straight to a list index.
	 */
	public String[] mStudentNameList;
	/**
	 * Null until a grade is chosen; onClick refuses a class lookup while it is empty.
	 */
	protected String mGradeId;
	protected ArrayList<StudentInfo> mStudentInfoList;
	/**
	 * Parallel to mStudentInfoList: element i marks whether student i is selected. It is null
	 * after a grade change or a reset.
	 */
	protected boolean[] mStudentSelectionState;
	/**
	 * gradeNameList holds the names of this list at the same indexes.
	 */
	public ArrayList<GradeInfo> gradeInfoList;
	public CharSequence[] gradeNameList;
	public List<ClassInfo> mClassInfoList;
	public String[] classNameList;
	/**
	 * Parallel to mClassInfoList, element i marking class i as selected.
	 */
	protected boolean[] mClassSelectionState;
	/**
	 * The constructor sets exactly one of mTeacherInfo and mParentInfo, depending on the role.
	 */
	protected TeacherInfo mTeacherInfo;
	protected ParentInfo mParentInfo;
	protected TextView mTeacherText;
	protected AddCampusNoticeTask mAddCampusNoticeTask;
	protected ArrayList<TeacherInfo> mTeacherInfoList;
	protected String[] mTeacherNameList;
	/**
	 * Created once in the constructor and afterwards only cleared, so it is never null; the same
	 * holds for mSelectedClassInfoList.
	 */
	protected ArrayList<StudentInfo> mSelectedStudentInfoList;
	protected ArrayList<ClassInfo> mSelectedClassInfoList;

	protected View mTeacherArea;
	protected View mParentArea;

	protected EditText mContentEditText;

	protected Animation mShowAnimation;

	protected Animation mHideAnimation;

	protected SendStateListener mSendStateListener;

	/**
	 * Removes every character listed in the class, for example slashes, wildcards, currency and
	 * other symbols, newlines, tabs and parentheses; "a(b)\n" becomes "ab".
	 */
	public static String stringFilter(String str) throws PatternSyntaxException {
		String regEx = "[/\\:*?#\uffe5&$%^*`~<>|\n\t()]"; // 清除掉所有特殊字符
		Pattern p = Pattern.compile(regEx);
		return p.matcher(str).replaceAll("");
	}

	/**
	 * The grade, class, student and content views are used straight away, so rootView must contain
	 * them; only the teacher and parent areas are null-checked.
	 */
	public FloatView(Context context, View rootView, UserInfo userInfo) {
		mRootView = rootView;
		mContext = context;
		mGradeNameText = (TextView) mRootView.findViewById(R.id.select_grade_text);
		mGradeNameText.setOnClickListener(this);
		mClassNameText = (TextView) mRootView.findViewById(R.id.select_class_text);
		mClassNameText.setOnClickListener(this);
		mStudentNameText = (TextView) mRootView.findViewById(R.id.select_student_text);
		mStudentNameText.setOnClickListener(this);
		mTeacherText = (TextView) mRootView.findViewById(R.id.select_teacher_text);

		mTeacherArea = mRootView.findViewById(R.id.teacher_area);
		mParentArea = mRootView.findViewById(R.id.parent_area);

		mSelectClassLayout = mRootView.findViewById(R.id.select_class_area);
		mSelectClassLayout.setOnClickListener(this);
		mSelectGradeLayout = mRootView.findViewById(R.id.select_grade_area);
		mSelectGradeLayout.setOnClickListener(this);
		mSelectStudentLayout = mRootView.findViewById(R.id.select_student_area);
		mSelectStudentLayout.setOnClickListener(this);
		mSelectTeacherArea = mRootView.findViewById(R.id.select_teacher_area);

		mContentEditText = (EditText) mRootView.findViewById(R.id.edit_content);

		// A teacher hides the parent area. Any other role is cast to ParentInfo, so userInfo must
		// be of the class that matches its roleType.
		if (userInfo.roleType == UserType.ROLE_TEACHER) {
			mTeacherInfo = (TeacherInfo) userInfo;
			if (mParentArea != null) {
				mParentArea.setVisibility(View.GONE);
			}
		} else {
			mParentInfo = (ParentInfo) userInfo;
			if (mTeacherArea != null) {
				mTeacherArea.setVisibility(View.GONE);
				mTeacherText.setOnClickListener(this);
				mSelectTeacherArea.setOnClickListener(this);
			}
		}
		mSelectedStudentInfoList = new ArrayList<StudentInfo>();
		mSelectedClassInfoList = new ArrayList<ClassInfo>();
		// Scales Y from 0 to full height over 150 ms, and back for hiding, with X unchanged; the
		// default pivot is the top-left corner, so the panel unfolds from its top edge.
		mShowAnimation = new ScaleAnimation(1f, 1f, 0f, 1f);
		mShowAnimation.setDuration(150);
		mHideAnimation = new ScaleAnimation(1f, 1f, 1f, 0f);
		mHideAnimation.setDuration(150);
		mContentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Strips one leading space per call. setText re-enters this watcher, so several
				// spaces go one at a time: "  hi" becomes " hi" and then "hi", and it stops once
				// the text is unchanged. The caret then moves to the end.
				String editable = s.toString();
				String str = editable;
				if (str.startsWith(" ")) {
					str = str.replaceFirst(" ", "");
				}
				if (!editable.equals(str)) {
					mContentEditText.setText(str);
					mContentEditText.setSelection(str.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setVisibility(int visibility) {
		setVisibility(visibility, true);
	}

	/**
	 * Hiding always resets the data through initData, with or without animation. Other values such
	 * as INVISIBLE skip both the animation and the reset.
	 */
	public void setVisibility(int visibility, boolean enableAnim) {
		if (visibility == View.GONE) {
			if (enableAnim) {
				mRootView.setAnimation(mHideAnimation);
				mHideAnimation.start();
			}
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
	 * which is the index picked in the grade dialog, matching gradeNameList and gradeInfoList.
	 * Classes and students depend on the grade, so their lists, names, selections and labels are
	 * dropped, which forces fresh fetches.
	 */
	protected void gradeSelectionChanged(int which) {
		mGradeId = gradeInfoList.get(which).id;
		mGradeNameText.setText(gradeInfoList.get(which).name);
		Log.d(TAG, "mGradeId: " + mGradeId);
		mClassNameText.setText(R.string.select_class);
		mClassInfoList = null;
		classNameList = null;
		mSelectedClassInfoList.clear();
		mClassSelectionState = null;

		mStudentNameText.setText(R.string.select_student);
		mStudentInfoList = null;
		mSelectedStudentInfoList.clear();
		mStudentSelectionState = null;
	}

	/**
	 * Clears selections, labels and text but keeps gradeInfoList and mTeacherInfoList, so a later
	 * pick can reuse them without a request.
	 */
	protected void initData() {
		mGradeId = null;
		mSelectedClassInfoList.clear();
		mSelectedStudentInfoList.clear();

		mClassNameText.setText(R.string.select_class);
		mGradeNameText.setText(R.string.select_grade);
		mStudentNameText.setText(R.string.select_student);
		mContentEditText.setText("");
		mSelectStudentLayout.setVisibility(View.VISIBLE);
		mStudentSelectionState = null;
		mClassSelectionState = null;
	}

	@Override
	public void onClick(View v) {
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
					mProgressDialog.setMessage(mContext.getString(R.string.now_geting_gradeinfo));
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
					mProgressDialog.setMessage(mContext.getString(R.string.now_geting_classinfo));
					startGetType();
				} else {
					showToast(R.string.select_grade);
					mProgressDialog = null;
				}
				break;
			case R.id.select_student_text:
			case R.id.select_student_area:
			case R.id.select_student_button:
				// Students are fetched for exactly one class, because GetTypeTask reads
				// mSelectedClassInfoList.get(0); zero or several selected classes give a toast.
				if (mSelectedClassInfoList.size() == 1) {
					mCurrentSearchType = SearchType.StudentInfo;
					mProgressDialog.setMessage(mContext.getString(R.string.now_geting_studentinfo));
					startGetType();
				} else {
					showToast(R.string.select_class);
					mProgressDialog = null;
				}
				break;
			case R.id.select_sendtype_button:
				mProgressDialog = null;
				break;
			case R.id.select_teacher_area:
			case R.id.select_teacher_text:
				// Teacher lookups have no precondition here and, per isUpdateNeed, are always
				// fetched anew.
				mCurrentSearchType = SearchType.TeacherInfo;
				mProgressDialog.setMessage(mContext.getString(R.string.now_geting_techerinfo));
				startGetType();
				break;
			}
		} else {
			showToast(R.string.not_network);
		}

	}

	public void setOnSendStateListener(SendStateListener l) {
		mSendStateListener = l;
	}

	public boolean isVisible() {
		return mRootView.getVisibility() == View.VISIBLE;
	}

	public interface SendStateListener {
		public void sendComplete(int result);
	}

	protected enum SearchType {
		ClassInfo, GradeInfo, StudentInfo, TeacherInfo
	};

	abstract protected void showSelectGradeDialog();

	abstract protected void showSelectClassDialog();

	abstract protected void showSelectStudentDialog();

	abstract protected void showSelectTeacherDialog();

	abstract protected boolean checkText();

	/**
	 * An empty or null name array gives the matching "no ..." toast instead of an empty dialog.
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
		} else if (mCurrentSearchType == SearchType.TeacherInfo) {
			if (mTeacherNameList != null && mTeacherNameList.length > 0) {
				showSelectTeacherDialog();
			} else {
				showToast(R.string.no_teacher);
			}
		}
	}

	/**
	 * mContext must be a BaseActivity, or the cast throws ClassCastException.
	 */
	protected void showToast(int res) {
		((BaseActivity) mContext).showToast(res);
	}

	protected void showToast(String string) {
		((BaseActivity) mContext).showToast(string);
	}

	/**
	 * The cancel listener is attached before show, so backing out of the progress dialog cancels
	 * the running task. When cached data suffice, the dialog is never shown.
	 */
	private void startGetType() {
		mProgressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if ((mGetTypeTask != null) && !mGetTypeTask.isCancelled()) {
					mGetTypeTask.cancel(true);
				}
			}
		});
		if (isUpdateNeed()) {
			mProgressDialog.show();
			mGetTypeTask = new GetTypeTask();
			mGetTypeTask.execute((Void) null);
		} else {
			showSelectDialog();
		}

	}

	/**
	 * Returns false only when the list for the current type is already non-empty; TeacherInfo
	 * falls to default and is always fetched. For example, a cached grade list of 3 skips the
	 * request and an empty one fetches again.
	 */
	private boolean isUpdateNeed() {
		boolean ret = true;
		switch (mCurrentSearchType) {
		case ClassInfo: {
			if (mClassInfoList != null && !mClassInfoList.isEmpty()) {
				ret = false;
			}
			break;
		}
		case GradeInfo: {
			if (gradeInfoList != null && !gradeInfoList.isEmpty()) {
				ret = false;
			}
			break;
		}
		case StudentInfo: {
			if (mStudentInfoList != null && !mStudentInfoList.isEmpty()) {
				ret = false;
			}
			break;
		}
		default:
			break;
		}
		return ret;
	}

	/**
	 * Fetches on a background thread and parses on the UI thread; it reads the shared fields while
	 * it runs rather than copying them at start.
	 */
	public class GetTypeTask extends AsyncTask<Void, Void, ResponseMessage> {

		@Override
		protected ResponseMessage doInBackground(Void... params) {
			ResponseMessage responseMessage = new ResponseMessage();
			try {
				// Makes one request per search type; the body is parsed into code and message only
				// if it is non-empty.
				if (mCurrentSearchType == SearchType.GradeInfo) {
					responseMessage.body = RestClient.getGradeInfos(mTeacherInfo.id, mTeacherInfo.ticket,
							mTeacherInfo.defalutSchoolId);
				} else if (mCurrentSearchType == SearchType.ClassInfo) {
					responseMessage.body = RestClient.getClassInfos(mTeacherInfo.id, mTeacherInfo.ticket, mGradeId);
				} else if (mCurrentSearchType == SearchType.StudentInfo) {
					responseMessage.body = RestClient.getStudentByClass(mSelectedClassInfoList.get(0).id);
				} else if (mCurrentSearchType == SearchType.TeacherInfo) {
					responseMessage.body = RestClient.getTeacherByStudentId(mParentInfo.defalutChild.id,
							mParentInfo.roleType.toString());
				}
				if (!TextUtils.isEmpty(responseMessage.body)) {
					responseMessage.praseBody();
				}
			} catch (ConnectTimeoutException e) {
				responseMessage.code = -1;
				responseMessage.message = mContext.getString(R.string.request_time_out);
			} catch (SocketTimeoutException e2) {
				responseMessage.message = mContext.getString(R.string.server_time_out);
			} catch (HttpHostConnectException e3) {
				responseMessage.message = mContext.getString(R.string.connection_server_error);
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

		@Override
		protected void onPostExecute(ResponseMessage responseMessage) {
			mGetTypeTask = null;
			Log.d(TAG, "responseMessage.code " + responseMessage.code);
			if (responseMessage.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				try {
					if (mCurrentSearchType == SearchType.GradeInfo) {
						parseGradeInfo(responseMessage.body);
					} else if (mCurrentSearchType == SearchType.ClassInfo) {
						parseClassInfo(responseMessage.body);
					} else if (mCurrentSearchType == SearchType.StudentInfo) {
						parseStudentInfo(responseMessage.body);
					} else if (mCurrentSearchType == SearchType.TeacherInfo) {
						parseTeacherInfo(responseMessage.body);
					}
				} catch (JSONException e) {
					Log.t(TAG, e);
				}
				mProgressDialog.dismiss();
				showSelectDialog();
			} else {
				mProgressDialog.dismiss();
				showToast(responseMessage.message);
			}
		}

		/**
		 * Replaces gradeInfoList only when the body has total > 0 and a success code. Total 0 or
		 * an empty body clears the old list, and any other code leaves it as it was. The name
		 * array is then rebuilt from whatever list remains: 2 grades give a 2-element array in the
		 * same order.
		 */
		private void parseGradeInfo(String searchTypeReslut) throws JSONException {
			if (!TextUtils.isEmpty(searchTypeReslut) && JSONParser.getIntByTag(searchTypeReslut, "total") > 0) {
				Log.d(TAG, "result schoolsInfo " + searchTypeReslut);
				int code = JSONParser.getIntByTag(searchTypeReslut, "code");
				if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
					gradeInfoList = JSONParser.toParserGradeInfoList(searchTypeReslut);
				} else {
					JSONParser.getStringByTag(searchTypeReslut, "message");
				}
			} else {
				if (gradeInfoList != null) {
					gradeInfoList.clear();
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
		 * Same pattern as parseGradeInfo, filling mClassInfoList and classNameList.
		 */
		private void parseClassInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut) && JSONParser.getIntByTag(reslut, "total") > 0) {
				Log.d(TAG, "result schoolsInfo " + reslut);
				int code = JSONParser.getIntByTag(reslut, "code");
				if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
					mClassInfoList = JSONParser.toParserCalssInfoList(reslut);
				} else {
					JSONParser.getStringByTag(reslut, "message");
				}
			} else {
				if (mClassInfoList != null) {
					mClassInfoList.clear();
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
		 * Same pattern as parseGradeInfo, taking each display name from stuName.
		 */
		private void parseStudentInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut) && JSONParser.getIntByTag(reslut, "total") > 0) {
				Log.d(TAG, "result studentInfo " + reslut);
				int code = JSONParser.getIntByTag(reslut, "code");
				if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
					mStudentInfoList = JSONParser.parseStudentList(reslut);
				} else {
					JSONParser.getStringByTag(reslut, "message");
				}
			} else {
				if (mStudentInfoList != null) {
					mStudentInfoList.clear();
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

		/**
		 * Same pattern as the other parsers, but a non-success code reads no message.
		 */
		private void parseTeacherInfo(String reslut) throws JSONException {
			if (!TextUtils.isEmpty(reslut) && JSONParser.getIntByTag(reslut, "total") > 0) {
				Log.d(TAG, "result teacherInfo " + reslut);
				int code = JSONParser.getIntByTag(reslut, "code");
				if (code == ResponseMessage.RESULT_TAG_SUCCESS) {
					mTeacherInfoList = JSONParser.parseTeacherInfo(reslut);
				}
			} else {
				if (mTeacherInfoList != null) {
					mTeacherInfoList.clear();
				}
			}
			mTeacherNameList = null;
			if (mTeacherInfoList != null && mTeacherInfoList.size() > 0) {
				mTeacherNameList = new String[mTeacherInfoList.size()];
				for (int i = 0; i < mTeacherInfoList.size(); i++) {
					mTeacherNameList[i] = mTeacherInfoList.get(i).name;
				}
			}
		}

		@Override
		protected void onCancelled() {
			mGetTypeTask = null;
		}
	}

	/**
	 * Rebuilds the selected list from the boolean array, scanning from the end, so the result runs
	 * in reverse: states [true, false, true] give [student 2, student 0]. The array must not be
	 * longer than mStudentInfoList.
	 */
	protected void updateSelectedStudentInfoList() {
		mSelectedStudentInfoList.clear();
		for (int i = mStudentSelectionState.length - 1; i >= 0; i--) {
			if (mStudentSelectionState[i]) {
				mSelectedStudentInfoList.add(mStudentInfoList.get(i));
			}
		}
	}

	/**
	 * Marks student i as selected when the selected list holds an equal entry (by equals), so the
	 * array must be at least as long as mStudentInfoList.
	 */
	protected void updateStudentSelectionStatus() {
		for (int i = mStudentInfoList.size() - 1; i >= 0; i--) {
			mStudentSelectionState[i] = mSelectedStudentInfoList.indexOf(mStudentInfoList.get(i)) >= 0;
		}
	}

	/**
	 * Same as updateSelectedStudentInfoList for classes; the result is likewise in reverse display
	 * order.
	 */
	protected void updateSelectedClassInfoList() {
		mSelectedClassInfoList.clear();
		for (int i = mClassSelectionState.length - 1; i >= 0; i--) {
			if (mClassSelectionState[i]) {
				mSelectedClassInfoList.add(mClassInfoList.get(i));
			}
		}
	}

	/**
	 * Same as updateStudentSelectionStatus for classes; mClassSelectionState must cover every
	 * entry of mClassInfoList.
	 */
	protected void updateClassSelectionStatus() {
		for (int i = mClassInfoList.size() - 1; i >= 0; i--) {
			mClassSelectionState[i] = mSelectedClassInfoList.indexOf(mClassInfoList.get(i)) >= 0;
		}
	}
}
