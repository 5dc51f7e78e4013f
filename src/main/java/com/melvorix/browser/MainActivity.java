/*
 * Hosts the browser UI in a full-screen FrameLayout handed to a Host, and forwards lifecycle
 * events, back presses and incoming intents to that Host. Five activity-result launchers are
 * registered at construction: file chooser, QR scan, document create, document open and
 * permissions. Each result handler delivers its outcome to a one-shot callback field, which the
 * caller sets before launching and which is cleared after the result. Window chrome is managed
 * here too: edge-to-edge layout, inset padding, bar colours and FLAG_SECURE.
 */
package com.melvorix.browser;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends AppCompatActivity {
  public Host host;
  public FrameLayout root;
  private ValueCallback<Uri[]> filePathCb;
  private Function1<Uri, Object> fileCb = null;
  private Function1<Uri, Object> saveCb = null;
  private Function1<Uri, Object> openCb = null;
  private Function1<Boolean, Object> permCb = null;
  private Function1<String, Object> scanCb = null;
  private final ActivityResultLauncher chooser;
  private final ActivityResultLauncher createDoc;
  private final ActivityResultLauncher openDoc;
  private final ActivityResultLauncher perms;
  private final ActivityResultLauncher scan;

  public MainActivity() {
    // AndroidX requires launchers to be registered before the activity reaches STARTED;
    // registering in the constructor meets that.
    chooser = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
    scan = this.registerForActivityResult(new ScanContract(), new ActivityResultHandler(this, 1));
    createDoc = this.registerForActivityResult(new ActivityResultContracts.CreateDocument(), new ActivityResultHandler(this, 2));
    openDoc = this.registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultHandler(this, 3));
    perms = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultHandler(this, 4));
  }

  /**
   * OpenDocument delivers null when the picker is dismissed. Clearing openCb afterwards keeps a
   * later result from reaching a stale callback.
   */
  public static void onOpenDocResult(MainActivity activity, Uri it) {
    Function1<Uri, Object> cb = activity.openCb;
    if (cb != null) {
      cb.invoke(it);
    }
    activity.openCb = null;
  }

  public static void onPermissionsResult(MainActivity activity, Map m) {
    Function1<Boolean, Object> cb = activity.permCb;
    if (cb != null) {
      // With camera granted and microphone refused, the callback gets false.
      Collection vs = m.values();
      // granted only when every requested permission was granted; an interrupted request
      // answers with none, which is a refusal
      boolean allGranted = !vs.isEmpty();
      for (Object granted : vs) {
        if (!(Boolean) granted) {
          allGranted = false;
          break;
        }
      }
      cb.invoke(allGranted);
    }
    activity.permCb = null;
  }


  public static void onChooserResult(MainActivity activity, ActivityResult r) {
    ValueCallback pcb = activity.filePathCb;
    // Cleared before delivery, unlike the other handlers. With no callback waiting, the result is
    // dropped.
    activity.filePathCb = null;
    if (pcb != null) {
      // parseResult turns the result code and intent into the Uri array WebView expects. A
      // cancelled pick yields null, which still answers the pending request.
      pcb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.getResultCode(), r.getData()));
    }
  }

  public static void onScanResult(MainActivity activity, ScanIntentResult it) {
    Function1<String, Object> cb = activity.scanCb;
    if (cb != null) {
      // getContents is null when the scan is cancelled.
      cb.invoke(it.getContents());
    }
    activity.scanCb = null;
  }

  public static void onCreateDocResult(MainActivity activity, Uri u) {
    Function1<Uri, Object> cb = activity.saveCb;
    if (cb != null) {
      cb.invoke(u);
    }
    activity.saveCb = null;
  }

  /**
   * Reduces the intent to one string: shared text for SEND, the data URI for VIEW, or the search
   * query for WEB_SEARCH. Any other action or a null intent passes null. isLaunch is true only
   * when called from onCreate.
   */
  private void handleIntent(Intent intent, boolean isLaunch) {
    String arg = null;
    String action = null;
    if (intent != null) {
      action = intent.getAction();
    }
    if (action != null) {
      switch (action) {
        case "android.intent.action.SEND":
          arg = intent.getStringExtra("android.intent.extra.TEXT");
          break;
        case "android.intent.action.VIEW":
          arg = intent.getDataString();
          break;
        case "android.intent.action.WEB_SEARCH":
          arg = intent.getStringExtra("query");
          break;
      }
    }
    this.getHost().start(arg, isLaunch);
  }

  // pads the view by the system bars and cutout, and by the keyboard where it reaches higher
  public static WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
    Intrinsics.checkNotNullParameter(v, "");
    Intrinsics.checkNotNullParameter(insets, "");
    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
    // With a 48px navigation bar and a 900px keyboard, the bottom padding is 900. The insets are
    // returned unconsumed, so child views still receive them.
    v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
    return insets;
  }

  public final ActivityResultLauncher getChooser() {
    return this.chooser;
  }

  public final ActivityResultLauncher getCreateDoc() {
    return this.createDoc;
  }

  public final Function1<Uri, Object> getFileCb() {
    return this.fileCb;
  }

  public final ValueCallback<Uri[]> getFilePathCb() {
    return this.filePathCb;
  }

  /**
   * Throws if read before onCreate assigns host.
   */
  public final Host getHost() {
    Host host = this.host;
    if (host != null) {
      return host;
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("host");
      throw null;
    }
  }

  public final Function1<Uri, Object> getOpenCb() {
    return this.openCb;
  }

  public final ActivityResultLauncher getOpenDoc() {
    return this.openDoc;
  }

  public final Function1<Boolean, Object> getPermCb() {
    return this.permCb;
  }

  public final ActivityResultLauncher getPerms() {
    return this.perms;
  }

  /**
   * Throws if read before onCreate assigns root.
   */
  public final FrameLayout getRoot() {
    FrameLayout root = this.root;
    if (root != null) {
      return root;
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("root");
      throw null;
    }
  }

  public final Function1<Uri, Object> getSaveCb() {
    return this.saveCb;
  }

  public final ActivityResultLauncher getScan() {
    return this.scan;
  }

  public final Function1<String, Object> getScanCb() {
    return this.scanCb;
  }

  @Override
  public void onCreate(Bundle bundle) {
    // WebView remote debugging is turned on only for debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    super.onCreate(bundle);
    Window window = getWindow();
    // Both branches let content draw under the system bars, and the inset listener then pads the
    // root back.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowCompat.setDecorFitsSystemWindows(window, false);
    } else {
      View decorView = window.getDecorView();
      decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    this.setRoot(new FrameLayout(this));
    getRoot().setBackgroundColor(ContextCompat.getColor(this, R.color.bb_bg));
    this.setContentView(getRoot());
    ViewCompat.setOnApplyWindowInsetsListener(this.getRoot(), MainActivity::onApplyInsets);
    // Host is created only after the root is the content view and the inset listener is attached.
    this.setHost(new Host(this, this.getRoot()));
    this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // When Host doesn't consume the press, the task goes to the background instead of the
        // activity finishing, so it survives.
        if (!getHost().onBack()) {
          // let the system handle this press, then take back over
          this.setEnabled(false);
          moveTaskToBack(true);
          this.setEnabled(true);
        }
      }
    });
    this.handleIntent(this.getIntent(), true);
  }

  @Override
  public void onDestroy() {
    // Host is torn down before the framework's own destruction.
    this.getHost().destroy();
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "");
    super.onNewIntent(intent);
    this.handleIntent(intent, false);
  }

  @Override
  public void onPause() {
    super.onPause();
    this.getHost().onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    this.getHost().onResume();
  }

  /**
   * Stores cb for onScanResult, then launches a QR-only scan with no beep and a locked
   * orientation. A second call before the result replaces the pending callback.
   */
  public final void scanQr(Function1<String, Object> cb) {
    Intrinsics.checkNotNullParameter(cb, "");
    this.scanCb = cb;
    ScanOptions o = new ScanOptions();
    List formats = Arrays.asList("QR_CODE");
    o.setDesiredBarcodeFormats(formats);
    o.addExtra("BEEP_ENABLED", false);
    o.addExtra("SCAN_ORIENTATION_LOCKED", true);
    this.scan.launch(o);
  }

  /**
   * FLAG_SECURE keeps the window out of screenshots and recent-apps previews.
   */
  public final void secure(boolean on) {
    if (on) {
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  /**
   * Setting any callback replaces one still pending, and the replaced callback never fires.
   */
  public final void setFileCb(Function1<Uri, Object> t) {
    this.fileCb = t;
  }

  public final void setFilePathCb(ValueCallback<Uri[]> v) {
    this.filePathCb = v;
  }

  public final void setHost(Host h) {
    Intrinsics.checkNotNullParameter(h, "<set-?>");
    this.host = h;
  }

  public final void setOpenCb(Function1<Uri, Object> t) {
    this.openCb = t;
  }

  public final void setPermCb(Function1<Boolean, Object> t) {
    this.permCb = t;
  }

  public final void setRoot(FrameLayout r) {
    Intrinsics.checkNotNullParameter(r, "<set-?>");
    this.root = r;
  }

  public final void setSaveCb(Function1<Uri, Object> t) {
    this.saveCb = t;
  }

  public final void setScanCb(Function1<String, Object> t) {
    this.scanCb = t;
  }

  /**
   * Paints root and decor the same colour. Normal tabs get dark bar icons for a light background,
   * while private ones keep light icons.
   */
  public final void systemBars(int colour, boolean isPrivate) {
    this.getRoot().setBackgroundColor(colour);
    this.getWindow().getDecorView().setBackgroundColor(colour);
    WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(this.getWindow(), this.getWindow().getDecorView());
    bars.setAppearanceLightStatusBars(!isPrivate);
    bars.setAppearanceLightNavigationBars(!isPrivate);
  }
}
