package com.nordevik.android.broadcaster.atlockscreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The app's start under Robolectric, which plays the Android host: takes the launcher intent from
 * the manifest, runs that activity through its start-up and saves a picture of its window to
 * target/settings-screen.png. Run it alone with: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

  /** Starts the launcher activity the way the system does, from the package's launch intent. */
  public static ActivityController<? extends Activity> start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // This is null when the manifest declares no launcher activity, and the next line then fails
    // with a NullPointerException.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through create, start, post-create, resume and visible, so its
    // window is laid out before it is drawn.
    return Robolectric.buildActivity(activityClass, intent).setup();
  }

  @Test public void launch() throws Exception {
    View window = start().get().getWindow().getDecorView();
    // Width and height come from that layout; createBitmap throws IllegalArgumentException if
    // either is zero.
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    // The path is relative to the working directory, and the target directory must already exist
    // or FileOutputStream throws.
    File file = new File("target/settings-screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Settings screen saved to " + file.getAbsolutePath());
  }
}
