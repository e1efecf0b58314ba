/*
 * Common base for the app's activities. It reads developer mode once at creation, reports resume
 * and pause to MobclickAgent, and on resume registers a receiver for the exit broadcast that
 * finishes the activity and logs out through the application. It also switches a title bar between
 * an add/search group and a left/right button pair, and replaces toasts so only one shows at a
 * time. It turns the logged-in-elsewhere response code into a blocking dialog that leads to login.
 */
package com.obvonix.xiaoyuantong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

public class BaseActivity extends Activity {
	
	public static final String TAG = "BaseActivity";
	
	/**
	 * Read from the developer settings only in onCreate, so a later change is seen only by
	 * activities created afterwards.
	 */
	protected boolean mIsDevMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences pre = getSharedPreferences(DeveloperToolsActivity.DEVELOPER_SETTING, 0);
		mIsDevMode = pre.getBoolean(DeveloperToolsActivity.IS_DEVELOPER, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BaseActivity.ACTION_FILTER);
		// Each resumed activity listens for the ExitApp action, so one such broadcast finishes
		// each activity registered at that moment.
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected View mAddButton;
	protected View mSearchButton;
	protected View mAddAndSearchButtton;

	protected Button mLeftButton;
	protected Button mRightButton;

	protected View mTitleBar;
	protected int mAddAndSearchBg;
	
	/**
	 * Stores the views and background that the other title bar methods use, so it must run before
	 * them. Add and search are made visible only when a listener is given; a null listener leaves
	 * that button as the layout set it.
	 */
	protected void initTitleBar(View titleBar, int bg, OnClickListener onAdd, OnClickListener onSearch) {
		mTitleBar = titleBar;
		mAddAndSearchBg = bg;
		mTitleBar.setBackgroundResource(mAddAndSearchBg);
		mAddAndSearchButtton = mTitleBar.findViewById(R.id.add_and_search_button);
		mAddButton = mAddAndSearchButtton.findViewById(R.id.edit_button);
		mSearchButton = mAddAndSearchButtton.findViewById(R.id.query_button);
		mLeftButton = (Button) mTitleBar.findViewById(R.id.left_button);
		mRightButton = (Button) mTitleBar.findViewById(R.id.right_button);
		
		if (onAdd != null) {
			mAddButton.setOnClickListener(onAdd);
			mAddButton.setVisibility(View.VISIBLE);
		}
		
		if (onSearch != null) {
			mSearchButton.setOnClickListener(onSearch);
			mSearchButton.setVisibility(View.VISIBLE);
		}
		showAddAndSearchButton();
	}

	public void showLeftAndRightButton(OnClickListener onLeft, OnClickListener onRight, int leftTextRes, int rightTextRes, int bg) {
		mRightButton.setOnClickListener(onRight);
		mLeftButton.setOnClickListener(onLeft);
		// Hides the add/search group and shows the two text buttons on the given background
		// instead.
		mAddAndSearchButtton.setVisibility(View.GONE);
		mLeftButton.setVisibility(View.VISIBLE);
		mRightButton.setVisibility(View.VISIBLE);
		mTitleBar.setBackgroundResource(bg);
		mRightButton.setText(rightTextRes);
		mLeftButton.setText(leftTextRes);
	}
	
	public void showAddAndSearchButton() {
		mAddAndSearchButtton.setVisibility(View.VISIBLE);
		mLeftButton.setVisibility(View.GONE);
		mRightButton.setVisibility(View.GONE);
		// Restores the background saved by initTitleBar, then hides the soft keyboard.
		mTitleBar.setBackgroundResource(mAddAndSearchBg);
		hideIME();
	}

	Toast mToast;

	public void showToast(int res) {
		if (mToast == null) {
			mToast = Toast.makeText(BaseActivity.this, res,
					Toast.LENGTH_SHORT);
		} else {
			// Cancels the toast still on screen before making a new one, so quick repeated calls
			// replace the message instead of queuing it.
			mToast.cancel();
			mToast = Toast.makeText(BaseActivity.this, res,
					Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	public void showToast(String string) {
		if (mToast == null) {
			mToast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		} else {
			mToast.cancel();
			mToast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		}
		mToast.show();
	}

	public void hideIME() {
		View view = this.getCurrentFocus();
		// With no focused view there is no window token to pass, so the keyboard is left alone.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 如果网络操作失败，在这里判断错误信息，在这里做出相应的处理
	 * @param result
	 * @return true if the error is handled, and callee should drop the errors
	 */
	public boolean handleResponseError(int result) {
		// Only the logged-in-elsewhere code is handled; every other code returns false for the
		// caller to deal with.
		if(result == ResponseMessage.RESLUT_TAG_LOGED_IN_SOME_WHERE) {
			logOut();
			return true;
		}
		return false;
	}
	
	private void logOut() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.user_loged_in_somewhere);
		builder.setTitle(R.string.warning);
		// The dialog cannot be cancelled, so confirming is the only way out: it starts the login
		// screen and finishes this one.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BaseActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public boolean onBackKeyPressed() {
		// Returns true unconditionally in this class.
		return true;
	}
	
	private static final String ACTION_FILTER = "ExitApp";
	
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes this activity first, then asks the application to log out.
			BaseActivity.this.finish();
			((XiaoYunTongApplication)getApplication()).logout();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean isCN(String name) {
		try {
			byte[] bytes = name.getBytes("UTF-8");
			// True when the UTF-8 encoding is longer than the string, which happens once any
			// character is outside ASCII: "abc" gives 3 bytes for 3 chars and false, while "é"
			// gives 2 bytes for 1 char and true.
			if (bytes.length != name.length()) {
				return true;
			}
			return false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.t(TAG, e);
		}
		return false;
	}
}
