/*
 * Reschedules the notification alarm after boot or starts NotificationService for any other
 * broadcast. It reads "widget_notification" and "notificationUpdateInterval" from the same
 * "settings" preferences the settings screen writes. A boot broadcast while notifications are off
 * does nothing.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class NotificationsReciever extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		MyLogger.d("SOSO", "NotificationsReciever onReceive" + (intent.getAction() != null ? intent.getAction() : ""));
		
		final SharedPreferences mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		final boolean isNotificationEnabled = mPrefs.getBoolean("widget_notification", false);
		// After boot, with notifications on, the repeating alarm is set up again; any other
		// broadcast but boot, including that alarm, starts the service.
		if (intent.getAction() != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isNotificationEnabled) {
			final AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// The interval is stored as a string number of minutes, defaulting to "10".
			final int notificationUpdateInterval = Integer.valueOf(mPrefs.getString("notificationUpdateInterval", "10"));
			
			final Intent sIntent = new Intent(context, NotificationsReciever.class);
			// The PendingIntent targets this same receiver with request code 0, so cancel removes
			// any earlier alarm built this way before the new one is set.
			final PendingIntent servicePI = PendingIntent.getBroadcast(context,
					0, sIntent, 0);
			am.cancel(servicePI);
			// The first run fires 3 s from now, then repeats every interval in milliseconds: "30"
			// gives 60000 × 30 = 1,800,000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP,
					(System.currentTimeMillis() + 3000),
					60000 * notificationUpdateInterval, servicePI);
			MyLogger.d("SOSO", "Notifications Enabled on BOOT");
		} else if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			MyLogger.d("SOSO", "SDKV:" + Build.VERSION.SDK_INT);
			final Intent updateIntent = new Intent(context, NotificationService.class);

			context.startService(updateIntent);
		}
	}
}
