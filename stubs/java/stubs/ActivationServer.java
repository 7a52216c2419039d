/*
 * Stand-in for the activation service (sign-in and licence server) at
 * https://service.example/api/activation/. It always refuses: every POST under that path gets
 * HTTP 403 with {"error":"invalid_purchase"}, never a token, a reservation or a licence. It listens
 * on 127.0.0.1:443; the test JVM maps service.example there (stubs/hosts) and trusts the
 * certificate that keytool makes during the build.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ActivationServer {
  private ActivationServer() {}

  static void start() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("sydatro.stub.keystore"))) {
      keys.load(in, password);
    }
    // Default providers only: inside Robolectric, naming SunJSSE breaks every handshake.
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/activation/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      boolean post = "POST".equals(exchange.getRequestMethod());
      byte[] body = (post ? "{\"error\":\"invalid_purchase\"}" : "{\"error\":\"method_not_allowed\"}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(post ? 403 : 405, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }
}
