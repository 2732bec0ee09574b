/*
 * Starts MainActivity as the launcher would, so tests get the same entry the device uses, and
 * prints a short report of the URL, plugins and window color. launch asks the package manager for
 * the launcher intent, loads the class it names, runs the activity to resumed and idles the main
 * looper so posted work has run.
 */
package com.quavizo.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the device does, under Robolectric, and prints what came up: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /** Launches the activity that the manifest's launcher intent names. */
  static MainActivity launch() throws ClassNotFoundException {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    // The cast to MainActivity below fails if the launcher names another activity.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    MainActivity activity = (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void start() throws Exception {
    MainActivity activity = launch();
    Bridge bridge = activity.getBridge();
    System.out.println("WebView URL: " + bridge.getWebView().getUrl());
    for (String name : new String[] { "CrmPush", "ShellPlugin" }) {
      System.out.println("Plugin " + name + ": " + (bridge.getPlugin(name) != null ? "registered" : "missing"));
    }
    int color = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    // Masking drops the alpha byte, so rgb(243, 244, 246) prints as #F3F4F6.
    System.out.printf("Window background: #%06X%n", color & 0xFFFFFF);
  }
}
