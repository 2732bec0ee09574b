package com.quavizo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static void assertShellColor(int expected) throws Exception {
    MainActivity activity = Start.launch();
    Bridge bridge = activity.getBridge();
    WebView webView = bridge.getWebView();
    assertEquals("https://app.orbit-crm.example", webView.getUrl());
    assertNotNull(bridge.getPlugin("CrmPush"));
    assertNotNull(bridge.getPlugin("ShellPlugin"));
    assertEquals(expected, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(expected, shadowOf(webView).getBackgroundColor());
  }

  @Test
  public void startLoadsTheCrmWithBothPluginsOnTheLightShellColor() throws Exception {
    assertShellColor(Color.rgb(243, 244, 246));
  }

  @Test
  @Config(qualifiers = "night")
  public void startInNightModeUsesTheDarkShellColor() throws Exception {
    assertShellColor(Color.rgb(15, 23, 42));
  }
}
