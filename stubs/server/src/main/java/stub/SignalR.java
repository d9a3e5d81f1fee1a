// Stand-in server part: SignalR hubs (negotiate, WebSocket transport, JSON hub protocol with the 0x1e record separator).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.xnio.Pooled;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

/**
 * A hub is added with hub("/name") and gets its methods with on("Method", call -> result): the
 * result (any object Gson writes; null for none) goes back in the completion, a HubError becomes
 * the completion's error. onConnected / onDisconnected see each connection after its handshake
 * and after it closes. Every method and callback runs under StubServer.LOCK, as the REST
 * handlers do, so hub and REST state can be shared freely.
 */
final class SignalR implements HttpHandler {
    static final char RS = '\u001e';
    private static final long PING_MS = 15_000;
    /**
     * In this stub a client is closed after 60 seconds without any message from it. ASP.NET Core
     * SignalR's default client timeout is 30 seconds. The 15-second ping interval above matches
     * that server's default keep-alive.
     */
    private static final long CLIENT_TIMEOUT_MS = 60_000;
    private static final long NEGOTIATE_TTL_MS = 120_000;

    interface Method {
        Object call(Call call) throws Exception;
    }

    /** Thrown by a hub method: its message is the completion's error. */
    static final class HubError extends RuntimeException {
        HubError(String message) {
            super(message);
        }
    }

    /** One invocation from a client: the calling connection and the arguments. */
    static final class Call {
        final Connection conn;
        final JsonArray args;

        Call(Connection conn, JsonArray args) {
            this.conn = conn;
            this.args = args;
        }

        int size() {
            return args.size();
        }

        JsonElement arg(int i) {
            if (i >= args.size()) throw new HubError("missing argument " + (i + 1));
            return args.get(i);
        }

        String str(int i) {
            JsonElement e = arg(i);
            return e.isJsonNull() ? null : e.getAsString();
        }

        int integer(int i) {
            return arg(i).getAsInt();
        }

        long lng(int i) {
            return arg(i).getAsLong();
        }

        boolean bool(int i) {
            return arg(i).getAsBoolean();
        }

        JsonObject obj(int i) {
            JsonElement e = arg(i);
            return e.isJsonNull() ? null : e.getAsJsonObject();
        }

        <T> T as(int i, Class<T> type) {
            return StubServer.GSON.fromJson(arg(i), type);
        }
    }

    final class Hub {
        final String path;
        private final Map<String, Method> methods = new HashMap<>();
        private final List<Consumer<Connection>> connected = new ArrayList<>();
        private final List<Consumer<Connection>> disconnected = new ArrayList<>();
        private final Map<String, Connection> connections = new LinkedHashMap<>();
        private final Map<String, Set<Connection>> groups = new HashMap<>();

        Hub(String path) {
            this.path = path;
        }

        /** Adds a client-callable method; names match without regard to case. */
        Hub on(String name, Method m) {
            methods.put(name.toLowerCase(Locale.ROOT), m);
            return this;
        }

        Hub onConnected(Consumer<Connection> c) {
            connected.add(c);
            return this;
        }

        Hub onDisconnected(Consumer<Connection> c) {
            disconnected.add(c);
            return this;
        }

        /** Open connections, oldest first. */
        List<Connection> connections() {
            return new ArrayList<>(connections.values());
        }

        List<Connection> connectionsOf(int userId) {
            List<Connection> out = new ArrayList<>();
            for (Connection c : connections.values()) {
                if (c.user.id == userId) out.add(c);
            }
            return out;
        }

        void sendAll(String target, Object... args) {
            for (Connection c : connections()) c.send(target, args);
        }

        void sendUser(int userId, String target, Object... args) {
            for (Connection c : connectionsOf(userId)) c.send(target, args);
        }

        void sendGroup(String group, String target, Object... args) {
            for (Connection c : group(group)) c.send(target, args);
        }

        void addToGroup(Connection c, String group) {
            groups.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(c);
        }

        void removeFromGroup(Connection c, String group) {
            Set<Connection> set = groups.get(group);
            if (set == null) return;
            set.remove(c);
            if (set.isEmpty()) groups.remove(group);
        }

