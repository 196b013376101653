/*
 * Runs an update check in stages: checkAppUpdate returns early with a message when there is no
 * network or no mounted external storage, then fetches and parses the version file on an
 * AsyncTask. Its onPostExecute compares the parsed versionCode with the installed one and opens
 * the notice dialog only for a newer version. Choosing update now starts DownloadTask, which shows
 * a non-cancelable progress dialog, receives percentages through the UpdateProgress callbacks and,
 * on success, opens the saved package with an ACTION_VIEW intent. getUpdateManager creates one
 * shared instance on first call and returns it afterwards.
 */
package com.cyrero.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.wiseface.R;
import com.cyrero.wiseface.helper.FileDownloadService;

import java.io.File;
import java.io.IOException;

import org.apache.http.entity.mime.UpdateProgress;

/**
 * Checks the server's version file against the installed versionCode and, when the user agrees,
 * downloads the new package and hands it to the system installer.
 */
public class UpdateManager {

	private static UpdateManager updateManager;

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * isShowMsg: show the checking / up-to-date / failure messages (false for the silent check at
	 * start-up). The question about a newer version is always asked.
	 */
	public void checkAppUpdate(final Context ctx, final boolean isShowMsg) {
		if (!NetworkDetector.isNetworkConnected(ctx)) {
			showMessage(ctx, isShowMsg, R.string.update_version_not_network);
			return;
		}
		// The download later writes into external storage, so this check stops before any network
		// work when that storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showMessage(ctx, isShowMsg, R.string.update_version_not_mount);
			return;
		}
		showMessage(ctx, isShowMsg, R.string.update_version_checking);

		// The version file address is a resource string resolved against the server address by
		// ApplicationUtils.
		final String url = ApplicationUtils.getServerRelativeAddress(ctx,
				ctx.getString(R.string.version_update_url));
		new AsyncTask<Void, Void, Update>() {
			@Override
			protected Update doInBackground(Void... params) {
				try {
					// Reads the whole response into bytes, decodes them with Update.UTF8 and
					// parses the text; any exception, from the network or from parsing, turns into
					// null, which onPostExecute reports as the cannot-update message.
					return Update.parse(new String(PictureProcess.readStream(HttpUtils.getStreamFromURL(ctx, url)),
							Update.UTF8));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Update update) {
				if (update == null) {
					showMessage(ctx, isShowMsg, R.string.update_version_cannot_update);
				} else if (update.getVersionCode() > getVersionCode(ctx)) {
					showNoticeDialog(ctx, update);
				} else {
					showMessage(ctx, isShowMsg, R.string.update_version_was_updated);
				}
			}
		}.execute();
	}

	private static void showMessage(Context ctx, boolean isShowMsg, int resId) {
		if (isShowMsg) {
			Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
		}
	}

	private static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// 0 lies below any real versionCode, so when the package lookup fails, any positive
			// server code is offered as an update.
			return 0;
		}
	}

	private void showNoticeDialog(final Context ctx, final Update update) {
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.app_name)
				.setMessage(update.getUpdateContent())
				.setPositiveButton(R.string.update_version_update_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// update.getUrl() becomes the single AsyncTask argument, read back
								// as urls[0] in doInBackground.
								new DownloadTask(ctx).execute(update.getUrl());
							}
						})
				.setNegativeButton(R.string.update_version_update_later, null)
				.show();
	}

	/**
	 * Downloads the package with FileDownloadService (which resolves a relative url against the
	 * server base) into the app's external store, showing the percentage, then starts the installer.
	 */
	private static class DownloadTask extends AsyncTask<String, Integer, String> implements
			UpdateProgress {

		private final Context ctx;
		private AlertDialog progressDialog;
		private ProgressBar progressBar;
		private TextView progressText;

		DownloadTask(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			View v = LayoutInflater.from(ctx).inflate(R.layout.update_progress, null);
			progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
			progressText = (TextView) v.findViewById(R.id.update_progress_text);
			// A maximum of 100 matches the whole-number percentages that updateProgress publishes.
			progressBar.setMax(100);
			// setCancelable(false) keeps a back press from closing the dialog while the download
			// runs; only onPostExecute dismisses it.
			progressDialog = new AlertDialog.Builder(ctx)
					.setTitle(R.string.update_version_downloading)
					.setView(v)
					.setCancelable(false)
					.show();
		}

		@Override
		public void updateProgress(float percent) {
			// publishProgress moves the value to onProgressUpdate on the UI thread; the float is
			// truncated, so 42.7 shows as 42%.
			publishProgress((int) percent);
		}

		@Override
		public void begin(boolean cancelable) {
		}

		@Override
		public void completed(boolean cancelled) {
		}

		/**
		 * Always false, and begin and completed do nothing, so the download cannot be stopped
		 * through these callbacks.
		 */
		@Override
		public boolean progressCancelled() {
			return false;
		}

		@Override
		protected String doInBackground(String... urls) {
			// The package goes under the app's external store path for "update", given with a
			// trailing separator so it names a folder.
			String storePath = ApplicationUtils.getApplication(ctx).getExteranlStorePath("update")
					+ File.separator;
			FileDownloadService service = new FileDownloadService(ctx, storePath);
			service.setUploadProgress(this);
			try {
				service.execute(urls[0]);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// Read only after execute returns without error; onPostExecute uses it as the full
			// path of the file to install.
			return service.getFileName();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			progressText.setText(values[0] + "%");
		}

		@Override
		protected void onPostExecute(String fileName) {
			// Dismissed before either outcome is handled, so the non-cancelable dialog never stays
			// on screen.
			progressDialog.dismiss();
			if (fileName == null) {
				Toast.makeText(ctx, R.string.update_version_cannot_update, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The Android package MIME type makes the system installer the handler for this file.
			intent.setDataAndType(Uri.fromFile(new File(fileName)),
					"application/vnd.android.package-archive");
			// NEW_TASK lets the installer start even when ctx is not an Activity, such as an
			// application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}
}
