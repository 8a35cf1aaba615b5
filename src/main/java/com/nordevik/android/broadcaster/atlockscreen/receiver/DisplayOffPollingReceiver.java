/*
 * Handles each tick of the repeating alarm that BroadcastService arms at screen off. It checks
 * whether the keyguard is showing yet, and once it is, it cancels the alarm and broadcasts
 * DISPLAY_OFF_AT_LOCKSCREEN. If the service is no longer started, it cancels the alarm instead, so
 * polling cannot outlive the service.
 */
package com.nordevik.android.broadcaster.atlockscreen.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nordevik.android.broadcaster.atlockscreen.Constants;
import com.nordevik.android.broadcaster.atlockscreen.service.BroadcastService;

public class DisplayOffPollingReceiver extends BroadcastReceiver {

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) { return; }

        // This rebuilds a PendingIntent matching the service's (same request code 0 and target
        // component), which AlarmManager.cancel needs in order to find and remove the alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, DisplayOffPollingReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (!BroadcastService.isStarted()) {
            mgr.cancel(pi);
        } else {
            KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            // If the keyguard is not showing yet, the alarm stays armed so the next tick checks
            // again.
            if (!keyguardManager.inKeyguardRestrictedInputMode()) { return; }
            
            // lockscreen is showing, so polling can stop
            mgr.cancel(pi);
            
            // isKeyguardSecure needs API 16, so older devices get the broadcast without the extra;
            // the SuppressLint covers this guarded call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                context.sendBroadcast(new Intent(Constants.ACTION_DISPLAY_OFF_AT_LOCKSCREEN));
            } else {
                context.sendBroadcast(new Intent(Constants.ACTION_DISPLAY_OFF_AT_LOCKSCREEN).putExtra(Constants.EXTRA_IS_KEYGUARD_SECURE, keyguardManager.isKeyguardSecure() ? 1 : 0));
            }
        }
    }

}
