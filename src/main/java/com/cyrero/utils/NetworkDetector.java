/*
 * Tracks connectivity in static state. detect classifies the available interfaces into a
 * NetworkType. On Wi-Fi, it fetches a web page in the background to see whether a captive login
 * portal answers instead; if so, it switches the type to WifiRequiredLogin and offers a sign-in
 * dialog. Separately, setNetworkException marks a recent network failure, which a helper thread
 * clears after TIME_FOR_NETWORK_RETRY milliseconds; resetNetworkConnectStatus or a successful
 * detect clears it at once. The no-argument isNetworkConnected combines both pieces of state.
 */
package com.cyrero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyrero.wiseface.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class NetworkDetector {

    public enum NetworkType {
        NoNetworks,
        WifiConnected,
        WifiRequiredLogin,
        MobileNetwork,
        Mobile3GNetwork,
        Mobile4GNetwork
    }

    /**
     * Milliseconds for which a reported network failure keeps isNetworkConnected() false.
     */
    public static final int TIME_FOR_NETWORK_RETRY = 1000;

    /**
     * Written by detect and by the background probe and read from any thread, so it is volatile.
     */
    private static volatile NetworkType _currentDetectType = NetworkType.NoNetworks;

    private static AlertDialog _alertDialog = null;

    private static volatile boolean _networkExceptionOccurred = false;
    private static Thread _networkCleanupThread = null;

    /**
     * Asks the system about the active network directly, unlike the no-argument overload, which
     * only reads cached state.
     */
    public static boolean isNetworkConnected(Context context) {
        // 获得网络连接服务
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Set when Wi-Fi is found, which makes detect start the login probe; the probe's completion
     * clears it.
     */
    private static boolean shouldCheckLoginRequired = false;

    /**
     * Every available interface is visited in order, so the last one wins; none available gives
     * NoNetworks.
     */
    public static boolean detect(Context ctx) {
        shouldCheckLoginRequired = false;
        if (ctx != null) {
            // With a null context, the earlier type is kept rather than reset.
            _currentDetectType = NetworkType.NoNetworks;
            // 获得网络连接服务
            ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取ConnectionType
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            NetworkInfo[] networkInfos = mConnectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo nt : networkInfos) {
                    if (nt.isAvailable()) {
                        if (nt.getType() == ConnectivityManager.TYPE_WIFI
                                || nt.getType() == ConnectivityManager.TYPE_WIMAX) {
                            _currentDetectType = NetworkType.WifiConnected;
                            shouldCheckLoginRequired = true;
                        } else if (nt.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // The mobile generation comes from the telephony network type. GPRS,
                            // EDGE and CDMA count as basic mobile, LTE as 4G, and every other
                            // value, unknown included, as 3G.
                            switch (tm.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                _currentDetectType = NetworkType.MobileNetwork;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                _currentDetectType = NetworkType.Mobile4GNetwork;
                                break;
                            default:
                                _currentDetectType = NetworkType.Mobile3GNetwork;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Finding any network clears a pending failure flag at once instead of waiting for the
        // retry timer.
        if (_currentDetectType != NetworkType.NoNetworks) {
            resetNetworkConnectStatus();
        }
        Log.i("NetworkChanged", "New network type is " + _currentDetectType.toString());
        if (shouldCheckLoginRequired) {
            // The probe does network I/O, so it runs in doInBackground. The dialog is shown in
            // onPostExecute, on the main thread.
            AsyncTask<Void, Void, NetworkType> task = new AsyncTask<Void, Void, NetworkType>() {
                @Override
                protected NetworkType doInBackground(Void... params) {
                    checkNetworkConnection(ctx);
                    return getDetectedType();
                }

                @Override
                protected void onPostExecute(NetworkType nt) {
                    if (nt == NetworkType.WifiRequiredLogin) {
                        // A dialog needs an Activity context; from other contexts the login state
                        // is only recorded.
                        if (ctx instanceof Activity)
                            showNetwokUserSigninDialog(ctx);
                    }
                    shouldCheckLoginRequired = false;
                }
            };
            task.execute();
        }
        // Always returns true; callers read the result through getDetectedType.
        return true;
    }

    /**
     * Downloads a fixed page fully into memory and looks for a WISPr access-gateway tag, which
     * captive portals insert into the pages they intercept. A failed fetch raises the failure flag
     * and leaves the type as it was.
     */
    private static void checkNetworkConnection(Context ctx) {
        if (_currentDetectType == NetworkType.NoNetworks)
            return;

        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            try {
                input = HttpUtils.getStreamFromURL(ctx, "http://www.baidu.com");
            } catch (IOException e) {
                setNetworkException(true);
            }

            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];
            int b = 0;
            // Reads in 8192-byte chunks and stops at the first read that returns 0 or -1.
            do {
                b = input.read(buffer);
                if (b > 0) {
                    output.write(buffer, 0, b);
                }
            } while (b > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
            if (output != null) {
                try {
                    output.flush();
                    String content = new String(output.toByteArray(), "utf-8");
                    // This check sits in finally, so content read before an error still counts.
                    // Only WifiConnected is upgraded; mobile types stay as they are.
                    if (content.contains("<WISPAccessGatewayParam ")) {
                        if (_currentDetectType == NetworkType.WifiConnected) {
                            _currentDetectType = NetworkType.WifiRequiredLogin;
                        }
                    }
                    output.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void showNetwokUserSigninDialog(final Context ctx) {
        // Only one login dialog exists at a time; closing it in any way (a button, back or an
        // outside tap) clears the field so a later call can show another.
        if (_alertDialog == null) {
            _alertDialog = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.network_connected_require_login)
                    .setPositiveButton(R.string.confirm,
                            new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The current-time query parameter makes each opened address
                                    // distinct.
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://www.baidu.com?mtrack="
                                                    + Calendar.getInstance().getTimeInMillis()));
                                    ctx.startActivity(viewIntent);
                                    _alertDialog.dismiss();
                                    _alertDialog = null;
                                }
                            }).
                    setNegativeButton(R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    _alertDialog.dismiss();
                                    _alertDialog = null;
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The identity check stops the dismissal of an older dialog from
                            // clearing the field for a newer one.
                            if (_alertDialog == dialog)
                                _alertDialog = null;
                        }
                    }).create();
            // If show throws, the dialog is dismissed and the field cleared, so a later call can
            // try again.
            try {
                _alertDialog.show();
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    _alertDialog.dismiss();
                } catch (Exception e) {
                }
                _alertDialog = null;
            }
        }
    }

    public static NetworkType getDetectedType() {
        return _currentDetectType;
    }

    /**
     * Only a change from false to true acts: it sets the flag and starts one clearing thread;
     * passing false does nothing. Example: a failure reported at time 0 keeps isNetworkConnected()
     * false until about 1000 ms later, unless a reset comes first.
     */
    public static synchronized void setNetworkException(boolean ex) {
        if (ex && !_networkExceptionOccurred) {
            _networkExceptionOccurred = ex;
            if (_networkCleanupThread == null) {
                _networkCleanupThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(TIME_FOR_NETWORK_RETRY);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // After a reset this thread is no longer the current one and leaves the
                        // state of any newer failure alone.
                        synchronized (NetworkDetector.class) {
                            if (_networkCleanupThread == this) {
                                _networkExceptionOccurred = false;
                                _networkCleanupThread = null;
                            }
                        }
                    }
                };
                _networkCleanupThread.start();
            }
        }
    }

    /**
     * Clears the failure flag at once and detaches any clearing thread; the field is set to null
     * even if interrupt throws.
     */
    public static synchronized void resetNetworkConnectStatus() {
        _networkExceptionOccurred = false;
        if (_networkCleanupThread != null) {
            try {
                // Interrupting wakes the sleep early; the thread, no longer the current one, then
                // changes nothing.
                _networkCleanupThread.interrupt();
            } catch (Throwable t) {
            }
        }
        _networkCleanupThread = null;
    }

    /**
     * True only when there is no recent failure and the detected network needs no login;
     * WifiRequiredLogin counts as disconnected.
     */
    public static boolean isNetworkConnected() {
        return !_networkExceptionOccurred && _currentDetectType != NetworkType.NoNetworks
                && _currentDetectType != NetworkType.WifiRequiredLogin;
    }
}
