/*
 * Drives JalroraMessagingService and CallForegroundService directly, as Android delivers FCM
 * callbacks and service starts. It then checks the notifications posted, the MainActivity intents
 * they open, and what the bridge reports. push turns alternating keys and values into a
 * RemoteMessage data payload. Notifications are looked up by the hashCode of the callId or eventId
 * they are posted under. The messaging service is created once per test instance, and
 * FirebaseApp's static state is cleared after each test.
 */
package ru.jalrora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push token, push notifications and the ongoing-call service, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class PushAndCallTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager notifications =
      shadowOf(app.getSystemService(NotificationManager.class));
  private final JalroraMessagingService messaging =
      Robolectric.buildService(JalroraMessagingService.class).create().get();

  @After
  public void clearFirebase() {
    FirebaseApp.clearInstancesForTest();
  }

  private static NativeBridge bridgeOf(MainActivity activity) {
    return AppStartTest.bridgeOf(AppStartTest.webViewOf(activity));
  }

  private void push(String... keyValues) {
    Bundle data = new Bundle();
    // Keys and values come in pairs; an odd argument count makes keyValues[i + 1] fall outside the
    // array.
    for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
    messaging.onMessageReceived(new RemoteMessage(data));
  }

  private static Intent opened(PendingIntent pendingIntent) {
    // Unwraps the intent inside a notification's PendingIntent and requires it to target
    // MainActivity.
    Intent intent = shadowOf(pendingIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void pageRefreshesThePushToken() throws Exception {
    AppStartTest.startFirebase(app);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    String token = bridgeOf(activity).getPushToken();
    // Clearing the stored token and then evaluating a no-op script means the asserts below pass
    // only if refreshPushToken fetches the token again, stores it and sends TOKEN_EVENT again.
    app.getSharedPreferences("jalrora", Context.MODE_PRIVATE).edit().clear().commit();
    AppStartTest.webViewOf(activity).evaluateJavascript("void 0", null);

    bridgeOf(activity).refreshPushToken();
    shadowOf(Looper.getMainLooper()).idle();
    // The registrar issues one token per app instance, so the refreshed token equals the first.
    assertEquals(token, bridgeOf(activity).getPushToken());
    assertEquals(AppStartTest.TOKEN_EVENT, shadowOf(AppStartTest.webViewOf(activity)).getLastEvaluatedJavascript());
  }

  @Test
  public void newTokenFromFcmReachesThePage() {
    // onNewToken stores the token where the bridge reads it, even though Firebase was never
    // started here.
    messaging.onNewToken("fcm-token-2");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("fcm-token-2", bridgeOf(activity).getPushToken());
  }

  @Test
  public void incomingCallRingsAndAnswerOpensTheCall() {
    push("type", "CALL_INCOMING", "callId", "c 5", "callerDisplayName", "Anna", "title", "Call from Anna");
    // The ringing notification's id is the callId's hashCode. The caller name, not the title
    // field, becomes the notification title.
    Notification ringing = notifications.getNotification("c 5".hashCode());
    assertEquals(JalroraMessagingService.CALLS, ringing.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, ringing.category);
    assertTrue((ringing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertNotNull(ringing.fullScreenIntent);
    assertEquals("Anna", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, ringing.extras.getInt(Notification.EXTRA_CALL_TYPE));
    // Decline and answer both open MainActivity and differ only in callAction; the answer intent
    // is then used to launch the activity and open the call.
    Intent decline = opened(ringing.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
    assertEquals("decline", decline.getStringExtra("callAction"));
    Intent accept = opened(ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
    assertEquals("accept", accept.getStringExtra("callAction"));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class, accept).setup().get();
    assertEquals(BuildConfig.APP_URL + "&call=c%205&callAction=accept",
        shadowOf(AppStartTest.webViewOf(activity)).getLastLoadedUrl());
  }

  @Test
  public void callEndedRemovesTheRingingNotification() {
    push("type", "CALL_INCOMING", "callId", "c6");
    // Without a callId, the notification id falls back to "unknown".hashCode().
    push("type", "CALL_INCOMING");
    assertNotNull(notifications.getNotification("unknown".hashCode()));
    // CALL_ENDED without a callId removes nothing, so both ringing notifications remain.
    push("type", "CALL_ENDED");
    assertEquals(2, notifications.size());
    push("type", "CALL_ENDED", "callId", "c6");
    assertNull(notifications.getNotification("c6".hashCode()));
    assertEquals(1, notifications.size());
  }

  @Test
  public void messagePushShowsTitleAndBody() {
    push("type", "MESSAGE", "title", "Boris", "body", "Hi", "eventId", "e1");
    Notification message = notifications.getNotification("e1".hashCode());
    assertEquals(JalroraMessagingService.MESSAGES, message.getChannelId());
    assertEquals("Boris", message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Hi", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue((message.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    assertNull(opened(message.contentIntent).getStringExtra("callId"));
  }

  @Test
  public void messagePushDefaultsAndNotificationIds() {
    // A repeated eventId replaces the earlier notification. With no title and no body, both fall
    // back to fixed default texts.
    push("eventId", "e2", "body", "first");
    push("eventId", "e2");
    assertEquals(1, notifications.size());
    Notification untitled = notifications.getNotification("e2".hashCode());
    assertEquals("Jalrora", untitled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Новое событие", untitled.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Pushes without an eventId each add a new notification, giving 1 + 2 = 3.
    push();
    push();
    assertEquals(3, notifications.size());
  }

  @Test
  public void ongoingCallIsKeptInTheForeground() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Turning the call on starts CallForegroundService, and the started intent carries the call id
    // on to the service.
    bridgeOf(activity).setCallActive("c7", true, false);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(CallForegroundService.class.getName(), started.getComponent().getClassName());

    CallForegroundService service = Robolectric.buildService(CallForegroundService.class, started).create().get();
    // The service goes to the foreground with id 3001 and asks to be restarted if killed; tapping
    // the notification opens call c7.
    assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
    assertEquals(3001, shadowOf(service).getLastForegroundNotificationId());
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    assertEquals("jalrora_active_call", ongoing.getChannelId());
    assertEquals("Звонок Jalrora", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Звонок продолжается", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(Notification.CATEGORY_CALL, ongoing.category);
    assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("c7", opened(ongoing.contentIntent).getStringExtra("callId"));

    // Turning the call off stops the service.
    bridgeOf(activity).setCallActive("c7", false, false);
    assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void stickyRestartWithoutIntentKeepsTheCallNotification() {
    CallForegroundService service = Robolectric.buildService(CallForegroundService.class).create().get();
    // On a sticky restart the intent is null; the service still shows the call notification, but
    // its tap intent carries no callId.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    assertEquals("jalrora_active_call", ongoing.getChannelId());
    assertNull(opened(ongoing.contentIntent).getStringExtra("callId"));
  }
}
