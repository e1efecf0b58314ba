/*
 * Builds a message search panel in which the user picks a grade, class, student, message type and
 * time range through list dialogs. Picking a class clears any student chosen before.
 * onPositiveClicked first checks that the user has permission for the chosen message type, then
 * validates the fields, starts SearchMessagesResultActivity with them as extras, hides the panel
 * and reports success to the listener. switchToParentMode hides the grade, class and student
 * selectors and presets their ids instead, so a search can run with only a type and a time range
 * chosen.
 */
package com.obvonix.xiaoyuantong.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obvonix.xiaoyuantong.R;
import com.obvonix.xiaoyuantong.SearchMessagesResultActivity;
import com.obvonix.xiaoyuantong.model.IMessage;
import com.obvonix.xiaoyuantong.model.PermissionUserInfo;
import com.obvonix.xiaoyuantong.model.UserInfo;
import com.obvonix.xiaoyuantong.network.ResponseMessage;
import com.obvonix.xiaoyuantong.util.Log;
import com.obvonix.xiaoyuantong.util.Util;

public class SearchMessageFloatView extends SearchFloatView implements IFloatView{

	public SearchMessageFloatView(Context context, View rootView,
			UserInfo userInfo) {
		
		super(context, rootView, userInfo);
		
	}
	
	@Override
	protected void showSelectGradeDialog(){
		
		// Nothing opens while the grade list is null or empty; the tapped index is passed to
		// gradeSelectionChanged.
		if(gradeInfoList != null && gradeInfoList.size() > 0){
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_grade)
				   .setItems(gradeNameList, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               Log.d(TAG, "which "+which);
		               gradeSelectionChanged(which);
		           }
			});
			builder.create().show();
		}
	
	}
	
	@Override
	protected void showSelectClassDialog(){
		
		if(mClassInfoList != null && mClassInfoList.size() > 0){
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_class)
				   .setItems(classNameList, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               Log.d(TAG, "which "+which);
		               // The index into classNameList is used directly on mClassInfoList, so both
		               // lists must be in the same order.
		               mClassId = mClassInfoList.get(which).id;
		               mClassNameText.setText(mClassInfoList.get(which).name);
		               // A new class drops the student list and the chosen student, so a student
		               // from the previous class cannot be sent.
		               mStudentInfoList = null;
		               mStudentId = null;
		               mStudentNameText.setText(R.string.select_student);
		           }
			});
			builder.create().show();
		}
	
	}
	
	@Override
	protected void showSelectStudentDialog(){
		
		if(mStudentInfoList != null && mStudentInfoList.size() > 0){
			AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
			builder.setTitle(R.string.select_student)
				   .setItems( mStudentNameList, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               Log.d(TAG, "which "+which);
		               mStudentId = mStudentInfoList.get(which).id;
		               mStudentNameText.setText(mStudentInfoList.get(which).stuName);
		           }
			});
			builder.create().show();
		}
	
	}
	
	@Override
	protected void showSelectTypeDialog(){
	
		AlertDialog.Builder builder = Util.getAlertDialogBuilder(mContext);
		builder.setTitle(R.string.select_send_type)
			   .setItems(R.array.search_type, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   // Only the first two entries of R.array.search_type are mapped; any other index
	        	   // leaves mType and its label unchanged.
	        	   if(which == 0){
	        		   mType = IMessage.MessageType.MSG_CAMPUS_NOTICE;
	        		   mMessageTypeText.setText(R.string.notice);
	        	   }
	        	   else
	        	   if(which == 1){
	        		   mType = IMessage.MessageType.MSG_LEAVE_MSG;
	        		   mMessageTypeText.setText(R.string.leave_message);
	        	   }
	           }
		});
		builder.create().show();
	}

	@Override
	protected boolean checkText() {
		
		boolean result = false;
		// Class and student are not checked, so either can be null when the search starts.
		if(TextUtils.isEmpty(mGradeId)){
			showToast(R.string.select_grade);
		}
		else
		if(TextUtils.isEmpty(mStartTime)){
			showToast(R.string.select_start_time);
		}
		else
		if(TextUtils.isEmpty(mEndTime)){
			showToast(R.string.select_end_time);
		}
		else
		if(mType == null){
			showToast(R.string.select_message_type);
		}
		else result = true;
		
		return result;
	}

	@Override
	public void onPositiveClicked() {
	
		
		// Permission is checked before the fields are validated. If mType is null, neither
		// permission branch matches and checkText reports the missing type.
		if( mType == IMessage.MessageType.MSG_CAMPUS_NOTICE && ! mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.MESSAGE_ID) ){
			showToast(R.string.permission_denied);
		}
		else
		if( mType == IMessage.MessageType.MSG_LEAVE_MSG && ! mCurrentUserInfo.permission.hasPermission(PermissionUserInfo.LEAVE_ID)){
			showToast(R.string.permission_denied);
		}
		else
		if(checkText()){
			
			Intent intent  = new Intent(mContext,com.obvonix.xiaoyuantong.SearchMessagesResultActivity.class);
		    Bundle bundle = new Bundle();
		    bundle.putString("fkGradeId", mGradeId);
		    bundle.putString("fkClassId", mClassId);
		    bundle.putString("fkStudentId", mStudentId);
		    bundle.putString("optTime", mStartTime);
		    bundle.putString("status", mEndTime);
		    // The type is sent as its enum ordinal, so reordering MessageType changes the number
		    // the result activity receives.
		    bundle.putInt("smsType", mType.ordinal());
		    intent.putExtras(bundle);
		    mContext.startActivity(intent);
			setVisibility(View.GONE);
			if(mOnSendStateListener != null)
			mOnSendStateListener.sendComplete(ResponseMessage.RESULT_TAG_SUCCESS);
			else Log.e(TAG, "send state listener == null");
		}
	}
	
	/**
	 * Presets the ids for a fixed child and hides their selectors; a non-empty gradeId lets the
	 * grade check in checkText pass without any grade dialog.
	 */
	public void switchToParentMode(String gradeId,String classId,String studentId){
		
		Log.d(TAG, String.format("switch to parent mode, gradeId:%s, classId:%s, studentId:%s", gradeId,classId,studentId));
		mSelectGradeView.setVisibility(View.GONE);
		mSelectClassView.setVisibility(View.GONE);
		mSelectStudentView.setVisibility(View.GONE);
		mGradeId = gradeId;
		mClassId = classId;
		mStudentId = studentId;
	}

}
