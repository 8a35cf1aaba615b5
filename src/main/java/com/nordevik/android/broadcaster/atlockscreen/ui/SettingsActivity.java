/*
 * Preference screen that starts or stops BroadcastService, shows list choices as summaries, copies
 * intent action and extra names to the clipboard, and switches between a light and a dark theme.
 * onCreate applies the stored theme before the superclass builds anything, then loads the
 * preference XML and attaches the listeners. onResume sets the enable switch from
 * BroadcastService.isStarted() and refreshes the poll-interval dialog title from the system lock
 * timeout. The options menu opens managed dialogs through showDialog and onCreateDialog, keyed by
 * two ints. A theme change is saved to default shared preferences and the activity is rebuilt, so
 * setPreferredTheme runs again.
 */
package com.nordevik.android.broadcaster.atlockscreen.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordevik.android.broadcaster.atlockscreen.Constants;
import com.nordevik.android.broadcaster.atlockscreen.R;
import com.nordevik.android.broadcaster.atlockscreen.service.BroadcastService;

public final class SettingsActivity extends PreferenceActivity {
  
  /**
   * Ids passed to showDialog and matched in onCreateDialog, so the two values must stay distinct.
   */
  private final int THEME_DIALOG_INT = 1;
  private final int ABOUT_DIALOG_INT = 2;
  
