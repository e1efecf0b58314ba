/*
 * Shows a screen of contact details: telephone, mobile phone, QQ, address, zip code, email and
 * website. With a network, onCreate starts GetContactTask behind a spinner dialog. When the server
 * answers with the success code, the parsed ContactUSInfo fills the rows and is cached in the
 * Contact_info preferences. Without a network, the last cached values are loaded and shown at
 * once, and a toast reports the missing connection. mContactUSInfo is the shared state between the
 * loader, the cache writer and initContactUI, so it must be set before the rows are filled.
 */
package com.obvonix.xiaoyuantong;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvonix.xiaoyuantong.model.ContactUSInfo;
import com.obvonix.xiaoyuantong.network.JSONParser;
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

public class ContactUSActivity extends BaseActivity {

	private static final String TAG = "ContactUSActivity";
	/**
	 * Preference keys for each cached field. Reading and writing go through the same constants, so
	 * changing a value here loses entries that are already saved.
	 */
	private static final String MOBILEPHONE = "mobiephone";
	private static final String TELEPHONE = "telephone";
	private static final String ADDRESS = "address";
	private static final String ZIPCODE = "zipcode";
	private static final String WEBSITE = "website";
	private static final String QQ = "qq";
	private static final String EMAIL = "email";
	private static final String SP = "Contact_info";
	
	/**
	 * Holds the details currently bound to the screen. It starts empty and is replaced as a whole
	 * by the parsed server reply.
	 */
	private ContactUSInfo mContactUSInfo;
	
	private TableRow telephone;
	private TableRow mobilephone;
	private TableRow address;
	private TableRow zipCode;
	private TableRow qq;
	private TableRow email;
	
	private TextView telephoneTextKey;
	private TextView mobilephoneTextKey;
	private TextView addressTextKey;
	private TextView zipCodeTextKey;
	private TextView qqTextKey;
	private TextView emailTextKey;
	private TextView telephoneTextValue;
	private TextView mobilephoneTextValue;
	private TextView addressTextValue;
	private TextView zipCodeTextValue;
	private TextView qqTextValue;
	private TextView emailTextValue;
	private TextView websiteText;
	
	/**
	 * Created only on the network path, so it stays null offline, which is why onDestroy checks
	 * it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The task sets this back to null when it finishes or is cancelled, so a non-null value means
	 * a request is still outstanding.
	 */
	private GetContactTask getContactTask;
	
	private ImageView backImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
		
		mContactUSInfo = new ContactUSInfo();
		
		// Only the offline branch fills the rows here. On the online branch the rows keep their
		// layout defaults until onPostExecute binds the server data.
		if(Util.IsNetworkAvailable(this)){
			getContactInfo();
		} else {
			getSPContactInfo();
			initContactUI();
			showToast(R.string.not_network);
		}
		
