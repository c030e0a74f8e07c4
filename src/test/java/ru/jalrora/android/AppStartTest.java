package ru.jalrora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The app's start in Robolectric: MainActivity launched as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launcherOpensTheMessengerInTheWebView() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    ShadowWebView shadow = shadowOf(webView);
    System.out.println("Loaded URL: " + shadow.getLastLoadedUrl());

    assertEquals(BuildConfig.APP_URL, shadow.getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(shadow.getJavascriptInterface("JalroraAndroid") instanceof NativeBridge);
  }
}
