/*
 * STAND-IN for the SDK's ad and statistics servers (the aggregation config/stat hosts and the
 * house-ad SDK's hosts): a small HTTP server on 127.0.0.1 that answers from a data folder.
 *
 *   GET  /VideoAds/getPicAdList?appKey=K&adIntegrationType=T  dataDir/config/K_T.json (T: 0 video,
 *        1 interstitial, 3 splash, 4 native); no such file: 404 with {"success":"false"}
 *   GET  /HouseAd/...?appKey=K   the house-ad configuration dataDir/housead/K.json (404 as above)
 *   POST /stat                   records each line of the body (a statistics event); answers 200
 *   GET  /files/NAME             dataDir/files/NAME (images, videos, APKs), named in Content-Disposition
 *                                (the JDK server spells it "Content-disposition"); "Range: bytes=N-"
 *                                gives 206 with Content-Range; a missing file is 404
 *
 * In a stored JSON answer, "{server}" stands for baseUrl() (the port is only known at start), so a
 * house-ad creative can be written as "{server}files/housead.png".
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInAdServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final List<String> statLines = new ArrayList<String>();
    private final List<String> requests = new ArrayList<String>();

    private StandInAdServer(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and sets "standin.server" to baseUrl(). */
    public static StandInAdServer start(int port, File dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in ad server");
            t.setDaemon(true);
            return t;
        });
        final StandInAdServer s = new StandInAdServer(http, executor, dataDir);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                s.handle(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
        System.setProperty("standin.server", s.baseUrl());
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Every statistics line POSTed to /stat, in order (a copy). */
    public List<String> statLines() {
        synchronized (statLines) {
            return new ArrayList<String>(statLines);
        }
    }

    /** Every request as "GET /path?query" / "POST /path", in order (a copy). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            String line = method + " " + path + (query == null ? "" : "?" + query);
            synchronized (requests) {
                requests.add(line);
            }
            System.out.println("[ad server] " + line);

            if ("POST".equals(method) && "/stat".equals(path)) {
                stat(exchange);
            } else if ("GET".equals(method) && "/VideoAds/getPicAdList".equals(path)) {
                Map<String, String> params = params(query);
                json(exchange, new File(dataDir, "config"),
                        params.get("appKey") + "_" + params.get("adIntegrationType") + ".json");
            } else if ("GET".equals(method) && path.startsWith("/HouseAd/")) {
                json(exchange, new File(dataDir, "housead"), params(query).get("appKey") + ".json");
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                file(exchange, uri.getPath().substring("/files/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void stat(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String line : body.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            synchronized (statLines) {
                statLines.add(line);
            }
            System.out.println("[ad server] stat " + line);
        }
        send(exchange, 200, "application/json; charset=UTF-8",
                "{\"success\":\"true\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** A stored JSON answer; an unknown key answers 404, which every config caller reports as a failure. */
    private void json(HttpExchange exchange, File dir, String name) throws IOException {
        File f = inside(dir, name);
        if (f == null || !f.isFile()) {
            send(exchange, 404, "application/json; charset=UTF-8",
                    "{\"success\":\"false\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        send(exchange, 200, "application/json; charset=UTF-8",
                text.replace("{server}", baseUrl()).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        File f = inside(new File(dataDir, "files"), name);
        if (f == null || !f.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = f.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(Long.parseLong(m.group(2)), length - 1);
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        byte[] body = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            in.readFully(body);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        send(exchange, status, contentType(f.getName()), body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 sends no body; 0 would mean chunked, and the download code reads Content-Length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The file below dir, or null when the name leads outside it. */
    private static File inside(File dir, String name) throws IOException {
        File f = new File(dir, name).getCanonicalFile();
        return f.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // the SDK does not encode its values: keep the raw text
            }
            map.put(key, value);
        }
        return map;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".mp4")) {
            return "video/mp4";
        } else if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (n.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Args: port dataDir. Runs until killed. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        StandInAdServer s;
        try {
            s = start(port, dataDir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        System.out.println("[ad server] listening on " + s.baseUrl() + " with data from " + dataDir.getAbsolutePath());
    }
}
