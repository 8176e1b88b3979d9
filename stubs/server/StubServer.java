/*
 * Stand-in for the publisher's web server and the push-registration server,
 * for the app's runs and tests. It serves the sample data under a www folder
 * (default stubs/www) and is reached as an HTTP proxy, so it answers by the
 * request URI's path whatever the host.
 *
 * Run alone: java stubs/server/StubServer.java <port> [wwwDir]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private static final String DRM_PATH = "/epaper/drm.php";
    private static final String REGISTER_PATH = "/Android/notification/register.php";
    private static final String DRM_DENIED =
            "<access><answer>denied</answer><allowed>0</allowed></access>";

    private final File www;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Map<String, String>> registrations = new ArrayList<>();

    public StubServer(File www, int port) throws IOException {
        this.www = www.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Map<String, String>> getRegistrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            if ("POST".equals(method) && REGISTER_PATH.equals(path)) {
                register(ex);
            } else if (DRM_PATH.equals(path)) {
                send(ex, 200, "text/xml", DRM_DENIED);
            } else {
                serveFile(ex, path);
            }
        } finally {
            ex.close();
        }
    }

    private void register(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        synchronized (registrations) {
            registrations.add(form);
        }
        send(ex, 200, "text/plain", "OK");
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File file = new File(www, path);
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "Not Found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".xml")) return "text/xml";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/StubServer.java <port> [wwwDir]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File www = new File(args.length > 1 ? args[1] : "stubs/www");
        StubServer s = new StubServer(www, port);
        System.out.println("StubServer listening on 127.0.0.1:" + s.getPort()
                + " serving " + s.www);
    }
}
