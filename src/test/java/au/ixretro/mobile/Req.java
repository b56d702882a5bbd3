package au.ixretro.mobile;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import java.util.Map;

/** A request as WebView hands it to Main's WebViewClient: a URL and whether a tap made it. */
final class Req implements WebResourceRequest {
  private final Uri url;
  private final boolean gesture;
  Req(String url, boolean gesture) { this.url = Uri.parse(url); this.gesture = gesture; }
  @Override public Uri getUrl() { return url; }
  @Override public boolean hasGesture() { return gesture; }
  @Override public boolean isForMainFrame() { return true; }
  @Override public boolean isRedirect() { return false; }
  @Override public String getMethod() { return "GET"; }
  @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
}
