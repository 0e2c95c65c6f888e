/*
 * Stand-in for Google Drive (REST API v2), which cannot be reached here. It serves the calls
 * RenleRia makes and no more: files.list with its q forms, files.insert of a folder from metadata
 * and of a file by resumable upload, files.update by resumable upload, and the download of a
 * file's bytes. Each file is kept in the folder it is given as <id> (the bytes) and <id>.json (its
 * metadata). Run: mvn -q compile exec:java -Dexec.args="FOLDER [PORT]"
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {

    private static final Pattern FIELD = Pattern.compile("(title|mimeType)\\s*(=|contains)\\s*'(.*)'");
    private static final Pattern PARENT = Pattern.compile("'(.*)'\\s+in\\s+parents");
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");

    private final Gson gson = new Gson();
    private final File dir;
    private final HttpServer server;
    /** Open resumable uploads: session id to the metadata that waits for its bytes. */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    /** Serves on 127.0.0.1 at port, or a free port when it is 0. */
    public DriveStandIn(File dir, int port) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL that the Drive client is pointed at. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DriveStandIn drive = new DriveStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8181);
        System.out.println("Drive stand-in at " + drive.rootUrl() + ", files in " + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex);
            if (method.equals("GET") && path.equals("/drive/v2/files")) {
                reply(ex, 200, list(query(ex, "q")));
            } else if (method.equals("POST") && path.equals("/drive/v2/files")) {
                JsonObject meta = newFile(json(body));
                save(meta, null);
                reply(ex, 200, meta);
            } else if (method.equals("POST") && path.equals("/upload/drive/v2/files")) {
                startUpload(ex, newFile(json(body)));
            } else if (method.equals("PUT") && path.startsWith("/upload/drive/v2/files/")) {
                JsonObject meta = meta(path.substring("/upload/drive/v2/files/".length()));
                for (Map.Entry<String, JsonElement> e : json(body).entrySet()) meta.add(e.getKey(), e.getValue());
                startUpload(ex, meta);
            } else if (method.equals("PUT") && path.startsWith("/upload/session/")) {
                JsonObject meta = sessions.remove(path.substring("/upload/session/".length()));
                if (meta == null) throw new IllegalArgumentException("no such upload");
                save(meta, body);
                reply(ex, 200, meta);
            } else if (method.equals("GET") && path.startsWith("/download/")) {
                // Here the bytes are served to anyone who asks, whereas Drive requires an
                // authorized request to download a file.
                byte[] bytes = Files.readAllBytes(new File(dir, name(path.substring("/download/".length()))).toPath());
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } else {
                reply(ex, 404, error("not found"));
            }
        } catch (IllegalArgumentException | IOException e) {
            reply(ex, 400, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.contains("gzip")) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key))
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        return "";
    }

    private JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    /** A new file's metadata: a fresh id, and the root as parent when none is given. */
    private JsonObject newFile(JsonObject meta) {
        String id = UUID.randomUUID().toString().replace("-", "");
        meta.addProperty("id", id);
        meta.addProperty("kind", "drive#file");
        if (!meta.has("parents") || meta.getAsJsonArray("parents").size() == 0) {
            JsonArray parents = new JsonArray();
            JsonObject root = new JsonObject();
            root.addProperty("id", "root");
            parents.add(root);
            meta.add("parents", parents);
        }
        return meta;
    }

    /** Answers the resumable upload's first request with the address its bytes go to. */
    private void startUpload(HttpExchange ex, JsonObject meta) throws IOException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, meta);
        ex.getResponseHeaders().set("Location", rootUrl() + "upload/session/" + session);
        ex.sendResponseHeaders(200, -1);
    }

    private void save(JsonObject meta, byte[] bytes) throws IOException {
        String id = meta.get("id").getAsString();
        if (bytes != null) {
            Files.write(new File(dir, name(id)).toPath(), bytes);
            meta.addProperty("downloadUrl", rootUrl() + "download/" + id);
            meta.addProperty("fileSize", String.valueOf(bytes.length));
        }
        Files.write(new File(dir, name(id) + ".json").toPath(), gson.toJson(meta).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject meta(String id) throws IOException {
        File f = new File(dir, name(id) + ".json");
        if (!f.isFile()) throw new IllegalArgumentException("no such file: " + id);
        return json(Files.readAllBytes(f.toPath()));
    }

    /** An id names a file in the folder, so it must not lead out of it. */
    private static String name(String id) {
        // Only lower-case hex ids, the form newFile makes, are accepted. Drive's own file ids use
        // a wider set of characters, so such an id gets a 400 reply here.
        if (!id.matches("[0-9a-f]+")) throw new IllegalArgumentException("bad id: " + id);
        return id;
    }

    /**
     * Every matching file comes back in one reply with no nextPageToken, while Drive v2 pages its
     * list results through maxResults and nextPageToken.
     */
    private JsonObject list(String q) throws IOException {
        JsonArray items = new JsonArray();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null)
            for (File f : files) {
                JsonObject meta = json(Files.readAllBytes(f.toPath()));
                if (matches(meta, q)) items.add(meta);
            }
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        list.add("items", items);
        return list;
    }

    /** The q terms joined by "and": title or mimeType = or contains a value, 'id' in parents, trashed. */
    private static boolean matches(JsonObject meta, String q) {
        if (q.trim().isEmpty()) return true;
        // Terms are split on "and" only. Drive v2 queries also allow or, not, parentheses and
        // further fields, and any such term ends in a 400 reply here.
        for (String term : q.split("\\s+and\\s+")) {
            term = term.trim();
            Matcher m;
            if ((m = FIELD.matcher(term)).matches()) {
                String value = meta.has(m.group(1)) ? meta.get(m.group(1)).getAsString() : "";
                String want = m.group(3).replace("\\'", "'");
                if (m.group(2).equals("=") ? !value.equals(want) : !value.contains(want)) return false;
            } else if ((m = PARENT.matcher(term)).matches()) {
                boolean in = false;
                for (JsonElement p : meta.getAsJsonArray("parents"))
                    in |= p.getAsJsonObject().get("id").getAsString().equals(m.group(1));
                if (!in) return false;
            } else if ((m = TRASHED.matcher(term)).matches()) {
                if (m.group(1).equals("true")) return false;       // nothing here is ever trashed
            } else {
                throw new IllegalArgumentException("unsupported query: " + term);
            }
        }
        return true;
    }

    private static JsonObject error(String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", inner);
        return error;
    }

    private void reply(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }
}
