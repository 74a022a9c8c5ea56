/*
 * Handles Google Cloud Messaging broadcasts by turning each send-error, deleted-messages or data
 * message into JSON. The JSON is parsed as a Notification and posted as a system notification that
 * opens MainActivity with the JSON attached. Registration broadcasts are acknowledged and
 * otherwise ignored.
 */
package com.avos.mixbit;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.avos.mixbit.api.datalayer.GlobalGson;
import com.avos.mixbit.serverconnection.Notification;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GCM Receiver";
	private Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		ctx = context;
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		String messageType = gcm.getMessageType(intent);
		String action = intent.getAction();
		Log.d(TAG, "Message received with action = " + action);
		// Actions ending in "REGISTRATION" skip all handling but still get RESULT_OK below.
		if (!action.endsWith("REGISTRATION")) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// Wrapping the text under the key alertBody lets it parse into the same
				// Notification type as server data; the title from getAlertAction is then unset.
				this.sendNotification(GlobalGson.getGson().toJson(Collections.singletonMap("alertBody", "Send error: "	+ intent.getExtras().toString())));

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				this.sendNotification(GlobalGson.getGson().toJson(Collections.singletonMap("alertBody", "Deleted messages on server: "
						+ intent.getExtras().toString())));
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Bundle extras = intent.getExtras();
				Map<String, String> jsonMap = new HashMap<String, String>();
				// Each extra is read as a string, and the resulting map becomes the JSON sent to
				// sendNotification.
				for (String key : extras.keySet()) {
					jsonMap.put(key, extras.getString(key));
				}
				String json = GlobalGson.getGson().toJson(jsonMap);
				
				// Loaded once per process from MainActivity's preferences, defaulting to true when
				// the key is absent.
				if (Statics.SHOW_ALERTS == null)
			    	Statics.SHOW_ALERTS = ctx.getSharedPreferences(MainActivity.class.getName() , Context.MODE_PRIVATE).getBoolean("prefs_show_alerts", true);
				
				sendNotification(json);
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

	
	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;

	// Put the message into a notification and post it.
	private void sendNotification(String json) {
		
		Notification n = GlobalGson.getGson().fromJson(json, Notification.class);
		
		mNotificationManager = (NotificationManager) this.ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Log.e(TAG, "creating PendingIntent from " + json);
		
		Intent mainActivity = new Intent().setClass(this.ctx, MainActivity.class);
		mainActivity.setAction(MainActivity.class.getSimpleName());
		mainActivity.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		mainActivity.putExtra(Constants.GCM_NOTIFICATION_DATA, json);
		// Masking to the low 28 bits keeps the code positive, and using the clock gives each
		// PendingIntent its own request code, so each notification keeps its own JSON extra.
		int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);

		PendingIntent contentIntent = PendingIntent.getActivity(this.ctx, requestCode,
				mainActivity, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this.ctx)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(n.getAlertAction())
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(n.getAlertBody()))
				.setContentText(n.getAlertBody()).setAutoCancel(false)
				.setContentIntent(contentIntent);
		// The JSON is the notification tag and the ID is fixed, so messages with different JSON
		// appear side by side, while identical JSON replaces the earlier notification.
		mNotificationManager.notify(json, NOTIFICATION_ID, mBuilder.build());
	}

}
