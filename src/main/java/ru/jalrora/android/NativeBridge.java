/*
 * Gives page scripts, through the object MainActivity registers as JalroraAndroid, device, version
 * and push-token details plus hooks for notification permission, token refresh and the call
 * foreground service. These methods run on a WebView background thread, so the permission request
 * is moved to the UI thread.
 */
package ru.jalrora.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.google.firebase.messaging.FirebaseMessaging;

public final class NativeBridge {
  private final MainActivity activity;

  NativeBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface public String getInstallationId() {
    return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
  @JavascriptInterface public String getPushToken() {
    // Returns an empty string until a token has been stored.
    return activity.getSharedPreferences("jalrora", Context.MODE_PRIVATE).getString("fcm_token", "");
  }
  @JavascriptInterface public String getAppVersion() { return BuildConfig.VERSION_NAME; }
  @JavascriptInterface public String getDeviceModel() { return Build.MANUFACTURER + " " + Build.MODEL; }
  @JavascriptInterface public boolean hasNotificationPermission() { return activity.hasNotificationPermission(); }
  @JavascriptInterface public void requestNotificationPermission() {
    activity.runOnUiThread(activity::requestNotificationPermission);
  }
  /**
   * A new token is stored, and the page is notified through a jalrora:native-token event.
   */
  @JavascriptInterface public void refreshPushToken() { FirebaseMessaging.getInstance().getToken().addOnSuccessListener(activity::storePushToken); }
  /**
   * Starting runs CallForegroundService with this call id and posts its ongoing notification.
   */
  @JavascriptInterface public void setCallActive(String callId, boolean active, boolean video) {
    Intent intent = new Intent(activity, CallForegroundService.class)
        .putExtra("callId", callId)
        .putExtra("video", video);
    // stopService ends the service by class alone, so the extras matter only when starting.
    if (active) activity.startForegroundService(intent);
    else activity.stopService(intent);
  }
}
