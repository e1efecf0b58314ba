/*
 * Shows a settings list whose rows come from two parallel string-array resources picked by the
 * logged-in user's role, parent or teacher. onCreate fills the arrays, getData turns them into one
 * map per row, and ListSettingsAdapter draws those maps. A tap reads the row's "class" string:
 * empty opens the logout dialog, a string containing "ChildrenDialog" or "ExitDialog" opens that
 * dialog, and any other string is started as an activity class name. The dialogs change the
 * application's shared userInfo and the "user_info" preferences.
 */
package com.obvonix.xiaoyuantong;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends BaseActivity {

	private final static String TAG = "SettingsActivity";

	public final static String CHILD_ID = "child_id";

	private ListView listView;
	private XiaoYunTongApplication xiaoYunTongApplication;

	private UserInfo userInfo;

	private String[] nameArray;
	/**
	 * Parallel to nameArray: entry i is the tap target for row i, so it must be at least as long
	 * as nameArray.
	 */
	private String[] classArrary;

	/**
	 * Each row map has "name" and "class", plus "id" on the first row only and "image" on middle
	 * rows only.
	 */
	private List<Map<String, Object>> data;
	private static final String PREFS_USER_INFO = "user_info";
	private static final String IS_AUTO_LOGIN = "is_auto_login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		xiaoYunTongApplication = (XiaoYunTongApplication) getApplication();
		userInfo = xiaoYunTongApplication.userInfo;

		// Only these two roles fill the arrays, and getData reads nameArray.length, so the user
		// must have one of these roles.
		if (userInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			nameArray = getResources().getStringArray(
					R.array.settings_parents_name);
			classArrary = getResources().getStringArray(
					R.array.settings_parents_class);
		} else if (userInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
			nameArray = getResources().getStringArray(
					R.array.settings_teacher_items);
			classArrary = getResources().getStringArray(
					R.array.settings_teacher_class);
		}

		// Must run after the arrays are chosen and before the adapter is attached, because the
		// adapter sizes itself from data.
		data = getData();

		listView = (ListView) findViewById(R.id.listViewSettings);
		listView.setAdapter(new ListSettingsAdapter(this));
		listView.setOnItemClickListener(new ListViewClickListener());
	}

	private final class ListViewClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			String className = data.get(position).get("class")
					.toString();
			Log.d(TAG, "className = " + className);
			// The empty check comes first; the two later checks match substrings, so any class
			// string containing a marker opens that dialog instead of an activity.
			if (className.isEmpty()) {
				showLogout();
			} else if (className.contains("ChildrenDialog")) {
				showChildernDialog();
			} else if (className.contains("ExitDialog")) {
				showExitAppDialog();
			} else {
				// The string must be a full class name in this app's package context, or
				// startActivity fails to resolve it.
				Intent intent = new Intent();
				intent.setClassName(SettingsActivity.this, className);
				SettingsActivity.this.startActivity(intent);
			}
		}

		private void showChildernDialog() {
			// The cast requires the current user to be a ParentInfo; another user type throws
			// ClassCastException here.
			final ParentInfo currentInfo = (ParentInfo) userInfo;
			CharSequence[] childrenName = new String[currentInfo.childList
					.size()];
			final String defaultName = currentInfo.defalutChild.name;
			int i;
			for (i = 0; i < currentInfo.childList.size(); i++) {
				childrenName[i] = currentInfo.childList.get(i).name;
			}
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(SettingsActivity.this);
			// Preselects the last child whose name appears inside the default child's name, or
			// index 0 if none does; with children "Li" and "Li Ming" and default "Li Ming", both
			// match and index 1 wins.
			i = 0;
			for (int j = 0; j < currentInfo.childList.size(); j++) {
				if (defaultName.contains(currentInfo.childList.get(j).name)) {
					i = j;
				}
			}

			builder.setTitle(R.string.please_check_child)
					.setSingleChoiceItems(childrenName, i,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Stores the chosen child's position in childList under
									// CHILD_ID in the private "user_info" preferences.
									SharedPreferences settings = getSharedPreferences(
											PREFS_USER_INFO, 0);
									SharedPreferences.Editor editor = settings
											.edit();
									editor.putInt(CHILD_ID, which);
									currentInfo.defalutChild = currentInfo.childList
											.get(which);
									// The user's permission follows the chosen child, so it must
									// be copied each time the default child changes.
									currentInfo.permission = currentInfo.defalutChild.permission;
									xiaoYunTongApplication.userInfo = currentInfo;
									editor.commit();
									dialog.cancel();
								}
							});
			builder.show();
		}

		private void showExitAppDialog() {
			AlertDialog.Builder builder = Util
					.getAlertDialogBuilder(SettingsActivity.this);
			builder.setTitle(getResources().getString(R.string.exit_app));
			builder.setPositiveButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After closing this screen, the "ExitApp" broadcast lets any
							// registered receivers close as well.
							SettingsActivity.this.finish();
							Intent intent = new Intent();
							intent.setAction("ExitApp");
							SettingsActivity.this.sendBroadcast(intent);
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel), null);
			builder.show();
		}

		private void showLogout() {
			AlertDialog.Builder builder = Util
					.getAlertDialogBuilder(SettingsActivity.this);
			builder.setTitle(getResources().getString(R.string.logout_title));
			builder.setPositiveButton(
					getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the in-memory user, then turns auto-login off so the next
							// start shows the login screen instead of logging in again.
							xiaoYunTongApplication.logout();

							SharedPreferences settings = getSharedPreferences(
									PREFS_USER_INFO, 0);
							SharedPreferences.Editor editor = settings.edit();

							editor.putBoolean(IS_AUTO_LOGIN, false);

							editor.commit();

							Intent intent = new Intent();
							intent.setClass(SettingsActivity.this,
									LoginActivity.class);
							startActivity(intent);
							// Finishing means Back from the login screen does not return to
							// settings.
							finish();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.cancel), null);
			builder.show();
		}
	}

	/**
	 * Row 0 shows the user's name in the id slot, rows 1 to n-2 get the right arrow, and the last
	 * row gets neither; with five names, rows 1 to 3 show arrows and row 4 shows only its text.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < nameArray.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (i == 0) {
				map.put("id", xiaoYunTongApplication.userInfo.name);
			} else if (i < nameArray.length - 1) {
				map.put("image", R.drawable.arrow_right);
			}
			map.put("name", nameArray[i]);
			map.put("class", classArrary[i]);
			list.add(map);
		}
		return list;
	}

	public class ListSettingsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListSettingsAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; callers read data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewSettingsHolder holder;
			if (convertView == null) {
				holder = new ViewSettingsHolder();
				convertView = mInflater.inflate(R.layout.list_settings_text,
						null);
				holder.id = (TextView) convertView
						.findViewById(R.id.settings_list_id);
				holder.name = (TextView) convertView
						.findViewById(R.id.settings_list_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewSettingsHolder) convertView.getTag();
			}
			// The id text or arrow background is bound on every call, so a recycled view loses
			// the previous row's.
			holder.id.setText("");
			holder.id.setBackgroundResource(0);
			// When a row has both keys, the id text wins over the arrow image.
			if (data.get(position).get("id") != null) {
				holder.id.setText(data.get(position).get("id").toString());
			}else if (data.get(position).get("image") != null) {
				holder.id.setBackgroundResource((Integer) data.get(position).get("image"));
			}
			holder.name.setText((String) data.get(position).get("name"));
			return convertView;
		}
	}

	public class ViewSettingsHolder {
		public TextView id;
		public TextView name;
		public ImageView image;
	}
}
