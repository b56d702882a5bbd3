/*
 * Hosts a web app in a full-window WebView and serves it from one virtual HTTPS origin, so pages
 * never read files or arbitrary hosts directly. Requests to that origin go through
 * shouldInterceptRequest: the /network path fetches an allow-listed HTTPS URL and streams it back,
 * and any other path maps a plain asset file name to a MIME type. A geolocation prompt is held in
 * the pending fields until the runtime permission result arrives. The page can recolour the system
 * bars through a JavaScript bridge and can take over the back button.
 */
package au.ixretro.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class Main extends Activity {
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
  private WebView view;
  /**
   * Set while the runtime permission dialog is open and cleared once onRequestPermissionsResult
   * answers it.
   */
  private GeolocationPermissions.Callback pending;
  private String pendingOrigin;

  private boolean hasLocation() {
    return checkSelfPermission(COARSE) == PackageManager.PERMISSION_GRANTED;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    view = new WebView(this);
    FrameLayout host = new FrameLayout(this);
    host.setBackgroundColor(Color.WHITE);
    host.addView(view);
    setContentView(host);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // Pads the host by the system bar insets so the WebView sits between the bars, then consumes
    // them so they are not applied twice.
    host.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    WebSettings s = view.getSettings();
    // File and content URLs are off, so every page file must come through the intercept below.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setGeolocationEnabled(true);
    s.setUserAgentString(s.getUserAgentString() + " Ixretro/1.0 (au.ixretro.mobile)");

    view.setWebViewClient(new WebViewClient() {
    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
      // Returning null lets WebView load other hosts itself; only the virtual origin is answered
      // here.
      if (!"appassets.androidplatform.net".equals(req.getUrl().getHost())) return null;
      // Proxies requests to the allow-listed HTTPS APIs for the web app.
      if ("/network".equals(req.getUrl().getPath())) {
        String raw = req.getUrl().getQueryParameter("url");
        // A missing url parameter, or one not starting with one of the four prefixes, gets the
        // empty 404.
        if (raw == null || (
            !raw.startsWith("https://nominatim.openstreetmap.org/search?")
            && !raw.startsWith("https://router.project-osrm.org/route/v1/driving/")
            && !raw.startsWith("https://router.project-osrm.org/table/v1/driving/")
            && !raw.startsWith("https://raw.githubusercontent.com/example-user/aus-fuel-data-public/main/data/"))) return blocked();
        try {
          HttpsURLConnection c = (HttpsURLConnection) new URL(raw).openConnection();
          // Redirects are not followed, so the fetch cannot leave the checked prefix; a 3xx then
          // fails the 200 check below.
          c.setInstanceFollowRedirects(false);
          c.setConnectTimeout(12000); c.setReadTimeout(30000);
          c.setRequestProperty("User-Agent", "Ixretro/1.0 (au.ixretro.mobile)");
          if (c.getResponseCode() != 200) { c.disconnect(); return blocked(); }
          // The body is labelled JSON whatever the server sends.
          return new WebResourceResponse("application/json", "utf-8", c.getInputStream());
        } catch (IOException ignored) { return blocked(); }
      }
      // Serves bundled assets by plain file name only.
      String path = req.getUrl().getLastPathSegment();
      // Only letters, digits, dots and hyphens pass, so no slash reaches getAssets().open.
      // "app.min.js" yields extension "js"; a dotless "index" gives dot -1, substring(0) is the
      // whole name, and it falls to the default.
      if (path == null || !path.matches("[a-zA-Z0-9.-]+")) return blocked();
      String mime;
      int dot = path.lastIndexOf('.');
      switch (path.substring(dot + 1)) {
        case "html": mime = "text/html"; break;
        case "js": mime = "application/javascript"; break;
        case "css": mime = "text/css"; break;
        case "json": mime = "application/json"; break;
        case "svg": mime = "image/svg+xml"; break;
        case "woff2": mime = "font/woff2"; break;
        default: return blocked();
      }
      try {
        // Fonts are binary, so they get no charset.
        return new WebResourceResponse(mime, mime.startsWith("font/") ? null : "utf-8",
            getAssets().open(path));
      } catch (IOException ignored) { return blocked(); }
    }
    // Shared not-found reply: status 404, reason "Missing", no headers, empty body.
    private WebResourceResponse blocked() {
      return new WebResourceResponse("text/plain", "utf-8", 404, "Missing", null,
          new ByteArrayInputStream(new byte[0]));
    }
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
      // Returning true cancels every in-WebView navigation; only user-tapped HTTPS links open
      // elsewhere, through ACTION_VIEW.
      if ("https".equals(req.getUrl().getScheme()) && req.hasGesture()) try {
        startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl()));
      } catch (ActivityNotFoundException ignored) {}
      return true;
    }
  });
  view.setWebChromeClient(new WebChromeClient() {
    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
      // The origin may arrive with or without a trailing slash; any other origin is denied and not
      // remembered.
      if (!ORIGIN.equals(origin) && !(ORIGIN + "/").equals(origin)) { cb.invoke(origin, false, false); return; }
      // With coarse location already granted the prompt is answered at once; otherwise the
      // callback is stashed and coarse and fine are requested with code 1.
      if (hasLocation()) cb.invoke(origin, true, false);
      else { pending = cb; pendingOrigin = origin; requestPermissions(new String[] { COARSE, Manifest.permission.ACCESS_FINE_LOCATION }, 1); }
    }
  });
  view.addJavascriptInterface(new Object() {
    @JavascriptInterface
    public void setNight(boolean night) {
      // Bridge calls arrive off the UI thread, so window changes are posted to it.
      runOnUiThread(() -> {
        int c = night ? 0xFF182632 : Color.WHITE;
        host.setBackgroundColor(c);
        getWindow().setStatusBarColor(c);
        getWindow().setNavigationBarColor(c);
        // Night clears the light-bar flags so icons draw light on the dark colour.
        getWindow().getDecorView().setSystemUiVisibility(night ? 0 :
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      });
    }
  }, "IxretroBars");
  view.loadUrl(ORIGIN + "/index.html");
  }

  @Override public void onRequestPermissionsResult(int code, String[] n, int[] r) {
    super.onRequestPermissionsResult(code, n, r);
    // Answers the stashed prompt with whether coarse location is now granted, which also covers a
    // denial.
    if (code == 1 && pending != null) { pending.invoke(pendingOrigin, hasLocation(), false); pending = null; }
  }

  @Override public void onBackPressed() {
    // Only a result of "true", meaning backAction exists and returned true, keeps the app in
    // front; anything else moves the task back instead of finishing it.
    view.evaluateJavascript("typeof backAction === 'function' && backAction()",
        v -> { if (!"true".equals(v)) moveTaskToBack(true); });
  }

  /**
   * The WebView is destroyed before the activity's own teardown.
   */
  @Override protected void onDestroy() { view.destroy(); super.onDestroy(); }
}
