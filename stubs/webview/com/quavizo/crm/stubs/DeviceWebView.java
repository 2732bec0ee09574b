// Stand-in for the device's WebView under Robolectric, whose own shadow has no WebView provider.
// It says only what a current device WebView has: an installed WebView package, a service worker
// controller that takes the client, and support for WebMessageListener. Set for every run in
// src/test/resources/robolectric.properties.
package com.quavizo.crm.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class DeviceWebView {
  private DeviceWebView() {
  }

  @Implements(WebView.class)
  public static class InstalledWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
      PackageInfo info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = "140.0.7339.207";
      return info;
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {
        // No page is loaded here, so no service worker ever asks the client.
      }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
      return CONTROLLER;
    }
  }

  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static class Features {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }
}
