/*
 * Stand-in for the app's cloud server, for tests and local runs (not part of the app). It serves
 * a catalog folder (see stubs/README.md for the layout and the URL contract) on 127.0.0.1 with the
 * JDK's HttpServer: books, pages, contents and menu pages are selected from the catalog's JSON,
 * file URLs starting with "files/" are answered absolute, and every POST /report body is kept.
 */
package cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudServer {

    private final Path dir;
    private final JsonArray books;
    private final JsonArray pages;
    private final JsonArray contents;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    private CloudServer(Path catalogDir) throws IOException {
        dir = catalogDir.toAbsolutePath().normalize();
        books = read(dir.resolve("books.json")).getAsJsonArray();
        pages = read(dir.resolve("pages.json")).getAsJsonArray();
        contents = read(dir.resolve("contents.json")).getAsJsonArray();
    }

    /** Loads the catalog and serves it on 127.0.0.1:port (0 = a free port). */
    public static CloudServer start(Path catalogDir, int port) throws IOException {
        CloudServer cs = new CloudServer(catalogDir);
        cs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cs.server.createContext("/", cs::handle);
        cs.server.start();
        return cs;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Raw JSON bodies of the received reports, in order. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            List<String> ids = Arrays.asList(q.getOrDefault("ids", "").split(","));
            boolean full = "true".equals(q.get("full"));
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/report")) {
                events.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "{}");
            } else if (path.equals("/")) {
                send(ex, 200, "{}");
            } else if (path.startsWith("/files/")) {
                Path files = dir.resolve("files");
                Path f = files.resolve(path.substring("/files/".length())).normalize();
                if (!f.startsWith(files) || !Files.isRegularFile(f)) {
                    send(ex, 404, "{}");
                } else {
                    String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
                    reply(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f));
                }
            } else if (path.equals("/couplePackages")) {
                send(ex, 200, absolute(select(books, ids, "collectionKey".equals(q.get("idType")))));
            } else if (path.equals("/couples")) {
                JsonArray couples = select(pages, ids, "couplePackageKey".equals(q.get("idType")));
                for (JsonElement page : couples) {
                    String id = page.getAsJsonObject().get("id").getAsString();
                    page.getAsJsonObject().add("contents", full ? select(contents, List.of(id), true) : new JsonArray());
                }
                send(ex, 200, absolute(couples));
            } else if (path.equals("/contents")) {
                send(ex, 200, absolute(select(contents, ids, "coupleKey".equals(q.get("idType")))));
            } else if (path.equals("/getMobilePageData")) {
                String name = q.getOrDefault("pages", "").split(",")[0];
                // a page name is a plain file name: anything else can't leave pages/
                Path page = dir.resolve("pages").resolve(name.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
                if (Files.isRegularFile(page)) {
                    send(ex, 200, absolute(read(page)));
                } else {
                    send(ex, 404, "{}");
                }
            } else {
                send(ex, 404, "{}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{}");
        } finally {
            ex.close();
        }
    }

    /** Copies of the entries whose parentId (byParent) or id is one of ids. */
    private static JsonArray select(JsonArray from, List<String> ids, boolean byParent) {
        JsonArray out = new JsonArray();
        for (JsonElement e : from) {
            JsonElement key = e.getAsJsonObject().get(byParent ? "parentId" : "id");
            if (key != null && ids.contains(key.getAsString())) {
                out.add(e.deepCopy());
            }
        }
        return out;
    }

    /** Rewrites every "url" or "iconUrl" string starting with "files/" to base URL + "/" + it. */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::absolute);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                JsonElement v = m.getValue();
                if ((m.getKey().equals("url") || m.getKey().equals("iconUrl")) && v.isJsonPrimitive()
                        && v.getAsString().startsWith("files/")) {
                    m.setValue(new JsonPrimitive(baseUrl() + "/" + v.getAsString()));
                } else {
                    absolute(v);
                }
            }
        }
        return e;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Args: catalogDir [port]. Prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        CloudServer cs = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(cs.baseUrl());
    }
}
