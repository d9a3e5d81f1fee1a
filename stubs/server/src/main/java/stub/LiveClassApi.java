// Stand-in server part: the live class - resolve/prepare from the seed's liveClasses, sessions (join, start, end) and the liveClassRealtimeHub (roster, chat, media policies).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stub.Router.HttpError;
import stub.SignalR.HubError;

/**
 * Classes and their members (roleName/classRole: talabe 1, ostad 2, employee 3) come from the
 * seed key "liveClasses", keyed by classUrl and courseUrl (the class URL may stand as the course,
 * as the app sends it when the course page names no course). A class has at most one running
 * session (state 2): join waits for it, a teacher or employee starts it, end sets it to 4 and
 * closes it on the hub. Hub state (roster, chat, policies) lives in the session; revisions only
 * grow. LiveClassMediaApi (files, PDF, ink, pointer, playback, recording) adds its calls on the same
 * hub and keeps its own state per session.
 */
final class LiveClassApi {
    static final int RUNNING = 2, ENDED = 4;

    /** A member on the roster: one entry per identity, however many connections it has. */
    static final class Person {
        String identity, fullName, clientType;
        int classRole, connections;
        boolean microphoneOn, audioConnected;
    }

    /** A role-1 member's microphone and camera policy, kept across reconnects. */
    static final class Policy {
        boolean microphoneAllowed, cameraAllowed;
        long microphoneRevision, cameraRevision;
    }

    static final class Session {
        long id;
        int classId;
        String startRequestId, room;
        int state = RUNNING;
        long revision, chatPolicyRevision;
        boolean usersCanChat = true;
        final Map<String, Person> present = new LinkedHashMap<>();
        final Map<String, Policy> policies = new HashMap<>();
        final Deque<JsonObject> messages = new ArrayDeque<>();
    }

    private final State st;
    private final SignalR.Hub hub;
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private long nextSession = 7001;

    private LiveClassApi(State st, SignalR.Hub hub) {
        this.st = st;
        this.hub = hub;
    }

    static LiveClassApi install(Router r, State st, SignalR.Hub hub) {
        LiveClassApi a = new LiveClassApi(st, hub);
        r.post("/api/resolveliveclass", req -> a.resolve(req, false));
        r.post("/api/prepareliveclass", req -> a.resolve(req, true));
        r.post("/api/joinliveclass", a::join);
        r.post("/api/startliveclasssession", a::start);
        r.post("/api/endliveclasssession", a::end);
        r.get("/api/stub/livekitrooms", a::rooms);
        hub.on("Join", a::hubJoin);
        hub.on("Pulse", a::pulse);
        hub.on("Send", a::send);
        hub.on("SetUsersChatEnabled", a::setUsersChatEnabled);
        hub.on("SetUserMicrophone", call -> a.setPolicy(call, true));
        hub.on("SetUserCamera", call -> a.setPolicy(call, false));
        hub.on("Leave", call -> {
            a.leave(call.conn);
            return null;
        });
        hub.onDisconnected(a::leave);
        return a;
    }

    // ---- seed ----