        List<Connection> group(String group) {
            Set<Connection> set = groups.get(group);
            return set == null ? new ArrayList<>() : new ArrayList<>(set);
        }
    }

    final class Connection {
        final String id;
        final Hub hub;
        final State.User user;
        /** Query parameters of the connect request (e.g. page, clientType), without id/access_token. */
        final Map<String, String> query;
        /** Free per-connection state for the hub's methods. */
        final Map<String, Object> items = new HashMap<>();
        private final WebSocketChannel channel;
        private final StringBuilder buffer = new StringBuilder();
        private boolean handshaken;
        private volatile boolean closed;
        private volatile long lastReceived = System.currentTimeMillis();

        Connection(String id, Hub hub, State.User user, Map<String, String> query, WebSocketChannel channel) {
            this.id = id;
            this.hub = hub;
            this.user = user;
            this.query = query;
            this.channel = channel;
        }

        /** Server -> client invocation (type 1, no invocation id). */
        void send(String target, Object... args) {
            JsonObject m = new JsonObject();
            m.addProperty("type", 1);
            m.addProperty("target", target);
            JsonArray a = new JsonArray();
            for (Object o : args) a.add(StubServer.GSON.toJsonTree(o));
            m.add("arguments", a);
            sendRecord(m);
        }

        /** Sends a close message (type 7) and closes the socket. */
        void close(String error, boolean allowReconnect) {
            JsonObject m = new JsonObject();
            m.addProperty("type", 7);
            if (error != null) m.addProperty("error", error);
            m.addProperty("allowReconnect", allowReconnect);
            sendRecord(m);
            synchronized (this) {
                if (!closed) WebSockets.sendClose(1000, "", channel, null);
            }
        }

        private void sendRecord(JsonObject m) {
            sendRaw(StubServer.GSON.toJson(m));
        }

        private synchronized void sendRaw(String json) {
            if (!closed && channel.isOpen()) WebSockets.sendText(json + RS, channel, null);
        }

        private void receive(String data) {
            lastReceived = System.currentTimeMillis();
            buffer.append(data);
            int end;
            while ((end = buffer.indexOf(String.valueOf(RS))) >= 0) {
                String record = buffer.substring(0, end);
                buffer.delete(0, end + 1);
                synchronized (StubServer.LOCK) {
                    if (closed) return;
                    handleRecord(record);
                }
            }
        }

        private void handleRecord(String record) {
            JsonObject msg;
            try {
                msg = JsonParser.parseString(record).getAsJsonObject();
            } catch (RuntimeException e) {
                close("Invalid message: " + e.getMessage(), false);
                return;
            }
            if (!handshaken) {
                String protocol = msg.has("protocol") ? msg.get("protocol").getAsString() : null;
                // Only the "json" protocol is accepted, and the handshake's "version" field is
                // never read. ASP.NET Core SignalR checks the requested protocol version and can
                // also be set up to accept MessagePack.
                if (!"json".equals(protocol)) {
                    sendRaw("{\"error\":\"Cannot find an implementation of the protocol '" + protocol + "'.\"}");
                    WebSockets.sendClose(1000, "", channel, null);
                    return;
                }
                handshaken = true;
                sendRaw("{}");
                hub.connections.put(id, this);
                System.out.println("hub " + hub.path + ": connected user " + user.id + " (" + id + ")");
                for (Consumer<Connection> c : hub.connected) c.accept(this);
                return;
            }
            int type = msg.has("type") ? msg.get("type").getAsInt() : 0;
            switch (type) {
                case 1 -> invoke(msg);
                // A stream invocation is answered at once with an error completion, and stream
                // items from the client fall into the default branch and are dropped. ASP.NET Core
                // SignalR supports streaming in both directions.
                case 4 -> completion(msg.has("invocationId") ? msg.get("invocationId").getAsString() : null,
                        null, "Streaming methods are not supported.");
                case 7 -> WebSockets.sendClose(1000, "", channel, null);
                default -> { /* 5 cancel, 6 ping: nothing to do */ }
            }
        }

