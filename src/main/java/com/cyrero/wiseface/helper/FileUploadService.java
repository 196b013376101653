/*
 * Uploads one local file as a multipart POST part named "fileUpload" to a URL fixed at
 * construction, then parses the JSON reply as the base execute does. An optional UpdateProgress is
 * told begin before the request, receives byte progress through FileBody, and is told completed in
 * the finally block with whether the upload was cancelled or failed. When offline the method
 * returns an empty response without contacting the listener.
 */
package com.cyrero.wiseface.helper;

import android.content.Context;
import android.os.Build;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.utils.NetworkDetector;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.UpdateProgress;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

public class FileUploadService extends AbstractHttpService<String> {

	public FileUploadService(Context ctx, String url) {
		super(ctx);
		uploadUrl = url;
	}

	private UpdateProgress uploadProgress;

	public UpdateProgress getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(UpdateProgress uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	@Override
	public DefaultHttpClient getHttpClient() {
		return ApplicationUtils.getApplication(getContext()).getHttpClient(
				10 * 1000, 60 * 60 * 1000);
	}

	private String uploadUrl;

	public MessageResponse execute(String localFile, String fileName)
			throws IOException {
		MessageResponse rt = new MessageResponse();

		if (NetworkDetector.isNetworkConnected()) {
			String filePath = toRequest(localFile);
			HttpPost method = createPostMethod();
			try {
				try {
					// Every progress callback is wrapped in catch Throwable so a failing listener
					// cannot stop the upload.
					if (this.getUploadProgress() != null) {
						this.getUploadProgress().begin(true);
					}
				} catch (Throwable e) {
				}

				method.setHeader("DeviceID", ApplicationUtils
						.getApplication(getContext()).getDeviceId_2());
				method.setHeader("DeviceType",
						"Android " + Build.PRODUCT + "(" + Build.TYPE + ") "
								+ Build.MODEL);
				method.setHeader("PagingRows", "50");
				method.setHeader("SessionToken", getCurrentToken());
				// These per-request settings allow 10 seconds to connect and 30 minutes of waiting
				// for data.
				BasicHttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, 30 * 60 * 1000);
				method.setParams(httpParameters);

				// FileBody streams the file from disk and reports bytes sent to the progress
				// listener.
				MultipartEntity me = new MultipartEntity();
				File f = new File(filePath);
				FileBody fileBody = new FileBody(f);
				fileBody.setUploadProgress(uploadProgress);
				FormBodyPart bp = new FormBodyPart("fileUpload", fileBody);

				me.addPart(bp);
				method.setEntity(me);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpResponse response = null;

			boolean cancelled = false;
			try {

				DefaultHttpClient client = getHttpClient();

				response = client.execute(method);

				try {
					if (this.getUploadProgress() != null) {
						// cancelled reports whether the user cancelled. Any failure sets it to true
						// before completed is called.
						cancelled = this.getUploadProgress().progressCancelled();
					}
				} catch (Throwable e) {
				}
			} catch (ClientProtocolException e1) {
				// completed(true) still runs in finally before this empty response is returned.
				cancelled = true;
				e1.printStackTrace();
				return rt;
			} catch (IOException e) {
				// The network is marked as failed and the exception rethrown, after
				// completed(true) runs in finally.
				cancelled = true;
				NetworkDetector.setNetworkException(true);
				throw e;
			} finally {

				try {
					if (this.getUploadProgress() != null) {
						this.getUploadProgress().completed(cancelled);
					}
				} catch (Throwable e) {
				}

			}

			// A JSONException while parsing the reply leaves srt null, so the empty response is
			// returned.
			MessageResponse srt = null;
			try {
				srt = this.fromResponse(method.getURI().toASCIIString(),
						response);
				this.onExecuteSuccess(srt);
			} catch (JSONException e) {
			}
			return srt == null ? rt : srt;

		}

		return rt;

	}

	@Override
	protected HttpPost createPostMethod() {
		// The URL is built on each call, so it carries the token and paging values current at that
		// moment.
		return new HttpPost(getServerAddress(uploadUrl));
	}

	@Override
	protected String toRequest(String t) {

		return t;
	}

}
