/*
 * Downloads a file by GET into a store directory, naming it after the last path segment of the
 * request URL, and leaves the saved path in getFileName. It replaces the base execute entirely, so
 * createPostMethod and toRequest are never used here and simply return null. The request is
 * skipped when offline or when the file already exists. Progress goes to an optional
 * UpdateProgress. A successful or already present download returns null; offline, non-200 and
 * protocol errors return an empty MessageResponse; an IOException deletes the partial file and is
 * rethrown.
 */
package com.cyrero.wiseface.helper;

import android.content.Context;
import android.os.Build;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.utils.NetworkDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.UpdateProgress;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloadService extends AbstractHttpService<String> {

    private final String _storePath;

    public FileDownloadService(Context ctx) {
        super(ctx);
        // The separator is added here so file names can be appended straight onto the path.
        _storePath = ApplicationUtils.getApplication(ctx).getExteranlStorePath() + File.separator;
    }

    public FileDownloadService(Context ctx, String storePath) {
        super(ctx);
        // The path is used as given, so it must end with a separator for the concatenation in
        // execute to form a file inside it.
        _storePath = storePath;
    }

    private UpdateProgress uploadProgress;

    public UpdateProgress getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(final UpdateProgress up) {
        this.uploadProgress = up;
    }

    @Override
    protected HttpPost createPostMethod() {
        return null;
    }

    private String _fileName;

    public String getFileName() {
        return _fileName;
    }

    @Override
    public DefaultHttpClient getHttpClient() {
        return ApplicationUtils.getApplication(getContext()).getHttpClient(
                10 * 1000, 60 * 60 * 1000);
    }

    @Override
    protected String toRequest(String t) {
        return null;
    }

    @Override
    public MessageResponse execute(String t) throws IOException {
        MessageResponse rt = new MessageResponse();
        // Reset so getFileName is null unless this call finds or saves a file.
        _fileName = null;

        if (!NetworkDetector.isNetworkConnected()) {
            return rt;
        }

        // The token and paging values end up in the query, so getPath leaves them out:
        // ".../files/report.pdf?_session_token=..." gives "report.pdf".
        t = getServerAddress(t);
        URL url = new URL(t);
        String file = url.getPath();
        int lx = file.lastIndexOf("/");
        if (lx >= 0) {
            file = file.substring(lx + 1);
        }
        String filePath = _storePath + file;

        // an already downloaded file is reused
        if ((new File(filePath)).exists()) {

            _fileName = filePath;
            // Success returns null rather than a response; callers read the path from getFileName.
            return null;
        }
        HttpGet method = new HttpGet(t);

        try {
            method.setHeader("DeviceID", ApplicationUtils
                    .getApplication(getContext()).getDeviceId_2());
            method.setHeader("DeviceType",
                    "Android " + Build.PRODUCT + "(" + Build.TYPE + ") "
                            + Build.MODEL);
            // Downloads send "50" here, unlike the base class's "20".
            method.setHeader("PagingRows", "50");
            method.setHeader("SessionToken", getCurrentToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {

            DefaultHttpClient client = getHttpClient();
            HttpResponse response = client.execute(method);
            HttpEntity entity = response.getEntity();
            // an error page is not the file: nothing is saved and no file name is given
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                entity.consumeContent();
                return rt;
            }
            // The entity length can be -1 when unknown; then the Content-Length header is tried,
            // and if that is also missing or unparsable, progress is only reported at the final
            // 100.
            long contentLength = entity.getContentLength();
            if (contentLength <= 0) {
                Header hl = response.getFirstHeader("Content-Length");
                if (hl != null) {
                    String vl = hl.getValue();
                    try {
                        contentLength = Long.parseLong(vl);
                    } catch (Exception e) {
                    }
                }
            }
            long total = 0;
            if (this.uploadProgress != null && contentLength > 0) {
                this.uploadProgress.updateProgress(total / contentLength);
            }
            outStream = new FileOutputStream(filePath);
            // Set as soon as the file is opened, before any bytes arrive.
            _fileName = filePath;
            inStream = entity.getContent();
            byte[] buff = new byte[1024 * 4];
            int len = 0;
            do {
                len = inStream.read(buff);
                if (len > 0) {
                    outStream.write(buff, 0, len);
                    total += len;
                }
                if (this.uploadProgress != null && contentLength > 0) {
                    // Integer percent: 1500 of 6000 bytes gives 100*1500/6000 = 25.
                    this.uploadProgress.updateProgress(100 * total / contentLength);
                }
            } while (len >= 0);

            if (this.uploadProgress != null) {
                // Sent even when the length was unknown, so listeners always see completion.
                this.uploadProgress.updateProgress(100f);
            }
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
            return rt;
        } catch (IOException e) {
            // a file cut short would be taken as a complete download next time
            new File(filePath).delete();
            NetworkDetector.setNetworkException(true);
            throw e;
        } finally {
            // Either stream may still be null if the request failed early; any exception from
            // close, including that case, is swallowed.
            try {
                inStream.close();
            } catch (Exception e) {
            }
            try {
                outStream.close();
            } catch (Exception e) {
            }

        }

        return null;
    }
}
