package au.ixretro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  private Main m;
  private ViewGroup host;
  private WebView w;

  @Before public void create() {
    m = Robolectric.buildActivity(Main.class).setup().get();
    host = (ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
    w = (WebView) host.getChildAt(0);
  }

  private WebResourceResponse get(String url) {
    return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new Req(url, false));
  }

  @Test public void launch() throws Exception {
    assertEquals(Color.WHITE, ((ColorDrawable) host.getBackground()).getColor());
    String url = shadowOf(w).getLastLoadedUrl();
    assertEquals("https://appassets.androidplatform.net/index.html", url);
    WebResourceResponse r = get(url);
    assertEquals("text/html", r.getMimeType());
    assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/index.html")), r.getData().readAllBytes());
  }
}
