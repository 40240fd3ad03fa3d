package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's feed and media hosts: a small HTTP server on this machine that serves
 * the files of a folder (feeds, audio) by path, with a 404 for anything else. Other stand-ins add
 * their own paths with addHandler. Run it alone with
 * java -cp target/test-classes stubs.FeedServer [port] [folder] (defaults 8089, stubs/feeds).
 */
public final class FeedServer {
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final File folder;

    public FeedServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
    }

    public FeedServer start() {
        server.start();
        return this;
    }

    /** The port the server listens on, as bound (port 0 picks a free one). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not Found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml") || name.endsWith(".rss")) {
            return "application/xml; charset=utf-8";
        }
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/feeds");
        FeedServer server = new FeedServer(port, folder);
        new VideoApiHandler(folder).register(server);
        new StreamStatusPage(folder).register(server);
        server.start();
        System.out.println("Serving " + folder.getAbsolutePath() + " at http://localhost:" + port + "/");
    }
}
