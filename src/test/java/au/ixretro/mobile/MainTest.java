/*
 * Drives the Main activity under Robolectric and checks its WebView setup from the outside. Each
 * test works on a fresh activity built in create(), reaching the WebView through the content view
 * and calling the WebViewClient and WebChromeClient that Main installed. Requests are built with
 * Req. The network tests first call Start.stub, which launches stubs/Files.java to serve files
 * under stubs/data over HTTPS.
 */
package au.ixretro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  /**
   * Asset host that Main loads from and answers itself; any other host gets a null response.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
  private ActivityController<Main> c;
  private Main m;
  private ViewGroup host;
  private WebView w;

  @Before public void create() {
    c = Robolectric.buildActivity(Main.class).setup();
    m = c.get();
    w = web(m);
    host = (ViewGroup) w.getParent();
  }

  /**
   * The content view's first child is the container Main adds, and the WebView is that container's
   * first child; create() keeps that container as host.
   */
  static WebView web(Main m) {
    return (WebView) ((ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  /**
   * Passes gesture=false, as a subresource or page load would arrive without a tap.
   */
  private WebResourceResponse get(String url) {
    return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new Req(url, false));
  }

  /**
   * Every refused request gets this same shape: status 404, reason "Missing" and an empty body.
   */
  static void assertMissing(WebResourceResponse r) throws Exception {
    assertEquals(404, r.getStatusCode());
    assertEquals("Missing", r.getReasonPhrase());
    assertEquals(0, r.getData().readAllBytes().length);
  }

  @Test public void launch() throws Exception {
    assertEquals(Color.WHITE, ((ColorDrawable) host.getBackground()).getColor());
    String url = shadowOf(w).getLastLoadedUrl();
    assertEquals("https://appassets.androidplatform.net/index.html", url);
    WebResourceResponse r = get(url);
    assertEquals("text/html", r.getMimeType());
    assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/index.html")), r.getData().readAllBytes());
  }

  @Test public void assets() throws Exception {
    // An encoded slash, an underscore, a non-.html name and an unknown file are each refused.
    assertMissing(get(ORIGIN + "/a%2Findex.html"));
    assertMissing(get(ORIGIN + "/in_dex.html"));
    assertMissing(get(ORIGIN + "/index.txt"));
    assertMissing(get(ORIGIN + "/nothere.html"));
    // Null means the client declines, so WebView fetches the URL itself.
    assertNull(get("https://example.com/index.html"));
  }

  @Test public void links() {
    WebViewClient client = shadowOf(w).getWebViewClient();
    // Only a tapped https link returns true and opens an ACTION_VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(w, new Req("https://example.com/a", true)));
    Intent i = shadowOf(m).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://example.com/a", i.getDataString());
    // These also return true, but the final null check shows neither started an activity.
    assertTrue(client.shouldOverrideUrlLoading(w, new Req("https://example.com/b", false)));
    assertTrue(client.shouldOverrideUrlLoading(w, new Req("http://example.com/c", true)));
    assertNull(shadowOf(m).getNextStartedActivity());
  }

  @Test public void geolocation() {
    WebChromeClient chrome = shadowOf(w).getWebChromeClient();
    List<String> got = new ArrayList<>();
    GeolocationPermissions.Callback cb = (origin, allow, retain) -> got.add(origin + " " + allow + " " + retain);
    // A foreign origin is refused at once, without a permission request.
    chrome.onGeolocationPermissionsShowPrompt("https://example.com", cb);
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN, cb);
    ShadowActivity.PermissionsRequest p = shadowOf(m).getLastRequestedPermission();
    assertEquals(1, p.requestCode);
    assertArrayEquals(new String[] { COARSE, Manifest.permission.ACCESS_FINE_LOCATION }, p.requestedPermissions);
    // The second denial adds no callback, so a pending prompt is answered only once; the expected
    // list has a single "ORIGIN false false".
    m.onRequestPermissionsResult(1, p.requestedPermissions, new int[] { -1, -1 });
    m.onRequestPermissionsResult(1, p.requestedPermissions, new int[] { -1, -1 });
    // Android answers one permission request per activity until its dialog returns, so the grant
    // is tried on a second activity.
    Main g = Robolectric.buildActivity(Main.class).setup().get();
    shadowOf(web(g)).getWebChromeClient().onGeolocationPermissionsShowPrompt(ORIGIN + "/", cb);
    shadowOf(m.getApplication()).grantPermissions(COARSE);
    // Coarse granted and fine denied still allows, so the prompt is answered "true false".
    g.onRequestPermissionsResult(1, p.requestedPermissions, new int[] { 0, -1 });
    // With the permission now held, both prompts are answered at once, with no new request.
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN, cb);
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN + "/", cb);
    assertEquals(List.of("https://example.com false false", ORIGIN + " false false", ORIGIN + "/ true false",
        ORIGIN + " true false", ORIGIN + "/ true false"), got);
  }

  /**
   * setNight is called by reflection because only the object registered as IxretroBars is at hand.
   * Idling the main looper runs anything it posted to the main thread before the assertions.
   */
  private void night(boolean on) throws Exception {
    Object bars = shadowOf(w).getJavascriptInterface("IxretroBars");
    bars.getClass().getMethod("setNight", boolean.class).invoke(bars, on);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertBars(int color, int flags) {
    Window win = m.getWindow();
    assertEquals(color, ((ColorDrawable) host.getBackground()).getColor());
    assertEquals(color, win.getStatusBarColor());
    assertEquals(color, win.getNavigationBarColor());
    assertEquals(flags, win.getDecorView().getSystemUiVisibility());
  }

  @Test public void nightBars() throws Exception {
    night(true);
    // In night mode the light-bar flags are cleared (0), so bar icons draw light on the dark
    // colour.
    assertBars(0xFF182632, 0);
    night(false);
    assertBars(Color.WHITE, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  @Test public void back() {
    // Back asks the page through evaluateJavascript; "true" means the page used the press, so the
    // task stays in front.
    m.onBackPressed();
    shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(m).isTaskMovedToBack());
    m.onBackPressed();
    // "false" means the page had nothing to go back to, so the task moves to the background.
    shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(m).isTaskMovedToBack());
  }

  @Test public void teardown() {
    c.destroy();
    // Destroying the activity must also destroy its WebView.
    assertTrue(shadowOf(w).wasDestroyCalled());
  }

  @Test public void network() throws Exception {
    Start.stub();
    // The target is passed Uri-encoded in the url parameter. The JSON comes back byte for byte
    // from stubs/data at the same path.
    WebResourceResponse r = get(ORIGIN + "/network?url=" + Uri.encode(
        "https://raw.githubusercontent.com/example-user/aus-fuel-data-public/main/data/prices.json"));
    assertEquals("application/json", r.getMimeType());
    assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/example-user/aus-fuel-data-public/main/data/prices.json")),
        r.getData().readAllBytes());
  }

  @Test public void networkErrors() throws Exception {
    Start.stub();
    // No url parameter and both remote URLs alike end in the same empty 404.
    assertMissing(get(ORIGIN + "/network"));
    assertMissing(get(ORIGIN + "/network?url=" + Uri.encode("https://example.com/search?q=a")));
    assertMissing(get(ORIGIN + "/network?url=" + Uri.encode("https://router.project-osrm.org/route/v1/driving/0,0")));
  }
}
