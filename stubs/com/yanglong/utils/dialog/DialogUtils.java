/*
 * Stand-in for com.yanglong.utils.dialog.DialogUtils (dialog helpers the app bundled, not in any
 * registry), written for this app from its callers, on the platform's ProgressDialog.
 */
package com.yanglong.utils.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

	private DialogUtils() {
	}

	/** A spinning "loading" dialog showing msg; the caller shows and dismisses it. */
	public static Dialog loadingData(Context ctx, String msg) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setIndeterminate(true);
		dialog.setMessage(msg);
		return dialog;
	}
}
