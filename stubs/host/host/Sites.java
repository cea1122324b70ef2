/*
 * Stand-in for the sites the app reads (YouTube, TikTok, Instagram, a plain page, direct media):
 * one small HTTP server on this machine that serves the files under stubs/sites/<host>/<path>.
 * The host comes from the request's Host header, so the names in stubs/hosts all reach it. A
 * folder serves <v>.html for a ?v= query, else index.html. Text files get {base} replaced with
 * this server's own address. Every file is sent with Content-Length and honours a Range header.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sites {
    public static final int PORT = Integer.getInteger("nazzel.port", 8765);
    public static final String BASE = "http://localhost:" + PORT;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        final File root = new File(System.getProperty("nazzel.sites", "stubs/sites")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                serve(root, ex);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    private static void serve(File root, HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        File f = new File(new File(root, host), ex.getRequestURI().getPath());
        if (f.isDirectory()) {
            String q = ex.getRequestURI().getQuery();
            Matcher v = Pattern.compile("(?:^|&)v=([^&]+)").matcher(q == null ? "" : q);
            f = new File(f, v.find() ? v.group(1) + ".html" : "index.html");
        }
        if (!f.getCanonicalPath().startsWith(root.getPath()) || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String name = f.getName();
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m4a") ? "audio/mp4"
                : name.endsWith(".webm") ? "audio/webm" : "text/html; charset=utf-8";
        byte[] body = Files.readAllBytes(f.toPath());
        if (type.startsWith("text/")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", BASE).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0, to = body.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
    }
}
