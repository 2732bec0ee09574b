package com.quavizo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsPluginTest {
  private MainActivity activity;
  private WebView webView;
  private NotificationManager notifications;
  /**
   * Raised before each post so every call carries its own callback id.
   */
  private int callbackId = 0;

  @Before
  public void launch() throws Exception {
    activity = Start.launch();
    webView = activity.getBridge().getWebView();
    notifications = activity.getSystemService(NotificationManager.class);
  }

  @After
  public void online() {
    // setOffline is static, so a test that left it on would make later registrations fail.
    FirebaseMessaging.setOffline(false);
  }

  /** Posts a CrmPush call to the bridge as the page's JavaScript does. */
  private void post(String method, String options) {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"CrmPush\",\"methodName\":\"" + method
        + "\",\"options\":" + options + ",\"type\":\"message\"}");
  }

  /** Lets the plugin thread and the main looper run. */
  private void settle() throws Exception {
    // The latch task is queued behind plugin work already on the bridge thread, so its countdown
    // means that work is done; idling the main looper then runs what it posted there, such as the
    // evaluated reply.
    CountDownLatch done = new CountDownLatch(1);
    activity.getBridge().execute(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Returns the last answer that the bridge sent to the page. */
  private JSONObject answer() throws Exception {
    settle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // The reply is evaluated as a call whose single argument is the JSON, so the text between the
    // first '(' and the last ')' is that object.
    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  private JSONObject call(String method, String options) throws Exception {
    post(method, options);
    return answer();
  }

  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  private String permission() throws Exception {
    return call("status", "{}").getJSONObject("data").getString("permission");
  }

  private void showNotification() {
    // Posts a notification on the push channel so a test can check that a new identity or clearing
    // removes it.
    notifications.notify("old", 0, new Notification.Builder(activity, PushState.CHANNEL).build());
  }

  @Test
  public void statusReadsPermissionNotificationsAndChannel() throws Exception {
    // Expected answers: "granted" at launch; "prompt" with notifications off and no grant;
    // "denied" once the permission is granted while notifications stay off, and also when the
    // channel's importance is NONE.
    assertEquals("granted", permission());
    shadowOf(notifications).setNotificationsEnabled(false);
    assertEquals("prompt", permission());
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("denied", permission());
    shadowOf(notifications).setNotificationsEnabled(true);
    notifications.createNotificationChannel(
      new NotificationChannel(PushState.CHANNEL, "Orders", NotificationManager.IMPORTANCE_NONE));
    assertEquals("denied", permission());
  }

  @Test
  public void requestPermissionCreatesTheChannelAndAnswersOnceGranted() throws Exception {
    // requestPermission is posted without answer() because no reply comes until the permission
    // result arrives; settle only lets the plugin create the channel and start the request.
    post("requestPermission", "{}");
    settle();
    assertEquals(PushState.CHANNEL, notifications.getNotificationChannel(PushState.CHANNEL).getId());
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Feeding the result back through the activity lets the held call answer, under its own method
    // name.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
    JSONObject answer = answer();
    assertEquals("requestPermission", answer.getString("methodName"));
    assertEquals("granted", answer.getJSONObject("data").getString("permission"));
  }

  @Test
  public void registrationKeepsTheInstallationAndRebindsANewIdentity() throws Exception {
    JSONObject first = call("registration", "{\"identity\":\"emp-42\"}").getJSONObject("data");
    // The installation secret is 64 lowercase hex characters.
    assertTrue(first.getString("installationSecret").matches("[0-9a-f]{64}"));
    assertFalse(first.getString("token").isEmpty());
    // Registering the same identity again returns the same installation id, secret and binding.
    JSONObject again = call("registration", "{\"identity\":\"emp-42\"}").getJSONObject("data");
    for (String key : new String[] { "installationId", "installationSecret", "binding" }) {
      assertEquals(first.getString(key), again.getString(key));
    }
    showNotification();
    // A new identity keeps the installation but gets a new binding, and notifications shown for
    // the old one are cleared.
    JSONObject other = call("registration", "{\"identity\":\"emp-43\"}").getJSONObject("data");
    assertEquals(first.getString("installationId"), other.getString("installationId"));
    assertEquals(first.getString("installationSecret"), other.getString("installationSecret"));
    assertNotEquals(first.getString("binding"), other.getString("binding"));
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void registrationRejects() throws Exception {
    // An identity as short as "ab" is refused as no session.
    assertEquals("Employee session required", error(call("registration", "{\"identity\":\"ab\"}")));
    FirebaseMessaging.setOffline(true);
    // With the token request failing, the error is the user-facing connection message rather than
    // the IOException text.
    assertEquals("Не удалось подключить уведомления. Проверьте интернет и сервисы Google Play.",
      error(call("registration", "{\"identity\":\"emp-42\"}")));
    FirebaseMessaging.setOffline(false);
    // The page clears the session while the token is on its way.
    post("registration", "{\"identity\":\"emp-42\"}");
    // clearRegistration is posted before settling, so it runs while the registration still waits
    // for its token; the held registration then fails with a session-changed error, which is the
    // last reply evaluated.
    post("clearRegistration", "{}");
    JSONObject changed = answer();
    assertEquals("registration", changed.getString("methodName"));
    assertEquals("Employee session changed", error(changed));
    // With notifications disabled, registration is refused even though the token request would
    // succeed.
    shadowOf(notifications).setNotificationsEnabled(false);
    assertEquals("Notifications are not permitted", error(call("registration", "{\"identity\":\"emp-42\"}")));
  }

  @Test
  public void clearRegistrationAnswersThePreviousIdsAndUnbinds() throws Exception {
    JSONObject ids = call("registration", "{\"identity\":\"emp-42\"}").getJSONObject("data");
    showNotification();
    // clearRegistration answers the ids in force before it; afterwards the binding no longer
    // matches and shown notifications are gone.
    JSONObject previous = call("clearRegistration", "{}").getJSONObject("data");
    assertEquals(ids.getString("installationId"), previous.getString("installationId"));
    assertEquals(ids.getString("binding"), previous.getString("binding"));
    assertFalse(PushState.matches(activity, ids.getString("binding")));
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void tapWhileRunningTellsThePageAndIsConsumedOnce() throws Exception {
    String binding = call("registration", "{\"identity\":\"emp-42\"}").getJSONObject("data").getString("binding");
    Intent stale = new Intent(activity, MainActivity.class).putExtra("crm_push_binding", "old").putExtra("crm_push_id", "o-1");
    // A tap intent whose binding is not the current one is ignored, so consumeTap answers an empty
    // object.
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, stale);
    assertEquals("{}", call("consumeTap", "{}").getJSONObject("data").toString());
    Intent tap = new Intent(activity, MainActivity.class).putExtra("crm_push_binding", binding).putExtra("crm_push_id", "o-7");
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tap);
    // A tap with the current binding is announced to the page by a crm:native-foreground event.
    assertEquals("document.dispatchEvent(new Event('crm:native-foreground'))",
      shadowOf(webView).getLastEvaluatedJavascript());
    assertEquals("o-7", call("consumeTap", "{}").getJSONObject("data").getString("notificationId"));
    // consumeTap removes the extras from the activity's intent, so a second call answers empty
    // again.
    assertFalse(activity.getIntent().hasExtra("crm_push_id"));
    assertEquals("{}", call("consumeTap", "{}").getJSONObject("data").toString());
  }

  @Test
  public void openSettingsStartsTheAppNotificationSettings() throws Exception {
    assertTrue(call("openSettings", "{}").getBoolean("success"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    // The extra names this app's own package, here com.quavizo.crm.
    assertEquals("com.quavizo.crm", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void onlyTheCrmPageMayCall() throws Exception {
    // Another path on the same host may not call: /admin is refused while /index.php is allowed.
    webView.loadUrl("https://app.orbit-crm.example/admin");
    assertEquals("Notifications are unavailable on this page", error(call("status", "{}")));
    webView.loadUrl("https://app.orbit-crm.example/index.php");
    assertTrue(call("status", "{}").getBoolean("success"));
  }
}
