// Stand-in for the app's backend: HTTPS server for www/static.app-host.example answering from data files.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves HTTPS on the loopback address, on the port from backend.port or 443, using the PKCS12 key
 * store named by the javax.net.ssl system properties; stop halts the server and its thread pool.
 * serve picks by Host header and path: the static host maps the path to a file under data/static,
 * two appYx paths answer from homePage.json or version.json, and anything else gets a 404 page.
 * For getversion, a version at or above latest gives type 0, below oldest type 2, otherwise 1;
 * parts compare numerically, so 1.10 beats 1.9.
 */
public class BackendServer {
    private final HttpsServer m_server;
    private final ExecutorService m_executor;
    private final Path m_dataDir;

    private BackendServer(Path dataDir) throws Exception {
        m_dataDir = dataDir;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.keyStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.parseInt(System.getProperty("backend.port", "443"));
        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        m_server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        m_executor = Executors.newCachedThreadPool();
        m_server.setExecutor(m_executor);
    }

    public static BackendServer start(Path dataDir) {
        try {
            BackendServer backend = new BackendServer(dataDir);
            backend.m_server.start();
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend start failed: " + e, e);
        }
    }

    public void stop() {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    public static void main(String[] args) {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("backend on 127.0.0.1:" + System.getProperty("backend.port", "443"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if (host != null && host.startsWith("static.app-host.example")) {
            Path file = m_dataDir.resolve("static").resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                send(exchange, 200, contentType(path), Files.readAllBytes(file));
            } else {
                notFound(exchange);
            }
        } else if (path.equals("/appYx/homePage")) {
            send(exchange, 200, contentType(".json"), Files.readAllBytes(m_dataDir.resolve("homePage.json")));
        } else if (path.equals("/appYx/getversion")) {
            send(exchange, 200, contentType(".json"), version(query(exchange)).getBytes(StandardCharsets.UTF_8));
        } else {
            notFound(exchange);
        }
    }

    private String version(Map<String, String> query) throws IOException {
        String version = query.get("version");
        if (version == null || version.isEmpty() || query.get("platform") == null) {
            return "{\"code\":1,\"msg\":\"参数错误\"}";
        }
        String data = new String(Files.readAllBytes(m_dataDir.resolve("version.json")), StandardCharsets.UTF_8);
        int type = compare(version, field(data, "latest")) >= 0 ? 0
                : compare(version, field(data, "oldest")) < 0 ? 2 : 1;
        return "{\"code\":0,\"msg\":\"\",\"data\":{\"type\":" + type + ",\"tip\":\"" + field(data, "tip")
                + "\",\"androidDownloadUrl\":\"" + field(data, "androidDownloadUrl") + "\"}}";
    }

    // The raw (still escaped) string value of a key in the data file.
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); ++i) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "png": return "image/png";
            case "apk": return "application/vnd.android.package-archive";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, contentType(".html"), "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
