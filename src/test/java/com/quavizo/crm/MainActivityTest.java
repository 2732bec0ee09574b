/*
 * Launches MainActivity through Start.launch and drives its WebView through Robolectric's shadow:
 * the WebViewClient's error and page-start callbacks, the download listener, and the back
 * dispatcher with its JavaScript round trip. Each test checks the visible result: the loaded URL,
 * the registered plugins, the shell color of window and WebView, the offline page, the started
 * intent and whether the task moved back.
 */
package com.quavizo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Checks the launch state shared by both color tests: the CRM address is loaded, both plugins
   * are registered by name, and the decor background, read as a ColorDrawable, and the WebView
   * background both equal the expected color.
   */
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
    // The night qualifier switches resources to the dark variant, rgb(15, 23, 42) instead of
    // rgb(243, 244, 246).
    assertShellColor(Color.rgb(15, 23, 42));
  }

  private static void fail(WebView webView, boolean mainFrame, int code) {
    // A dynamic proxy stands in for the request: getUrl answers the CRM address and every other
    // method answers mainFrame, which is what isForMainFrame reads.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] { WebResourceRequest.class },
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://app.orbit-crm.example") : mainFrame);
    // The error goes to the client the activity installed, with an empty description, so only the
    // code and the frame decide the outcome.
    shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
      @Override
      public int getErrorCode() {
        return code;
      }

      @Override
      public CharSequence getDescription() {
        return "";
      }
    });
  }

  @Test
  public void connectionLossShowsTheOfflinePageOncePerPageLoad() throws Exception {
    WebView webView = Start.launch().getBridge().getWebView();
    // A host lookup failure on the main frame loads the offline page with the CRM address as base
    // URL and a script that navigates back to that address.
    fail(webView, true, WebViewClient.ERROR_HOST_LOOKUP);
    ShadowWebView.LoadDataWithBaseURL offline = shadowOf(webView).getLastLoadDataWithBaseURL();
    assertEquals("https://app.orbit-crm.example", offline.baseUrl);
    assertTrue(offline.data.contains("window.location.href='https://app.orbit-crm.example'"));
    // A second connection error before a new page starts must not load the page again, so the
    // shadow still holds the same object.
    fail(webView, true, WebViewClient.ERROR_CONNECT);
    assertSame(offline, shadowOf(webView).getLastLoadDataWithBaseURL());
    // Starting a new page load lets the offline page be shown once more.
    shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://app.orbit-crm.example", null);
    // A sub-frame timeout and a main-frame SSL handshake failure both leave the offline page
    // untouched; the unknown error on the main frame then loads a fresh one.
    fail(webView, false, WebViewClient.ERROR_TIMEOUT);
    fail(webView, true, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE);
    assertSame(offline, shadowOf(webView).getLastLoadDataWithBaseURL());
    fail(webView, true, WebViewClient.ERROR_UNKNOWN);
    assertNotSame(offline, shadowOf(webView).getLastLoadDataWithBaseURL());
  }

  @Test
  public void httpDownloadsOpenInTheBrowserAndOtherSchemesAreDropped() throws Exception {
    MainActivity activity = Start.launch();
    // A mailto address starts nothing; the https address that follows starts an ACTION_VIEW intent
    // in a new task.
    shadowOf(activity.getBridge().getWebView()).getDownloadListener()
      .onDownloadStart("mailto:office@orbit-crm.example", "", "", "", 0);
    assertNull(shadowOf(activity).getNextStartedActivity());
    shadowOf(activity.getBridge().getWebView()).getDownloadListener()
      .onDownloadStart("https://app.orbit-crm.example/act.pdf", "", "", "application/pdf", 10);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://app.orbit-crm.example/act.pdf", view.getDataString());
    assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void backAsksThePageOnceAndOnlyFalseMovesTheTaskBack() throws Exception {
    MainActivity activity = Start.launch();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // The first press asks the page through crmHandleNativeBack and waits for its answer.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(webView.getLastEvaluatedJavascript().contains("window.crmHandleNativeBack()"));
    ValueCallback<String> pending = webView.getLastEvaluatedJavascriptCallback();
    // A press while the answer is pending sends no second query, so the stored callback stays the
    // same.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertSame(pending, webView.getLastEvaluatedJavascriptCallback());
    pending.onReceiveValue("true");
    activity.getOnBackPressedDispatcher().onBackPressed();
    // A null answer, like "true", keeps the task in front; only the string "false" moves it back.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.getOnBackPressedDispatcher().onBackPressed();
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }
}
