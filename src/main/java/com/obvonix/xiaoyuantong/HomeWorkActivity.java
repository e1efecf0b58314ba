/*
 * Lists the homework stored for the logged-in user and keeps it current. Opening the screen runs
 * GetHomeWorkTask, which writes the newest homework into the database on a background thread; its
 * onPostExecute reloads the list from the database through refreshList and then starts
 * HomeWorkService once. onResume reloads too, and fetches again when a parent's default child has
 * changed. The send and search panels share the handler from showPanelOnClick, which swaps the
 * title bar to cancel and confirm while a panel is open. Back closes an open panel before
 * MainActivity may leave.
 */
package com.obvonix.xiaoyuantong;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.dao.HomeWorkDao;
import com.obvonix.xiaoyuantong.model.HomeWorkInfo;
import com.obvonix.xiaoyuantong.model.ParentInfo;
import com.obvonix.xiaoyuantong.model.TeacherInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
import com.obvonix.xiaoyuantong.network.RequstHomeWork;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;
import com.obvonix.xiaoyuantong.view.FloatView;
import com.obvonix.xiaoyuantong.view.IFloatView;
import com.obvonix.xiaoyuantong.view.SearchHomeWorkFloatView;
import com.obvonix.xiaoyuantong.view.SendHomeWorkView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The homework tab: the stored homework, a row per sender (parent) or per title (teacher), the
 * latest fetched on opening and the history by HomeWorkService. Teachers send homework from the
 * title bar, and both search it.
 */
public class HomeWorkActivity extends BaseActivity {
	private static final String TAG = "HomeWorkActivity";

