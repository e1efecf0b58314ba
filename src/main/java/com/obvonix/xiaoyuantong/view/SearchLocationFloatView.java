/*
 * Builds a search filter panel that asks only for a date, a start time and an end time, and hides
 * the grade, class, student and message type selectors it inherits. Clicks are handled in a fixed
 * order: the date must be chosen before the start time, and the start time before the end time.
 * Each choice opens its own dialog built from the shared date picker layout, and a time that would
 * put the end before the start is rejected. Nothing is sent from onPositiveClicked; the caller
 * reads the chosen values through getBundle, which validates them, hides the panel and reports
 * success.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.app.ProgressDialog;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.DatesUtils;
import com.obvonix.xiaoyuantong.util.Util;

import java.text.ParseException;
import java.util.Date;

public class SearchLocationFloatView extends SearchFloatView implements IFloatView{

	protected View mSelectDateView;
	protected TextView mDateText;
	/**
	 * Holds the picked day as a year-month-day string, or null until one is confirmed; a null or
	 * empty value blocks the start time dialog.
	 */
	protected String mDate;
	
	public SearchLocationFloatView(Context context, View rootView,
			UserInfo userInfo) {
		super(context, rootView, userInfo);
		
		// Only the date and time rows are used by this panel, so the inherited selectors are
		// hidden and their dialog methods below are left empty.
		mSelectClassView.setVisibility(View.GONE);
		mSelectGradeView.setVisibility(View.GONE);
		mSelectStudentView.setVisibility(View.GONE);
		mSelectMessageTypeView.setVisibility(View.GONE);
		
		mSelectDateView = mRootView.findViewById(R.id.select_date);
		mDateText = (TextView)mRootView.findViewById(R.id.select_date_text);
		mSelectDateView.setOnClickListener(this);
		// Runs after mDateText is found, because initData writes to it.
		initData();
	}
	
	/**
	 * Clears all three values and puts the prompt strings back on the labels, so checkText fails
	 * until the user picks each value again.
	 */
	public void initData(){
		mStartTime = null;
		mEndTime = null;
		mDate = null;
		mDateText.setText(R.string.select_date_text);
		mStartTimeText.setText(R.string.select_start_time);
		mEndTimeText.setText(R.string.select_end_time);
	}
	
	/**
	 * Left empty because this panel hands its values back through getBundle rather than starting a
	 * search itself.
	 */
	@Override
	public void onPositiveClicked() {
	}

	/**
	 * Returns an empty Bundle when checkText fails, and a toast then names the first missing
	 * field; on success the bundle holds the date, start time and end time, the panel is hidden
	 * and the listener gets a success result.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		if(checkText()){
			
			bundle.putString("date", mDate);
			bundle.putString("startTime", mStartTime);
			bundle.putString("endTime", mEndTime);
			
			setVisibility(View.GONE);
			if(mOnSendStateListener != null)
			mOnSendStateListener.sendComplete(ResponseMessage.RESULT_TAG_SUCCESS);
			else Log.e(TAG, "send state listener == null");
		}
		return bundle;
	}

	@Override
	public void onClick(View v) {
		
		// All three pickers, including the date, need a network connection; without one only a
		// toast is shown.
		if(Util.IsNetworkAvailable(mContext)){

			// A new spinner progress dialog is created on every click, but it is not shown here.
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			Log.i(TAG, "v.getId() "+v.getId());
			switch (v.getId()) {
			
			case R.id.select_start_time:
			case R.id.select_start_time_text:
			case R.id.select_start_time_button:
				
				// Enforces the selection order: the start time needs a date, and the end time
				// needs a start time.
				if(!TextUtils.isEmpty(mDate)){
					showSelectStartTimeDialog();
				}
				else {
					showToast(R.string.select_date_text);
				}
				
				break;
				
			case R.id.select_end_time:
			case R.id.select_end_time_text:
			case R.id.select_end_time_button:
				
				if(!TextUtils.isEmpty(mStartTime)){
					showSelectEndTimeDialog();
				}
				else {
					showToast(R.string.select_start_time);
				}
				
				break;
		
			case R.id.select_date:
			case R.id.select_date_text:
			case R.id.select_date_button:
				
				showSlectDate();
				
				break;

			default:
				break;
			}
		}
		else showToast(R.string.not_network);
		
	}
	
	private void showSlectDate(){
	
		LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(this.mContext.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.view_date_picker, null);				
		// The layout holds both a date picker and a time picker; this dialog hides the time
		// picker, and the time dialogs hide the date picker.
		final DatePicker datePicker = (DatePicker)layout.findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker)layout.findViewById(R.id.timePicker);
		timePicker.setVisibility(View.GONE);
		AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
		AlertDialog alertDialog = null;
		builder.setView(layout);
		builder.setTitle(R.string.select_date_text);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// DatePicker months are zero-based, so the month gets +1 and both fields are
				// zero-padded: month index 2 and day 5 become "03" and "05".
				mDate = String.format("%s-%02d-%02d", datePicker.getYear(), (datePicker.getMonth() + 1), datePicker.getDayOfMonth());
				mDateText.setText(mDate);
			}
			
		});
		builder.setNegativeButton(R.string.cancel, null);
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	protected void showSelectEndTimeDialog(){
		
		LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(this.mContext.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.view_date_picker, null);				
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
		datePicker.setVisibility(View.GONE);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
		// Blocks focus from reaching the picker's child fields, so its hour and minute fields
		// cannot take keyboard focus.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
		AlertDialog alertDialog = null;
		timePicker.setIs24HourView(true);
		builder.setView(layout);
		builder.setTitle(R.string.select_end_time);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Seconds are fixed at 59 here and at 00 for the start, so a start of 08:30 and an
				// end of 08:30 give 08:30:00 and 08:30:59, and the range covers the whole minute.
				mEndTime = String.format("%02d:%02d:59", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				try {

					Date start = DatesUtils.parseTime(mStartTime);
					Date end = DatesUtils.parseTime(mEndTime);
					
					// An equal end time is accepted; only an earlier one clears mEndTime, reopens
					// this dialog, shows a toast and resets the label. On a ParseException the
					// stack trace is printed and the label is left unchanged.
					if(end.before(start)){					
						mEndTime = null;
						showSelectEndTimeDialog();
						showToast(R.string.illegal_date);
						mEndTimeText.setText(R.string.select_end_time);
					}
					else {
						mEndTimeText.setText(mEndTime);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
		});
		builder.setNegativeButton(R.string.cancel, null);
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	protected void showSelectStartTimeDialog(){
		
		LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(this.mContext.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.view_date_picker, null);				
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
		datePicker.setVisibility(View.GONE);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
		AlertDialog alertDialog = null;
		timePicker.setIs24HourView(true);
		builder.setView(layout);
		builder.setTitle(R.string.select_start_time);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				mStartTime = String.format("%02d:%02d:00", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				mStartTimeText.setText(mStartTime);
				// The order check runs only when an end time already exists. A new start later
				// than that end is cleared and the dialog reopens, while the end time is kept.
				if(mEndTime != null){
					try {
	
						Date start = DatesUtils.parseTime(mStartTime);
						Date end = DatesUtils.parseTime(mEndTime);
						
						if(end.before(start)){					
							mStartTime = null;
							
							showSelectStartTimeDialog();
							showToast(R.string.illegal_date);
							mStartTimeText.setText(R.string.select_start_time);
						}
						else {
							mEndTimeText.setText(mEndTime);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		builder.setNegativeButton(R.string.cancel, null);
		alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void showSelectStudentDialog() {
		
	}

	@Override
	protected void showSelectTypeDialog() {
		
	}

	@Override
	protected void showSelectGradeDialog() {
		
	}

	@Override
	protected void showSelectClassDialog() {
		
	}

	@Override
	protected boolean checkText() {
		boolean result = false;
		// Checks the fields in selection order and shows a toast only for the first empty one.
		if(TextUtils.isEmpty(mDate)){
			showToast(R.string.select_date_text);
		}
		else
		if(TextUtils.isEmpty(mStartTime)){
			showToast(R.string.select_start_time);
		}
		else
		if(TextUtils.isEmpty(mEndTime)){
			showToast(R.string.select_end_time);
		}
		else result = true;
		
		return result;
	}

}
