// Stand-in for Firebase Cloud Messaging's client: Google's token servers and Play services can't be
// had here. The token is random and stays the same for later calls; a test may make the request
// fail, as it does offline.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private static boolean offline = false;
  private final String token = UUID.randomUUID().toString().replace("-", "");

  private FirebaseMessaging() {
  }

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  /** Only a test calls this: the token request then fails as it does with no connection. */
  public static void setOffline(boolean value) {
    offline = value;
  }

  /** Auto-init only starts Play services' token refresh, which this stand-in does not have. */
  public void setAutoInitEnabled(boolean enabled) {
  }

  public Task<String> getToken() {
    return offline ? Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")) : Tasks.forResult(token);
  }
}
