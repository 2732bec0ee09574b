package com.quavizo.crm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;

import java.util.UUID;

/** Private device identity, employee binding and anti-replay state. */
final class PushState {
  static final String CHANNEL = "crm_orders";

  /**
   * All state lives in one private preferences file.
   */
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("crm_push", Context.MODE_PRIVATE);
  }

  /**
   * Generates the device identity and binds notification content to the active
   * authenticated employee. A changed or cleared employee instantly changes the
   * binding, so late callbacks/messages cannot display or confirm for the wrong
   * account. The installation secret remains stable across logins.
   */
  static synchronized JSObject prepare(Context context, String identity) {
    SharedPreferences prefs = prefs(context);
    SharedPreferences.Editor edit = prefs.edit();
    // Missing keys read as "". An empty installation means that both the installation id and the
    // secret are created now.
    String installation = prefs.getString("installation", "");
    String secret = prefs.getString("secret", "");
    String binding = prefs.getString("binding", "");
    if (installation.isEmpty()) {
      installation = UUID.randomUUID().toString();
      // The secret is two UUIDs with dashes removed, giving 64 hex characters.
      secret = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
      edit.putString("installation", installation).putString("secret", secret);
    }
    // A new identity, or a cleared binding, gets a fresh binding. This also forgets seen ids and
    // removes every notification shown for the old one.
    if (!identity.equals(prefs.getString("identity", "")) || binding.isEmpty()) {
      binding = UUID.randomUUID().toString();
      edit.putString("identity", identity).putString("binding", binding).remove("seen");
      context.getSystemService(NotificationManager.class).cancelAll();
    }
    // commit is synchronous, so the binding is stored before it is returned or used by the message
    // service.
    if (!edit.commit()) throw new IllegalStateException("Cannot save notification binding");
    JSObject out = new JSObject();
    out.put("installationId", installation);
    out.put("installationSecret", secret);
    out.put("binding", binding);
    return out;
  }

  /** Removes the employee binding and cancels notifications shown for the previous account. */
  static synchronized JSObject clear(Context context) {
    SharedPreferences prefs = prefs(context);
    JSObject previous = new JSObject();
    previous.put("installationId", prefs.getString("installation", ""));
    previous.put("binding", prefs.getString("binding", ""));
    // The installation id and secret survive. Only the employee binding and the seen ids go.
    if (!prefs.edit().remove("binding").remove("identity").remove("seen").commit()) {
      throw new IllegalStateException("Cannot clear notification binding");
    }
    context.getSystemService(NotificationManager.class).cancelAll();
    return previous;
  }

  static synchronized boolean matches(Context context, String binding) {
    String current = prefs(context).getString("binding", "");
    // An empty or null binding never matches, so after clear every message and tap is rejected.
    return binding != null && !binding.isEmpty() && binding.equals(current);
  }

  static synchronized boolean seen(Context context, String id) {
    // Entries are stored as "|id|". The ids cannot contain '|', so a match is always a whole
    // entry.
    return prefs(context).getString("seen", "").contains("|" + id + "|");
  }

  static synchronized void markSeen(Context context, String id) {
    String seen = prefs(context).getString("seen", "");
    // Past 8192 characters, only about the last 4096 are kept, starting at a '|'. For example,
    // 9000 characters keep the text from the first '|' at or after index 4904.
    if (seen.length() > 8192) seen = seen.substring(seen.indexOf('|', seen.length() - 4096));
    // The seen list is trimmed above to bound its size and saved asynchronously.
    prefs(context).edit().putString("seen", seen + "|" + id + "|").apply();
  }

  /**
   * Safe to call repeatedly. Creating an existing channel again updates its name and description
   * but does not override an importance the user changed.
   */
  static void channel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(
      CHANNEL, "Заказы и назначения", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Новые заказы и назначение мастера");
    manager.createNotificationChannel(channel);
  }
}
