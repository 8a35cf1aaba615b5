/*
 * Drives the settings screen that the launcher intent opens, the way a user would: it taps list
 * entries through the list view, picks dialog items and calls options-menu items through the
 * window's menu panel. Each test seeds preferences or Settings.Secure before starting the screen
 * or before a pause/resume cycle. It then checks stored preferences, summaries, dialog titles, the
 * clipboard, toasts and started or stopped services. Tests that expect the screen to be recreated
 * read controller.get() again after the action, since the controller then holds a new activity.
 */
package com.nordevik.android.broadcaster.atlockscreen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nordevik.android.broadcaster.atlockscreen.Constants;
import com.nordevik.android.broadcaster.atlockscreen.LaunchApp;
import com.nordevik.android.broadcaster.atlockscreen.R;
import com.nordevik.android.broadcaster.atlockscreen.service.BroadcastService;

/**
 * Labels are compared as literal English text such as "5 seconds", so a change to those resource
 * strings fails these tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @SuppressWarnings("unchecked")
  private static ActivityController<PreferenceActivity> start() throws Exception {
    // The unchecked cast holds only while the launcher activity is a PreferenceActivity;
    // launcherIntentOpensSettingsScreenWithStoredDefaults checks that it is SettingsActivity.
    return (ActivityController<PreferenceActivity>) LaunchApp.start();
  }

  /** Taps the entry with this key in the screen's list, as a user's tap does. */
  private static void click(PreferenceActivity activity, String key) {
    // performItemClick needs a list position, so the entry is found by matching the preference
    // object itself against each adapter item.
    ListAdapter adapter = activity.getListView().getAdapter();
    Object preference = activity.findPreference(key);
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) == preference) {
        activity.getListView().performItemClick(null, i, adapter.getItemId(i));
        // Runs the work the tap posted, such as showing a dialog or starting a service, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    // Reached when the key is not listed on the screen, so the test fails with the key named.
    throw new AssertionError("no entry " + key);
  }

  /** Picks an entry of the latest dialog, and lets the dialog close. */
  private static void choose(int item) {
    // Clicks by index in the list of whichever alert dialog was shown last.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Picks an item of the screen's options menu, as the window's menu panel does. */
  private static boolean menu(PreferenceActivity activity, int id) {
    // Returns whether the menu item was handled; the menu tests assert true.
    return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
  }

  private static ListPreference list(PreferenceActivity activity, String key) {
    return (ListPreference) activity.findPreference(key);
  }

  // start ------------------------------------------------------------------------------------- //

  @Test public void launcherIntentOpensSettingsScreenWithStoredDefaults() throws Exception {
    PreferenceActivity activity = start().get();
    assertTrue(activity instanceof SettingsActivity);
    // The first three top-level entries must be these categories, in this order.
    String[] categories = { "Service", "Display off", "Tap to copy" };
    for (int i = 0; i < categories.length; i++) {
      assertEquals(categories[i], activity.getPreferenceScreen().getPreference(i).getTitle().toString());
    }
    for (String key : new String[] { "pref_enabled", "pref_autostart", "pref_display_off_enabled",
        "pref_display_on_at_lockscreen", "pref_display_on_not_locked", "pref_display_off_at_lockscreen",
        "pref_is_keyguard_secure" }) {
      // The key is passed as the message, so a failure names the missing entry.
      assertTrue(key, activity.findPreference(key) != null);
    }
    // With nothing stored, the summaries show the default entries.
    assertEquals("No delay", list(activity, "pref_display_off_init_delay").getSummary());
    assertEquals("5 seconds", list(activity, "pref_display_off_poll_interval").getSummary());
  }

  // service switch ---------------------------------------------------------------------------- //

  @Test public void switchStartsAndStopsTheService() throws Exception {
    PreferenceActivity activity = start().get();
    // The switch starts off, so the first tap turns it on and the second turns it off again.
    click(activity, "pref_enabled");
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BroadcastService.class.getName(), started.getComponent().getClassName());
    assertTrue(prefs.getBoolean("pref_enabled", false));

    click(activity, "pref_enabled");
    assertEquals(BroadcastService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void switchShowsWhetherTheServiceRunsOnResume() throws Exception {
    prefs.edit().putBoolean("pref_enabled", true).commit();
    ActivityController<PreferenceActivity> controller = start();
    SwitchPreference enabled = (SwitchPreference) controller.get().findPreference("pref_enabled");
    // The stored preference says on, but no service runs, so the switch follows the service and
    // not the preference.
    assertFalse(enabled.isChecked());

    // Create alone is enough for the screen to report the service as running after a resume, as
    // the next assertion checks.
    ServiceController<BroadcastService> service = Robolectric.buildService(BroadcastService.class).create();
    try {
      // The pause/resume cycle reruns onResume, which sets the switch again.
      controller.pause().resume();
      assertTrue(enabled.isChecked());
      // already running: switching it on again does not start it twice
      enabled.setChecked(false);
      click(controller.get(), "pref_enabled");
      assertNull(shadowOf(app).getNextStartedService());
    } finally {
      // Destroyed in finally, so the service stops even when an assertion fails.
      service.destroy();
    }
  }

  // delay and poll interval lists ------------------------------------------------------------- //

  @Test public void choosingAListEntryStoresItsValueAndShowsItsLabel() throws Exception {
    // A stored value of "2000" must show as "2 seconds" once the screen starts.
    prefs.edit().putString("pref_display_off_init_delay", "2000").commit();
    PreferenceActivity activity = start().get();
    assertEquals("2 seconds", list(activity, "pref_display_off_init_delay").getSummary());

    click(activity, "pref_display_off_poll_interval");
    // Index 5 of the poll interval entries stores "60000" and shows "1 minute", as the assertions
    // check.
    choose(5);
    assertEquals("60000", prefs.getString("pref_display_off_poll_interval", null));
    assertEquals("1 minute", list(activity, "pref_display_off_poll_interval").getSummary());
  }

  // copy entries ------------------------------------------------------------------------------ //

  @Test public void copyEntriesPutTheBroadcastNamesOnTheClipboard() throws Exception {
    PreferenceActivity activity = start().get();
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    String[][] entries = {
        { "pref_display_on_at_lockscreen", Constants.ACTION_DISPLAY_ON_AT_LOCKSCREEN, "Intent action copied" },
        { "pref_display_on_not_locked", Constants.ACTION_DISPLAY_ON_NOT_LOCKED, "Intent action copied" },
        { "pref_display_off_at_lockscreen", Constants.ACTION_DISPLAY_OFF_AT_LOCKSCREEN, "Intent action copied" },
        { "pref_is_keyguard_secure", Constants.EXTRA_IS_KEYGUARD_SECURE, "Intent extra copied" } };
    for (String[] entry : entries) {
      click(activity, entry[0]);
      // The first clip item holds the action or extra name the entry stands for.
      assertEquals(entry[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
      assertEquals(entry[2], ShadowToast.getTextOfLatestToast());
    }
  }

  // poll interval dialog title ---------------------------------------------------------------- //

  @Test public void pollIntervalDialogTitleNamesTheLockTimeout() throws Exception {
    ActivityController<PreferenceActivity> controller = start();
    ListPreference poll = list(controller.get(), "pref_display_off_poll_interval");
    // Without the lock timeout setting, the title carries no timeout.
    assertEquals("Poll interval", poll.getDialogTitle());

    // Expected labels: 300000 ms reads as 5 minutes; 90000 ms, not a whole number of minutes,
    // reads as 90 seconds; 1500 ms, not a whole number of seconds, stays in milliseconds.
    String[][] cases = { { "300000", "5 minutes" }, { "90000", "90 seconds" }, { "1500", "1500 milliseconds" } };
    for (String[] c : cases) {
      Settings.Secure.putString(app.getContentResolver(), Constants.SETTINGS_SECURE_LOCK_SCREEN_LOCK_AFTER_TIMEOUT, c[0]);
      // The title is set again only when the screen resumes.
      controller.pause().resume();
      assertEquals("Poll interval (the screen locks after " + c[1] + ")", poll.getDialogTitle());
    }
    // A value that is not a number gives the plain title again.
    Settings.Secure.putString(app.getContentResolver(), Constants.SETTINGS_SECURE_LOCK_SCREEN_LOCK_AFTER_TIMEOUT, "never");
    controller.pause().resume();
    assertEquals("Poll interval", poll.getDialogTitle());
  }

  // menu -------------------------------------------------------------------------------------- //

  @Test public void themeMenuSwitchesToTheOtherThemeAndRecreatesTheScreen() throws Exception {
    ActivityController<PreferenceActivity> controller = start();
    PreferenceActivity dark = controller.get();
    // With no pref_theme stored, the screen uses the dark Holo theme.
    assertEquals(android.R.style.Theme_Holo, dark.getThemeResId());

    assertTrue(menu(dark, R.id.mnu_theme));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Choose a theme", shadowOf(dialog).getTitle());
    // The current dark theme is item 1, so item 0 is light, as the stored value below shows.
    assertEquals(1, dialog.getListView().getCheckedItemPosition());
    choose(0);

    assertEquals("light", prefs.getString("pref_theme", null));
    // Choosing the other theme recreates the activity, so the controller now holds a new instance.
    assertNotSame(dark, controller.get());
    assertEquals(android.R.style.Theme_Holo_Light_DarkActionBar, controller.get().getThemeResId());
  }

  @Test public void choosingTheCurrentThemeOnlyClosesTheDialog() throws Exception {
    ActivityController<PreferenceActivity> controller = start();
    PreferenceActivity dark = controller.get();
    menu(dark, R.id.mnu_theme);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    choose(1);

    // Picking the current theme closes the dialog, stores nothing and keeps the same activity.
    assertFalse(dialog.isShowing());
    assertFalse(prefs.contains("pref_theme"));
    assertSame(dark, controller.get());
  }

  @Test public void aboutMenuShowsNameVersionAndLink() throws Exception {
    PreferenceActivity activity = start().get();
    assertTrue(menu(activity, R.id.mnu_about));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("About", shadowOf(dialog).getTitle());
    // The name line carries the version after the app name.
    assertEquals("Screen Event Broadcaster 1.0", ((TextView) dialog.findViewById(R.id.about_name)).getText().toString());
    TextView url = (TextView) dialog.findViewById(R.id.about_url);
    // The first URL span of the link text must be the about_url resource.
    assertEquals(app.getString(R.string.about_url), url.getUrls()[0].getURL());
  }
}
