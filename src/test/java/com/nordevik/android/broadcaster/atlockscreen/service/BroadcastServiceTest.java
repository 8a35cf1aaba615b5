/*
 * Exercises the broadcast service, the display-off polling receiver and the boot receiver under
 * Robolectric, reaching them only through the shadowed system: broadcasts sent to the application,
 * a shadowed keyguard and a shadowed alarm manager. Each test first writes preferences, then
 * starts the service, then sends screen broadcasts or fires the queued alarm. It then reads the
 * outcome from the list of intents the application has sent and from the next scheduled alarm. The
 * @After hook destroys whatever service the field still holds, so tests that destroy the service
 * themselves set the field to null.
 */
package com.nordevik.android.broadcaster.atlockscreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowKeyguardManager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.nordevik.android.broadcaster.atlockscreen.Constants;
import com.nordevik.android.broadcaster.atlockscreen.R;
import com.nordevik.android.broadcaster.atlockscreen.receiver.DisplayOffPollingReceiver;
import com.nordevik.android.broadcaster.atlockscreen.ui.SettingsActivity;

/** The service, its polling receiver and the boot receiver, as the manifest and the service join them. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastServiceTest {

  /**
   * JUnit builds a new instance for each test, so these fields always belong to the application of
   * the current Robolectric run.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  /**
   * The shadow exposes scheduled alarms and can fire them; the plain manager is kept for setting
   * an alarm directly in pollingTickWithoutServiceCancelsItsAlarm.
   */
  private final ShadowAlarmManager alarms = shadowOf(alarmManager);
  /**
   * The shadow lets tests put the keyguard into the locked, secure or insecure state that the code
   * under test then reads.
   */
  private final ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
  private ServiceController<BroadcastService> service;

  @After public void stopService() {
    if (service != null) { service.destroy(); }
  }

  private void startService() {
    // Runs onCreate and then onStartCommand with flags 0 and start id 1, as a startService call
    // would, and keeps the controller so the @After hook can destroy it.
    service = Robolectric.buildService(BroadcastService.class).create().startCommand(0, 1);
  }

  /** Starts the service with display-off on and turns the screen off, which sets the polling alarm. */
  private void startPollingAfterScreenOff() {
    // commit writes synchronously, so the flag is stored before the service reads it at start.
    prefs.edit().putBoolean(Constants.PREF_DISPLAY_OFF_ENABLED, true).commit();
    startService();
    // Screen-off sets the alarm only when display-off is enabled, as
    // screenOffWithDisplayOffDisabledSetsNoAlarm checks.
    broadcast(Intent.ACTION_SCREEN_OFF);
  }

  /** Sends a broadcast as the system does and lets the receivers run. */
  private void broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    // Receivers run from the main looper's queue, so without idle the assertions would run before
    // any receiver has handled the intent.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent lastBroadcast() {
    // The list also holds the test's own screen broadcasts, so the last entry is the service's
    // reply only because the service broadcasts after the test's send; an empty list throws.
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  private boolean sent(String action) {
    // Matches an intent sent at any point in the test, not only the latest.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) { return true; }
    }
    return false;
  }

  private void lock(boolean secure) {
    // Restricted input mode is how the shadow shows the keyguard as up; the secure flag decides
    // whether the expected extra is 1 or 0.
    keyguard.setinRestrictedInputMode(true);
    keyguard.setIsKeyguardSecure(secure);
  }

  private void fireAlarm() {
    // Fires only the earliest alarm; peek returns null when none is queued, so callers must have
    // set one first.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
  }

  // BroadcastService -------------------------------------------------------------------------- //

  @Test public void runsInTheForegroundUntilDestroyed() {
    prefs.edit().putBoolean(Constants.PREF_DISPLAY_OFF_ENABLED, true).commit();
    startService();
    assertTrue(BroadcastService.isStarted());
    // The notification the service passed when it went into the foreground.
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(app.getString(R.string.notification_ticker), notification.tickerText.toString());
    assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
    assertEquals(app.getString(R.string.notification_description), shadowOf(notification).getContentText());
    assertEquals(R.drawable.ic_stat_device_access_secure, notification.getSmallIcon().getResId());
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

    // Sets the polling alarm so that destroy has an alarm to cancel.
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertNotNull(alarms.peekNextScheduledAlarm());
    service.destroy();
    // Cleared so the @After hook does not destroy the service a second time.
    service = null;
    assertFalse(BroadcastService.isStarted());
    assertNull(alarms.peekNextScheduledAlarm());
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
  }

  @Test public void screenOnAtLockscreenSaysWhetherTheKeyguardIsSecure() {
    startPollingAfterScreenOff();
    lock(true);
    broadcast(Intent.ACTION_SCREEN_ON);
    assertEquals(Constants.ACTION_DISPLAY_ON_AT_LOCKSCREEN, lastBroadcast().getAction());
    // The default of -1 tells a missing extra apart from 0.
    assertEquals(1, lastBroadcast().getIntExtra(Constants.EXTRA_IS_KEYGUARD_SECURE, -1));
    // Screen-on clears the alarm that screen-off set.
    assertNull(alarms.peekNextScheduledAlarm());

    lock(false);
    broadcast(Intent.ACTION_SCREEN_ON);
    // Same running service; with an insecure keyguard the extra is 0.
    assertEquals(0, lastBroadcast().getIntExtra(Constants.EXTRA_IS_KEYGUARD_SECURE, -1));
  }

  @Test public void screenOnWithoutKeyguardSaysNotLocked() {
    startService();
    // lock() was never called, so the keyguard is not up.
    broadcast(Intent.ACTION_SCREEN_ON);
    assertEquals(Constants.ACTION_DISPLAY_ON_NOT_LOCKED, lastBroadcast().getAction());
  }

  @Test public void screenOffPollsAfterTheStoredDelayAtTheStoredInterval() {
    // Stored as strings in milliseconds, as the list preferences store them.
    prefs.edit().putBoolean(Constants.PREF_DISPLAY_OFF_ENABLED, true)
        .putString(Constants.PREF_DISPLAY_OFF_INIT_DELAY, "2000")
        .putString(Constants.PREF_DISPLAY_OFF_POLL_INTERVAL, "10000").commit();
    startService();
    broadcast(Intent.ACTION_SCREEN_OFF);
    ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    // The shadowed clock does not move during the test, so if elapsedRealtime is 100 here the
    // trigger is 2100, the same value the service computed.
    assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());
    // Repeats every 10000 ms after that first trigger.
    assertEquals(10000, alarm.getIntervalMs());
    assertEquals(DisplayOffPollingReceiver.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
  }

  @Test public void screenOffWithDisplayOffDisabledSetsNoAlarm() {
    startService();
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertNull(alarms.peekNextScheduledAlarm());
  }

  // DisplayOffPollingReceiver ----------------------------------------------------------------- //

  @Test public void pollingTickAtLockscreenBroadcastsAndStops() {
    startPollingAfterScreenOff();
    lock(true);
    // The alarm delivers to DisplayOffPollingReceiver, which finds the secure keyguard up.
    fireAlarm();
    assertEquals(Constants.ACTION_DISPLAY_OFF_AT_LOCKSCREEN, lastBroadcast().getAction());
    assertEquals(1, lastBroadcast().getIntExtra(Constants.EXTRA_IS_KEYGUARD_SECURE, -1));
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test public void pollingTickBeforeLockscreenKeepsPolling() {
    startPollingAfterScreenOff();
    // Without lock() the keyguard is not up, so the tick neither broadcasts nor cancels.
    fireAlarm();
    assertFalse(sent(Constants.ACTION_DISPLAY_OFF_AT_LOCKSCREEN));
    assertNotNull(alarms.peekNextScheduledAlarm());
  }

  @Test public void pollingTickWithoutServiceCancelsItsAlarm() {
    // an alarm left behind by a service that no longer runs
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 5000, PendingIntent.getBroadcast(app, 0,
        new Intent(app, DisplayOffPollingReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
    lock(true);
    fireAlarm();
    assertFalse(sent(Constants.ACTION_DISPLAY_OFF_AT_LOCKSCREEN));
    // With no service running the receiver cancels the alarm instead of broadcasting.
    assertNull(alarms.peekNextScheduledAlarm());
  }

  // BootupReceiver ---------------------------------------------------------------------------- //

  @Test public void bootStartsTheServiceOnlyWithAutostart() {
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    // With no autostart preference stored, boot starts nothing.
    assertNull(shadowOf(app).getNextStartedService());

    prefs.edit().putBoolean(Constants.PREF_AUTOSTART_BOOLEAN, true).commit();
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    assertEquals(BroadcastService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
