/*
 * Starts the backend service and then the push library's work whenever it receives a broadcast,
 * passing the api_key meta-data value read through VersionUtils. The intent's action is ignored,
 * so every delivered broadcast triggers both steps.
 */
package com.cyrero.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.cyrero.wiseface.WiseBackendService;

public class WiseInstalledAndStartReceiver extends BroadcastReceiver {
	@Override  
    public void onReceive(Context context, Intent intent) {  
        //启动服务  
        final Intent itsvc = new Intent(context, WiseBackendService.class);  
        context.startService(itsvc);
        PushManager.startWork(context,
                PushConstants.LOGIN_TYPE_API_KEY,
                VersionUtils.getMetaValue(context, "api_key"));
    }
}