        private void invoke(JsonObject msg) {
            String target = msg.get("target").getAsString();
            String invocationId = msg.has("invocationId") && !msg.get("invocationId").isJsonNull()
                    ? msg.get("invocationId").getAsString() : null;
            JsonArray args = msg.has("arguments") ? msg.getAsJsonArray("arguments") : new JsonArray();
            Method m = hub.methods.get(target.toLowerCase(Locale.ROOT));
            Object result = null;
            String error = null;
            if (m == null) {
                error = "Unknown hub method '" + target + "'";
            } else {
                try {
                    result = m.call(new Call(this, args));
                } catch (HubError e) {
                    error = e.getMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    error = "An unexpected error occurred invoking '" + target + "' on the server.";
                }
            }
            System.out.println("hub " + hub.path + ": user " + user.id + " " + target + " -> "
                    + (error != null ? "error: " + error : "ok"));
            if (invocationId != null) completion(invocationId, result, error);
        }

        private void completion(String invocationId, Object result, String error) {
            if (invocationId == null) return;
            JsonObject c = new JsonObject();
            c.addProperty("type", 3);
            c.addProperty("invocationId", invocationId);
            if (error != null) c.addProperty("error", error);
            else if (result != null) c.add("result", StubServer.GSON.toJsonTree(result));
            sendRecord(c);
        }

        private void closed() {
            synchronized (StubServer.LOCK) {
                synchronized (this) {
                    if (closed) return;
                    closed = true;
                }
                if (!handshaken) return;
                hub.connections.remove(id);
                for (String g : new ArrayList<>(hub.groups.keySet())) hub.removeFromGroup(this, g);
                System.out.println("hub " + hub.path + ": disconnected user " + user.id + " (" + id + ")");
                for (Consumer<Connection> c : hub.disconnected) c.accept(this);
            }
        }
    }

    private record Pending(Hub hub, String connectionId, State.User user, long createdAt) {}

    private static final AttachmentKey<Pending> PENDING = AttachmentKey.create(Pending.class);

    private final State state;
    private final Map<String, Hub> hubs = new HashMap<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final WebSocketProtocolHandshakeHandler upgrade;

