/*
 * Stand-in for the PBX web API that the app's sync code (app.net) and the PBX screens talk to, for
 * runs and tests on 127.0.0.1. A JDK HttpServer over an in-memory store loaded from a JSON data file
 * (stubs/data/pbx.json): token login, the QR login config file, extensions (v12 page/size, v16
 * skip/top/filter/count), feature access codes, the user and its avatar, file download and the
 * two-step upload, contact groups and contacts (v16 items and the v12 legacy shapes), the contact
 * version, v16 chat sessions and messages, v12 offline messages and their read marks, extension
 * params and the forwarding pickers' lists. Lists are paged and filtered from the store; what is
 * posted (uploaded files, user changes, read marks) is kept in memory.
 * It does not: speak TLS, write anything back to the data file, expire tokens, check the upload
 * digest, serve more than one tenant, or serve any endpoint the app does not call.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request's body is read, then route runs under the server's own lock, the same lock
 * addMessage takes, so the JSON store and the token and upload maps change one call at a time; any
 * exception raised while reading or routing becomes a 500 JSON error. Login and the config file
 * need no token, but every other route needs a Bearer token that login mapped to an extension
 * number. Lists reply either with the full count and a skip/top slice, or with only the page's own
 * count. An upload must be opened first, and completing it needs the returned token and consumes
 * the upload id.
 */
public class PbxServer {
    static final String[] SEARCH_KEYS = {"extension_number", "name", "display_name", "first_name", "last_name", "email"};
    static final String[] V12_EXTENSION = {"id", "extension_number", "first_name", "last_name", "name", "email", "status", "user_agent"};
    static final String[] V16_USER = {"id", "extension_number", "name", "display_name", "email", "avatar"};
    static final String[] USER = {"id", "extension_number", "first_name", "last_name", "name", "display_name", "email", "avatar"};
    static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Pattern TIME_FILTER = Pattern.compile("created_at\\s+(gt|ge|lt|le|eq)\\s+'([^']*)'");

    record Reply(int code, String type, byte[] body) {
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonObject data;
    /** access token -> extension number */
    private final Map<String, String> tokens = new HashMap<>();
    /** upload id -> {upload token, mime type} */
    private final Map<String, String[]> uploads = new HashMap<>();

