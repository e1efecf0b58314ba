/*
 * Builds a progress dialog on the context that Util.getAlertDialogBuilder gives for the passed
 * context, not on that context itself.
 */
package com.obvonix.xiaoyuantong.app;

import android.content.Context;

import com.obvonix.xiaoyuantong.util.Util;

/**
 * The app's progress dialog: shown on the activity that hosts the screen, as the app's other
 * dialogs are (see Util.getAlertDialogBuilder).
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(Util.getAlertDialogBuilder(context).getContext());
	}
}
