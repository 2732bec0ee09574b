/*
 * Turns incoming data messages into a private order notification, but only when the message's
 * binding equals the binding PushState currently stores, its notificationId passes a character
 * check and has not been shown before, and, on Android 13 and later, notification permission is
 * held. A tap reopens MainActivity carrying the binding and id as extras, which
 * PushNotificationsPlugin.consumeTap later reads. The binding is checked again just before
 * posting, and the id is recorded as seen afterwards.
 */
package com.quavizo.crm;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Shows private order notifications from data messages bound to the current employee.
 */
public class CrmMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(@NonNull RemoteMessage message) {
    Map<String, String> data = message.getData();
    String binding = data.get("binding");
    String id = data.get("notificationId");
    // The id pattern excludes '|', the separator PushState uses around each entry in its seen
    // list, so an id cannot match across two entries.
    if (!PushState.matches(this, binding) || id == null || !id.matches("[A-Za-z0-9_.:-]{1,64}")
      || PushState.seen(this, id)
      || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
        this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    PushState.channel(this);
    // The per-id action keeps intents for different notifications from being treated as equal.
    // CLEAR_TOP with SINGLE_TOP sends a tap to an already running MainActivity through
    // onNewIntent.
    Intent open = new Intent(this, MainActivity.class)
      .setAction("com.quavizo.crm.ORDER_NOTIFICATION." + id)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("crm_push_binding", binding)
      .putExtra("crm_push_id", id);
    PendingIntent pending = PendingIntent.getActivity(this, id.hashCode(), open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Only a known fixed title is shown; anything else falls back to a generic one.
    String serverTitle = data.get("title");
    String title = "Вам назначен заказ".equals(serverTitle) ? serverTitle : "Новый заказ";
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PushState.CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText("Откройте Orbit CRM, чтобы посмотреть заказ.")
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_EVENT)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    // This lock is the monitor that PushState's static synchronized methods use. A clear() or
    // prepare() therefore cannot slip between this re-check and markSeen, and a logout made while
    // the notification was being built still wins.
    synchronized (PushState.class) {
      if (!PushState.matches(this, binding)) return;
      NotificationManagerCompat.from(this).notify(id, 0, builder.build());
      PushState.markSeen(this, id);
    }
  }
}
