/*
 * Keeps an ongoing call alive as a foreground service. Each start request creates a low-importance
 * channel, posts one ongoing notification whose tap reopens MainActivity with the call id, and
 * asks to be restarted if killed. NativeBridge.setCallActive starts and stops it.
 */
package ru.jalrora.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

/** Keeps an ongoing call visible as a foreground notification. */
public class CallForegroundService extends Service {
  @Nullable @Override public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart with no pending intent passes null here; the call is then shown without id.
    String callId = intent == null ? null : intent.getStringExtra("callId");
    // Creating a channel that already exists keeps the user's settings for it, so doing it on
    // every start is harmless.
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        "jalrora_active_call",
        "Активный звонок",
        NotificationManager.IMPORTANCE_LOW));
    Intent opened = new Intent(this, MainActivity.class).putExtra("callId", callId);
    PendingIntent open = PendingIntent.getActivity(
        this,
        30,
        opened,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "jalrora_active_call")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Звонок Jalrora")
        .setContentText("Звонок продолжается")
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(open);
    // The fixed id 3001 makes repeated starts replace one notification instead of adding more.
    startForeground(3001, builder.build());
    return START_STICKY;
  }
}
