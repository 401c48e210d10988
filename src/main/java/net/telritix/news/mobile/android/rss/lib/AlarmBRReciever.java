/*
 * Handles an alarm broadcast by starting the widget update service. It starts MyWidgetServiceAPI23
 * on SDK levels below Honeycomb and MyWidgetService on all others.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmBRReciever extends BroadcastReceiver {

   @Override
   public void onReceive(Context context, Intent intent) {

      MyLogger.d(Constants.WIDGET_DEBUG_TAG, "AlarmBRReciever onReceive");
      Intent updateIntent;
      MyLogger.d(Constants.WIDGET_DEBUG_TAG, "SDKV:" + Build.VERSION.SDK_INT);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	 updateIntent = new Intent(context, MyWidgetServiceAPI23.class);
      } else {
	 updateIntent = new Intent(context, MyWidgetService.class);
      }
      // Starts the chosen service directly, with no extras copied from the incoming intent.
      context.startService(updateIntent);
   }

}