    public PbxServer(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds a message to the store (seen by both the v16 chat and the v12 offline lists); returns its msg_id. */
    public synchronized long addMessage(String sender, String receiver, String content) {
        JsonArray messages = data.getAsJsonArray("messages");
        long id = 1;
        long time = System.currentTimeMillis();
        for (JsonElement e : messages) {
            id = Math.max(id, e.getAsJsonObject().get("msg_id").getAsLong() + 1);
            time = Math.max(time, millis(e.getAsJsonObject()) + 1);
        }
        JsonObject m = new JsonObject();
        m.addProperty("msg_id", id);
        m.addProperty("sender", sender);
        m.addProperty("receiver", receiver);
        m.addProperty("mime_type", "text/plain");
        m.addProperty("content", content);
        m.addProperty("created_at", ISO_MILLIS.format(Instant.ofEpochMilli(time)));
        m.addProperty("read", false);
        messages.add(m);
        return id;
    }

    public static void main(String[] args) throws IOException {
        PbxServer server = new PbxServer(Integer.parseInt(args[0]), Path.of(args[1]));
        server.start();
        System.out.println("PBX web API stand-in on port " + server.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] p = path.split("/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals("api/login")) {
            return login(new String(body, StandardCharsets.UTF_8));
        }
        if (method.equals("GET") && p.length == 2 && p[0].equals("config")) {
            return config(p[1].replaceAll("\\.json$", ""), ex.getRequestHeaders().getFirst("Host"));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (me == null) {
            return error(401, "unauthorized");
        }
        switch (method + " " + path) {
            case "GET api/extensions": {
                int size = intParam(q, "size", 100);
                List<JsonObject> list = pick(extensions(q.get("filter")), V12_EXTENSION);
                return legacy("extensions", slice(list, (intParam(q, "page", 1) - 1) * size, size));
            }
            case "GET api/users":
                return items(pick(extensions(q.get("filter")), V16_USER), q);
            case "GET api/user":
                return json(200, pick(extension(me), USER));
            case "POST api/user": {
                JsonObject user = extension(me);
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    if (!List.of("id", "extension_number", "password").contains(e.getKey())) {
                        user.add(e.getKey(), e.getValue());
                    }
                }
                return json(200, pick(user, USER));
            }
            case "GET api/feature_access_codes":
                return items(list(data.getAsJsonArray("feature_access_codes")), q);
            case "GET api/ring_groups":
                return items(list(data.getAsJsonArray("ring_groups")), q);
            case "GET api/virtual_receptionists":
                return items(list(data.getAsJsonArray("virtual_receptionists")), q);
            case "GET api/call_queues":
                return items(list(data.getAsJsonArray("call_queues")), q);
            case "GET api/contact_groups": {
                List<JsonObject> groups = new ArrayList<>();
                for (JsonObject g : list(data.getAsJsonArray("contact_groups"))) {
                    JsonObject o = pick(g, "id", "name", "description");
                    o.addProperty("count", g.getAsJsonArray("contacts").size());
                    groups.add(o);
                }
                String page = ex.getRequestHeaders().getFirst("pagination");
                if (page != null || q.containsKey("pagination")) {
                    return legacy("contactGroups", legacyPage(groups, page, q));
                }
                return items(groups, q);
            }
            case "GET api/contacts":
                if (q.containsKey("contact_grpid")) {
                    JsonObject group = byId(data.getAsJsonArray("contact_groups"), q.get("contact_grpid"));
                    List<JsonObject> contacts = group == null ? List.of() : groupContacts(group);
                    return legacy("contacts", legacyPage(contacts, ex.getRequestHeaders().getFirst("pagination"), q));
                }
                return items(list(data.getAsJsonArray("contacts")), q);
            case "GET api/contacts/version": {
                JsonObject o = new JsonObject();
                o.add("version", data.get("contact_version"));
                return json(200, o);
            }
            case "GET api/user/chats/sessions":
                return items(sessions(me), q);
            case "GET api/comm_message/contact_list":
                return legacy("extensions", legacyPage(senders(me, q.get("status")), null, q));
            case "GET api/comm_message/list":
                return offlineList(q);
            case "POST api/comm_message/update": {
                int count = 0;
                JsonArray ids = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("msg_ids");
                for (JsonObject m : list(data.getAsJsonArray("messages"))) {
                    for (JsonElement id : ids) {
                        if (id.getAsString().equals(str(m, "msg_id"))) {
                            m.addProperty("read", true);
                            count++;
                        }
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("count", count);
                return json(200, o);
            }
            case "POST api/files/uploads": {
                String uploadId = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                String mime = q.getOrDefault("mime_type", "application/octet-stream");
                String text = new String(body, StandardCharsets.UTF_8);
                if (text.trim().startsWith("{") && JsonParser.parseString(text).getAsJsonObject().has("mime_type")) {
                    mime = str(JsonParser.parseString(text).getAsJsonObject(), "mime_type");
                }
                uploads.put(uploadId, new String[]{token, mime});
                ex.getResponseHeaders().set("Portsip-Upload-Token", token);
                ex.getResponseHeaders().set("PortSIP-Upload-ID", uploadId);
                JsonObject o = new JsonObject();
                o.addProperty("upload_id", uploadId);
                return json(202, o);
            }
            default:
                break;
        }
        if (method.equals("GET") && p.length == 4 && path.startsWith("api/extensions/") && p[3].equals("params")) {
            JsonElement params = data.getAsJsonObject("extension_params").get(p[2]);
            return params == null ? error(404, "no params for " + p[2]) : json(200, params);
        }
        if (method.equals("GET") && p.length == 4 && path.startsWith("api/contact_groups/") && p[3].equals("contacts")) {
            JsonObject group = byId(data.getAsJsonArray("contact_groups"), p[2]);
            return group == null ? error(404, "no group " + p[2]) : items(groupContacts(group), q);
        }
        if (method.equals("GET") && p.length == 6 && path.startsWith("api/user/chats/sessions/") && p[5].equals("messages")) {
            return chatMessages(me, p[4], q);
        }
        if (method.equals("GET") && p.length == 3 && path.startsWith("api/files/")) {
            JsonObject file = data.getAsJsonObject("files").getAsJsonObject(p[2]);
            return file == null ? error(404, "no file " + p[2])
                    : new Reply(200, str(file, "mime_type"), Base64.getDecoder().decode(str(file, "data")));
        }
        if (method.equals("POST") && p.length == 5 && path.startsWith("api/files/uploads/") && p[4].equals("complete")) {
            String[] upload = uploads.get(p[3]);
            if (upload == null || !upload[0].equals(ex.getRequestHeaders().getFirst("Portsip-Upload-Token"))) {
                return error(403, "unknown upload or token");
            }
            uploads.remove(p[3]);
            String id = "f" + UUID.randomUUID().toString().replace("-", "");
            JsonObject file = new JsonObject();
            file.addProperty("name", id);
            file.addProperty("mime_type", upload[1]);
            file.addProperty("digest", q.get("digest"));
            file.addProperty("data", Base64.getEncoder().encodeToString(body));
            data.getAsJsonObject("files").add(id, file);
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            return json(200, o);
        }
        return error(404, "no route " + method + " /" + path);
    }

    private Reply login(String body) {
        Map<String, String> form = new HashMap<>();
        if (body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                form.put(e.getKey(), e.getValue().getAsString());
            }
        } else {
            form = query(body);
        }
        String user = form.getOrDefault("username", form.getOrDefault("extension_number", form.get("user")));
        JsonObject ext = user == null ? null : extension(user);
        String domain = form.get("domain");
        if (ext == null || !str(ext, "password").equals(form.get("password"))
                || (domain != null && !domain.equalsIgnoreCase(str(data.getAsJsonObject("tenant"), "domain")))) {
            return error(401, "invalid credentials");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(ext, "extension_number"));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        return json(200, o);
    }

    /** The QR login config file, with the web and PBX address taken from the Host the request came to. */
    private Reply config(String number, String host) {
        JsonObject ext = extension(number);
        if (ext == null) {
            return error(404, "no extension " + number);
        }
        JsonObject tenant = data.getAsJsonObject("tenant");
        JsonObject o = new JsonObject();
        o.addProperty("extension_number", str(ext, "extension_number"));
        o.addProperty("extension_password", str(ext, "password"));
        o.addProperty("display_name", str(ext, "display_name"));
        o.addProperty("sip_domain", str(tenant, "domain"));
        o.addProperty("web_domain", host);
        o.addProperty("pbx_public_ip", host.replaceAll(":\\d+$", ""));
        o.addProperty("pbx_private_ip", host.replaceAll(":\\d+$", ""));
        o.add("transports", tenant.get("transports"));
        o.addProperty("voicemail_number", str(tenant, "voicemail_number"));
        o.addProperty("outbound_proxy", str(tenant, "outbound_proxy"));
        return json(200, o);
    }

    private List<JsonObject> sessions(String me) {
        Map<String, List<JsonObject>> byPeer = new LinkedHashMap<>();
        for (JsonObject m : sortedMessages()) {
            String peer = me.equals(str(m, "sender")) ? str(m, "receiver") : me.equals(str(m, "receiver")) ? str(m, "sender") : null;
            if (peer != null) {
                byPeer.computeIfAbsent(peer, k -> new ArrayList<>()).add(m);
            }
        }
        List<JsonObject> sessions = new ArrayList<>();
        for (Map.Entry<String, List<JsonObject>> e : byPeer.entrySet()) {
            List<JsonObject> msgs = e.getValue();
            JsonObject peer = extension(e.getKey());
            JsonObject s = new JsonObject();
            s.addProperty("id", e.getKey());
            s.addProperty("display_name", peer == null ? e.getKey() : str(peer, "display_name"));
            s.addProperty("last_message_at", str(msgs.get(msgs.size() - 1), "created_at"));
            s.addProperty("unread_count", msgs.stream().filter(m -> me.equals(str(m, "receiver")) && !m.get("read").getAsBoolean()).count());
            sessions.add(s);
        }
        sessions.sort(Comparator.comparing((JsonObject s) -> Instant.parse(str(s, "last_message_at"))).reversed());
        return sessions;
    }

    private Reply chatMessages(String me, String peer, Map<String, String> q) {
        String filter = q.get("filter");
        Matcher f = filter == null ? null : TIME_FILTER.matcher(filter.trim());
        if (f != null && !f.matches()) {
            return error(400, "unsupported filter " + filter);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : sortedMessages()) {
            boolean between = (me.equals(str(m, "sender")) && peer.equals(str(m, "receiver")))
                    || (peer.equals(str(m, "sender")) && me.equals(str(m, "receiver")));
            if (between && (f == null || compare(millis(m), f.group(1), Instant.parse(f.group(2)).toEpochMilli()))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(m, "msg_id"));
                o.addProperty("session_id", peer);
                o.addProperty("sender", str(m, "sender"));
                o.addProperty("receiver", str(m, "receiver"));
                o.addProperty("mime_type", str(m, "mime_type"));
                o.addProperty("content", str(m, "content"));
                o.addProperty("created_at", ISO_MILLIS.format(Instant.ofEpochMilli(millis(m))));
                list.add(o);
            }
        }
        if (q.getOrDefault("orderby", "").trim().endsWith("desc")) {
            Collections.reverse(list);
        }
        return items(list, q);
    }

    private static boolean compare(long a, String op, long b) {
        switch (op) {
            case "gt": return a > b;
            case "ge": return a >= b;
            case "lt": return a < b;
            case "le": return a <= b;
            default: return a == b;
        }
    }

    /** v12: extensions that sent messages to me; status UNREAD keeps those with unread ones. */
    private List<JsonObject> senders(String me, String status) {
        Map<String, Integer> unread = new LinkedHashMap<>();
        for (JsonObject m : sortedMessages()) {
            if (me.equals(str(m, "receiver"))) {
                unread.merge(str(m, "sender"), m.get("read").getAsBoolean() ? 0 : 1, Integer::sum);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : unread.entrySet()) {
            if (!"UNREAD".equalsIgnoreCase(status) || e.getValue() > 0) {
                JsonObject o = new JsonObject();
                o.addProperty("extension_number", e.getKey());
                o.addProperty("unread_count", e.getValue());
                list.add(o);
            }
        }
        return list;
    }

    /** v12: messages from sender_extension to receiver_extension after or before specify_msg_id. */
    private Reply offlineList(Map<String, String> q) {
        String sender = user(q.getOrDefault("sender_extension", ""));
        String receiver = user(q.getOrDefault("receiver_extension", ""));
        long anchor = Long.parseLong(q.getOrDefault("specify_msg_id", String.valueOf(Long.MAX_VALUE)));
        String mode = q.getOrDefault("list_mode", "");
        if (!mode.equals("SPECIFY_LIST_AFTER") && !mode.equals("SPECIFY_LIST_BEFOR")) {
            return error(400, "unsupported list_mode " + mode);
        }
        boolean after = mode.equals("SPECIFY_LIST_AFTER");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : sortedMessages()) {
            long id = m.get("msg_id").getAsLong();
            if (sender.equals(str(m, "sender")) && receiver.equals(str(m, "receiver")) && (after ? id > anchor : id < anchor)) {
                JsonObject o = new JsonObject();
                o.addProperty("msg_id", id);
                o.addProperty("sender_extension", sender);
                o.addProperty("receiver_extension", receiver);
                o.addProperty("mime_type", str(m, "mime_type"));
                o.addProperty("content", str(m, "content"));
                o.addProperty("send_time", millis(m));
                o.addProperty("status", m.get("read").getAsBoolean() ? "READ" : "UNREAD");
                list.add(o);
            }
        }
        if (!after) {
            Collections.reverse(list);
        }
        int limit = intParam(q, "limit_count", intParam(q, "pagesize", 100));
        return legacy("messages", slice(list, intParam(q, "pagination", 0) * limit, limit));
    }

    private List<JsonObject> sortedMessages() {
        List<JsonObject> list = list(data.getAsJsonArray("messages"));
        list.sort(Comparator.comparingLong(PbxServer::millis).thenComparingLong(m -> m.get("msg_id").getAsLong()));
        return list;
    }

    private List<JsonObject> groupContacts(JsonObject group) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : group.getAsJsonArray("contacts")) {
            list.add(byId(data.getAsJsonArray("contacts"), id.getAsString()));
        }
        return list;
    }

