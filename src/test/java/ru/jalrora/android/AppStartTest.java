/*
 * Drives a cold app start under Robolectric and checks the page load and push token. startFirebase
 * adds the token registrar from stubs to Firebase's component discovery and then creates the
 * Firebase init provider, so it is called before MainActivity is built from the package's launch
 * intent. The main looper is then drained so the token work posted by Firebase finishes. webViewOf
 * and bridgeOf are reused by the other test classes to reach the activity's WebView and its
 * JalroraAndroid object. FirebaseApp state is static, so it is cleared after each test.
 */
package ru.jalrora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentDiscoveryService;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import ru.jalrora.android.stubs.PlayServicesTokenRegistrar;

/**
 * The app's start in Robolectric: Firebase set up as on a device with Play services (the
 * stand-in in stubs/), then MainActivity launched as a launcher does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * The script the activity is expected to evaluate once it has a push token; it is compared
   * verbatim here and in PushAndCallTest, so any change to the script text breaks both.
   */
  static final String TOKEN_EVENT = "window.dispatchEvent(new Event('jalrora:native-token'))";

  /** Registers the Play services stand-in and creates FirebaseInitProvider, as a device does at app start. */
  static void startFirebase(Context context) throws PackageManager.NameNotFoundException {
    PackageManager packageManager = context.getPackageManager();
    // The discovery service's meta-data is where Firebase looks up component registrars;
    // GET_META_DATA is needed for metaData to be filled.
    ServiceInfo discovery = packageManager.getServiceInfo(
        new ComponentName(context, ComponentDiscoveryService.class), PackageManager.GET_META_DATA);
    // Firebase reads keys made of this prefix plus a class name, with the registrar interface name
    // as the value; this entry makes Firebase build the registrar's FirebaseInstanceIdInternal
    // when messaging asks for a token.
    discovery.metaData.putString("com.google.firebase.components:" + PlayServicesTokenRegistrar.class.getName(),
        "com.google.firebase.components.ComponentRegistrar");
    // Writes the edited ServiceInfo back to the shadow package manager so that later lookups by
    // Firebase see the added registrar.
    shadowOf(packageManager).addOrUpdateService(discovery);
    // Creating the provider initializes the default FirebaseApp, as process start does on a
    // device, so it has to come after the registrar is registered.
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.jalrora.android.firebaseinitprovider");
  }

  static WebView webViewOf(Activity activity) {
    // Expects the WebView to be the first child of the content frame, that is, the view the
    // activity set as its content; any other layout makes this cast fail.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static NativeBridge bridgeOf(WebView webView) {
    // Looks the bridge up by the name the activity gave it when adding it as a JavaScript
    // interface.
    return (NativeBridge) shadowOf(webView).getJavascriptInterface("JalroraAndroid");
  }

  @After
  public void clearFirebase() {
    // Lets the next test's startFirebase initialize the default app again instead of finding the
    // one this test left.
    FirebaseApp.clearInstancesForTest();
  }

  @Test
  public void launcherOpensTheMessengerAndStoresThePushToken() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    startFirebase(context);
    // The intent a launcher sends, so the activity is reached through its launcher entry rather
    // than by class name.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    WebView webView = webViewOf(activity);
    ShadowWebView shadow = shadowOf(webView);
    // Firebase delivers the token through work posted to the main looper; idling runs it so the
    // token is stored and the event evaluated before the asserts.
    shadowOf(Looper.getMainLooper()).idle();
    NativeBridge bridge = bridgeOf(webView);
    System.out.println("Loaded URL: " + shadow.getLastLoadedUrl());
    System.out.println("Push token: " + bridge.getPushToken());

    assertEquals(BuildConfig.APP_URL, shadow.getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    // The registrar builds tokens as a random UUID, a colon and the sender id, so this suffix
    // shows the token came from the configured Firebase app.
    assertTrue(bridge.getPushToken().endsWith(":" + context.getString(R.string.gcm_defaultSenderId)));
    assertEquals(bridge.getPushToken(),
        context.getSharedPreferences("jalrora", Context.MODE_PRIVATE).getString("fcm_token", null));
    assertEquals(TOKEN_EVENT, shadow.getLastEvaluatedJavascript());
  }
}
