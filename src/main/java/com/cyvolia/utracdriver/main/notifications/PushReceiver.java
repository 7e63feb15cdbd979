/*
 * Turns an incoming push broadcast into either an in-app bus request or a system notification. It
 * reads the order id, message, title and message type extras, and routes on the type. Most order
 * types fetch the order through getOrder, which then calls showNotificationMessage with an intent
 * that opens WelcomeActivity. When DriverTabsActivity is in front, type 1 instead posts a request
 * on the app's Otto bus from the main thread. Type 9 posts to the bus and also fetches and
 * notifies. The static LocationNotification type and message are shared state: every push clears
 * them, and they are set again only when the title is "Customer address updated".
 */
package com.cyvolia.utracdriver.main.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvolia.utracdriver.R;
import com.cyvolia.utracdriver.driver.activities.DriverTabsActivity;
import com.cyvolia.utracdriver.main.App;
import com.cyvolia.utracdriver.main.helpers.LocationNotification;
import com.cyvolia.utracdriver.main.live.DeliveryRequestService;
import com.cyvolia.utracdriver.main.utils.OrderUtils;
import com.cyvolia.utracdriver.signup.activities.WelcomeActivity;
import com.cyvolia.utracdriver.signup.objects.OrderEntity;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.squareup.otto.Bus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PushReceiver extends BroadcastReceiver
{

	/**
	 * Both fields are filled only inside the Runnables posted to the main looper, never on the
	 * receiver's own call path.
	 */
	private Bus bus;
	private App application;

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Log.d("reached", "received push");
		// Cleared first on every push so an address-update value left by an earlier push does not
		// survive; type 9 and getOrder set it again only for a matching title.
		LocationNotification.type = null;
		LocationNotification.message = null;
		final String orderId = intent.getStringExtra("orderid");
		String message = intent.getStringExtra("message");
		String title = intent.getStringExtra("title");
		// The "Utrac" defaults keep title and message non-null. The notification builder, the
		// equals call in the type 9 Runnable and the equalsIgnoreCase call in getOrder all rely on
		// this.
		message = message == null ? "Utrac" : message;
		title = title == null ? "Utrac" : title;
		final String type = intent.getStringExtra("messagetype");

		Log.d("reached", "orderId: " + orderId);
		Log.d("reached", "message: " + message);
		Log.d("reached", "type: " + type);
        int icon = R.mipmap.ic_launcher;
        // Decoded once for the branches that notify directly; getOrder decodes its own copy inside
        // its callback.
        Bitmap pictureBitmap = BitmapFactory.decodeResource(context.getResources(), icon);
		// A push with no messagetype extra skips all routing and gets a plain notification from
		// the last else.
		if (type != null)
		{
			if (type.equals("1"))
			{
				LocationNotification.type = null;
				LocationNotification.message = null;
				// Both checks must pass before the system notification is skipped.
				// isActivityRunning returns true when the task list cannot be read, so in that
				// case only the static isRunning flag decides.
				if (isActivityRunning(context) && DriverTabsActivity.isRunning)
				{
					// The bus work is posted to the main looper, so registration and posting
					// happen on the main thread rather than in onReceive's own call; `this` here
					// is the anonymous Runnable.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							application = (App) context.getApplicationContext();
							bus = application.getBus();
							bus.register(this);
							bus.post(new DeliveryRequestService.GetDeliveryRequest(orderId));
						}
					});
				}
				else
				{
					Log.i("testNotification", "true");
					// The driver screen is not in front, so the order is fetched and shown as a
					// system notification.
					getOrder(orderId, context, type, title, message);
				}
			}
			else if (type.equals("3"))
			{
				// Types 3, 4, 5, 6 and 8 all take the same path: fetch the order, then notify.
				getOrder(orderId, context, type, title, message);
			}
			else if (type.equals("4"))
			{
				getOrder(orderId, context, type, title, message);
			}
			else if (type.equals("5"))
			{
				getOrder(orderId, context, type, title, message);
			}
			else if (type.equals("6"))
			{
				getOrder(orderId, context, type, title, message);
			}
			else if (type.equals("7"))
			{
				// Type 7 opens WelcomeActivity with no extras and no order lookup.
				Intent notificationIntent = new Intent(context, WelcomeActivity.class);
				LocationNotification.type = null;
				LocationNotification.message = null;
                showNotificationMessage(title, message, type, pictureBitmap, notificationIntent, context);
			}
			else if (type.equals("8"))
			{
				getOrder(orderId, context, type, title, message);
			}
            else if (type.equals("9"))
            {
                // Type 9 compares the title exactly inside the Runnable, while getOrder compares
                // it ignoring case. A title differing only in case is therefore set by getOrder
                // but not here.
                if (isActivityRunning(context) && DriverTabsActivity.isRunning)
                {
                    // Copies are needed because title and message are reassigned above, so they
                    // are not effectively final and the inner class cannot capture them.
                    String finalTitle = title;
                    String finalMessage = message;
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (finalTitle.equals("Customer address updated")) {
                                LocationNotification.type = type;
                                LocationNotification.message = finalMessage;
                            } else {
                                LocationNotification.type = null;
                                LocationNotification.message = null;
                            }
                            application = (App) context.getApplicationContext();
                            bus = application.getBus();
                            bus.register(this);
                            bus.post(new DeliveryRequestService.GetAssignedOrderRequest(orderId));
                        }
                    });
                }
                Log.d("testReachedloc", "onReceive: reached dana ");
                // This runs whether or not the activity is in front. Since getOrder notifies on
                // both success and failure, every type 9 push ends in a system notification.
                getOrder(orderId, context, type, title, message);
            }
			else if (type.equals("100"))
			{
				// Type 100 carries title, message and type as extras, but no order entity.
				Intent notificationIntent = new Intent(context, WelcomeActivity.class);
				notificationIntent.putExtra("notificationTitle", title);
				notificationIntent.putExtra("notificationMessage", message);
				notificationIntent.putExtra("notification_type", type);
                showNotificationMessage(title, message, type, pictureBitmap, notificationIntent, context);
			}
			else
			{
				// Any other non-null type gets a bare WelcomeActivity intent.
				Intent notificationIntent = new Intent(context, WelcomeActivity.class);
                showNotificationMessage(title, message, type, pictureBitmap, notificationIntent, context);
			}
		}
		else
		{
			Intent notificationIntent = new Intent(context, WelcomeActivity.class);
			showNotificationMessage(title, message, type, pictureBitmap, notificationIntent, context);
		}
	}

	/**
	 * Loads the order through the "getOrderByID" cloud function. When the call succeeds, returns
	 * an object and initOrder yields an entity, the notification carries the order; otherwise it
	 * opens the app without one.
	 */
	private void getOrder(String orderId, final Context context, final String type, final String title, final String message)
	{
		HashMap<String, Object> params = new HashMap<>();
		params.put("objectid", orderId);
		// The callback runs after the cloud call finishes, later than onReceive returns; the cast
		// below assumes the function's result is a ParseObject.
		ParseCloud.callFunctionInBackground("getOrderByID", params, new FunctionCallback<Object>()
		{
			@Override
			public void done(Object object, ParseException e)
			{
				if (e == null)
				{
					if (object != null)
					{
                        ParseObject parseObject = (ParseObject) object;
						OrderEntity orderEntity = OrderUtils.initOrder(parseObject);
						if (orderEntity != null)
						{
							Intent notificationIntent = new Intent(context, WelcomeActivity.class);
                            Bitmap pictureBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

							notificationIntent.putExtra("order_entity", orderEntity);
							notificationIntent.putExtra("parseObject", parseObject);
							notificationIntent.putExtra("notification_type", type);
							notificationIntent.putExtra("notificationTitle", title);
							notificationIntent.putExtra("notificationMessage", message);
                            // Written from the callback, so this value replaces whatever the type
                            // 9 Runnable stored, whichever of the two runs last.
                            if (title.equalsIgnoreCase("Customer address updated")) {
                                LocationNotification.type = type;
                                LocationNotification.message = message;
                            } else {
                                LocationNotification.type = null;
                                LocationNotification.message = null;
                            }
                            Log.d("testMessage2021", "done: " + message + " : " +title);

                            showNotificationMessage(title, message, type, pictureBitmap, notificationIntent, context);
                            // Returning here keeps the fallback notification below from also being
                            // shown.
                            return;
						}
					}
				}
				// Reached on a ParseException, a null result or a null entity, so every fetch
				// still yields one notification.
				showNotificationMessage(title, message, type, BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), new Intent(context, WelcomeActivity.class), context);
			}
		});
	}

    private void showNotificationMessage(String title, String message, String type, Bitmap pictureBitmap, Intent resultIntent, Context context)
    {
        Date date = new Date();
        // The current time in milliseconds, truncated to its low 32 bits (it can be negative),
        // serves as both the PendingIntent request code and the notification id. Pushes in
        // different milliseconds therefore neither replace each other's notification nor share a
        // PendingIntent.
        int id = (int) date.getTime();
        // FLAG_ONE_SHOT lets the tap intent be sent only once.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri;
        // Written as "1".equals(type) so a null type is safe; only type 1 gets the
        // push_new_request sound and everything else gets push_notification.
        if ("1".equals(type))
        {
            defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.push_new_request);
        }
        else
        {
            defaultSoundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.push_notification);
        }

        // From Android O on, sound, lights and vibration come from the channel rather than these
        // builder calls, and a channel keeps the sound it was first created with: each sound has
        // its own channel.
        String channelId = "1".equals(type) ? "push1" : "push";
        Notification notification;
        Notification.BigTextStyle bigText = new Notification.BigTextStyle();

        bigText.bigText(message);
        // On O and later the builder is bound to the channel chosen above; older versions use the
        // channel-less constructor with the same settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            notification = new Notification.Builder(context,
                    channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(title )
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title )
                    .setStyle(bigText)
                    .setContentIntent(resultPendingIntent)
                    .setSound(defaultSoundUri)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setLights(Color.RED, 1000, 1000)
                    .setVibrate(new long[] { 0, 400, 250, 400 })
                    .setLargeIcon(pictureBitmap)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentText(message )
                    .build();
        }
        else
        {
            notification = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(title )
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title )
                    .setStyle(bigText)
                    .setContentIntent(resultPendingIntent)
                    .setSound(defaultSoundUri)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setLights(Color.RED, 1000, 1000)
                    .setVibrate(new long[] { 0, 400, 250, 400 })
                    .setLargeIcon(pictureBitmap)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentText(message )
                    .build();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Created on every call, before notify, so the channel exists on the first push;
            // creating it again with the same id is permitted by NotificationManager.
            NotificationChannel mChannel = new NotificationChannel(channelId, "remote_push", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            mChannel.setSound(defaultSoundUri, attributes);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }
        // notify uses the same id as the PendingIntent request code.
        if (notificationManager != null)
            notificationManager.notify(id, notification);
    }

	/**
	 * Walks every task from getRunningTasks without stopping early and returns true if any top
	 * activity's component string matches DriverTabsActivity, ignoring case. An empty list returns
	 * false.
	 */
	public boolean isActivityRunning(Context ctx)
	{
		try
		{
			ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(Integer.MAX_VALUE);

			boolean isactivityfound = false;

			for (int i = 0; i < runningTaskInfoList.size(); i++)
			{
				if (runningTaskInfoList.get(i).topActivity.toString().equalsIgnoreCase("ComponentInfo{com.cyvolia.utracdriver/com.cyvolia.utracdriver.driver.activities.DriverTabsActivity}"))
				{
					isactivityfound = true;
				}
			}

			return isactivityfound;
		}
		catch (SecurityException se)
		{
			// Task list not readable: assume the activity is running
			Log.d("reached", "SecurityException");
			return true;
		}
	}

}
