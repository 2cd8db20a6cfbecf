/*
 * Fetches a JSON feed of notifications over HTTPS and reads only the last entry of its
 * "notifications" array. If that entry's timestamp is newer than the one stored in the private
 * "notifications" preferences, it posts a system notification and then saves that timestamp, so
 * the same entry is not shown twice. Tapping the notification starts an activity for the entry's
 * action string, with the entry's parameters and timestamp as extras. Any failure is swallowed by
 * the outer catch and leaves the stored timestamp unchanged. As an IntentService, it handles each
 * start request in turn on a worker thread.
 */
package cz.evnovex.bokehwatchface;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cz.evnovex.bokehwatchface.util.IOUtil;
import cz.evnovex.bokehwatchface.util.JSONUtil;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsService extends IntentService {
    public NotificationsService() {
		super("Bokeh Watch Face Notifications");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = getSharedPreferences("notifications",MODE_PRIVATE);
        // The default of 0 means the first entry fetched with a timestamp after the epoch is
        // shown.
        long lastTimestamp = preferences.getLong("lastTimestamp",0);
        // The pattern has no zone, so feed times are read in the device's default time zone, to
        // the minute.
        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try{
			URL url = new URL("https://api.watchface-news.example/bokehwatchface/notifications.json");
      	  	InputStream inputStream = url.openStream();
      	  	try {
      	  	    String data = IOUtil.streamToString(inputStream, "utf8");
      	  	    JSONObject json = new JSONObject(data);
	      	  	JSONArray jsonNotifications = json.getJSONArray("notifications");
	      	  	// Only the last element is read, so earlier entries are never shown. An empty
	      	  	// array gives index -1, which throws, and the outer catch absorbs it.
	      	  	JSONObject jsonNotification = jsonNotifications.getJSONObject(jsonNotifications.length() - 1);
	    	  	long notificationTimestamp = sdfTimestamp.parse(jsonNotification.getString("timestamp")).getTime();
                // The comparison is strict, so an entry whose timestamp equals the stored one is
                // not shown again.
                if(notificationTimestamp>lastTimestamp) {
	      	  		String action = jsonNotification.getString("action");
	    	      	Bundle extras = new Bundle();
                    // Parameters are optional. Each one becomes a string extra keyed by its name,
                    // so a repeated name keeps the later value.
                    if(jsonNotification.has("parameters")) {
    	    	    	JSONArray jsonParameters = jsonNotification.getJSONArray("parameters");
	    	      	   	for(int f=0;f<jsonParameters.length();f++) {
		    	    	  	JSONObject jsonParameter = jsonParameters.getJSONObject(f);
		    	      	  	extras.putString(jsonParameter.getString("name"),jsonParameter.getString("value"));
		    	      	}
                    }
	    	      	// Title, text and details are all required; if any is missing, the entry
	    	      	// throws here and nothing is posted.
	    	      	String title = JSONUtil.getLocaleString(jsonNotification.getJSONObject("title"));
	    	      	String text = JSONUtil.getLocaleString(jsonNotification.getJSONObject("text"));
	    	      	String details = JSONUtil.getLocaleString(jsonNotification.getJSONObject("details"));
	    			// This is added after the parameters, so it replaces any parameter with the
	    			// same key.
	    			extras.putLong("notificationTimestamp",notificationTimestamp);
	    	      	// FLAG_UPDATE_CURRENT with request code 0 makes a matching earlier pending
	    	      	// intent take these new extras.
	    	      	Notification notification = new NotificationCompat.Builder(this)
		            	.setAutoCancel(true)
		            	.setContentInfo(details)
		            	.setContentText(text)
		            	.setContentTitle(title)
		            	.setDefaults(Notification.DEFAULT_ALL)
		            	.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		            	.setLights(0xffc80000,500,2000)
		            	.setOnlyAlertOnce(true)
		            	.setPriority(NotificationCompat.PRIORITY_LOW)
		            	.setSmallIcon(R.drawable.ic_launcher)
		            	.setWhen(System.currentTimeMillis())
		            	.setContentIntent(PendingIntent.getActivity(this,0,new Intent(action).putExtras(extras),PendingIntent.FLAG_UPDATE_CURRENT))
		            	.build();
	    	    	NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    	    	// A fixed id of 0 makes each new notification replace the previous one.
	    	    	manager.notify(0,notification);
	    	    	// Saved only after notify returns, so an exception before this point lets the
	    	    	// entry be tried again on the next run.
	    	    	preferences.edit().putLong("lastTimestamp",notificationTimestamp).apply();
	    	    }
      	  	}finally {
      	  	    // Closed in finally, so the stream is released even when parsing throws.
      	  	    inputStream.close();
      	  	}
  	    }catch(Throwable e) {}
    }
}