	private UserInfo mCurrentUserInfo;
	/**
	 * The child whose homework is listed, compared in onResume with the current default child; ""
	 * for a teacher.
	 */
	private String mStudentId;
	/**
	 * Used on the main thread for reading; closed in onDestroy.
	 */
	private HomeWorkDao mHomeWorkDao;
	private RequstHomeWork mRequstHomeWork;
	/**
	 * Backs the adapter and is refilled in place by refreshList, so the adapter always holds the
	 * same list object.
	 */
	private ArrayList<HomeWorkInfo> mHomeWorkList = new ArrayList<HomeWorkInfo>();
	private HomeWorkAdapter mAdapter;
	private View mEmptyView;
	private ImageView mLoadingImageView;
	private AnimationDrawable mLoadingAnimation;
	/**
	 * Stays null for anyone but a teacher, which onBackKeyPressed checks for.
	 */
	private IFloatView mSendHomeWorkView;
	private IFloatView mSearchHomeWorkView;
	/**
	 * Set once the history service is started, so it starts only once and onDestroy stops it only
	 * if this screen started it.
	 */
	private boolean mIsServiceStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_work);
		mCurrentUserInfo = ((XiaoYunTongApplication) getApplication()).userInfo;
		mStudentId = studentId();
		mHomeWorkDao = new HomeWorkDao(this, mCurrentUserInfo.id);
		mRequstHomeWork = new RequstHomeWork(this, mCurrentUserInfo.id);

		mEmptyView = findViewById(R.id.empty);
		mLoadingImageView = (ImageView) findViewById(R.id.loading_message_image);
		mLoadingImageView.setBackgroundResource(R.drawable.loading_howework_animation);
		mLoadingAnimation = (AnimationDrawable) mLoadingImageView.getBackground();
		PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.home_work_list);
		// Pulling is disabled, so refreshes come only from requestHomeWork and onResume.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		ListView listView = pullToRefreshListView.getRefreshableView();
		mAdapter = new HomeWorkAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's header row comes first.
				HomeWorkInfo homeWork = mHomeWorkList.get(position - 1);
				Intent intent = new Intent(HomeWorkActivity.this, HomeWorkDetailActivity.class);
				intent.putExtra("title", homeWork.title);
				intent.putExtra("user_name", homeWork.sendName);
				intent.putExtra("optTime", homeWork.optTime);
				startActivity(intent);
			}
		});

		View.OnClickListener onAdd = null;
		// Only a teacher gets the send panel and an add button; for anyone else onAdd stays null.
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER) {
			mSendHomeWorkView = new SendHomeWorkView(this, findViewById(R.id.new_homework),
					(TeacherInfo) mCurrentUserInfo);
			mSendHomeWorkView.setOnSendStateListener(new FloatView.SendStateListener() {
				@Override
				public void sendComplete(int result) {
					// After a successful send the homework is fetched again so the new entry
					// shows.
					if (result == ResponseMessage.RESULT_TAG_SUCCESS) {
						requestHomeWork();
					} else {
						handleResponseError(result);
					}
				}
			});
			onAdd = showPanelOnClick(mSendHomeWorkView);
		}
		mSearchHomeWorkView = new SearchHomeWorkFloatView(this, findViewById(R.id.search_homework), mCurrentUserInfo);
		initTitleBar(findViewById(R.id.title_bar), R.drawable.title_homework_bmp, onAdd,
				showPanelOnClick(mSearchHomeWorkView));
		requestHomeWork();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A parent who chose another child in the settings gets that child's homework.
		if (!studentId().equals(mStudentId)) {
			mStudentId = studentId();
			requestHomeWork();
		}
		// Reloading on every resume picks up database changes made while the screen was hidden.
		refreshList();
	}

	/**
	 * The default child of a parent, "" for a teacher.
	 */
	private String studentId() {
		if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
			return ((ParentInfo) mCurrentUserInfo).defalutChild.id;
		}
		return "";
	}

	@Override
	protected void onDestroy() {
		if (mIsServiceStarted) {
			stopService(new Intent(this, HomeWorkService.class));
		}
		// The DAO is closed only here, since refreshList uses it for the screen's whole life.
		mHomeWorkDao.colseDb();
		super.onDestroy();
	}

	/**
	 * Cancel hides the panel and brings back the add and search buttons. Confirm runs the panel's
	 * action and brings them back only if the action closed the panel, so a panel that stays open
	 * keeps cancel and confirm.
	 */
	private View.OnClickListener showPanelOnClick(final IFloatView panel) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLeftAndRightButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panel.setVisibility(View.GONE);
						showAddAndSearchButton();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panel.onPositiveClicked();
						if (!panel.isVisible()) {
							showAddAndSearchButton();
						}
					}
				}, R.string.cancel, R.string.confirm, R.drawable.title_homework_bmp);
				panel.setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * Called by the send panel when it hides.
	 */
	public void floatViewHided() {
		showAddAndSearchButton();
	}

	@Override
	public boolean onBackKeyPressed() {
		// The send panel is checked first and is null for a parent. Returning false tells
		// MainActivity that Back only closed a panel, so the app stays open; true lets it finish.
		for (IFloatView panel : new IFloatView[] { mSendHomeWorkView, mSearchHomeWorkView }) {
			if (panel != null && panel.isVisible()) {
				panel.setVisibility(View.GONE);
				showAddAndSearchButton();
				return false;
			}
		}
		return true;
	}

	private void refreshList() {
		mHomeWorkList.clear();
		mHomeWorkList.addAll(mHomeWorkDao.queryHomeWorkList(mCurrentUserInfo.id, mStudentId));
		mAdapter.notifyDataSetChanged();
		// The empty view shows only when nothing is stored and no fetch is running; for example, 0
		// rows with the animation running gives GONE, so an empty list while loading shows the
		// animation instead.
		mEmptyView.setVisibility(mHomeWorkList.isEmpty() && !mLoadingAnimation.isRunning() ? View.VISIBLE : View.GONE);
	}

	private void requestHomeWork() {
		// Without a network only a toast shows; the stored list stays, and the history service is
		// not started, since that happens only after a fetch.
		if (Util.IsNetworkAvailable(this)) {
			mLoadingImageView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			mLoadingAnimation.start();
			new GetHomeWorkTask().execute();
		} else {
			showToast(R.string.not_network);
		}
	}

	/**
	 * Fetches the newest homework into the database, then starts the history service once.
	 */
	private class GetHomeWorkTask extends AsyncTask<Void, Void, ResponseMessage> {
		@Override
		protected ResponseMessage doInBackground(Void... params) {
			ResponseMessage response;
			// A parent asks for the default child's school, grade, class and student; a teacher
			// asks only for the school, with the other filters empty.
			if (mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_PARENT) {
				ParentInfo parent = (ParentInfo) mCurrentUserInfo;
				response = mRequstHomeWork.requestHomeWorkInfo(parent, parent.defalutChild.fkSchoolId,
						parent.defalutChild.fkGradeId, parent.defalutChild.fkClassId, parent.defalutChild.id, "", "", "");
			} else {
				response = mRequstHomeWork.requestHomeWorkInfo(mCurrentUserInfo, mCurrentUserInfo.fkSchoolId,
						"", "", "", "", "", "");
			}
			// Only a successful response is written. On a JSON error the database is left as it
			// was, and the response is still returned, so the list shows what was stored before.
			if (response.code == ResponseMessage.RESULT_TAG_SUCCESS) {
				// A DAO of its own: the list reads through mHomeWorkDao meanwhile.
				HomeWorkDao homeWorkDao = new HomeWorkDao(HomeWorkActivity.this, mCurrentUserInfo.id);
				try {
					homeWorkDao.updateHomeWorkDatabase(mCurrentUserInfo, JSONParser.praseHomeWorks(response.body));
				} catch (JSONException e) {
					Log.t(TAG, e);
				} finally {
					// finally closes this DAO even when parsing throws.
					homeWorkDao.colseDb();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponseMessage response) {
			mLoadingAnimation.stop();
			mLoadingImageView.setVisibility(View.GONE);
			// A toast with the server's message appears only when handleResponseError returns
			// false and a message exists.
			if (response.code != ResponseMessage.RESULT_TAG_SUCCESS && !handleResponseError(response.code)
					&& response.message != null) {
				showToast(response.message);
			}
			refreshList();
			// The service is started even after a failed fetch, but never when the screen is
			// finishing, and only once per screen.
			if (!mIsServiceStarted && !isFinishing()) {
				startService(new Intent(HomeWorkActivity.this, HomeWorkService.class));
				mIsServiceStarted = true;
			}
		}
	}

	/**
	 * Rows come straight from mHomeWorkList. A teacher sees each row's title, a parent the
	 * sender's name.
	 */
	class HomeWorkAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		HomeWorkAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mHomeWorkList.size();
		}

		@Override
		public Object getItem(int position) {
			return mHomeWorkList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field below is set on each call, so nothing from
			// an earlier row remains.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.homework_item, null);
			}
			HomeWorkInfo homeWork = mHomeWorkList.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.send_name);
			name.setText(mCurrentUserInfo.roleType == UserInfo.UserType.ROLE_TEACHER ? homeWork.title : homeWork.sendName);
			((TextView) convertView.findViewById(R.id.homework_body)).setText("[" + homeWork.subjectName + "]:"
					+ homeWork.content);
			((TextView) convertView.findViewById(R.id.send_time)).setText(homeWork.optTime);
			convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_homework);
			TextView isRead = (TextView) convertView.findViewById(R.id.is_read);
			isRead.setText(R.string.unread);
			// INVISIBLE, unlike GONE, keeps the mark's space, so rows line up whether or not the
			// unread mark shows.
			isRead.setVisibility(homeWork.isRead() ? View.INVISIBLE : View.VISIBLE);
			return convertView;
		}
	}
}
