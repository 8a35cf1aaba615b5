/*
 * Central keys, defaults and action strings that the service and receivers read, so any code that
 * writes preferences or listens for the broadcasts must use these exact strings. The delay and
 * interval defaults are strings because BroadcastService reads them with getString and parses them
 * with Integer.parseInt, then uses them as millisecond offsets for AlarmManager.
 */
package com.nordevik.android.broadcaster.atlockscreen;

public final class Constants {
    public static final String PREF_AUTOSTART_BOOLEAN = "pref_autostart";
    public static final String PREF_ENABLED_BOOLEAN = "pref_enabled";
    public static final String PREF_THEME = "pref_theme";
    public static final String PREF_DISPLAY_OFF_ENABLED = "pref_display_off_enabled";
    public static final String PREF_DISPLAY_OFF_INIT_DELAY = "pref_display_off_init_delay";
    public static final String PREF_DISPLAY_OFF_POLL_INTERVAL = "pref_display_off_poll_interval";
    public static final String PREF_DISPLAY_ON_NOT_LOCKED = "pref_display_on_not_locked";
    public static final String PREF_DISPLAY_ON_AT_LOCKSCREEN = "pref_display_on_at_lockscreen";
    public static final String PREF_DISPLAY_OFF_AT_LOCKSCREEN = "pref_display_off_at_lockscreen";
    public static final String PREF_IS_KEYGUARD_SECURE = "pref_is_keyguard_secure";
    
    public static final boolean DEFAULT_AUTOSTART_BOOLEAN = false;
    public static final boolean DEFAULT_DISPLAY_OFF_ENABLED = false;
    /**
     * A delay of "0" makes the first poll fire right at screen off, and "5000" then repeats it
     * every five seconds.
     */
    public static final String DEFAULT_DISPLAY_OFF_INIT_DELAY = "0";
    public static final String DEFAULT_DISPLAY_OFF_POLL_INTERVAL = "5000";
    
    public static final String THEME_VAL_LIGHT = "light";
    public static final String THEME_VAL_DARK = "dark";
    
    public static final int SERVICE_NOTIFICATION_ID = 1;
    
    public static final String ACTION_DISPLAY_ON_NOT_LOCKED = "com.nordevik.android.intent.action.DISPLAY_ON_NOT_LOCKED";
    public static final String ACTION_DISPLAY_ON_AT_LOCKSCREEN = "com.nordevik.android.intent.action.DISPLAY_ON_AT_LOCKSCREEN";
    public static final String ACTION_DISPLAY_OFF_AT_LOCKSCREEN = "com.nordevik.android.intent.action.DISPLAY_OFF_AT_LOCKSCREEN";
    /**
     * The extra carries 1 for a secure keyguard and 0 otherwise, and it is attached only on Jelly
     * Bean and later.
     */
    public static final String EXTRA_IS_KEYGUARD_SECURE = "is_keyguard_secure";
    
    public static final String SETTINGS_SECURE_LOCK_SCREEN_LOCK_AFTER_TIMEOUT = "lock_screen_lock_after_timeout";
}
