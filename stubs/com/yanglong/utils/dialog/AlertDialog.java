/*
 * Stand-in for com.yanglong.utils.dialog.AlertDialog (an iOS-style dialog helper the app bundled,
 * not in any registry), written for this app from its callers: the same fluent builder, on top of
 * the platform's android.app.AlertDialog.
 */
package com.yanglong.utils.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

	private final android.app.AlertDialog.Builder mBuilder;

	public AlertDialog(Context context) {
		mBuilder = new android.app.AlertDialog.Builder(context);
	}

	/** Starts the chain; the platform builds the dialog's views when it is shown. */
	public AlertDialog builder() {
		return this;
	}

	public AlertDialog setTitle(String title) {
		mBuilder.setTitle(title);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		mBuilder.setMessage(msg);
		return this;
	}

	public AlertDialog setCancelable(boolean cancelable) {
		mBuilder.setCancelable(cancelable);
		return this;
	}

	/** The listener, which may be null, runs when the button is clicked; the dialog then closes. */
	public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		mBuilder.setPositiveButton(text, onClick(listener));
		return this;
	}

	/** The listener, which may be null, runs when the button is clicked; the dialog then closes. */
	public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		mBuilder.setNegativeButton(text, onClick(listener));
		return this;
	}

	public void show() {
		mBuilder.create().show();
	}

	/** Hands a click to the listener with the clicked button (null if there is none), then dismisses. */
	private static DialogInterface.OnClickListener onClick(final View.OnClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					View button = null;
					if (dialog instanceof android.app.AlertDialog) {
						button = ((android.app.AlertDialog) dialog).getButton(which);
					}
					listener.onClick(button);
				}
				dialog.dismiss();
			}
		};
	}
}
