/*
 * Exercises MainActivity by calling its WebView clients and its JalroraAndroid bridge directly,
 * the way WebView and page script would, then checking what the activity loads, starts, grants or
 * evaluates. launch builds the activity and stores its controller, activity and WebView in fields
 * that every helper reads, so each test calls launch before any helper. File chooser callbacks
 * append to answers, which lets a test count how often each chooser was answered and with what.
 * answer plays the part of the system permission dialog. The nested classes supply fake chooser
 * params, permission requests and link requests, plus a cookie manager shadow that counts flushes.
 */
package ru.jalrora.android;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** The page's features: the JalroraAndroid bridge and the WebView clients, called as the page and WebView would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Android permissions the activity asks the user for, next to the WebView resource names the
   * page requests; the tests expect VIDEO to need CAMERA and AUDIO to need MIC.
   */
  private static final String CAMERA = Manifest.permission.CAMERA;
  private static final String MIC = Manifest.permission.RECORD_AUDIO;
  private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every chooser answer, null ones included, in the order the callbacks fire; a chooser that was
   * never answered shows up as a missing entry.
   */
  private final List<Uri[]> answers = new ArrayList<>();
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;

  private void launch(Intent intent) {
    // setup() runs the activity through create, start, resume and visible, so the page load and
    // both WebView clients exist before a test reads them.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = AppStartTest.webViewOf(activity);
  }

  private String loaded() {
    return shadowOf(webView).getLastLoadedUrl();
  }

  private String evaluated() {
    // The activity posts its script to the main looper, so the looper is idled before the last
    // evaluated script is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private NativeBridge bridge() {
    return AppStartTest.bridgeOf(webView);
  }

  private WebChromeClient chrome() {
    return shadowOf(webView).getWebChromeClient();
  }

  private boolean openLink(String url) {
    // True means the activity handled the link itself and WebView does not load it; false lets
    // WebView load it in the page.
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new Link(url));
  }

  private ShadowActivity.IntentForResult choose(WebChromeClient.FileChooserParams params) {
    // A true return means the activity kept the callback and will answer it;
    // getNextStartedActivityForResult consumes what it returns, so each call sees the picker
    // started by this chooser.
    assertTrue(chrome().onShowFileChooser(webView, answers::add, params));
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /** The user answers the last permission dialog, allowing only these. */
  private void answer(String... allowed) {
    // Builds a result for each requested permission from what is granted after this call. For
    // example, a request for CAMERA and MIC answered with answer(CAMERA) yields GRANTED for CAMERA
    // and DENIED for MIC.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    shadowOf(app).grantPermissions(allowed);
    int[] results = new int[asked.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
    Intent result = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    // Dispatches under the request-permissions key the framework itself uses, so the activity's
    // permission callback receives the answer just as it would from the dialog.
    shadowOf(activity).internalCallDispatchActivityResult(
        "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result);
  }

  /**
   * The exact script evaluated after a notification permission answer; permissionEvent(true) ends
   * in detail:{granted:true}.
   */
  private static String permissionEvent(boolean granted) {
    return "window.dispatchEvent(new CustomEvent('jalrora:native-notification-permission',"
        + "{detail:{granted:" + granted + "}}))";
  }

  @Test
  public void callLinkOpensTheCallInThePage() {
    launch(new Intent().putExtra("callId", "c 1").putExtra("callAction", "accept"));
    // The call id is URL-encoded, "c 1" becoming "c%201", and the parameters are appended to
    // APP_URL after '&'; callAction follows call when it is given.
    assertEquals(BuildConfig.APP_URL + "&call=c%201&callAction=accept", loaded());
  }

  @Test
  public void callLinkWithoutActionAndNewIntents() {
    launch(new Intent().putExtra("callId", "c 1"));
    assertEquals(BuildConfig.APP_URL + "&call=c%201", loaded());
    // Each new intent reloads the page; an intent without callId loads APP_URL with no call
    // parameters.
    controller.newIntent(new Intent().putExtra("callId", "c2"));
    assertEquals(BuildConfig.APP_URL + "&call=c2", loaded());
    controller.newIntent(new Intent());
    assertEquals(BuildConfig.APP_URL, loaded());
  }

  @Test
  public void linksToOtherHostsOpenInAnotherApp() {
    launch(new Intent());
    // messenger.example and its subdomain files.messenger.example stay in the WebView, shown by
    // the false return; only the other host is handed to an ACTION_VIEW intent.
    assertFalse(openLink("https://messenger.example/chat/1"));
    assertFalse(openLink("https://files.messenger.example/f/2"));
    assertTrue(openLink("https://other.example/page"));
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://other.example/page", opened.getDataString());
  }

  @Test
  public void linkThatNoAppHandlesIsDropped() {
    launch(new Intent());
    // With activity checking on, nothing resolves the view intent. The link is still claimed
    // (true), so the page does not load it, and no activity is recorded as started.
    shadowOf(app).checkActivities(true);
    assertTrue(openLink("https://other.example/page"));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void backGoesThroughWebViewHistoryFirst() {
    launch(new Intent());
    // With history present, back calls goBack once and keeps the activity; once history is empty,
    // the same back press finishes it.
    shadowOf(webView).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void imageAttachmentGoesThroughThePhotoPicker() {
    launch(new Intent());
    ShadowActivity.IntentForResult started = choose(new Params(MODE_OPEN, false, "image/png,image/jpeg"));
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.getAction());
    assertEquals("image/*", started.intent.getType());
    Uri photo = Uri.parse("content://media/picked/1");
    // receiveResult matches the started intent, so the result reaches the callback of this
    // chooser; a single picked URI arrives as a one-element array.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, answers.get(0));
  }

  @Test
  public void chooserRoutesByAcceptTypesModeAndCapture() {
    launch(new Intent());
    assertEquals("video/*", choose(new Params(MODE_OPEN, false, "video/mp4")).intent.getType());
    // Images and video together use the picker with no type, and multiple mode sets the picker's
    // maximum to ten.
    Intent mixed = choose(new Params(MODE_OPEN_MULTIPLE, false, "image/*", "video/*")).intent;
    assertEquals(MediaStore.ACTION_PICK_IMAGES, mixed.getAction());
    assertNull(mixed.getType());
    assertEquals(10, mixed.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

    // Any non-media type leads to ACTION_OPEN_DOCUMENT. Entries are split on commas and trimmed,
    // and extension entries such as ".PDF" are dropped, leaving image/png and application/pdf.
    // MODE_OPEN leaves multiple selection off.
    Intent document = choose(new Params(MODE_OPEN, false, "image/png, .PDF", "application/pdf")).intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
    assertArrayEquals(new String[] {"image/png", "application/pdf"}, document.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertFalse(document.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent any = choose(new Params(MODE_OPEN_MULTIPLE, false, ".pdf")).intent;
    assertArrayEquals(new String[] {"*/*"}, any.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(any.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    // With capture on, the activity starts the intent from the params' own createIntent
    // (GET_CONTENT here) and adds read and write URI grants to it.
    Intent capture = choose(new Params(MODE_OPEN, true, "image/*")).intent;
    assertEquals(Intent.ACTION_GET_CONTENT, capture.getAction());
    assertEquals(grants, capture.getFlags() & grants);
  }

  @Test
  public void chooserAnswersWithAtMostTenLocalUrisOnce() {
    launch(new Intent());
    ShadowActivity.IntentForResult first = choose(new Params(MODE_OPEN, false, "application/pdf"));
    // Opening a second chooser while the first is pending answers the first with null, so one
    // answer already exists.
    ShadowActivity.IntentForResult second = choose(new Params(MODE_OPEN_MULTIPLE, false, "application/pdf"));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));

    // Expected trace: the https URI is dropped as not local and the file URI is kept first. Then
    // docs/0 through docs/8 fill the cap of ten, and the remaining items, including the repeated
    // docs/0 from i % 11, are cut.
    ClipData clip = ClipData.newRawUri(null, Uri.parse("https://cdn.example/a.pdf"));
    clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.pdf")));
    for (int i = 0; i < 12; i++) clip.addItem(new ClipData.Item(Uri.parse("content://docs/" + i % 11)));
    Intent picked = new Intent();
    picked.setClipData(clip);
    shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, picked);
    Uri[] delivered = answers.get(1);
    assertEquals(10, delivered.length);
    assertEquals("file:///sdcard/a.pdf", delivered[0].toString());
    assertEquals("content://docs/8", delivered[9].toString());

    // The first chooser was already answered, so its late result adds nothing.
    shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://late")));
    assertEquals(2, answers.size());
  }

  @Test
  public void cancelledOrFailedChooserAnswersNull() {
    launch(new Intent());
    ShadowActivity.IntentForResult started = choose(new Params(MODE_OPEN, false, "image/*"));
    // A cancelled picker answers null.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    // If building the capture intent throws, the chooser still returns true and answers null
    // instead of leaving the page waiting.
    choose(new Params(MODE_OPEN, true, "image/*") {
      @Override public Intent createIntent() {
        throw new IllegalStateException("no chooser");
      }
    });
    assertEquals(2, answers.size());
    assertNull(answers.get(0));
    assertNull(answers.get(1));
  }

  @Test
  public void callGetsCameraAndMicrophoneWhenHeld() {
    // When both permissions are already held, the request is granted at once with the page's
    // resources in order, and no dialog is shown.
    shadowOf(app).grantPermissions(CAMERA, MIC);
    launch(new Intent());
    Request request = new Request(VIDEO, AUDIO);
    chrome().onPermissionRequest(request);
    assertArrayEquals(new String[] {VIDEO, AUDIO}, request.granted);
  }

  @Test
  public void missingPermissionsAreAskedAndOnlyWhatIsAllowedIsGranted() {
    launch(new Intent());
    // PROTECTED_MEDIA_ID has no Android permission here: only CAMERA and MIC are asked for, and it
    // is not granted. With only CAMERA allowed, grant receives just VIDEO.
    Request partly = new Request(VIDEO, AUDIO, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
    chrome().onPermissionRequest(partly);
    assertArrayEquals(new String[] {CAMERA, MIC}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    answer(CAMERA);
    assertArrayEquals(new String[] {VIDEO}, partly.granted);

    Request refused = new Request(AUDIO);
    chrome().onPermissionRequest(refused);
    // When nothing is allowed, deny is called and grant never is, so granted stays null.
    answer();
    assertNull(refused.granted);
    assertTrue(refused.denied);
  }

  @Test
  public void onlyOneRequestIsPendingAndDestroyAnswersWhatIsPending() {
    launch(new Intent());
    Request first = new Request(AUDIO);
    chrome().onPermissionRequest(first);
    // Only one request is kept pending; a new one denies the older one. The answer that follows
    // settles the second request's dialog.
    chrome().onPermissionRequest(new Request(AUDIO));
    assertTrue(first.denied);
    answer();

    Request cancelled = new Request(AUDIO);
    chrome().onPermissionRequest(cancelled);
    // Once the page cancels the request, the dialog's later refusal is not passed on to it, so
    // deny is not called.
    chrome().onPermissionRequestCanceled(cancelled);
    answer();
    assertFalse(cancelled.denied);

    Request open = new Request(VIDEO);
    chrome().onPermissionRequest(open);
    choose(new Params(MODE_OPEN, false, "image/*"));
    // Destroy denies the pending permission request and answers the pending chooser with null.
    controller.pause().stop().destroy();
    assertTrue(open.denied);
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
  }

  @Test
  public void notificationPermissionIsAskedThroughTheBridge() {
    launch(new Intent());
    NativeBridge bridge = bridge();
    // POST_NOTIFICATIONS is not held at launch in this test environment.
    assertFalse(bridge.hasNotificationPermission());
    bridge.requestNotificationPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    answer(Manifest.permission.POST_NOTIFICATIONS);
    // The dialog answer makes the activity evaluate the granted event.
    assertEquals(permissionEvent(true), evaluated());
    assertTrue(bridge.hasNotificationPermission());
  }

  @Test
  public void notificationPermissionDeniedOrAlreadyHeld() {
    launch(new Intent());
    bridge().requestNotificationPermission();
    answer();
    assertEquals(permissionEvent(false), evaluated());

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // When the permission is already held, no new dialog is started (the last request stays the
    // same object) and the granted event is sent at once.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    bridge().requestNotificationPermission();
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    assertEquals(permissionEvent(true), evaluated());
  }

  @Test
  public void bridgeReportsTheDevice() {
    // The installation id is read from ANDROID_ID, and the device model joins manufacturer and
    // model with one space. The push token is empty because Firebase was not started.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    ShadowBuild.setManufacturer("Acme");
    ShadowBuild.setModel("Phone 7");
    launch(new Intent());
    NativeBridge bridge = bridge();
    assertEquals("a1b2c3", bridge.getInstallationId());
    assertEquals("1.0.4", bridge.getAppVersion());
    assertEquals("Acme Phone 7", bridge.getDeviceModel());
    assertEquals("", bridge.getPushToken());
  }

  @Test
  @Config(shadows = FlushCountingCookieManager.class)
  public void cookiesAreFlushedOnPauseAndStop() {
    launch(new Intent());
    // Reset after launch, because the counter is static and shared by every test using this
    // shadow, so only the flushes from pause and stop are counted.
    FlushCountingCookieManager.flushes = 0;
    controller.pause();
    assertEquals(1, FlushCountingCookieManager.flushes);
    controller.stop();
    assertEquals(2, FlushCountingCookieManager.flushes);
  }

  /** Counts CookieManager.flush calls. */
  @Implements(CookieManager.class)
  public static class FlushCountingCookieManager {
    static int flushes;
    /**
     * The shadowed getInstance returns this object, so every flush the activity makes on the
     * cookie manager increments the counter.
     */
    private static final CookieManager COUNTING = new RoboCookieManager() {
      @Override public void flush() {
        flushes++;
      }
    };

    @Implementation
    protected static CookieManager getInstance() {
      return COUNTING;
    }
  }

  private static class Params extends WebChromeClient.FileChooserParams {
    private final int mode;
    private final boolean capture;
    private final String[] accept;

    Params(int mode, boolean capture, String... accept) {
      this.mode = mode;
      this.capture = capture;
      this.accept = accept;
    }

    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return accept; }
    @Override public boolean isCaptureEnabled() { return capture; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }

  private static final class Request extends PermissionRequest {
    private final String[] resources;
    /**
     * Set only when the activity calls grant, so null means grant was never called.
     */
    String[] granted;
    boolean denied;

    Request(String... resources) {
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return Uri.parse("https://messenger.example/"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  private static final class Link implements WebResourceRequest {
    /**
     * Reports a main-frame GET with a user gesture and no redirect, the case of a link the user
     * taps.
     */
    private final Uri url;

    Link(String url) {
      this.url = Uri.parse(url);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return true; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
  }
}
