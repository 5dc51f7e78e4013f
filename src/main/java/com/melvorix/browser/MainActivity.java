package com.melvorix.browser;

import a0.h1_2;
import a0.h_2;
import a0.i0_2;
import a0.j1_2;
import a0.k1_2;
import a0.l1_2;
import a0.m1_2;
import a0.n1_2;
import a0.v0_2;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.b_2;
import androidx.activity.result.d_2;
import androidx.fragment.app.c0_2;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import s.c_2;

import s1.t_2;

public final class MainActivity extends e.l_2 {
  public Host host;
  public FrameLayout root;
  private ValueCallback<Uri[]> filePathCb;
  private a2.l_2 fileCb = null;
  private a2.l_2 saveCb = null;
  private a2.l_2 openCb = null;
  private a2.l_2 permCb = null;
  private a2.l_2 scanCb = null;
  private final d_2 chooser;
  private final d_2 createDoc;
  private final d_2 openDoc;
  private final d_2 perms;
  private final d_2 scan;

  public MainActivity() {
    getSavedStateRegistry().c("androidx:appcompat", new e.j_2(this));
    addOnContextAvailableListener(new e.k_2(this));

    d_2 chooserLauncher = this.registerForActivityResult(new c0_2(4), new ActivityResultHandler(this, 0));
    b2.f.d("registerForActivityResult(...)", chooserLauncher);
    chooser = chooserLauncher;
    d_2 scanLauncher = this.registerForActivityResult(new c0_2(5), new ActivityResultHandler(this, 1));
    b2.f.d("registerForActivityResult(...)", scanLauncher);
    scan = scanLauncher;
    d_2 createDocLauncher = this.registerForActivityResult(new c0_2(1), new ActivityResultHandler(this, 2));
    b2.f.d("registerForActivityResult(...)", createDocLauncher);
    createDoc = createDocLauncher;
    d_2 openDocLauncher = this.registerForActivityResult(new c0_2(2), new ActivityResultHandler(this, 3));
    b2.f.d("registerForActivityResult(...)", openDocLauncher);
    openDoc = openDocLauncher;
    d_2 permsLauncher = this.registerForActivityResult(new c0_2(3), new ActivityResultHandler(this, 4));
    b2.f.d("registerForActivityResult(...)", permsLauncher);
    perms = permsLauncher;
  }

  public static void onOpenDocResult(MainActivity this$0, Uri it) {
    a2.l_2 cb = this$0.openCb;
    if (cb != null) {
      cb.a(it);
    }
    this$0.openCb = null;
  }

  public static void onPermsResult(MainActivity this$0, Map m) {
    a2.l_2 cb = this$0.permCb;
    if (cb != null) {
      Collection vs = m.values();
      // granted only when every requested permission was granted
      boolean allGranted = true;
      for (Object granted : vs) {
        if (!(Boolean) granted) {
          allGranted = false;
          break;
        }
      }
      cb.a(allGranted);
    }
    this$0.permCb = null;
  }