    private List<JsonObject> extensions(String filter) {
        String f = filter == null ? "" : filter.trim().toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : list(data.getAsJsonArray("extensions"))) {
            for (String k : SEARCH_KEYS) {
                if (str(x, k).toLowerCase().contains(f)) {
                    list.add(x);
                    break;
                }
            }
        }
        return list;
    }

    private JsonObject extension(String number) {
        for (JsonObject x : list(data.getAsJsonArray("extensions"))) {
            if (str(x, "extension_number").equals(number)) {
                return x;
            }
        }
        return null;
    }

    private static JsonObject byId(JsonArray array, String id) {
        for (JsonObject o : list(array)) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** v16 list: {"count": total, "items": [skip, skip+top)}. */
    private static Reply items(List<JsonObject> list, Map<String, String> q) {
        JsonObject o = new JsonObject();
        o.addProperty("count", list.size());
        o.add("items", slice(list, intParam(q, "skip", 0), intParam(q, "top", 100)));
        return json(200, o);
    }

    /** v12 list: {"count": entries in this page, key: [...]}. */
    private static Reply legacy(String key, JsonArray page) {
        JsonObject o = new JsonObject();
        o.addProperty("count", page.size());
        o.add(key, page);
        return json(200, o);
    }

    /** v12 paging: page index (0-based) from the pagination header or parameter, page size from pagesize or size. */
    private static JsonArray legacyPage(List<JsonObject> list, String header, Map<String, String> q) {
        int size = intParam(q, "pagesize", intParam(q, "size", 100));
        int page = header != null ? Integer.parseInt(header.trim()) : intParam(q, "pagination", 0);
        return slice(list, page * size, size);
    }

    private static JsonArray slice(List<JsonObject> list, int skip, int top) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(skip, 0); i < list.size() && a.size() < top; i++) {
            a.add(list.get(i));
        }
        return a;
    }

    private static List<JsonObject> list(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static List<JsonObject> pick(List<JsonObject> list, String... keys) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(pick(o, keys));
        }
        return out;
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            o.add(k, src.get(k));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long millis(JsonObject message) {
        return Instant.parse(str(message, "created_at")).toEpochMilli();
    }

    /** The user part of "102", "102@pbx.test", "sip:102@pbx.test" or "\"Name\" <sip:102@pbx.test>". */
    private static String user(String uri) {
        Matcher m = Pattern.compile("(?:sip:)?([^@:<>\"\\s]+)@").matcher(uri);
        return m.find() ? m.group(1) : uri.trim();
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        String v = q.get(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return json(code, o);
    }
}