    private JsonObject classById(int id) {
        for (JsonElement e : st.seed.getAsJsonArray("liveClasses")) {
            if (e.getAsJsonObject().get("liveClassId").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject classByUrls(String courseUrl, String classUrl) {
        for (JsonElement e : st.seed.getAsJsonArray("liveClasses")) {
            JsonObject c = e.getAsJsonObject();
            if (classUrl.equals(MainApi.str(c, "classUrl"))
                    && (courseUrl.equals(MainApi.str(c, "courseUrl")) || courseUrl.equals(classUrl))) return c;
        }
        return null;
    }

    private static JsonObject member(JsonObject cls, int userId) {
        for (JsonElement e : cls.getAsJsonArray("members")) {
            if (e.getAsJsonObject().get("userId").getAsInt() == userId) return e.getAsJsonObject();
        }
        return null;
    }

    private static int role(JsonObject member) {
        return member.get("classRole").getAsInt();
    }

    // ---- REST ----

    /** resolveliveclass / prepareliveclass: {courseUrl, classUrl}; a class not in the seed is an Adobe class. */
    private Object resolve(Router.Req req, boolean prepare) throws IOException {
        State.User u = req.requireUser();
        JsonObject b = req.json();
        String courseUrl = MainApi.str(b, "courseUrl");
        String classUrl = MainApi.str(b, "classUrl");
        if (courseUrl == null || classUrl == null) throw new HttpError(400, "courseUrl and classUrl are required");
        JsonObject cls = classByUrls(courseUrl, classUrl);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", cls == null ? "This class is held on Adobe Connect." : "");
        o.addProperty("useLiveClass", cls != null);
        if (cls == null) {
            o.add("liveClass", JsonNull.INSTANCE);
            return o;
        }
        JsonObject info = new JsonObject();
        for (String k : new String[]{"liveClassId", "title", "academicYear", "semester"}) info.add(k, cls.get(k));
        info.addProperty("courseUrl", courseUrl);
        info.addProperty("classUrl", classUrl);
        o.add("liveClass", info);
        if (!prepare) return o;
        JsonObject m = member(cls, u.id);
        if (m == null) return failure(403, "You are not registered in this class.", null);
        o.addProperty("registered", true);
        o.add("member", memberJson(m, u, true));
        return o;
    }

    /** joinliveclass: {liveClassId, liveClassSessionId?}: waiting until a session runs, then its room. */
    private Object join(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        JsonObject b = req.json();
        JsonObject cls = classById(b.get("liveClassId").getAsInt());
        if (cls == null) return failure(404, "Class not found.", null);
        JsonObject m = member(cls, u.id);
        if (m == null) return failure(403, "You are not registered in this class.", null);
        Session s = running(cls.get("liveClassId").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "");
        o.addProperty("useLiveClass", true);
        if (s == null) {
            o.addProperty("ready", false);
            o.addProperty("waitingForTeacher", true);
            o.add("liveClassSessionId", JsonNull.INSTANCE);
            return o;
        }
        JsonElement expected = b.get("liveClassSessionId");
        if (expected != null && !expected.isJsonNull() && expected.getAsLong() != s.id) {
            return failure(409, "Another session of this class is running.", s.id);
        }
        o.addProperty("ready", true);
        o.addProperty("waitingForTeacher", false);
        o.addProperty("liveClassSessionId", s.id);
        JsonObject session = new JsonObject();
        session.addProperty("liveClassSessionId", s.id);
        for (String k : new String[]{"liveClassId", "title", "academicYear", "semester"}) session.add(k, cls.get(k));
        o.add("session", session);
        o.add("member", memberJson(m, u, false));
        boolean manager = role(m) != 1;
        String identity = String.valueOf(u.id);
        JsonObject c = new JsonObject();
        c.addProperty("url", Jwt.LIVEKIT_URL);
        c.addProperty("token", Jwt.liveKitToken(s.room, identity, u.fullName, "{\"classRole\":" + role(m) + "}",
                true, true, false, manager ? List.of("microphone", "camera", "screen_share", "screen_share_audio")
                        : List.of("microphone", "camera")));
        c.addProperty("identity", identity);
        c.addProperty("expiresAt", Instant.now().plusSeconds(Jwt.LIVEKIT_TOKEN_SECONDS).toString());
        o.add("connection", c);
        return o;
    }

    /**
     * startliveclasssession: {liveClassId, startRequestId}. A repeated request id gets its own
     * session back (running, or state 4 once ended); another running session is a 409 naming it.
     */
    private Object start(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        JsonObject b = req.json();
        JsonObject cls = classById(b.get("liveClassId").getAsInt());
        if (cls == null) return failure(404, "Class not found.", null);
        JsonObject m = member(cls, u.id);
        if (m == null || role(m) == 1) return failure(403, "Only the teacher or an employee can start the class.", null);
        String requestId = MainApi.str(b, "startRequestId");
        try {
            UUID.fromString(requestId == null ? "" : requestId);
        } catch (IllegalArgumentException e) {
            return failure(400, "startRequestId must be a UUID.", null);
        }
        int classId = cls.get("liveClassId").getAsInt();
        for (Session x : sessions.values()) {
            if (x.classId == classId && x.startRequestId.equalsIgnoreCase(requestId)) return sessionReply(x);
        }
        Session running = running(classId);
        if (running != null) return failure(409, "The class has already started.", running.id);
        Session s = new Session();
        s.id = nextSession++;
        s.classId = classId;
        s.startRequestId = requestId;
        s.room = "live-class-" + classId + "-" + s.id;
        sessions.put(s.id, s);
        return sessionReply(s);
    }

    /**
     * endliveclasssession: {liveClassSessionId}: ends it for everyone (ClassClosed on the hub) and
     * deletes its LiveKit room, as /api/stub/livekitrooms tells the media server.
     */
    private Object end(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        Session s = sessions.get(req.json().get("liveClassSessionId").getAsLong());
        if (s == null) return failure(404, "Session not found.", null);
        JsonObject m = member(classById(s.classId), u.id);
        if (m == null || role(m) == 1) return failure(403, "Only the teacher or an employee can end the class.", null);
        if (s.state == RUNNING) {
            s.state = ENDED;
            hub.sendGroup(group(s), "ClassClosed", "The class has ended.");
            for (SignalR.Connection c : hub.group(group(s))) leave(c);
        }
        return sessionReply(s);
    }

    /**
     * The media server's question, GET /api/stub/livekitrooms?room=NAME&room=...: for each room,
     * whether it was deleted (its session ended for everyone) and the running session it holds,
     * whose playback worker /api/stub/liveclassplaybackworker names; a room of no session is neither.
     */
    private Object rooms(Router.Req req) {
        JsonArray out = new JsonArray();
        for (String name : req.ex.getQueryParameters().getOrDefault("room", new ArrayDeque<>())) {
            Session s = null;
            for (Session x : sessions.values()) if (x.room.equals(name)) s = x;
            JsonObject o = new JsonObject();
            o.addProperty("room", name);
            o.addProperty("deleted", s != null && s.state == ENDED);
            o.addProperty("liveClassSessionId", s != null && s.state == RUNNING ? s.id : null);
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("rooms", out);
        return o;
    }

    private Session running(int classId) {
        for (Session s : sessions.values()) {
            if (s.classId == classId && s.state == RUNNING) return s;
        }
        return null;
    }

    private static JsonObject sessionReply(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "");
        o.addProperty("ready", s.state == RUNNING);
        o.addProperty("pending", false);
        o.addProperty("liveClassSessionId", s.id);
        JsonObject session = new JsonObject();
        session.addProperty("liveClassSessionId", s.id);
        session.addProperty("liveClassId", s.classId);
        session.addProperty("startRequestId", s.startRequestId);
        session.addProperty("state", s.state);
        o.add("session", session);
        return o;
    }

    private static JsonObject memberJson(JsonObject m, State.User u, boolean withUser) {
        JsonObject o = new JsonObject();
        o.add("liveClassMemberId", m.get("liveClassMemberId"));
        if (withUser) o.addProperty("userId", u.id);
        o.addProperty("fullName", u.fullName);
        o.add("roleName", m.get("roleName"));
        o.add("classRole", m.get("classRole"));
        return o;
    }

    private static Router.Reply failure(int status, String message, Long sessionId) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        if (sessionId != null) o.addProperty("liveClassSessionId", sessionId);
        return Router.Reply.json(status, o);
    }

    // ---- liveClassRealtimeHub ----

    static String group(Session s) {
        return "live-class-session-" + s.id;
    }

    /** For LiveClassMediaApi: a session by id, null if none. */
    Session session(long id) {
        return sessions.get(id);
    }

    /** For LiveClassMediaApi: the user's role in the class (1 to 3), 0 when not a member. */
    int classRole(int classId, int userId) {
        JsonObject cls = classById(classId);
        JsonObject m = cls == null ? null : member(cls, userId);
        return m == null ? 0 : role(m);
    }

    /** The running session this connection joined; the calls after Join need one. */
    Session joined(SignalR.Connection c) {
        Session s = (Session) c.items.get("session");
        if (s == null || s.state != RUNNING) throw new HubError("Join the class first.");
        return s;
    }

    private Person person(SignalR.Connection c, Session s) {
        return s.present.get(String.valueOf(c.user.id));
    }

    /** Roles 2 and 3 manage chat and media policies (in LiveClassMediaApi: PDF, ink, playback too). */
    boolean manager(SignalR.Connection c) {
        Person p = person(c, joined(c));
        return p != null && p.classRole != 1;
    }

    /** Join(classId, sessionId, microphoneOn, audioConnected) -> {roster, messages, identity}. */
    private Object hubJoin(SignalR.Call call) {
        int classId = call.integer(0);
        Session s = sessions.get(call.lng(1));
        if (s == null || s.classId != classId || s.state != RUNNING) throw new HubError("The session is not running.");
        JsonObject m = member(classById(classId), call.conn.user.id);
        if (m == null) throw new HubError("You are not registered in this class.");
        leave(call.conn);
        String identity = String.valueOf(call.conn.user.id);
        Person p = s.present.computeIfAbsent(identity, k -> new Person());
        p.identity = identity;
        p.fullName = call.conn.user.fullName;
        p.clientType = call.conn.query.get("clientType");
        p.classRole = role(m);
        p.connections++;
        p.audioConnected = call.bool(3);
        p.microphoneOn = p.audioConnected && call.bool(2);
        if (p.classRole == 1) s.policies.computeIfAbsent(identity, k -> new Policy());
        call.conn.items.put("session", s);
        hub.addToGroup(call.conn, group(s));
        changed(s);
        JsonObject o = new JsonObject();
        o.add("roster", roster(s));
        JsonArray messages = new JsonArray();
        for (JsonObject msg : s.messages) messages.add(msg);
        o.add("messages", messages);
        o.addProperty("identity", identity);
        return o;
    }

    /** Pulse(microphoneOn, audioConnected) -> roster; a change goes to the class. */
    private Object pulse(SignalR.Call call) {
        Session s = joined(call.conn);
        Person p = person(call.conn, s);
        boolean audio = call.bool(1);
        boolean microphone = audio && call.bool(0);
        if (p != null && (p.audioConnected != audio || p.microphoneOn != microphone)) {
            p.audioConnected = audio;
            p.microphoneOn = microphone;
            changed(s);
        }
        return roster(s);
    }

    /** Send(id, text) -> the message, also pushed as ClassMessage; a repeated id returns the first. */
    private Object send(SignalR.Call call) {
        Session s = joined(call.conn);
        Person p = person(call.conn, s);
        String id = call.str(0);
        String text = call.str(1) == null ? "" : call.str(1).trim();
        if (p == null) throw new HubError("Join the class first.");
        if (p.classRole == 1 && !s.usersCanChat) throw new HubError("Chat is closed for users.");
        try {
            UUID.fromString(id == null ? "" : id);
        } catch (IllegalArgumentException e) {
            throw new HubError("The message id must be a UUID.");
        }
        if (text.isEmpty() || text.length() > 1000) throw new HubError("The message must have 1 to 1000 characters.");
        for (JsonObject old : s.messages) {
            if (id.equals(MainApi.str(old, "id")) && p.identity.equals(MainApi.str(old, "senderIdentity"))) return old;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("id", id);
        msg.addProperty("senderIdentity", p.identity);
        msg.addProperty("senderName", p.fullName);
        msg.addProperty("text", text);
        msg.addProperty("classRole", p.classRole);
        msg.addProperty("sentAt", System.currentTimeMillis());
        if (s.messages.size() == 200) s.messages.removeFirst();
        s.messages.addLast(msg);
        hub.sendGroup(group(s), "ClassMessage", msg);
        return msg;
    }

    /** SetUsersChatEnabled(enabled) -> roster with the new policy and chatPolicyRevision. */
    private Object setUsersChatEnabled(SignalR.Call call) {
        Session s = joined(call.conn);
        if (!manager(call.conn)) throw new HubError("Only the teacher or an employee can change the chat.");
        s.usersCanChat = call.bool(0);
        s.chatPolicyRevision++;
        changed(s);
        return roster(s);
    }

    /**
     * SetUserMicrophone / SetUserCamera(identity, allowed, revision): for a role-1 member, when
     * revision is the one held; the permission revision then moves on.
     */
    private Object setPolicy(SignalR.Call call, boolean microphone) {
        Session s = joined(call.conn);
        if (!manager(call.conn)) throw new HubError("Only the teacher or an employee can change permissions.");
        Policy policy = s.policies.get(call.str(0));
        if (policy == null) throw new HubError("No such user in this class.");
        long revision = call.lng(2);
        if (revision != (microphone ? policy.microphoneRevision : policy.cameraRevision)) {
            throw new HubError("The permission has changed meanwhile.");
        }
        if (microphone) {
            policy.microphoneAllowed = call.bool(1);
            policy.microphoneRevision++;
        } else {
            policy.cameraAllowed = call.bool(1);
            policy.cameraRevision++;
        }
        changed(s);
        return roster(s);
    }

    /** Leave(), a closed connection, or a new Join: off the roster once its last connection goes. */
    private void leave(SignalR.Connection c) {
        Session s = (Session) c.items.remove("session");
        if (s == null) return;
        hub.removeFromGroup(c, group(s));
        Person p = person(c, s);
        if (p != null && --p.connections <= 0) s.present.remove(p.identity);
        if (s.state == RUNNING) changed(s);
    }

    private void changed(Session s) {
        s.revision++;
        hub.sendGroup(group(s), "ClassRoster", roster(s));
    }

    private static JsonObject roster(Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", s.id);
        o.addProperty("revision", s.revision);
        o.addProperty("chatPolicyRevision", s.chatPolicyRevision);
        o.addProperty("usersCanChat", s.usersCanChat);
        JsonArray members = new JsonArray();
        for (Person p : s.present.values()) {
            Policy policy = s.policies.get(p.identity);
            JsonObject m = new JsonObject();
            m.addProperty("identity", p.identity);
            m.addProperty("fullName", p.fullName);
            m.addProperty("clientType", p.clientType);
            m.addProperty("classRole", p.classRole);
            m.addProperty("microphoneOn", p.microphoneOn);
            m.addProperty("audioConnected", p.audioConnected);
            m.addProperty("microphonePermissionPending", false);
            m.addProperty("cameraPermissionPending", false);
            m.addProperty("microphoneAllowed", policy == null ? null : policy.microphoneAllowed);
            m.addProperty("cameraAllowed", policy == null ? null : policy.cameraAllowed);
            m.addProperty("microphonePermissionRevision", policy == null ? 0 : policy.microphoneRevision);
            m.addProperty("cameraPermissionRevision", policy == null ? 0 : policy.cameraRevision);
            members.add(m);
        }
        o.add("members", members);
        return o;
    }
}