  public static void onChooserResult(MainActivity this$0, b_2 r) {
    ValueCallback pcb = this$0.filePathCb;
    this$0.filePathCb = null;
    if (pcb != null) {
      pcb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(((b_2) r).a, ((b_2) r).b));
    }
  }

  public static void onScanResult(MainActivity this$0, s1.s_2 it) {
    a2.l_2 cb = this$0.scanCb;
    if (cb != null) {
      cb.a(it.a);
    }
    this$0.scanCb = null;
  }

  public static void onCreateDocResult(MainActivity host, Uri u) {
    a2.l_2 cb = host.saveCb;
    if (cb != null) {
      cb.a(u);
    }
    host.saveCb = null;
  }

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
  public static j1_2 onApplyInsets(View v, j1_2 insets) {
    b2.f.e("", v);
    b2.f.e("", insets);
    h1_2 bi = insets.a;
    c_2 bars = bi.f(135);
    b2.f.d("getInsets(...)", bars);
    c_2 ime = bi.f(8);
    b2.f.d("getInsets(...)", ime);
    v.setPadding(bars.a, bars.b, bars.c, Math.max(bars.d, ime.d));
    return insets;
  }

  public final d_2 getChooser() {
    return this.chooser;
  }

  public final d_2 getCreateDoc() {
    return this.createDoc;
  }

  public final a2.l_2 getFileCb() {
    return this.fileCb;
  }

  public final ValueCallback<Uri[]> getFilePathCb() {
    return this.filePathCb;
  }

  public final Host getHost() {
    Host host = this.host;
    if (host != null) {
      return host;
    } else {
      b2.f.g("host");
      throw null;
    }
  }

  public final a2.l_2 getOpenCb() {
    return this.openCb;
  }

  public final d_2 getOpenDoc() {
    return this.openDoc;
  }

  public final a2.l_2 getPermCb() {
    return this.permCb;
  }

  public final d_2 getPerms() {
    return this.perms;
  }

  public final FrameLayout getRoot() {
    FrameLayout root = this.root;
    if (root != null) {
      return root;
    } else {
      b2.f.g("root");
      throw null;
    }
  }

  public final a2.l_2 getSaveCb() {
    return this.saveCb;
  }

  public final d_2 getScan() {
    return this.scan;
  }

  public final a2.l_2 getScanCb() {
    return this.scanCb;
  }

  @Override
  public void onCreate(Bundle bundle) {
    if ((getApplicationInfo().flags & 2) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    super.onCreate(bundle);
    Window window = getWindow();
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= 35) {
      v0_2.d(window);
    } else if (sdkInt >= 30) {
      v0_2.c(window);
    } else {
      View decorView = window.getDecorView();
      decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 1792);
    }
    this.setRoot(new FrameLayout(this));
    getRoot().setBackgroundColor(Color.parseColor(""));
    this.setContentView(getRoot());
    FrameLayout rt = this.getRoot();
    h_2 listener = new h_2();

    i0_2.h(rt, listener);
    this.setHost(new Host(this, this.getRoot()));
    this.getOnBackPressedDispatcher().a(this, new androidx.activity.p_2(true) {
      @Override
      public void handleOnBackPressed() {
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
    this.getHost().destroy();
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    b2.f.e("", intent);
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

  public final void scanQr(a2.l_2 cb) {
    b2.f.e("", cb);
    this.scanCb = cb;
    t_2 o = new t_2();
    List formats = Arrays.asList("QR_CODE");
    o.b = formats;
    HashMap hints = o.a;
    hints.put("BEEP_ENABLED", false);
    hints.put("SCAN_ORIENTATION_LOCKED", true);
    this.scan.a(o);
  }

  public final void secure(boolean on) {
    if (on) {
      Window win = this.getWindow();
      int FLAG_SECURE = 8192;
      win.setFlags(FLAG_SECURE, FLAG_SECURE);
    } else {
      int FLAG_SECURE = 8192;
      this.getWindow().clearFlags(FLAG_SECURE);
    }
  }

  public final void setFileCb(a2.l_2 t) {
    this.fileCb = t;
  }

  public final void setFilePathCb(ValueCallback<Uri[]> v) {
    this.filePathCb = v;
  }

  public final void setHost(Host h) {
    b2.f.e("<set-?>", h);
    this.host = h;
  }

  public final void setOpenCb(a2.l_2 t) {
    this.openCb = t;
  }

  public final void setPermCb(a2.l_2 t) {
    this.permCb = t;
  }

  public final void setRoot(FrameLayout r) {
    b2.f.e("<set-?>", r);
    this.root = r;
  }

  public final void setSaveCb(a2.l_2 t) {
    this.saveCb = t;
  }

  public final void setScanCb(a2.l_2 t) {
    this.scanCb = t;
  }

  public final void systemBars(int colour, boolean isPrivate) {
    this.getRoot().setBackgroundColor(colour);
    this.getWindow().getDecorView().setBackgroundColor(colour);
    Window window = this.getWindow();
    this.getWindow().getDecorView();
    g2.b_2 bars;
    int sdkInt = Build.VERSION.SDK_INT;
    if (sdkInt >= 35) {
      bars = new n1_2(window);
    } else if (sdkInt >= 30) {
      bars = new m1_2(window);
    } else if (sdkInt >= 26) {
      bars = new l1_2(window);
    } else {
      bars = new k1_2(window);
    }
    bars.I(!isPrivate);
    bars.H(!isPrivate);
  }
}
