/*
 * Delivers a backend JSON message to the user. doSendMessage copies the message's fields into an
 * Intent. If the app's task is on top, the Intent is broadcast inside the app; otherwise a
 * status-bar notification is posted that opens SplashActivity. The action, extra keys and the
 * WiseBackendTask contract come from the interface, and subclasses supply the rest of it.
 */
package com.cyrero.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrero.wiseface.R;
import com.cyrero.wiseface.SplashActivity;

import java.util.List;

import org.json.JSONObject;

public abstract class AbstractBackendTask implements WiseBackendTask {

	@Override
	public void doSendMessage(Context ctx, JSONObject msg) {
		
		// The check runs once, and its result picks both the Intent's form and how it is sent, so
		// the two always agree.
		boolean isAppOnForeground = isAppOnForeground(ctx);
		Intent itt = null;
		
		if(isAppOnForeground) {
			itt = new Intent(ACTION_BACKEND_FETCH_MESSAGE);
			// Restricting the broadcast to this package means only this app's receivers get the
			// message.
			itt.setPackage(ctx.getPackageName());
		} else {
			itt = new Intent(ctx, SplashActivity.class);
			itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Missing JSON fields fall back to optInt's 0 and optString's empty string. The whole
		// message also travels as JSON text for receivers that need other fields.
		itt.putExtra(BACKEND_MESSAGE_ID, msg.optInt("MessageId"));
		itt.putExtra(BACKEND_MESSAGE_TITLE, msg.optString("MessageTitle"));
		itt.putExtra(BACKEND_MESSAGE_BODY, msg.optString("MessageBody"));
		if(msg.optString("MessageKind") != null) {
			itt.putExtra(BACKEND_MESSAGE_KIND, msg.optString("MessageKind"));
		}
		itt.putExtra(BACKEND_MESSAGE_EXTERNAL_JSON, msg.toString());
		
		if(isAppOnForeground) {			
			doSendBroadcast(ctx, itt);
		} else {
			doSendNotification(ctx, itt);
		}
		
	}
	
	public boolean isAppOnForeground(Context ctx) {  
        ActivityManager mActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);  
        String mPackageName = ctx.getPackageName();  
        // Only the most recent task is requested. The app counts as foreground when that task's
        // top activity belongs to its own package.
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);  
        // 判断程序是否在栈顶  
        if (tasksInfo.size() > 0) {  
            if (mPackageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {  
                return true;  
            }  
        }  
        return false;  
    } 
	
	private void doSendBroadcast(Context ctx, Intent itt) {
		Log.d("BACKEND", "SendBroadcast only.");
		ctx.sendBroadcast(itt);
	}
	
	private void doSendNotification(Context ctx, Intent itt) {
		
		// create the notification
		Notification n = new Notification();
		n.icon = com.cyrero.wiseface.R.drawable.ic_launcher;
		n.tickerText = itt.getStringExtra(BACKEND_MESSAGE_BODY);
		
		// Sound	
		n.defaults = Notification.DEFAULT_SOUND;
		
		// The ongoing and no-clear flags keep the notification in the bar until code cancels it.
		n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
		// The message id is the request code, so each notification opens its own message; one that
		// replaces another under the same id brings its extras along.
		PendingIntent pi = PendingIntent.getActivity(ctx, itt.getIntExtra(BACKEND_MESSAGE_ID, 0), itt,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		n.contentIntent = pi;
	
		n.setLatestEventInfo(ctx, itt.getStringExtra(BACKEND_MESSAGE_TITLE),
				itt.getStringExtra(BACKEND_MESSAGE_BODY), pi);
		
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the message id, so a new message with the same id replaces the
		// old one. Messages with no id all share id 0.
		nm.notify(itt.getIntExtra(BACKEND_MESSAGE_ID, 0), n);
		
		Log.d("BACKEND", "Send Notification.");
	}

}