  @Override protected void onCreate(Bundle savedInstanceState) {
    setPreferredTheme();
    super.onCreate(savedInstanceState);
    
    addPreferencesFromResource(R.xml.preferences);
    
    // Switching on starts the service only when isStarted() reports it is not running; switching
    // off always calls stopService. Returning true lets the new value be stored.
    findPreference(Constants.PREF_ENABLED_BOOLEAN).setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean enabled = (Boolean)newValue;
        if(enabled) {
          if(!BroadcastService.isStarted()) {
            startService(new Intent(preference.getContext(), BroadcastService.class));
          }
        }
        else {
          stopService(new Intent(preference.getContext(), BroadcastService.class));
        }
        return true;
      }
    });
    
    // The summary starts as the current entry's label so it matches the stored value on open;
    // ListPreferenceChangeListener keeps it current afterwards.
    ListPreference listPreferenceInitDelay = (ListPreference)findPreference(Constants.PREF_DISPLAY_OFF_INIT_DELAY);
    listPreferenceInitDelay.setSummary(listPreferenceInitDelay.getEntry());
    listPreferenceInitDelay.setOnPreferenceChangeListener(new ListPreferenceChangeListener());
    
    ListPreference listPreferencePollInterval = (ListPreference)findPreference(Constants.PREF_DISPLAY_OFF_POLL_INTERVAL);
    listPreferencePollInterval.setSummary(listPreferencePollInterval.getEntry());
    listPreferencePollInterval.setOnPreferenceChangeListener(new ListPreferenceChangeListener());
    
    // copy/paste ------------------------------------------------------------------------------ //
    // Intents
    findPreference(Constants.PREF_DISPLAY_ON_AT_LOCKSCREEN).setOnPreferenceClickListener(new CopyPastePreferenceClickListener(Constants.ACTION_DISPLAY_ON_AT_LOCKSCREEN, getString(R.string.intent_action_copied)));
    findPreference(Constants.PREF_DISPLAY_ON_NOT_LOCKED).setOnPreferenceClickListener(new CopyPastePreferenceClickListener(Constants.ACTION_DISPLAY_ON_NOT_LOCKED, getString(R.string.intent_action_copied)));
    findPreference(Constants.PREF_DISPLAY_OFF_AT_LOCKSCREEN).setOnPreferenceClickListener(new CopyPastePreferenceClickListener(Constants.ACTION_DISPLAY_OFF_AT_LOCKSCREEN, getString(R.string.intent_action_copied)));
    // Intent extras
    findPreference(Constants.PREF_IS_KEYGUARD_SECURE).setOnPreferenceClickListener(new CopyPastePreferenceClickListener(Constants.EXTRA_IS_KEYGUARD_SECURE, getString(R.string.intent_extra_copied)));
    // ------------------------------------------------------------------------------ copy/paste //
    
    changePollIntervalDialogTitle();
  }
  
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.settings_menu, menu);
    return true;
  }
  
  @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    // Unknown items go to the superclass, and its result becomes the return value.
    switch(menuItem.getItemId()) {
      case R.id.mnu_theme:
        showDialog(THEME_DIALOG_INT, null);
        break;
      case R.id.mnu_about:
        showDialog(ABOUT_DIALOG_INT, null);
        break;
      default:
        handled = super.onOptionsItemSelected(menuItem);
        break;
    }
    return handled;
  }
  
  /**
   * The framework calls this the first time an id is shown and caches the dialog for later
   * showDialog calls with that id.
   */
  @Override protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog;
    switch(id) {
      case THEME_DIALOG_INT:
        dialog = createThemeDialog();
        break;
      case ABOUT_DIALOG_INT:
        dialog = createAboutDialog();
        break;
      default:
        dialog = super.onCreateDialog(id, args);
        break;
    }
    
    return dialog;
  }
  
  private Dialog createAboutDialog() {
    // If the package lookup throws, version stays empty and the name appears without a suffix; the
    // leading space separates the name from the version.
    String version = "";
    try {
      version = " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch(Exception e) { }
    
    View view = getLayoutInflater().inflate(R.layout.about, null);
    
    TextView name = (TextView)view.findViewById(R.id.about_name);
    // Appends to the text the layout already gives the view, so "Name" with version 1.2 becomes
    // "Name 1.2".
    name.setText(name.getText() + version);
    
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.dialog_title_about)
        .setView(view)
        .setPositiveButton(android.R.string.ok, null)
        .create();    
    return dialog;
  }
  
  private Dialog createThemeDialog() {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Index 1 is dark and 0 is light, matching the order of the array below; a missing preference
    // counts as dark, and any stored value other than dark selects light.
    final int checkedItem = sharedPreferences.getString(Constants.PREF_THEME, Constants.THEME_VAL_DARK).equals(Constants.THEME_VAL_DARK) ? 1 : 0;
    
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.dialog_title_theme)
      .setSingleChoiceItems(new String[] { getString(R.string.theme_light), getString(R.string.theme_dark) }, checkedItem, new DialogInterface.OnClickListener() {
        @SuppressLint("NewApi")
        @Override public void onClick(DialogInterface dialog, int which) {
          // Tapping the entry that is already selected only dismisses. A new choice is written
          // with commit, which is synchronous, before the rebuild, so setPreferredTheme reads the
          // new value.
          if(which != checkedItem) {
            sharedPreferences.edit().putString(Constants.PREF_THEME, (which == 1 ? Constants.THEME_VAL_DARK : Constants.THEME_VAL_LIGHT)).commit();
            
            // recreate() is available in API 11+
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              recreate();
            }
            else {
              // Without recreate, the activity finishes and restarts itself with the same intent.
              finish();
              startActivity(getIntent());
            }
          }
          dialog.dismiss();
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .create();
    
    return dialog;
  }
  
  /**
   * Sets the theme BEFORE onCreate is called (which is what we need).
   */
  @SuppressLint("InlinedApi")
  private void setPreferredTheme() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Only the exact light value selects light; a missing or unknown value falls through to dark,
    // as in the theme dialog.
    boolean isLightTheme = sharedPreferences.getString(Constants.PREF_THEME, Constants.THEME_VAL_DARK).equals(Constants.THEME_VAL_LIGHT);
    if(isLightTheme) {
      // Light uses Holo light with a dark action bar from Ice Cream Sandwich, Holo light on
      // Honeycomb and plain Light before that; dark uses Holo from Honeycomb and the base theme
      // earlier.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
      }
      else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        setTheme(android.R.style.Theme_Holo_Light);
      }
      else {
        setTheme(android.R.style.Theme_Light);
      }
    }
    else {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        setTheme(android.R.style.Theme_Holo);
      }
      else {
        setTheme(android.R.style.Theme);
      }
    }
  }
  
  @SuppressLint("NewApi")
  @Override protected void onResume() {
    super.onResume();
    // The enabled preference is cast to SwitchPreference from Ice Cream Sandwich on and to
    // CheckBoxPreference before, so the XML must declare the matching type for each level or the
    // cast fails.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      SwitchPreference switchPreference = ((SwitchPreference)findPreference(Constants.PREF_ENABLED_BOOLEAN));
      // Uses the service's running state rather than the stored boolean, so the switch reflects
      // whether the service is actually running.
      switchPreference.setChecked(BroadcastService.isStarted());
    }
    else {
      CheckBoxPreference checkBoxPreference = ((CheckBoxPreference)findPreference(Constants.PREF_ENABLED_BOOLEAN));
      checkBoxPreference.setChecked(BroadcastService.isStarted());
    }
    
    changePollIntervalDialogTitle();
  }
  
  /**
   * Adds the system's lock screen lock timeout to the poll interval dialog title as a hint
   */
  private void changePollIntervalDialogTitle() {
    ListPreference pollInterval = (ListPreference)findPreference(Constants.PREF_DISPLAY_OFF_POLL_INTERVAL);
    // Reads the timeout as text; a missing setting gives null, which fails to parse and leaves the
    // plain title.
    String lockScreenTimeoutMillis = Settings.Secure.getString(getContentResolver(), Constants.SETTINGS_SECURE_LOCK_SCREEN_LOCK_AFTER_TIMEOUT);
    String formatedMillis = millisToSecondsOrMinutesWithUnits(lockScreenTimeoutMillis);
    // Null means the setting is missing or not a whole number.
    if(formatedMillis == null) {
      pollInterval.setDialogTitle(pollInterval.getTitle());
    }
    else {
      // The format string receives the preference title and the formatted timeout.
      pollInterval.setDialogTitle(String.format(getString(R.string.ui_poll_recommendation), pollInterval.getTitle(), formatedMillis));
    }
  }
  
  private String millisToSecondsOrMinutesWithUnits(String millis) {
    String units = null;
    int millisInt;
    
    try {
      // parseInt throws on null or non-numeric text, and any exception returns null.
      millisInt = Integer.parseInt(millis);
    }
    catch(Exception e) {
      return units;
    }
    
    // Picks the largest whole unit: 300000 gives 5 minutes; 90000 is not a multiple of 60000 but
    // is of 1000, so it gives 90 seconds; 1500 gives 1500 milliseconds. Zero and negative values
    // fail both checks and end up as milliseconds.
    if(millisInt >= (60 * 1000) && millisInt % (60 * 1000) == 0) {
      int minutesInt = millisInt / (60 * 1000);
      // getQuantityString picks the plural form for the count and also substitutes the count into
      // the text.
      units = getResources().getQuantityString(R.plurals.x_minutes, minutesInt, minutesInt);
    }
    else if(millisInt >= 1000 && millisInt % 1000 == 0) {
      int secondsInt = millisInt / 1000;
      units = getResources().getQuantityString(R.plurals.x_seconds, secondsInt, secondsInt);
    }
    else {
      units = getResources().getQuantityString(R.plurals.x_milliseconds, millisInt, millisInt);
    }
    
    return units;
  }
  
  /**
   * Stores the value through setValue and updates the summary to the chosen entry's label, then
   * returns false so the framework does not store newValue a second time.
   */
  private static final class ListPreferenceChangeListener implements ListPreference.OnPreferenceChangeListener {
    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
      ListPreference listPreference = (ListPreference)preference;
      listPreference.setValue(newValue.toString());
      preference.setSummary(listPreference.getEntry());
      
      return false;
    }
  }
  
  // this is hardcoded to work with values that can be converted to plain text
  private static final class CopyPastePreferenceClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Null arguments become empty strings, so neither the clipboard nor the toast ever receives
     * null.
     */
    private String mClipText;
    private String mToastText;
    
    public CopyPastePreferenceClickListener(String clipText, String toastText) {
      mClipText = clipText == null ? "" : clipText;
      mToastText = toastText == null ? "" : toastText;
    }
    
    @SuppressLint("NewApi") @SuppressWarnings("deprecation") @Override public boolean onPreferenceClick(Preference preference) {
      Context context = preference.getContext();
      
      // Before Honeycomb the older text ClipboardManager takes the string directly; later the
      // content ClipboardManager takes plain-text ClipData, with the clip text used as both label
      // and content.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.setText(mClipText);
      }
      else {
        android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(mClipText, mClipText);
        clipboardManager.setPrimaryClip(clip);
      }
      
      Toast.makeText(context, mToastText, Toast.LENGTH_SHORT).show();
      
      // Returning true marks the click as handled.
      return true;
    }
  }
}
