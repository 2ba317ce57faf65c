/*
 * Takes its key pair from the store named by javax.net.ssl.trustStore, so that property and
 * trustStorePassword must be set before start (an unset password throws NullPointerException), and
 * loopback port 443 must be free.
 */
package site;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the post site's web server, which these machines can't reach: HTTPS on this
 * machine's port 443, serving the files of one folder (a folder's index.html for a folder's path,
 * 404 for what is not there). The test JVM resolves the site's names here through stubs/site/hosts
 * and trusts the key pair that the build makes in target/site.p12 (surefire's argLine), so the app's
 * own requests reach it unchanged.
 */
public class SiteServer {

  public static HttpsServer start(File root) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      File file = new File(root, exchange.getRequestURI().getPath());
      if (file.isDirectory()) {
        file = new File(file, "index.html");
      }
      if (file.isFile()) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
    });
    server.start();
    return server;
  }
}
