/*
 * Starts BroadcastService when a broadcast arrives, but only if the autostart preference is true;
 * otherwise it does nothing.
 */
package com.nordevik.android.broadcaster.atlockscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nordevik.android.broadcaster.atlockscreen.Constants;
import com.nordevik.android.broadcaster.atlockscreen.service.BroadcastService;

public class BootupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Sticky broadcasts replayed at registration are ignored, so only a fresh event can start
        // the service.
        if (isInitialStickyBroadcast()) { return; }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference falls back to false, so the service is never autostarted until the
        // user turns it on.
        boolean autostart = prefs.getBoolean(Constants.PREF_AUTOSTART_BOOLEAN, Constants.DEFAULT_AUTOSTART_BOOLEAN);
        if (autostart) {
            context.startService(new Intent(context, BroadcastService.class));
        }
    }

}
