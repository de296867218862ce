package app.ui;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Plain loopback file host for the downloads the stand-in does not serve (APK, QR image). */
public final class FileHost {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Serves bytes (null: HTTP 404) under the name; returns the URL. */
    public static synchronized String serve(String name, byte[] bytes) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                byte[] body = FILES.get(ex.getRequestURI().getPath().substring(1));
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            server.start();
        }
        if (bytes == null) FILES.remove(name);
        else FILES.put(name, bytes);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }
}
