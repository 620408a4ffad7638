// A small replacement for the app's update server: it serves a folder over HTTP on
// loopback only. The app reaches it as an HTTP proxy (http.proxyHost/http.proxyPort),
// so requests come in absolute form (GET http://some.host/download/...); only the path
// is used, and the folder holds download/... itself. Range requests get 206 answers.
//
// Usage: java stubs/UpdateServer.java <folder> [port=8081]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    /** The line's speed for downloads in bytes a second; 0 sends as fast as loopback goes. */
    public volatile int bytesPerSecond = 0;

    private final Path root;
    private HttpServer http;
    private ExecutorService threads;

    public UpdateServer(File root) {
        this.root = root.toPath().toAbsolutePath().normalize();
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        threads = Executors.newCachedThreadPool();
        http.setExecutor(threads);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (threads != null) {
            threads.shutdownNow();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            // absolute form (proxy) or origin form: only the path counts
            String path = exchange.getRequestURI().getPath();
            Path file = path == null ? null : root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            sendFile(exchange, file);
        }
    }

    /** Sends a file, or the part asked for by a "Range: bytes=START-[END]" header. */
    private void sendFile(HttpExchange exchange, Path file) throws IOException {
        long length = Files.size(file);
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(Long.parseLong(m.group(2)), length - 1); // clamp to the last byte
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            int rate = bytesPerSecond;
            byte[] buffer = new byte[rate > 0 ? Math.max(1024, rate / 10) : 64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                out.flush();
                count -= n;
                if (rate > 0) {
                    try {
                        Thread.sleep(n * 1000L / rate);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <folder> [port=8081]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[0]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("update server on 127.0.0.1:" + server.getPort()
                + ", serving " + new File(args[0]).getAbsolutePath());
        // the HTTP server's own thread keeps the program running until it is killed
    }
}
