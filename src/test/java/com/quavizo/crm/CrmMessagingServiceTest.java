/*
 * Feeds data messages straight into a Robolectric-built CrmMessagingService and checks, through
 * the shadow notification manager, which of them become notifications. Each test starts with the
 * notification permission granted and a binding from PushState.prepare, which a message must carry
 * to count as current; the cases cover duplicate ids, stale bindings, over-long ids, a revoked
 * permission and ids already seen.
 */
package com.quavizo.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrmMessagingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final CrmMessagingService service = Robolectric.buildService(CrmMessagingService.class).create().get();
  private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
  private String binding;

  @Before
  public void bind() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // prepare returns the current binding; "old-binding" below is any value that differs from it.
    binding = PushState.prepare(app, "emp-42").getString("binding");
  }

  private void receive(String binding, String id, String title) {
    service.onMessageReceived(new RemoteMessage(Map.of("binding", binding, "notificationId", id, "title", title)));
  }

  @Test
  public void currentMessageShowsOnePrivateNotificationThatOpensTheApp() {
    receive(binding, "order-1", "Вам назначен заказ");
    // The same id delivered twice must leave one notification, tagged with that id.
    receive(binding, "order-1", "Вам назначен заказ");
    assertEquals(1, notifications.size());
    Notification shown = notifications.getNotification("order-1", 0);
    assertEquals(PushState.CHANNEL, shown.getChannelId());
    assertEquals(Notification.VISIBILITY_PRIVATE, shown.visibility);
    assertEquals("Вам назначен заказ", shown.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(binding, open.getStringExtra("crm_push_binding"));
    assertEquals("order-1", open.getStringExtra("crm_push_id"));
    // A different title in the data is not shown as sent: the test expects the fixed title "Новый
    // заказ" instead.
    receive(binding, "order-2", "Заказ от сервера");
    assertEquals("Новый заказ", notifications.getNotification("order-2", 0).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void staleInvalidOrUnpermittedMessagesShowNothing() {
    receive("old-binding", "order-1", "");
    // 65 characters is one over the 64-digit ids that are accepted below.
    receive(binding, "x".repeat(65), "");
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    receive(binding, "order-1", "");
    assertEquals(0, notifications.size());
  }

  @Test
  public void seenIdsStayKnownPastTheTrimmedLength() {
    // Marking 140 ids, each index padded to 64 digits, pushes the earliest out of the trimmed
    // store while the latest stays known.
    for (int i = 0; i < 140; i++) {
      PushState.markSeen(app, String.format("%064d", i));
    }
    assertTrue(PushState.seen(app, String.format("%064d", 139)));
    assertFalse(PushState.seen(app, String.format("%064d", 0)));
    // An id still in the store counts as a duplicate and shows nothing.
    receive(binding, String.format("%064d", 139), "");
    assertEquals(0, notifications.size());
  }
}
