/*
 * Turns Firebase data pushes into system notifications. A CALL_INCOMING push becomes a full-screen
 * call-style notification with accept and decline actions, any other CALL_ type removes that
 * call's notification, and everything else becomes an auto-cancelling message notification. Call
 * notifications are keyed by the hash of the call id, so showing and cancelling hit the same
 * entry. Every notification opens MainActivity, which reads the callId and callAction extras.
 */
package ru.jalrora.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Shows notifications for incoming Firebase pushes. */
public class JalroraMessagingService extends FirebaseMessagingService {
  static final String CALLS = "jalrora_calls";
  static final String MESSAGES = "jalrora_messages";

  @Override
  public void onNewToken(String token) {
    // Same preferences file and key that MainActivity.storePushToken writes and
    // NativeBridge.getPushToken reads.
    getSharedPreferences("jalrora", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // A push with no type defaults to SYSTEM and is shown as a plain message; any other type
    // starting with CALL_ only removes that call's notification.
    String kind = data.getOrDefault("type", "SYSTEM");
    if ("CALL_INCOMING".equals(kind)) showIncoming(data, message);
    else if (kind.startsWith("CALL_")) cancelCall(data.get("callId"));
    else showMessage(data, message);
  }

  private void showIncoming(Map<String, String> data, RemoteMessage message) {
    createChannels();
    // A missing call id becomes "unknown", so all such calls share one notification id.
    String callId = data.getOrDefault("callId", "unknown");
    String caller = data.getOrDefault("callerDisplayName", "Jalrora");
    // Base codes 10, 11 and 12 keep the tap, decline and accept intents apart, since
    // PendingIntents that differ only in extras count as one and FLAG_UPDATE_CURRENT would
    // overwrite its action.
    PendingIntent content = activityIntent(callId, null, 10);
    PendingIntent decline = activityIntent(callId, "decline", 11);
    PendingIntent accept = activityIntent(callId, "accept", 12);
    Person person = new Person.Builder().setName(caller).setImportant(true).build();
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CALLS)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(data.getOrDefault("title", "Входящий звонок"))
        .setContentText(caller)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setAutoCancel(false)
        .setContentIntent(content)
        .setFullScreenIntent(content, true)
        .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, decline, accept));
    // Keyed by the call id's hash, the same id cancelCall removes.
    getSystemService(NotificationManager.class).notify(callId.hashCode(), notification.build());
  }

  private void showMessage(Map<String, String> data, RemoteMessage message) {
    createChannels();
    String title = data.getOrDefault("title", "Jalrora");
    String body = data.getOrDefault("body", "Новое событие");
    PendingIntent open = activityIntent(null, null, 20);
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, MESSAGES)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(open);
    // A repeated eventId replaces its earlier notification; without one, the nanoTime string gives
    // a fresh id each time.
    getSystemService(NotificationManager.class).notify(
        data.getOrDefault("eventId", String.valueOf(System.nanoTime())).hashCode(),
        notification.build());
  }

  /**
   * The request code is the base plus the call id's hash, wrapping silently on int overflow; a
   * null call id leaves the base as is, e.g. 20 for message taps. CLEAR_TOP with SINGLE_TOP hands
   * the intent to a running MainActivity through onNewIntent.
   */
  private PendingIntent activityIntent(@Nullable String callId, @Nullable String action, int request) {
    Intent intent = new Intent(this, MainActivity.class)
        .putExtra("callId", callId)
        .putExtra("callAction", action)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(
        this,
        request + (callId == null ? 0 : callId.hashCode()),
        intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void cancelCall(@Nullable String callId) {
    if (callId != null) getSystemService(NotificationManager.class).cancel(callId.hashCode());
  }

  /**
   * Runs before every post; both channels are created with high importance so pushes can alert.
   */
  private void createChannels() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel calls = new NotificationChannel(CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH);
    calls.setDescription("Входящие и активные звонки Jalrora");
    // Lets the caller's details show on the lock screen.
    calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(calls);
    manager.createNotificationChannel(new NotificationChannel(
        MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH));
  }
}
