package com.cyrero.todays.utils;

import android.content.Context;
import android.view.View;

import com.cyrero.wiseface.R;
import com.yanglong.utils.dialog.AlertDialog;

/**
 * Message and confirmation dialogs titled with the application name.
 */
public class DialogUtil {

	/**
	 * Shows msg with a single OK button that only closes the dialog.
	 */
	public static void alert(Context ctx, String msg) {
		new AlertDialog(ctx).builder()
				.setTitle(ctx.getString(R.string.app_name))
				.setMsg(msg)
				.setPositiveButton(ctx.getString(R.string.confirm), null)
				.show();
	}

	/**
	 * Shows msg with confirm and cancel buttons; onConfirm runs on confirm, cancel only closes.
	 */
	public static void confirm(Context ctx, String msg, View.OnClickListener onConfirm) {
		new AlertDialog(ctx).builder()
				.setTitle(ctx.getString(R.string.app_name))
				.setMsg(msg)
				.setNegativeButton(ctx.getString(R.string.cancel), null)
				.setPositiveButton(ctx.getString(R.string.confirm), onConfirm)
				.show();
	}
}
