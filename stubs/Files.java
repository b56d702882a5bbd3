// Stand-in for the three remote HTTPS hosts that Main's /network path fetches from, which these
// machines cannot reach: a plain HTTPS file server on port 443. GET of a path answers 200 with the
// bytes of the file at that path under stubs/data (the query is ignored), else 404. stubs/hosts
// points the host names here; the key store is made by the build (pom.xml). It says "ready" once it
// listens and stops when its standard input closes, as when the test JVM that started it ends.
// Run: java stubs/Files.java target/stub.p12
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Files {
  public static void main(String[] args) throws Exception {
    char[] pass = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(keys, pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", ex -> {
      Path file = Path.of("stubs/data", ex.getRequestURI().getPath());
      byte[] body = java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.readAllBytes(file) : null;
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    System.out.println("ready");
    System.in.read();
    server.stop(0);
  }
}
