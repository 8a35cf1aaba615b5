package com.nordevik.android.broadcaster.atlockscreen;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.app.Activity;
import android.os.Bundle;

/**
 * Host fix, not app code: Robolectric's own Activity shadow builds managed dialogs through the
 * one-argument onCreateDialog(int) only, while Android calls onCreateDialog(int, Bundle), which is
 * the one SettingsActivity overrides. This shadow lets Android's own showDialog run instead.
 * robolectric.properties installs it for every run under Robolectric.
 */
@Implements(Activity.class)
public class ManagedDialogShadowActivity extends ShadowActivity {

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    // With @Direct the call reaches the real Activity.showDialog, which then calls
    // onCreateDialog(int, Bundle).
    return reflector(AndroidActivity.class, realActivity).showDialog(id, args);
  }

  @ForType(Activity.class)
  interface AndroidActivity {
    @Direct
    boolean showDialog(int id, Bundle args);
  }
}
