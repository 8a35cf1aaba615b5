/*
 * A foreground service that turns system screen on/off broadcasts into the app's own broadcasts.
 * On screen on it cancels any polling alarm and sends DISPLAY_ON_AT_LOCKSCREEN or
 * DISPLAY_ON_NOT_LOCKED, depending on the keyguard. On screen off, if enabled, it arms a repeating
 * wakeup alarm that DisplayOffPollingReceiver handles until the lockscreen appears. The static
 * started flag is how that receiver learns whether the service is alive. Preferences are read only
 * in onCreate, so changes apply only after the service is recreated.
 */
package com.nordevik.android.broadcaster.atlockscreen.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.nordevik.android.broadcaster.atlockscreen.Constants;
import com.nordevik.android.broadcaster.atlockscreen.R;
import com.nordevik.android.broadcaster.atlockscreen.receiver.DisplayOffPollingReceiver;
import com.nordevik.android.broadcaster.atlockscreen.ui.SettingsActivity;

public final class BroadcastService extends Service {
    
    private BroadcastReceiver mReceiver;
    /**
     * Set in onCreate and cleared at the end of onDestroy; DisplayOffPollingReceiver reads it to
     * cancel alarms that would otherwise keep firing.
     */
    private static boolean sStarted = false;
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;
    private boolean mDisplayOffEnabled;
    private int mDisplayOffInitDelay;
    private int mDisplayOffPollInterval;
    
    public static boolean isStarted() {
        return sStarted;
    }
    
    @Override
    public void onCreate() {
        sStarted = true;
        super.onCreate();
        
        mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, DisplayOffPollingReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // This clears any alarm left by an earlier instance, so polling only begins from a new
        // screen-off event.
        mAlarmManager.cancel(mPendingIntent);
        
        Intent prefsIntent = new Intent(this, SettingsActivity.class);
        // The activity is launched from a notification rather than from an activity context, so it
        // needs FLAG_ACTIVITY_NEW_TASK.
        prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
        Notification notification = new NotificationCompat.Builder(this)
        .setTicker(getString(R.string.notification_ticker))
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.notification_description))
        .setSmallIcon(R.drawable.ic_stat_device_access_secure)
        .setContentIntent(PendingIntent.getActivity(this, 0, prefsIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        .build();
        
        startForeground(Constants.SERVICE_NOTIFICATION_ID, notification);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDisplayOffEnabled = prefs.getBoolean(Constants.PREF_DISPLAY_OFF_ENABLED, Constants.DEFAULT_DISPLAY_OFF_ENABLED);
        // A stored value that is not numeric throws NumberFormatException here and makes onCreate
        // fail.
        mDisplayOffInitDelay = Integer.parseInt(prefs.getString(Constants.PREF_DISPLAY_OFF_INIT_DELAY, Constants.DEFAULT_DISPLAY_OFF_INIT_DELAY));
        mDisplayOffPollInterval = Integer.parseInt(prefs.getString(Constants.PREF_DISPLAY_OFF_POLL_INTERVAL, Constants.DEFAULT_DISPLAY_OFF_POLL_INTERVAL));
        
        mReceiver = new BroadcastReceiver() {
            @SuppressLint("NewApi")
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) { return; }
                
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // Once the display is back on, there is no screen-off lockscreen left to wait
                    // for, so polling stops.
                    mAlarmManager.cancel(mPendingIntent);
                    
                    KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardManager.inKeyguardRestrictedInputMode()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {                            
                            context.sendBroadcast(new Intent(Constants.ACTION_DISPLAY_ON_AT_LOCKSCREEN));
                        } else {
                            context.sendBroadcast(new Intent(Constants.ACTION_DISPLAY_ON_AT_LOCKSCREEN).putExtra(Constants.EXTRA_IS_KEYGUARD_SECURE, keyguardManager.isKeyguardSecure() ? 1 : 0));
                        }
                    } else {
                        context.sendBroadcast(new Intent(Constants.ACTION_DISPLAY_ON_NOT_LOCKED));
                    }
                } else {
                    // The filter only admits SCREEN_OFF besides SCREEN_ON, so this branch is
                    // screen off. For example, at elapsed time 100000 with delay 0 and interval
                    // 5000, ticks fire at 100000, 105000 and so on. The WAKEUP type lets them fire
                    // while the device sleeps, and setRepeating replaces any alarm with the same
                    // PendingIntent.
                    if (mDisplayOffEnabled) {
                        // screen is off: poll until the lockscreen shows up
                        mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mDisplayOffInitDelay, mDisplayOffPollInterval, mPendingIntent);
                    }
                }
            }
        };        
        // Screen on/off broadcasts reach only receivers registered in code, so registration lives
        // here for the service's lifetime.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and rereads preferences.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(mReceiver);
        // The alarm is cancelled with the receiver so no tick arrives after teardown; sStarted is
        // cleared last.
        mAlarmManager.cancel(mPendingIntent);
        
        mReceiver = null;
        mAlarmManager = null;
        mPendingIntent = null;
        sStarted = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so binding returns null.
        return null;
    }

}