		backImage = (ImageView)findViewById(R.id.button_back);
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// A request still running is dropped with its dialog.
		if (getContactTask != null) {
			getContactTask.cancel(true);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void getSPContactInfo(){
		// Mode 0 is private mode. Any key never stored yields "", so a first launch without a
		// network shows blank rows.
		SharedPreferences sp = getSharedPreferences(SP, 0);
		mContactUSInfo.address = sp.getString(ADDRESS, "");
		mContactUSInfo.email = sp.getString(EMAIL, "");
		mContactUSInfo.mobilePhone = sp.getString(MOBILEPHONE, "");
		mContactUSInfo.telePhone = sp.getString(TELEPHONE, "");
		mContactUSInfo.qq = sp.getString(QQ, "");
		mContactUSInfo.website = sp.getString(WEBSITE, "");
		mContactUSInfo.zipCode = sp.getString(ZIPCODE, "");
	}
	
	private void setSPContactInfo(ContactUSInfo contact){
		SharedPreferences sp = getSharedPreferences(SP, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(ADDRESS, contact.address);
		editor.putString(EMAIL, contact.email);
		editor.putString(MOBILEPHONE, contact.mobilePhone);
		editor.putString(TELEPHONE, contact.telePhone);
		editor.putString(QQ, contact.qq);
		editor.putString(ZIPCODE, contact.zipCode);
		editor.putString(WEBSITE, contact.website);
		// commit writes synchronously on the UI thread. It runs after initContactUI, so the screen
		// is filled before the disk write.
		editor.commit();
	}
	
	private void getContactInfo() {
		progressDialog = new ProgressDialog(ContactUSActivity.this);
		progressDialog.setMessage(getString(R.string.get_contact_us));
		// Because setCancelable is false, the back key does not cancel the dialog, so the listener
		// below fires only on an explicit cancel() call.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (getContactTask != null && !getContactTask.isCancelled()) {
					getContactTask.cancel(true);
				}
			}
		});
		getContactTask = new GetContactTask();
		// onPostExecute is posted to the UI thread and cannot run before this method returns, so
		// the dialog is already showing when it is dismissed there.
		getContactTask.execute((Void) null);
		progressDialog.show();
	}
	
	/**
	 * Returns either the raw server body or a localized error message. onPostExecute tells them
	 * apart only by whether the text parses as JSON.
	 */
	public class GetContactTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String response;
			try {
				// Each network failure maps to its own message, which then travels as the
				// "response". Only the two general failures are logged.
				response = RestClient.getContactUS();
			}
			catch (ConnectTimeoutException e) {
				response = getString(R.string.request_time_out);
			}
			catch (SocketTimeoutException e) {
				response = getString(R.string.server_time_out);
			}
			catch (HttpHostConnectException e) {
				response = getString(R.string.connection_server_error);
			}
			catch (XmlPullParserException e) {
				response = getString(R.string.connection_error);
				Log.t(TAG, e);
			}
			catch (IOException e) {
				response = getString(R.string.connection_error);
				Log.t(TAG, e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(final String response) {
			// Cleared first, so a later onDestroy does not cancel a task that has already
			// finished.
			getContactTask = null;

			String resultMsg;
			// A null or empty reply shows no message and only closes the dialog.
			if (!TextUtils.isEmpty(response)) {
				try {
					// When parsing throws JSONException, the raw text is toasted as is. For
					// example, a connect timeout returns the request_time_out string, and if that
					// text fails to parse here, that string is what the user sees.
					if (JSONParser.getIntByTag(response, "code") == ResponseMessage.RESULT_TAG_SUCCESS) {
						mContactUSInfo = JSONParser.toParseContactInfo(response);
						initContactUI();
						setSPContactInfo(mContactUSInfo);
					} else {
						// On a non-success code, the server's message field is preferred. If that
						// field is empty, the whole raw body is toasted instead.
						resultMsg = JSONParser.getStringByTag(response, "message");
						if (!TextUtils.isEmpty(resultMsg)) {
							showToast(resultMsg);
						} else {
							showToast(response);
						}
					}
				} catch (JSONException e) {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					showToast(response);
					Log.t(TAG, e);
				}
			}
			// Reached on every path, including after the catch branch has already dismissed the
			// dialog.
			progressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			getContactTask = null;
		}
	}
	
	/**
	 * Every row uses the same child ids, contact_key and contact_value, so each lookup is scoped
	 * to its row view. A lookup from the activity root would find only the first row's views. The
	 * method is safe to call again: it rebinds all fields from mContactUSInfo.
	 */
	private void initContactUI(){
		telephone = (TableRow) findViewById(R.id.telephone);
		telephoneTextKey = (TextView) telephone.findViewById(R.id.contact_key);
		telephoneTextKey.setText(R.string.contact_telephone);
		telephoneTextValue = (TextView) telephone
				.findViewById(R.id.contact_value);
		telephoneTextValue.setText(mContactUSInfo.telePhone);

		mobilephone = (TableRow) findViewById(R.id.mobilephone);
		mobilephoneTextKey = (TextView) mobilephone
				.findViewById(R.id.contact_key);
		mobilephoneTextKey.setText(R.string.contact_mobilephone);
		mobilephoneTextValue = (TextView) mobilephone
				.findViewById(R.id.contact_value);
		mobilephoneTextValue.setText(mContactUSInfo.mobilePhone);

		qq = (TableRow) findViewById(R.id.qq);
		qqTextKey = (TextView) qq.findViewById(R.id.contact_key);
		qqTextKey.setText(R.string.contact_qq);
		qqTextValue = (TextView) qq.findViewById(R.id.contact_value);
		qqTextValue.setText(mContactUSInfo.qq);

		address = (TableRow) findViewById(R.id.address);
		addressTextKey = (TextView) address.findViewById(R.id.contact_key);
		addressTextKey.setText(R.string.contact_company_address);
		addressTextValue = (TextView) address.findViewById(R.id.contact_value);
		addressTextValue.setText(mContactUSInfo.address);

		zipCode = (TableRow) findViewById(R.id.zip_code);
		zipCodeTextKey = (TextView) zipCode.findViewById(R.id.contact_key);
		zipCodeTextKey.setText(R.string.contact_zip_code);
		zipCodeTextValue = (TextView) zipCode.findViewById(R.id.contact_value);
		zipCodeTextValue.setText(mContactUSInfo.zipCode);

		email = (TableRow) findViewById(R.id.email);
		emailTextKey = (TextView) email.findViewById(R.id.contact_key);
		emailTextKey.setText(R.string.contact_email);
		emailTextValue = (TextView) email.findViewById(R.id.contact_value);
		emailTextValue.setText(mContactUSInfo.email);

		// The website is a single TextView with no key label, unlike the table rows.
		websiteText = (TextView) findViewById(R.id.website);
		websiteText.setText(mContactUSInfo.website);
	}
}
