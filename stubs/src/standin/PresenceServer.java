/*
 * Stand-in for the PBX presence websocket server that com.ellazo.manager.PresenceManager talks to,
 * for runs and tests on 127.0.0.1 (plain ws://, Java-WebSocket's WebSocketServer). It takes the
 * manager's commands: auth (extension_number, password, domain, checked against the same data file
 * as PbxServer, stubs/data/pbx.json), subscribe and unsubscribe (topics and extension numbers,
 * remembered per connection); it answers each with {"command": ..., "status": 0 or an error code}, sends
 * the current extension_status of the extensions just subscribed, and pushes extension_status,
 * extension_presence, extension_call and extension_agent_status events to the connections
 * subscribed to "extension_events" for that extension when setStatus, setPresenceNote,
 * setCallStatus or setAgentStatus is called, or when the SIP stand-in (com.portsip.PortSipSdk) takes
 * a presence publish for one of its extensions, as a PBX hands a SIP PUBLISH on to its presence service.
 * It does not: speak TLS (wss://), serve the queue_events or cdr_events topics, or make events of
 * its own from calls or registrations; nothing is written back to the data file.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PresenceServer extends WebSocketServer {
    static final String TOPIC = "extension_events";

    /** One connection's state. */
    static class Session {
        String extension;
        Set<String> topics = new HashSet<>();
        Set<String> extensions = new HashSet<>();
    }

    private final String domain;
    private final String tenantId;
    private final Map<String, String> passwords = new HashMap<>();
    /** extension number -> {extension, extension_id, status, presence_note, call_status} */
    private final Map<String, JsonObject> statuses = new LinkedHashMap<>();
    /** extension number -> queue number -> agent status */
    private final Map<String, Map<String, String>> agentStatuses = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    /** The servers running in this process, for published. */
    private static final Set<PresenceServer> RUNNING = ConcurrentHashMap.newKeySet();

    public PresenceServer(int port, Path dataFile) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        JsonObject tenant = data.getAsJsonObject("tenant");
        domain = tenant.get("domain").getAsString();
        tenantId = tenant.get("id").getAsString();
        for (JsonElement e : data.getAsJsonArray("extensions")) {
            JsonObject x = e.getAsJsonObject();
            String number = x.get("extension_number").getAsString();
            passwords.put(number, x.get("password").getAsString());
            JsonObject status = new JsonObject();
            status.addProperty("extension", number);
            status.addProperty("extension_id", x.get("id").getAsString());
            status.add("status", x.get("status"));
            status.add("presence_note", x.get("presence_note"));
            status.add("call_status", x.get("call_status"));
            statuses.put(number, status);
        }
    }

    /** Starts listening and returns once the port is bound. */
    @Override
    public void start() {
        super.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        RUNNING.remove(this);
        try {
            super.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sets an extension's status ("online", "push_online", "offline") and note, and pushes extension_status. */
    public synchronized void setStatus(String extension, String status, String presenceNote) {
        JsonObject entry = entry(extension);
        entry.addProperty("status", status);
        entry.addProperty("presence_note", presenceNote);
        push(extension, statusEvent(List.of(entry)));
    }

    /** A presence publish of extension at domain, taken over SIP: each running server of domain pushes the note. */
    public static void published(String domain, String extension, String presenceNote) {
        for (PresenceServer server : RUNNING) {
            if (server.domain.equalsIgnoreCase(domain)) {
                server.setPresenceNote(extension, presenceNote);
            }
        }
    }

    /** Sets an extension's presence note and pushes extension_presence. */
    public synchronized void setPresenceNote(String extension, String presenceNote) {
        entry(extension).addProperty("presence_note", presenceNote);
        JsonObject event = event("extension_presence");
        event.addProperty("extension", extension);
        event.addProperty("presence_note", presenceNote);
        push(extension, event);
    }

    /** Sets an extension's call status and pushes extension_call. */
    public synchronized void setCallStatus(String extension, String callStatus) {
        entry(extension).addProperty("call_status", callStatus);
        JsonObject event = event("extension_call");
        event.addProperty("extension", extension);
        event.addProperty("call_status", callStatus);
        push(extension, event);
    }

    /** Sets an agent's status in a call queue and pushes extension_agent_status with all its queues. */
    public synchronized void setAgentStatus(String extension, String queueNumber, String status) {
        Map<String, String> queues = agentStatuses.computeIfAbsent(extension, k -> new LinkedHashMap<>());
        queues.put(queueNumber, status);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> e : queues.entrySet()) {
            JsonObject agent = new JsonObject();
            agent.addProperty("queue_number", e.getKey());
            agent.addProperty("status", e.getValue());
            list.add(agent);
        }
        JsonObject event = event("extension_agent_status");
        event.addProperty("extension", extension);
        event.add("agent_status", list);
        push(extension, event);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        JsonObject in = JsonParser.parseString(message).getAsJsonObject();
        String command = in.has("command") ? in.get("command").getAsString() : "";
        JsonObject reply = new JsonObject();
        reply.addProperty("command", command);
        if (command.equals("auth")) {
            String number = in.has("extension_number") ? in.get("extension_number").getAsString() : "";
            boolean ok = in.has("password") && in.get("password").getAsString().equals(passwords.get(number))
                    && in.has("domain") && domain.equalsIgnoreCase(in.get("domain").getAsString());
            session.extension = ok ? number : null;
            reply.addProperty("status", ok ? 0 : 401);
            conn.send(reply.toString());
        } else if (command.equals("subscribe") || command.equals("unsubscribe")) {
            if (session.extension == null) {
                reply.addProperty("status", 401);
                conn.send(reply.toString());
                return;
            }
            boolean subscribe = command.equals("subscribe");
            List<JsonObject> current = new ArrayList<>();
            if (subscribe) {
                for (JsonElement t : in.getAsJsonArray("topics")) {
                    session.topics.add(t.getAsString());
                }
            }
            for (JsonElement e : in.getAsJsonArray("extensions")) {
                String number = e.getAsString();
                if (subscribe) {
                    session.extensions.add(number);
                    if (statuses.containsKey(number)) {
                        current.add(statuses.get(number));
                    }
                } else {
                    session.extensions.remove(number);
                }
            }
            reply.addProperty("status", 0);
            conn.send(reply.toString());
            if (!current.isEmpty() && session.topics.contains(TOPIC)) {
                conn.send(statusEvent(current).toString());
            }
        } else {
            reply.addProperty("status", 400);
            conn.send(reply.toString());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        if (conn == null) {
            // the server itself failed, e.g. the port is taken: let start() return
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        RUNNING.add(this);
        started.countDown();
    }

    private JsonObject entry(String extension) {
        return statuses.computeIfAbsent(extension, k -> {
            JsonObject o = new JsonObject();
            o.addProperty("extension", k);
            return o;
        });
    }

    private JsonObject event(String type) {
        JsonObject event = new JsonObject();
        event.addProperty("event_type", type);
        event.addProperty("tenant_id", tenantId);
        event.addProperty("time", System.currentTimeMillis());
        return event;
    }

    private JsonObject statusEvent(List<JsonObject> entries) {
        JsonObject event = event("extension_status");
        JsonArray list = new JsonArray();
        for (JsonObject e : entries) {
            list.add(e.deepCopy());
        }
        event.add("status", list);
        return event;
    }

    private void push(String extension, JsonObject event) {
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.extension != null && s.topics.contains(TOPIC) && s.extensions.contains(extension)) {
                conn.send(event.toString());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PresenceServer server = new PresenceServer(Integer.parseInt(args[0]), Path.of(args[1]));
        server.start();
        System.out.println("presence stand-in on port " + server.getPort());
    }
}
