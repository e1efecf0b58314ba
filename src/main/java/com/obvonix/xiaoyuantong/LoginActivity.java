/*
 * Logs a user in. login checks the fields and the network, shows a progress dialog and runs
 * LoginTask. That task calls the server, parses the user and then, by role, picks a parent's child
 * or loads a teacher's classes. On success it saves the name and the auto-login choice, hands the
 * user to XiaoYunTongApplication.userInfo for the other screens, opens MainActivity and finishes;
 * on failure it shows a message and the form stays.
 */
package com.obvonix.xiaoyuantong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.model.ClassInfo;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstMessage;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.network.RestClient;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's start: logs a parent or a teacher in and opens the main screen. With auto-login on,
 * the saved account logs in without asking.
 */
public class LoginActivity extends BaseActivity {

	private static final String TAG = "LoginActivity";
	/**
	 * The same preferences file also holds the chosen child index, read under
	 * SettingsActivity.CHILD_ID in chooseChild.
	 */
	private static final String PREFS_USER_INFO = "user_info";
	private static final String IS_AUTO_LOGIN = "is_auto_login";
	private static final String USER_NAME = "user_name";
	private static final String PASSWORD = "password";

	private EditText mUserNameText;
	private EditText mPasswordText;
	private CheckBox mAutoLoginCheckBox;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mUserNameText = (EditText) findViewById(R.id.user_name);
		mPasswordText = (EditText) findViewById(R.id.password);
		mAutoLoginCheckBox = (CheckBox) findViewById(R.id.auto_login_checkBox);

		SharedPreferences settings = getSharedPreferences(PREFS_USER_INFO, 0);
		// Only the name goes back into the form; the saved password is used only by auto-login
		// below.
		mUserNameText.setText(settings.getString(USER_NAME, ""));
		mAutoLoginCheckBox.setChecked(settings.getBoolean(IS_AUTO_LOGIN, false));

		findViewById(R.id.confirm_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed and the password is not, so spaces count in a password.
				login(mUserNameText.getText().toString().trim(), mPasswordText.getText().toString());
			}
		});

		// Saved credentials go through the same checks in login as typed ones.
		if (settings.getBoolean(IS_AUTO_LOGIN, false)) {
			login(settings.getString(USER_NAME, ""), settings.getString(PASSWORD, ""));
		}
	}

	private void login(String userName, String password) {
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			showToast(R.string.error_field_required);
		} else if (!Util.IsNetworkAvailable(this)) {
			showToast(R.string.not_network);
		} else {
			// The dialog cannot be cancelled, so the user waits until LoginTask's onPostExecute
			// dismisses it.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.now_logining));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			new LoginTask(userName, password).execute();
		}
	}

	private class LoginTask extends AsyncTask<Void, Void, ResponseMessage> {
		private String mUserName;
		private String mPassword;
		private UserInfo mUser;

		LoginTask(String userName, String password) {
			mUserName = userName;
			mPassword = password;
		}

		@Override
		protected ResponseMessage doInBackground(Void... params) {
			// Each catch below turns a failure into a readable message for onPostExecute to show.
			ResponseMessage response = new ResponseMessage();
			try {
				response.body = RestClient.login(mUserName, mPassword);
				response.praseBody();
				if (response.code == ResponseMessage.RESULT_TAG_SUCCESS) {
					mUser = JSONParser.parseUserInfo(response.body);
					if (mUser.roleType == UserInfo.UserType.ROLE_PARENT) {
						chooseChild((ParentInfo) mUser);
					} else {
						// For a teacher the class request's response replaces the login response,
						// so a failed class load fails the login.
						response = loadClasses((TeacherInfo) mUser);
					}
				}
			} catch (ConnectTimeoutException e) {
				response.message = getString(R.string.request_time_out);
			} catch (SocketTimeoutException e) {
				response.message = getString(R.string.server_time_out);
			} catch (HttpHostConnectException e) {
				response.message = getString(R.string.connection_server_error);
			} catch (JSONException e) {
				response.message = getString(R.string.login_error);
				Log.t(TAG, e);
			} catch (XmlPullParserException e) {
				response.message = getString(R.string.connection_error);
				Log.t(TAG, e);
			} catch (IOException e) {
				response.message = getString(R.string.connection_error);
				Log.t(TAG, e);
			}
			return response;
		}

		/**
		 * The child chosen in the settings, the first one otherwise; its permissions are the
		 * parent's.
		 */
		private void chooseChild(ParentInfo parent) {
			int index = getSharedPreferences(PREFS_USER_INFO, 0).getInt(SettingsActivity.CHILD_ID, 0);
			// An index past the end falls back to the first child; for example, a saved 2 with two
			// children gives 0.
			parent.curretSelectIndex = index < parent.childList.size() ? index : 0;
			parent.defalutChild = parent.childList.get(parent.curretSelectIndex);
			// Permissions come from the chosen child, so checks such as LocalService's see that
			// child's rights.
			parent.permission = parent.defalutChild.permission;
		}

		private ResponseMessage loadClasses(TeacherInfo teacher) throws JSONException {
			teacher.defalutSchoolId = teacher.fkSchoolId;
			ResponseMessage response = new RequstMessage(LoginActivity.this, teacher.id).requestClassInfo(teacher.id);
			if (response.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				teacher.classList = JSONParser.toParserCalssInfoList(response.body);
				for (ClassInfo classInfo : teacher.classList) {
					teacher.defalutClass.put(classInfo.id, classInfo.name);
				}
				// The first class becomes the default; with no classes defalutClassId stays as it
				// was.
				if (!teacher.classList.isEmpty()) {
					teacher.defalutClassId = teacher.classList.get(0).id;
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseMessage response) {
			mProgressDialog.dismiss();
			// An empty server message falls back to the generic login error.
			if (response.code != ResponseMessage.RESULT_TAG_SUCCESS) {
				showToast(TextUtils.isEmpty(response.message) ? getString(R.string.login_error) : response.message);
				return;
			}
			SharedPreferences.Editor editor = getSharedPreferences(PREFS_USER_INFO, 0).edit();
			editor.putString(USER_NAME, mUserName);
			// The password is kept only for auto-login.
			editor.putString(PASSWORD, mAutoLoginCheckBox.isChecked() ? mPassword : "");
			editor.putBoolean(IS_AUTO_LOGIN, mAutoLoginCheckBox.isChecked());
			// commit writes before the next screen opens, so the saved choice is in place for the
			// next start.
			editor.commit();
			((XiaoYunTongApplication) getApplication()).userInfo = mUser;
			// userInfo must be set first, because MainActivity sends a screen without a user back
			// here.
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			finish();
		}
	}
}
