// Stand-in for Firebase Cloud Messaging's service, whose messages come from Google's push servers
// through Play services, which can't be had here. Only the members that the app uses.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {
  /** Called with each data message that the push service delivers. */
  public void onMessageReceived(@NonNull RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
