package au.ixretro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the host. Creates Main as Android would, asks the activity's own
 * WebViewClient for the URL it loaded (or -Durl=...) and prints what the WebView would get.
 * /network URLs are fetched from the stand-in, stubs/Files.java. Run: mvn -q test -Dtest=Start [-Durl=https://appassets.androidplatform.net/index.html]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private static Process stub;

  /** Starts the /network stand-in once and waits until it listens; it stops when this JVM ends. */
  static void stub() throws Exception {
    if (stub != null) return;
    stub = new ProcessBuilder("java", "stubs/Files.java", "target/stub.p12").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
  }

  @Test public void start() throws Exception {
    stub();
    Main m = Robolectric.buildActivity(Main.class).setup().get();
    WebView w = MainTest.web(m);
    String url = System.getProperty("url", shadowOf(w).getLastLoadedUrl());
    WebResourceResponse r = shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new Req(url, false));
    if (r == null) { System.out.println(url + ": not answered, WebView loads it itself"); return; }
    // WebView takes a response given without a status as 200 OK.
    boolean ok = r.getStatusCode() == 0;
    System.out.println((ok ? 200 : r.getStatusCode()) + " " + (ok ? "OK" : r.getReasonPhrase()) + " " + r.getMimeType());
    System.out.println(new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
  }
}
