// A plain stand-in for the dashcam (a device, not rebuilt): it answers the app's text
// commands on a TCP port and serves the files of a folder over HTTP, on loopback only.
// Everything it answers comes from the folder and from its own state.
//
// Folder layout: normal/, lock/, picture/ hold the three file lists; thumb/<basename>.jpg
// is a video's thumbnail (optional); received upgrade files are written to upgrade/.
//
// Usage: java stubs/CameraStandIn.java <folder> [commandPort=3333] [httpPort=8080]
// Each line typed on standard input is sent to every connected app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CameraStandIn {
    private static final String DATA_START = "CMD_REMOTE_UPGRADE TRANSFER_DATA_START";
    private static final List<String> TYPES = List.of("normal", "lock", "picture");
    private static final List<String> LEVELS = List.of("Close", "Low", "Middle", "High");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    public volatile String wifiName = "DVR-StandIn";
    public volatile String version = "V1.0CAMS2.3";
    /** The Wi-Fi's speed for file downloads in bytes a second; 0 sends as fast as loopback goes. */
    public volatile int bytesPerSecond = 0;

    private final File root;
    private final List<String> received = new ArrayList<>(); // guarded by itself
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicBoolean corruptNext = new AtomicBoolean();
    private volatile boolean recording = true;
    private volatile String collisionLevel = "Middle";
    private ServerSocket commandSocket;
    private HttpServer http;
    private ExecutorService httpThreads;

    public CameraStandIn(File root) {
        this.root = root;
    }

    public void start(int commandPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            commandSocket = new ServerSocket(commandPort, 50, loopback);
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            stop();
            throw e;
        }
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.createContext("/", this::serveHttp);
        http.start();
        daemon(this::acceptClients, "camera-accept");
    }

    public int getCommandPort() {
        return commandSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    /** Sends one message to every connected app client. */
    public void send(String message) {
        for (Socket client : clients) {
            reply(client, message);
        }
    }

    /** The text commands received so far, in order (upgrade data: header only). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getCollisionLevel() {
        return collisionLevel;
    }

    /** Line noise: flips one byte of the next upgrade data chunk before its CRC check. */
    public void corruptNextChunk() {
        corruptNext.set(true);
    }

    public void stop() {
        closeQuietly(commandSocket);
        for (Socket client : clients) {
            closeQuietly(client);
        }
        clients.clear();
        if (http != null) {
            http.stop(0);
        }
        if (httpThreads != null) {
            httpThreads.shutdownNow();
        }
    }

    // ---- command socket ----

    private void acceptClients() {
        try {
            while (true) {
                Socket client = commandSocket.accept();
                clients.add(client);
                daemon(() -> serveClient(client), "camera-client");
            }
        } catch (IOException e) {
            // the server socket was closed by stop()
        }
    }

    /** Reads "\n"-terminated messages; an upgrade data header is followed by DATA_LEN raw bytes. */
    private void serveClient(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    String line = buf.toString(UTF_8);
                    buf.reset();
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    if (!line.isEmpty()) {
                        record(line);
                        handle(client, line);
                    }
                    continue;
                }
                buf.write(b);
                if (b != ':') {
                    continue;
                }
                String header = buf.toString(UTF_8);
                if (header.startsWith(DATA_START) && header.endsWith("DATA:")) {
                    buf.reset();
                    record(header);
                    int length = Integer.parseInt(field(header, "DATA_LEN"));
                    byte[] data = in.readNBytes(length);
                    if (data.length < length) {
                        break; // gone in the middle of a chunk
                    }
                    receiveChunk(client, header, data);
                    int next = in.read(); // the trailing "\n"
                    if (next != '\n' && next != -1) {
                        buf.write(next);
                    }
                }
            }
        } catch (IOException e) {
            // a client that goes away is dropped quietly
        } finally {
            clients.remove(client);
        }
    }

    private void handle(Socket client, String line) throws IOException {
        switch (line) {
            case "CMD_GET_Control_Recording:state" -> reply(client, recording
                    ? "CMD_ACK_GET_Control_Recording_BUSY" : "CMD_ACK_GET_Control_Recording_IDLE");
            case "CMD_Control_Recording:on" -> recording = true;
            case "CMD_Control_Recording:off" -> recording = false;
            case "CMD_GET_ColloLevel" -> reply(client, "CMD_ACK_GET_ColloLevel:" + collisionLevel);
            case "CMD_GET_WifiName" -> reply(client, "CMD_ACK_GET_WifiName:" + wifiName);
            case "CMD_GET_Version" -> reply(client, "CMD_ACK_GET_Version:" + version);
            case "CMD_GET_SDCapacity" -> reply(client, "CMD_ACK_GET_SDCapacity:SD-"
                    + (root.exists() ? String.valueOf(root.getTotalSpace() / 1048576) : "NOSDCard"));
            default -> {
                if (line.startsWith("CMD_GETFCAMFILETYPE:")) {
                    listFiles(client, line.substring("CMD_GETFCAMFILETYPE:".length()));
                } else if (line.startsWith("CMD_ARGSETTINGColloLevel:")) {
                    String level = line.substring("CMD_ARGSETTINGColloLevel:".length());
                    if (LEVELS.contains(level)) {
                        collisionLevel = level;
                    }
                } else if (line.startsWith("CMD_REMOTE_UPGRADE ")) {
                    upgrade(client, line);
                }
                // anything else gets no answer
            }
        }
    }

    private void listFiles(Socket client, String type) {
        File[] files = TYPES.contains(type) ? new File(root, type).listFiles(File::isFile) : null;
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                int dot = name.lastIndexOf('.');
                reply(client, "CMD_GETCAMFILENAME NAME:" + name + "TYPE:" + type
                        + "PATH:/" + type + "/FORM:" + (dot < 0 ? "" : name.substring(dot + 1))
                        + "SIZE:" + files[i].length()
                        + "DAY:" + name.substring(0, Math.min(8, name.length()))
                        + "TIME:" + (name.length() >= 15 ? name.substring(9, 15) : "")
                        + "COUNT:" + i + "END");
            }
        }
        reply(client, "CMD_ACK_GETCAMFILE:" + type);
    }

    // ---- firmware upgrade ----

    private synchronized void upgrade(Socket client, String line) throws IOException {
        String[] words = line.split(" ");
        String step = words.length > 1 ? words[1] : "";
        if (step.equals("UPGRADE_START") || step.equals("UPGRADE_FINISH")) {
            reply(client, "CMD_REMOTE_UPGRADE_ACK " + step + " ERRNO:ERRNO_NONE");
            return;
        }
        String name = field(line, "FILENAME");
        File file = upgradeFile(name);
        if (file == null) {
            return; // no usable file name: no answer
        }
        switch (step) {
            case "FILE_INFO_GET" -> {
                byte[] have = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                CRC32 crc = new CRC32();
                crc.update(have);
                reply(client, "CMD_REMOTE_UPGRADE_ACK FILE_INFO_GET FILENAME:" + name
                        + " SIZE:" + have.length + " CRC:" + crc.getValue() + " ERRNO:ERRNO_NONE");
            }
            case "TRANSFER_FILE_START" -> {
                file.getParentFile().mkdirs();
                new FileOutputStream(file, "1".equals(field(line, "RFBP"))).close();
                reply(client, ack(step, name, "ERRNO_NONE"));
            }
            case "TRANSFER_DATA_FINISH", "TRANSFER_FILE_FINISH" -> reply(client, ack(step, name, "ERRNO_NONE"));
            default -> { } // the ABORT steps and unknown ones get no answer
        }
    }

    private synchronized void receiveChunk(Socket client, String header, byte[] data) throws IOException {
        String name = field(header, "FILENAME");
        File file = upgradeFile(name);
        if (file == null) {
            return;
        }
        if (data.length > 0 && corruptNext.getAndSet(false)) {
            data[0] ^= 0x5A; // line noise
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        if (!String.valueOf(crc.getValue()).equals(field(header, "CRC"))) {
            reply(client, ack("TRANSFER_DATA_START", name, "ERRNO_CRC_ERROR"));
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
        }
        reply(client, ack("TRANSFER_DATA_START", name, "ERRNO_NONE"));
    }

    private File upgradeFile(String name) {
        return isPlainName(name) ? new File(new File(root, "upgrade"), name) : null;
    }

    private static String ack(String step, String name, String errno) {
        return "CMD_REMOTE_UPGRADE_ACK " + step + " FILENAME:" + name + " ERRNO:" + errno;
    }

    // ---- HTTP ----

    private void serveHttp(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
            File file = null;
            String contentType = "application/octet-stream";
            if (parts.length == 3 && parts[0].equals("thumb")) {
                file = thumbnail(parts[1], parts[2]);
                contentType = "image/jpeg";
            } else if (parts.length == 2) {
                file = listedFile(parts[0], parts[1]);
                String name = parts[1].toLowerCase();
                contentType = name.endsWith(".mp4") ? "video/mp4"
                        : name.endsWith(".jpg") ? "image/jpeg" : contentType;
            }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                sendFile(exchange, file, contentType);
            }
        }
    }

    private File listedFile(String type, String name) {
        if (!TYPES.contains(type) || !isPlainName(name)) {
            return null;
        }
        File file = new File(new File(root, type), name);
        return file.isFile() ? file : null;
    }

    private File thumbnail(String type, String name) {
        if (!TYPES.contains(type) || !isPlainName(name)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        File thumb = new File(new File(root, "thumb"), (dot < 0 ? name : name.substring(0, dot)) + ".jpg");
        if (thumb.isFile()) {
            return thumb;
        }
        return name.toLowerCase().endsWith(".jpg") ? listedFile(type, name) : null;
    }

    /** Sends a file, or the part asked for by a "Range: bytes=START-[END]" header. */
    private void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        long length = file.length();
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
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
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

    // ---- helpers ----

    /** Writes one message to one client; a client that cannot be written to is dropped. */
    private void reply(Socket client, String message) {
        try {
            synchronized (client) {
                OutputStream out = client.getOutputStream();
                out.write((message + "\n").getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    private void record(String command) {
        synchronized (received) {
            received.add(command);
        }
    }

    /** The value of " KEY:" in a message, up to the next space; null if absent. */
    private static String field(String message, String key) {
        int at = message.indexOf(" " + key + ":");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 2;
        int to = message.indexOf(' ', from);
        return message.substring(from, to < 0 ? message.length() : to);
    }

    /** A single file name: no folders, no way out of the folder it is looked up in. */
    private static boolean isPlainName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CameraStandIn <folder> [commandPort=3333] [httpPort=8080]");
            System.exit(2);
        }
        CameraStandIn camera = new CameraStandIn(new File(args[0]));
        camera.start(args.length > 1 ? Integer.parseInt(args[1]) : 3333,
                args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("command port " + camera.getCommandPort() + ", http port " + camera.getHttpPort()
                + ", serving " + new File(args[0]).getAbsolutePath());
        System.out.println("type a line to send it to the app");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            camera.send(line);
        }
        Thread.currentThread().join(); // standard input closed: keep serving until killed
    }
}
