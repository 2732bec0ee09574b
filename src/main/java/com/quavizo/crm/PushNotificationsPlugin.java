/*
 * Exposes the CrmPush plugin to the web page for notification permission, push token registration,
 * clearing and tap handling. Each plugin method moves to the UI thread and first runs trustedPage.
 * That check rejects the call unless the WebView's current URL is the app's https host at its root
 * or index path and the bridge uses the web message listener rather than the legacy bridge.
 * registration gets installation ids and a binding from PushState.prepare, then fetches the token.
 * It resolves with all of these only if that binding is still current.
 */
package com.quavizo.crm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * CRM-specific notification registration. Runtime permission and NotificationChannel
 * management are native.
 */
@CapacitorPlugin(
  name = "CrmPush",
  permissions = @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
)
public class PushNotificationsPlugin extends Plugin {
  private boolean trustedPage(PluginCall call) {
    // getUrl may return null. String.valueOf turns that into the text "null", which parses with no
    // scheme and so fails the https check.
    Uri uri = Uri.parse(String.valueOf(getBridge().getWebView().getUrl()));
    String path = uri.getPath();
    boolean trusted = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
      && !getBridge().getConfig().isUsingLegacyBridge()
      && "https".equals(uri.getScheme()) && "app.orbit-crm.example".equals(uri.getHost())
      && (path == null || path.isEmpty() || "/".equals(path) || "/index.php".equals(path));
    if (!trusted) call.reject("Notifications are unavailable on this page");
    return trusted;
  }

  // For example, notifications turned off on Android 13 with the runtime permission never asked
  // give "prompt". Notifications turned on but with the orders channel set to importance NONE give
  // "denied".
  private void resolveStatus(PluginCall call) {
    JSObject result = new JSObject();
    boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    String permission = enabled ? "granted" : "denied";
    if (!enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      PermissionState state = getPermissionState("notifications");
      if (state == PermissionState.PROMPT || state == PermissionState.PROMPT_WITH_RATIONALE) permission = "prompt";
    }
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = getContext().getSystemService(NotificationManager.class)
        .getNotificationChannel(PushState.CHANNEL);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) permission = "denied";
    }
    result.put("permission", permission);
    call.resolve(result);
  }

  @PluginMethod
  public void status(PluginCall call) {
    // WebView methods such as getUrl must run on the UI thread, hence the hop before trustedPage.
    getActivity().runOnUiThread(() -> { if (trustedPage(call)) resolveStatus(call); });
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!trustedPage(call)) return;
      // Creating the channel first means the status check that follows can find it and read its
      // importance.
      PushState.channel(getContext());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
        // The outcome arrives in permissionResult. Below Android 13, or when the permission is
        // already granted, the status is resolved at once.
        requestPermissionForAlias("notifications", call, "permissionResult");
      } else resolveStatus(call);
    });
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    resolveStatus(call);
  }

  @PluginMethod
  public void registration(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!trustedPage(call)) return;
      String identity = call.getString("identity", "");
      // The identity must be 3 to 150 characters drawn from letters, digits and _ . : @ -. A
      // missing identity defaults to "" and is rejected here.
      if (!identity.matches("[A-Za-z0-9_.:@-]{3,150}")) {
        call.reject("Employee session required");
        return;
      }
      if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
        call.reject("Notifications are not permitted");
        return;
      }
      final JSObject ids;
      try {
        // prepare commits to SharedPreferences and throws if the commit fails; any exception
        // becomes a generic rejection.
        ids = PushState.prepare(getContext(), identity);
      } catch (Exception exception) {
        call.reject("Cannot prepare notification registration");
        return;
      }
      PushState.channel(getContext());
      // Make sure FCM auto-init is on before requesting the token.
      FirebaseMessaging.getInstance().setAutoInitEnabled(true);
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        // Do not expose Firebase SDK/backend exception details to the employee.
        if (!task.isSuccessful()) {
          call.reject("Не удалось подключить уведомления. Проверьте интернет и сервисы Google Play.");
          return;
        }
        // Clearing state while Firebase runs must win over an older continuation.
        if (!PushState.matches(getContext(), ids.optString("binding"))) {
          call.reject("Employee session changed");
          return;
        }
        // The resolved object carries installationId, installationSecret, binding and token.
        ids.put("token", task.getResult());
        call.resolve(ids);
      });
    });
  }

  @PluginMethod
  public void clearRegistration(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!trustedPage(call)) return;
      try {
        // Resolves with the installation id and the binding that was stored before clearing; each
        // is an empty string when nothing was stored.
        call.resolve(PushState.clear(getContext()));
      } catch (Exception exception) {
        call.reject("Cannot clear notification registration");
      }
    });
  }

  @PluginMethod
  public void consumeTap(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!trustedPage(call)) return;
      Intent intent = getActivity().getIntent();
      JSObject result = new JSObject();
      // matches is false for a null extra. An intent not opened from a notification, or one whose
      // binding has since been replaced, therefore resolves with an empty object.
      if (intent != null && PushState.matches(getContext(), intent.getStringExtra("crm_push_binding"))) {
        result.put("notificationId", intent.getStringExtra("crm_push_id"));
        // Consume only the binding-scoped tap marker.
        intent.removeExtra("crm_push_binding");
        intent.removeExtra("crm_push_id");
      }
      call.resolve(result);
    });
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (!trustedPage(call)) return;
      // Android 8 and later open the app's notification settings screen; older versions open the
      // general app details page through a package: URI.
      Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getContext().getPackageName()));
      getActivity().startActivity(intent);
      call.resolve();
    });
  }
}
