/*
 * Shows the app name and version, lets the user request an update check, and opens the developer
 * tools screen from the logo. The update button starts a forced check and shows a progress dialog.
 * The listener set in onResume closes that dialog and reacts to the returned status. Automatic
 * update popups stay off while this screen is in front, and onPause turns them back on and clears
 * the listener.
 */
package com.obvonix.xiaoyuantong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutActivity extends BaseActivity {

	private ImageView backImage;
	private Button mUpdateButton;

	private TextView mVersion;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Logo taps since developer tools were last opened from here; it lives only in this instance,
	 * so it starts again at zero when the activity is recreated.
	 */
	private int mClickCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		backImage = (ImageView) this.findViewById(R.id.button_back);
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		
		ImageView logo = (ImageView) this.findViewById(R.id.logo);
		logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickCount ++;
				SharedPreferences preferences = getSharedPreferences(DeveloperToolsActivity.DEVELOPER_SETTING, 0);
				boolean isUnlocked = preferences.getBoolean(DeveloperToolsActivity.DEVELOPER_TOOLS_UNLOCKED, false);
				// Opens developer tools on any tap once the stored unlock flag is true, otherwise
				// on the tenth tap. The counter is reset only when that screen is opened.
				if(isUnlocked || mClickCount >= 10) {
					mClickCount = 0;
					Intent intent = new Intent(AboutActivity.this, DeveloperToolsActivity.class);
					startActivity(intent);
				}
			}
		});
		
		mVersion = (TextView) findViewById(R.id.version);
		// Joins the app name and the version with a tab, e.g. a versionName of 1.2 gives the name,
		// a tab, then Ver.1.2.
		mVersion.setText(String.format("%s\t%s", getString(R.string.app_name), "Ver." + getVersion(this)));
		mUpdateButton = (Button) findViewById(R.id.button_update);
		
		mUpdateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检测程序新版本
				if (Util.IsNetworkAvailable(AboutActivity.this)) {
					UmengUpdateAgent.forceUpdate(AboutActivity.this);
					// 判断是否需要显示等待窗口
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(AboutActivity.this);
						mProgressDialog.setMessage(getString(R.string.checking_update));
					}
					mProgressDialog.show();
				} else {
					showToast(R.string.not_network);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Turns off the agent's own popup so the result reaches the listener below, which decides
		// what to show.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				// Every returned status closes the progress dialog; statuses other than 0, 1 and 3
				// show nothing else.
				mProgressDialog.dismiss();
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent
							.showUpdateDialog(AboutActivity.this, updateInfo);
					break;
				case 1: // has no update
					AlertDialog.Builder dlg = Util.getAlertDialogBuilder(AboutActivity.this);
					dlg.setMessage(R.string.no_update);
					dlg.setTitle(R.string.app_name);
					dlg.setPositiveButton(R.string.confirm, null);
					dlg.create().show();
					break;
				case 3: // time out
					showToast(R.string.not_network);
					break;
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateListener(null);
	}

	public static String getVersion(Context c) {
		String version = "";
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			// Returns the installed package's versionName, or the app name when the package lookup
			// throws NameNotFoundException.
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.t(BaseActivity.TAG, e);
			version = c.getString(R.string.app_name);
		}
		return version;
	}
}
