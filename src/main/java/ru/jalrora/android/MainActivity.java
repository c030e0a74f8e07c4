/*
 * Hosts the web app in one full-screen WebView and bridges it to Android. It loads the app URL,
 * adding call id and action from notification intents, exposes NativeBridge to page scripts, and
 * hands links to other hosts to other apps. File inputs and camera or microphone requests are
 * answered with system pickers and runtime permissions, and native results reach the page as DOM
 * events. At most one file-chooser callback and one web permission request are pending; a newer
 * one settles the older, and onDestroy settles both.
 */
package ru.jalrora.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends ComponentActivity {
  /**
   * Caps both the multi-item photo picker and the number of URIs deliverUris passes back.
   */
  private static final int MAX_ATTACHMENTS = 10;

  private WebView webView;
  /**
   * The page's file input stays waiting until this callback is answered; null means cancelled.
   */
  private ValueCallback<Uri[]> fileChooserCallback;
  private PermissionRequest pendingWebPermissionRequest;
  private ActivityResultLauncher<PickVisualMediaRequest> pickSingleMedia;
  private ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia;
  private ActivityResultLauncher<String[]> openSingleDocument;
  private ActivityResultLauncher<String[]> openMultipleDocuments;
  private ActivityResultLauncher<Intent> genericFileChooser;
  private ActivityResultLauncher<String[]> webPermissionLauncher;
  private ActivityResultLauncher<String> notificationPermissionLauncher;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Launchers must be registered before the activity starts, so this comes first in onCreate.
    registerActivityResultLaunchers();
    webView = new WebView(this);
    setContentView(webView);
    // Back walks the WebView history first and closes the activity only when none is left.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else finish();
      }
    });
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Lets call audio and video start playing without a tap.
    settings.setMediaPlaybackRequiresUserGesture(false);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    cookieManager.setAcceptThirdPartyCookies(webView, true);
    // Page scripts reach NativeBridge methods as window.JalroraAndroid.
    webView.addJavascriptInterface(new NativeBridge(this), "JalroraAndroid");
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false keeps navigation to the two app hosts inside the WebView; any other
        // host, including other subdomains, goes to an external app.
        if ("messenger.example".equals(uri.getHost()) || "files.messenger.example".equals(uri.getHost())) return false;
        // A URI that no app can handle is dropped, and the page stays.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // Handled on the UI thread, where the permission launcher and the pending-request field
        // are used.
        runOnUiThread(() -> requestWebMediaPermissions(request));
      }

      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Only the matching request is dropped, so a newer pending one survives.
        if (pendingWebPermissionRequest == request) pendingWebPermissionRequest = null;
      }

      @Override
      public boolean onShowFileChooser(
          WebView view,
          ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Any earlier chooser is answered with null first, so only one callback is ever waiting.
        cancelPendingFileChooser();
        fileChooserCallback = callback;
        try {
          launchFileChooser(params);
          return true;
        } catch (Exception ignored) {
          // If launching throws, the input is answered as cancelled; returning true still tells
          // WebView the app handled the chooser.
          cancelPendingFileChooser();
          return true;
        }
      }
    });
    // Firebase messaging is only asked for a token when a Firebase app is configured.
    if (FirebaseApp.getApps(this).size() > 0) {
      FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::storePushToken);
    }
    loadIntent(getIntent());
  }

  private void registerActivityResultLaunchers() {
    // Single-item results, a Uri or null, are wrapped in a list so every picker ends in
    // deliverUris.
    pickSingleMedia = registerForActivityResult(
        new ActivityResultContracts.PickVisualMedia(),
        uri -> deliverUris(uri == null ? Collections.emptyList() : Collections.singletonList(uri)));
    pickMultipleMedia = registerForActivityResult(
        new ActivityResultContracts.PickMultipleVisualMedia(MAX_ATTACHMENTS),
        this::deliverUris);
    openSingleDocument = registerForActivityResult(
        new ActivityResultContracts.OpenDocument(),
        uri -> deliverUris(uri == null ? Collections.emptyList() : Collections.singletonList(uri)));
    openMultipleDocuments = registerForActivityResult(
        new ActivityResultContracts.OpenMultipleDocuments(),
        this::deliverUris);
    genericFileChooser = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
          // parseResult yields null on cancel, which becomes an empty list.
          Uri[] uris = WebChromeClient.FileChooserParams.parseResult(
              result.getResultCode(),
              result.getData());
          deliverUris(uris == null ? Collections.emptyList() : Arrays.asList(uris));
        });
    webPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        this::completeWebPermissionRequest);
    notificationPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        this::dispatchNotificationPermission);
  }

  private void launchFileChooser(@NonNull WebChromeClient.FileChooserParams params) {
    String[] acceptedTypes = flattenAcceptTypes(params.getAcceptTypes());
    boolean multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    if (!params.isCaptureEnabled() && isVisualMediaOnly(acceptedTypes)) {
      PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
          .setMediaType(visualMediaType(acceptedTypes))
          .build();
      if (multiple) pickMultipleMedia.launch(request);
      else pickSingleMedia.launch(request);
      return;
    }
    if (!params.isCaptureEnabled()) {
      // OpenDocument lets the user pick from any document provider.
      String[] mimeTypes = documentMimeTypes(acceptedTypes);
      if (multiple) openMultipleDocuments.launch(mimeTypes);
      else openSingleDocument.launch(mimeTypes);
      return;
    }
    Intent intent = params.createIntent();
    // Lets the chosen app read and write the URI it returns.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    genericFileChooser.launch(intent);
  }

  /**
   * Example: ["image/png, .PDF", null] gives ["image/png", ".pdf"]. The LinkedHashSet keeps
   * first-seen order and drops duplicates.
   */
  private static String[] flattenAcceptTypes(@Nullable String[] values) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    if (values != null) {
      for (String value : values) {
        if (value == null) continue;
        // HTML input accept can be a comma-separated MIME type or an extension list.
        for (String token : value.split(",")) {
          String normalised = token.trim().toLowerCase(Locale.ROOT);
          if (!normalised.isEmpty()) result.add(normalised);
        }
      }
    }
    return result.toArray(new String[0]);
  }

  private static boolean isVisualMediaOnly(@NonNull String[] acceptedTypes) {
    // An empty accept list means any file, so it goes to the document picker instead.
    if (acceptedTypes.length == 0) return false;
    boolean hasVisual = false;
    for (String type : acceptedTypes) {
      if (type.startsWith("image/") || type.startsWith("video/")) {
        hasVisual = true;
        continue;
      }
      return false;
    }
    return hasVisual;
  }

  /**
   * Example: ["image/png"] gives ImageOnly, and ["image/png","video/mp4"] gives ImageAndVideo.
   */
  private static PickVisualMedia.VisualMediaType visualMediaType(@NonNull String[] acceptedTypes) {
    boolean image = false;
    boolean video = false;
    for (String type : acceptedTypes) {
      image |= type.startsWith("image/");
      video |= type.startsWith("video/");
    }
    if (image && !video) return PickVisualMedia.ImageOnly.INSTANCE;
    if (video && !image) return PickVisualMedia.VideoOnly.INSTANCE;
    return PickVisualMedia.ImageAndVideo.INSTANCE;
  }

  private static String[] documentMimeTypes(@NonNull String[] acceptedTypes) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (String type : acceptedTypes) {
      if (type.contains("/")) {
        result.add(type);
      }
    }
    if (result.isEmpty()) result.add("*/*");
    return result.toArray(new String[0]);
  }

  /**
   * Clears the callback before answering so it is answered only once; a result arriving after
   * cancellation finds null and is dropped. Nulls, schemes other than content and file, and
   * duplicates are skipped, and only the first 10 are kept, e.g. 12 content URIs yield 10. An
   * empty selection is sent as null, meaning cancelled.
   */
  private void deliverUris(@NonNull List<Uri> selected) {
    ValueCallback<Uri[]> callback = fileChooserCallback;
    fileChooserCallback = null;
    if (callback == null) return;

    LinkedHashSet<Uri> safeUris = new LinkedHashSet<>();
    for (Uri uri : selected) {
      if (uri == null || safeUris.size() >= MAX_ATTACHMENTS) continue;
      String scheme = uri.getScheme();
      if (!"content".equals(scheme) && !"file".equals(scheme)) continue;
      safeUris.add(uri);
      if ("content".equals(scheme)) {
        try {
          // A persisted grant keeps read access after the picker's temporary grant ends.
          getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException | IllegalArgumentException ignored) {
          // Not every provider offers persistable access.
        }
      }
    }
    callback.onReceiveValue(safeUris.isEmpty() ? null : safeUris.toArray(new Uri[0]));
  }

  private void cancelPendingFileChooser() {
    ValueCallback<Uri[]> callback = fileChooserCallback;
    if (callback != null) callback.onReceiveValue(null);
    fileChooserCallback = null;
  }

  /**
   * Denies any older pending request, then collects the Android permissions still missing for the
   * requested camera or microphone. If none are missing it answers at once; otherwise it keeps the
   * request pending for the launcher's callback.
   */
  private void requestWebMediaPermissions(@NonNull PermissionRequest request) {
    PermissionRequest previous = pendingWebPermissionRequest;
    if (previous != null) previous.deny();
    pendingWebPermissionRequest = null;

    LinkedHashSet<String> missing = new LinkedHashSet<>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
          && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
              != PackageManager.PERMISSION_GRANTED) {
        missing.add(android.Manifest.permission.CAMERA);
      }
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
          && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
              != PackageManager.PERMISSION_GRANTED) {
        missing.add(android.Manifest.permission.RECORD_AUDIO);
      }
    }

    if (missing.isEmpty()) {
      grantAllowedWebResources(request);
      return;
    }
    // Stored before launching so completeWebPermissionRequest finds it.
    pendingWebPermissionRequest = request;
    webPermissionLauncher.launch(missing.toArray(new String[0]));
  }

  /**
   * The result map is not used: grantAllowedWebResources re-checks the actual permission state.
   */
  private void completeWebPermissionRequest(@NonNull Map<String, Boolean> ignored) {
    PermissionRequest request = pendingWebPermissionRequest;
    pendingWebPermissionRequest = null;
    if (request != null) grantAllowedWebResources(request);
  }

  /**
   * Only video and audio capture are ever granted, each only when its Android permission is held.
   * Example: video and audio requested with camera granted and microphone denied grants video
   * alone; nothing allowed means deny.
   */
  private void grantAllowedWebResources(@NonNull PermissionRequest request) {
    List<String> granted = new ArrayList<>();
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
          && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
              == PackageManager.PERMISSION_GRANTED) {
        granted.add(resource);
      }
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
          && ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
              == PackageManager.PERMISSION_GRANTED) {
        granted.add(resource);
      }
    }
    if (granted.isEmpty()) request.deny();
    else request.grant(granted.toArray(new String[0]));
  }

  boolean hasNotificationPermission() {
    // Before Android 13 notifications need no runtime permission, so this is true.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * When already allowed, the page hears granted:true at once. Below Android 13 the first check is
   * always true, so the launcher is used only on 13 or newer.
   */
  void requestNotificationPermission() {
    if (hasNotificationPermission()) {
      dispatchNotificationPermission(true);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }
  }

  private void dispatchNotificationPermission(boolean granted) {
    if (webView == null) return;
    String script = "window.dispatchEvent(new CustomEvent('jalrora:native-notification-permission',"
        + "{detail:{granted:" + granted + "}}))";
    // Posted to the view so the script runs on the WebView's thread whoever calls this.
    webView.post(() -> webView.evaluateJavascript(script, null));
  }

  void storePushToken(String token) {
    getSharedPreferences("jalrora", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    // The event carries no token; the page reads it through NativeBridge.getPushToken.
    if (webView != null) webView.post(() -> webView.evaluateJavascript(
        "window.dispatchEvent(new Event('jalrora:native-token'))", null));
  }

  private void loadIntent(Intent intent) {
    String call = intent.getStringExtra("callId");
    String action = intent.getStringExtra("callAction");
    // APP_URL already has a query, hence "&". Example: callId "a b" with action "accept" appends
    // "&call=a%20b&callAction=accept".
    String url = call == null ? BuildConfig.APP_URL
        : BuildConfig.APP_URL + "&call=" + Uri.encode(call) + (action == null ? "" : "&callAction=" + Uri.encode(action));
    webView.loadUrl(url);
  }

  /**
   * Notification taps on a running activity arrive here and reload the page with the new call
   * extras.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); loadIntent(intent); }
  /**
   * Flushing writes cookies to storage so a session survives the process being killed.
   */
  @Override protected void onPause() { CookieManager.getInstance().flush(); super.onPause(); }
  @Override protected void onStop() { CookieManager.getInstance().flush(); super.onStop(); }
  @Override
  protected void onDestroy() {
    // Settles the open file input and web permission request before the WebView is destroyed.
    cancelPendingFileChooser();
    if (pendingWebPermissionRequest != null) pendingWebPermissionRequest.deny();
    pendingWebPermissionRequest = null;
    if (webView != null) webView.destroy();
    super.onDestroy();
  }
}