    SignalR(State state) {
        this.state = state;
        this.upgrade = new WebSocketProtocolHandshakeHandler(this::onSocket);
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "signalr-keepalive");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::keepAlive, PING_MS, PING_MS, TimeUnit.MILLISECONDS);
    }

    /** The hub at that path (e.g. "/onlineUsersHub"), made on first use. */
    Hub hub(String path) {
        return hubs.computeIfAbsent(path.toLowerCase(Locale.ROOT), p -> new Hub(path));
    }

    /** True for a hub path or its /negotiate. */
    boolean handles(HttpServerExchange ex) {
        return hubFor(ex.getRequestPath()) != null;
    }

    private Hub hubFor(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.endsWith("/negotiate")) p = p.substring(0, p.length() - "/negotiate".length());
        return hubs.get(p);
    }

    @Override
    public void handleRequest(HttpServerExchange ex) throws Exception {
        Hub hub = hubFor(ex.getRequestPath());
        String path = ex.getRequestPath().toLowerCase(Locale.ROOT);
        boolean negotiate = path.replaceAll("/+$", "").endsWith("/negotiate");
        String method = ex.getRequestMethod().toString();
        State.User user = state.userFromBearer(token(ex));
        boolean tokenGiven = token(ex) != null;

        if (negotiate) {
            if (!method.equals("POST")) {
                reply(ex, 405, "{\"message\":\"method not allowed\"}");
            } else if (user == null) {
                reply(ex, 401, "{\"message\":\"unauthorized\"}");
            } else {
                long now = System.currentTimeMillis();
                pending.values().removeIf(p -> now - p.createdAt > NEGOTIATE_TTL_MS);
                int version = "1".equals(query(ex, "negotiateVersion")) ? 1 : 0;
                String connectionId = newId();
                String connectionToken = version >= 1 ? newId() : connectionId;
                pending.put(connectionToken, new Pending(hub, connectionId, user, now));
                JsonObject r = new JsonObject();
                r.addProperty("connectionId", connectionId);
                if (version >= 1) r.addProperty("connectionToken", connectionToken);
                r.addProperty("negotiateVersion", version);
                // Negotiate here offers WebSockets as the only transport. ASP.NET Core SignalR
                // offers ServerSentEvents and LongPolling as well by default, so a client that
                // cannot use WebSockets has no fallback in this stub.
                JsonArray transports = new JsonArray();
                JsonObject ws = new JsonObject();
                ws.addProperty("transport", "WebSockets");
                JsonArray formats = new JsonArray();
                formats.add("Text");
                formats.add("Binary");
                ws.add("transferFormats", formats);
                transports.add(ws);
                r.add("availableTransports", transports);
                reply(ex, 200, r.toString());
            }
        } else if (method.equals("GET") && "websocket".equalsIgnoreCase(ex.getRequestHeaders().getFirst(Headers.UPGRADE))) {
            String id = query(ex, "id");
            Pending p;
            if (tokenGiven && user == null) {
                reply(ex, 401, "{\"message\":\"unauthorized\"}");
                return;
            }
            if (id != null) {
                p = pending.remove(id);
                if (p == null || p.hub != hub) {
                    reply(ex, 404, "{\"message\":\"No Connection with that ID\"}");
                    return;
                }
            } else if (user != null) {
                p = new Pending(hub, newId(), user, System.currentTimeMillis());
            } else {
                reply(ex, 401, "{\"message\":\"unauthorized\"}");
                return;
            }
            ex.putAttachment(PENDING, p);
            upgrade.handleRequest(ex);
        } else {
            // Any non-WebSocket request to a hub path other than negotiate gets 400 here. ASP.NET
            // Core SignalR serves such GET and POST requests as the long-polling and
            // server-sent-events transports.
            reply(ex, 400, "{\"message\":\"Connection ID required\"}");
        }
        System.out.println(method + " " + ex.getHostName() + ex.getRequestPath() + " -> " + ex.getStatusCode());
    }

    private void onSocket(WebSocketHttpExchange wex, WebSocketChannel channel) {
        Pending p = wex.getAttachment(PENDING);
        Map<String, String> query = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : wex.getRequestParameters().entrySet()) {
            if (e.getKey().equals("id") || e.getKey().equals("access_token") || e.getValue().isEmpty()) continue;
            query.put(e.getKey(), e.getValue().get(0));
        }
        Connection c = new Connection(p.connectionId, p.hub, p.user, query, channel);
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                c.receive(message.getData());
            }

            @Override
            protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
                // The Java client sends its JSON records in binary frames.
                Pooled<ByteBuffer[]> data = message.getData();
                try {
                    c.receive(StandardCharsets.UTF_8.decode(WebSockets.mergeBuffers(data.getResource())).toString());
                } finally {
                    data.free();
                }
            }
        });
        channel.addCloseTask(ch -> c.closed());
        channel.resumeReceives();
    }

    private void keepAlive() {
        long now = System.currentTimeMillis();
        synchronized (StubServer.LOCK) {
            for (Hub hub : hubs.values()) {
                for (Connection c : hub.connections()) {
                    if (now - c.lastReceived > CLIENT_TIMEOUT_MS) {
                        c.close("Server timeout elapsed without receiving a message from the client.", true);
                    } else {
                        c.sendRaw("{\"type\":6}");
                    }
                }
            }
        }
    }

    /** The token of "Authorization: Bearer ..." or of the access_token query parameter. */
    private static String token(HttpServerExchange ex) {
        String auth = ex.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
        if (auth != null && !auth.isBlank()) return auth;
        return query(ex, "access_token");
    }

    private static String query(HttpServerExchange ex, String name) {
        Deque<String> v = ex.getQueryParameters().get(name);
        return v == null || v.isEmpty() ? null : v.getFirst();
    }

    private static void reply(HttpServerExchange ex, int status, String json) {
        ex.setStatusCode(status);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        ex.getResponseSender().send(json);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
