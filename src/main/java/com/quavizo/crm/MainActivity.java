/*
 * Hosts the Capacitor web app and adjusts its shell. It registers the two native plugins before
 * the bridge is built and paints the window and WebView in a day or night color. It swaps in a
 * WebView client that replaces failed main-frame loads with a local offline page, hands downloads
 * to an external viewer, and routes the back button through the page's own handler. onNewIntent
 * keeps the newest intent, so PushNotificationsPlugin.consumeTap can read a notification tap's
 * extras, and then signals the page with a DOM event.
 */
package com.quavizo.crm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
  private static final String APP_URL = "https://app.orbit-crm.example";
  /**
   * Set while a back-press script is pending in the page and cleared in its callback. Presses that
   * arrive in between are dropped.
   */
  private boolean backInFlight = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    SplashScreen.installSplashScreen(this);
    // Plugins must be registered before super.onCreate, which builds the bridge and its plugin
    // list.
    registerPlugin(ShellPlugin.class);
    registerPlugin(PushNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
    Bridge bridge = getBridge();
    // Without a bridge there is no WebView to configure, so the rest of the setup is skipped.
    if (bridge == null) return;
    int shellColor = resolveShellBackgroundColor();
    getWindow().setBackgroundDrawable(new ColorDrawable(shellColor));
    bridge.getWebView().setBackgroundColor(shellColor);
    // Wrap the bridge client to keep normal navigation but show a local
    // offline screen on network loss.
    bridge.setWebViewClient(new QuavizoWebViewClient(bridge));
    // Downloads are handed to the system browser when they are HTTP(S) URLs.
    bridge.getWebView().setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                  String mimeType, long contentLength) {
        openExternalHttpUrl(url);
      }
    });

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        Bridge currentBridge = getBridge();
        WebView wv = currentBridge != null ? currentBridge.getWebView() : null;

        // Prevent double-fire during in-flight evaluateJavascript.
        if (backInFlight) return;

        // With no WebView to ask, the task goes to the background instead of the activity
        // finishing.
        if (wv == null) {
          moveTaskToBack(true);
          return;
        }

        // If keyboard is visible, just hide it and consume the first back press.
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(wv);
        if (rootInsets != null
            && rootInsets.isVisible(WindowInsetsCompat.Type.ime())) {
          WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(getWindow(), wv);
          controller.hide(WindowInsetsCompat.Type.ime());
          return;
        }

        // The script returns crmHandleNativeBack()'s result when that function exists. Otherwise
        // it returns true while the document is still loading, and it also returns true on any
        // thrown error. The result arrives as JSON text, so only the exact string "false" sends
        // the task to the background. For example, a returned Promise serializes to "{}" and
        // counts as handled.
        backInFlight = true;
        String js = "(function(){try{"
          + "return typeof window.crmHandleNativeBack==='function'?window.crmHandleNativeBack():document.readyState!=='complete'"
          + "}catch(e){return true}})()";
        wv.evaluateJavascript(js, result -> {
          backInFlight = false;
          // The callback runs later; if the activity is closing by then, it does nothing more.
          if (isFinishing()) return;
          if ("false".equals(result)) {
            moveTaskToBack(true);
          }
        });
      }
    });
  }

  /**
   * Only UI_MODE_NIGHT_YES gives the dark slate color; "no" and "undefined" both give the light
   * gray.
   */
  private int resolveShellBackgroundColor() {
    int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return nightMode == Configuration.UI_MODE_NIGHT_YES
      ? Color.rgb(15, 23, 42)
      : Color.rgb(243, 244, 246);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newer intent, which consumeTap reads. Without it, a
    // tap on a running app would leave the old intent's extras in view.
    setIntent(intent);
    // Tell the web side that a notification tap brought the app to the foreground.
    if (getBridge() != null && intent.hasExtra("crm_push_id")) {
      getBridge().getWebView().evaluateJavascript(
        "document.dispatchEvent(new Event('crm:native-foreground'))",
        null);
    }
  }

  /**
   * Only http and https URLs are opened. A null value becomes an empty URI whose scheme is null,
   * so it is ignored. The new-task flag starts the viewer outside this activity's task.
   */
  private void openExternalHttpUrl(String value) {
    try {
      Uri uri = Uri.parse(value == null ? "" : value);
      String scheme = uri.getScheme();
      if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return;
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (ActivityNotFoundException | IllegalArgumentException ignored) {
      // No compatible browser is available.
    }
  }

  /**
   * offlineShown is reset at each page start, so only the first fatal main-frame error of a load
   * shows the offline page.
   */
  private static final class QuavizoWebViewClient extends BridgeWebViewClient {
    private boolean offlineShown = false;

    QuavizoWebViewClient(Bridge bridge) {
      super(bridge);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      offlineShown = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      if (request == null || !request.isForMainFrame() || offlineShown) return;
      // Only timeout, connect, host-lookup and unknown errors count. Other codes, such as
      // ERROR_BAD_URL, leave the failed page as it is.
      if (error == null || !isFatal(error.getErrorCode())) return;

      offlineShown = true;
      showOffline(view);
    }

    private void showOffline(WebView view) {
      String html = "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\">"
        + "<title>Orbit CRM</title><style>"
        + "*{box-sizing:border-box;margin:0;padding:0}body{background:#f6f7fb;color:#111827;display:flex;align-items:center;justify-content:center;min-height:100vh;padding:20px;text-align:center;font-family:'Segoe UI',Roboto,sans-serif}"
        + ".wrap{max-width:380px}.ico{font-size:64px;margin-bottom:16px}h1{font-size:22px;font-weight:800;margin-bottom:8px}"
        + "p{font-size:14px;color:#6b7280;line-height:1.5;margin-bottom:24px}"
        + "button{display:inline-block;padding:12px 32px;border-radius:12px;border:none;background:#2563eb;color:#fff;font-size:15px;font-weight:600;cursor:pointer}"
        + "button:active{transform:scale(.97)}@media(prefers-color-scheme:dark){body{background:#0f1419;color:#e8ecf2}p{color:#8899aa}}"
        + "</style></head><body><div class=\"wrap\">"
        + "<div class=\"ico\">&#128225;</div>"
        + "<h1>Нет подключения к интернету</h1>"
        + "<p>Проверьте подключение к сети и попробуйте снова. Данные будут доступны при восстановлении связи.</p>"
        + "<button onclick=\"window.location.href='" + APP_URL + "'\">&#128260; Попробовать снова</button>"
        + "</div></body></html>";
      // Using APP_URL as the base URL gives the offline page the app's origin. The retry button
      // navigates to APP_URL, which fires onPageStarted and clears offlineShown.
      view.loadDataWithBaseURL(
        APP_URL, html, "text/html", "UTF-8", null);
    }

    private boolean isFatal(int errorCode) {
      return errorCode == WebViewClient.ERROR_TIMEOUT
          || errorCode == WebViewClient.ERROR_CONNECT
          || errorCode == WebViewClient.ERROR_HOST_LOOKUP
          || errorCode == WebViewClient.ERROR_UNKNOWN;
    }
  }
}
