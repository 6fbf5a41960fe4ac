// STAND-IN for the resource catalogue backend (sort lists, filters, stickers, special effects,
// subtitles, scales, fonts, music, AE templates, transitions), which can't be had here. A small
// local HTTP server over com.sun.net.httpserver serves a little catalogue from the folder
// stubs/catalogue (system property "ve.catalogue.dir"):
//   .../file/typeData?type=T            -> the sort list typeData/T.json
//   .../file/appData?type=T&category=C  -> the items of appData/T.json whose "category" is C
//                                          (items without a category belong to every sort)
//   /files/...                          -> the covers and files themselves
// The parameters may come in the query, a form body or a JSON body. Replies are
// {"code":0,"data":[...]}; an unknown kind or sort answers {"code":1,"msg":...,"data":[]}.
// "{base}" in the data files becomes the server's own base url. It listens on 127.0.0.1, port 8765
// by default (the port of the system property "ve.catalogue.url" when set).
package com.ve.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CatalogueServer {

    public static final int DEFAULT_PORT = 8765;

    private static HttpServer sServer;
    private static String sBaseUrl;

    private CatalogueServer() {
    }

    /**
     * Starts the server once per JVM; later calls return the running server's base url.
     */
    public static synchronized String start() throws IOException {
        if (sServer != null) {
            return sBaseUrl;
        }
        int port = DEFAULT_PORT;
        String url = System.getProperty("ve.catalogue.url");
        if (url != null && !url.isEmpty()) {
            int p = URI.create(url).getPort();
            if (p > 0) {
                port = p;
            }
        }
        return start(port);
    }

    /**
     * Starts on the given port (0: any free port).
     */
    public static synchronized String start(int port) throws IOException {
        if (sServer != null) {
            return sBaseUrl;
        }
        final File root = new File(System.getProperty("ve.catalogue.dir", "stubs/catalogue"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                handle(root, exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", new byte[0]);
            } finally {
                exchange.close();
            }
        });
        server.start();
        sServer = server;
        return sBaseUrl;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
            sBaseUrl = null;
        }
    }

    private static void handle(File root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            File file = new File(root, path.substring(1)).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(text);
                while (m.find()) {
                    params.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
                }
            } else {
                readParams(text, params);
            }
        }
        String type = params.get("type");
        File data;
        if (path.endsWith("/typeData")) {
            data = new File(root, "typeData/" + type + ".json");
        } else if (path.endsWith("/appData")) {
            data = new File(root, "appData/" + type + ".json");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String reply;
        if (type == null || type.contains("/") || type.contains("..") || !data.isFile()) {
            reply = "{\"code\":1,\"msg\":\"no such kind: " + type + "\",\"data\":[]}";
        } else {
            String items = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)
                    .replace("{base}", sBaseUrl).trim();
            String category = params.get("category");
            if (category != null && path.endsWith("/appData")) {
                items = filterCategory(items, category);
            }
            reply = items != null ? "{\"code\":0,\"data\":" + items + "}"
                    : "{\"code\":1,\"msg\":\"no such sort: " + category + "\",\"data\":[]}";
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The data files hold a JSON array of flat objects, one a line; keeps those whose "category"
     * is the given one or that have none. Null when items have categories and none is this one.
     */
    private static String filterCategory(String items, String category) {
        StringBuilder sb = new StringBuilder("[");
        Pattern cat = Pattern.compile("\"category\"\\s*:\\s*\"?([^\",}]*)\"?");
        boolean known = false;
        boolean sorted = false;
        for (String line : items.split("\n")) {
            String item = line.trim();
            if (!item.startsWith("{")) {
                continue;
            }
            if (item.endsWith(",")) {
                item = item.substring(0, item.length() - 1);
            }
            Matcher m = cat.matcher(item);
            boolean has = m.find();
            sorted |= has;
            if (has && m.group(1).equals(category)) {
                known = true;
            }
            if (!has || m.group(1).equals(category)) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(item);
            }
        }
        return sorted && !known ? null : sb.append(']').toString();
    }

    private static void readParams(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /**
     * Runs the server alone until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("catalogue at " + (args.length > 0 ? start(Integer.parseInt(args[0])) : start()));
    }
}
