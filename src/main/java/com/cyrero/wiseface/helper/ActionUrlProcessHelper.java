/*
 * Turns command strings into app actions: processCommand runs "exit", "signout" and "autoset" and
 * returns false for anything else so the caller can handle it. Exit and signout both show a
 * confirmation dialog, and only its confirm button ends the app through AppManager. For signout it
 * first signs out and removes the stored token.
 */
package com.cyrero.wiseface.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.wiseface.AppManager;
import com.cyrero.wiseface.R;
import com.yanglong.utils.dialog.AlertDialog;

public class ActionUrlProcessHelper {
	public static final String COMMAND_EXIT_ACTION = "exit";
	public static final String COMMAND_SIGNOUT_ACTION = "signout";
	public static final String COMMAND_AUTOSTART_SETTING = "autoset";


	/**
	 * Returns true for exit, signout and "autoset", which opens the settings screen.
	 */
	public static boolean processCommand(final Activity act, String action) {
		boolean handled = true;
		if (COMMAND_EXIT_ACTION.equals(action)) {
			processExitCommand(act, false);
		} else if (COMMAND_SIGNOUT_ACTION.equals(action)) {
			processExitCommand(act, true);
		} else if (COMMAND_AUTOSTART_SETTING.equals(action)) {
			processAutoSetting(act);
		} else {
			handled = false;
		}

		return handled;
	}

	private static void processAutoSetting(Activity act) {
		Intent i = new Intent();
		// This component name depends on the device's settings app; where it is not present,
		// nothing opens.
		ComponentName comp = new ComponentName("com.android.settings",
				"com.android.settings.BackgroundApplicationsManager");
		i.setComponent(comp);
		try {
			act.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation, then exits the application, optionally signing
	 * out first.
	 */
	private static void processExitCommand(final Activity act,
			final boolean signout) {
		// parseResource looks the strings up by name; a result of 0 makes the code fall back to
		// the bundled R.string values.
		int app_title = ResourceHelper.parseResource(act, "R.string.app_name");
		int dlg_exit_msg = ResourceHelper.parseResource(act,
				"R.string.msg_exit_app_alert");
		if (app_title == 0) {
			app_title = R.string.app_name;
		}
		String msgstr = "";

		// Without an override, the bundled message is always formatted with the app title.
		if (dlg_exit_msg == 0) {
			msgstr = act.getString(R.string.msg_exit_app_alert,
					act.getString(app_title));
		} else {
			msgstr = act.getString(dlg_exit_msg);
			// Formats with the app title only when the text holds "%s" or "%1$s".
			if (msgstr.contains("%s") || msgstr.contains("%1$s")) {
				msgstr = act.getString(dlg_exit_msg, act.getString(app_title));
			}
		}

		Log.d("MMSG", msgstr + "");
		// The dialog title always uses the bundled app_name, even when a looked-up title was
		// found.
		new AlertDialog(act)
				.builder()
				.setMsg(msgstr)
				.setTitle(act.getString(R.string.app_name))
				.setNegativeButton(act.getString(R.string.cancel), null)
				.setPositiveButton(act.getString(R.string.confirm),

						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (signout) {
									ApplicationUtils.getApplication(act)
											.signOutAndRemoveToken();
								}
								AppManager.getAppManager().AppExit(act);
							}

						}).show();
	}
}
