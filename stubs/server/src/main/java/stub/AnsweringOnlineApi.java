// Stand-in server part: online answering - slots (getansweringdate, addansweringregister), a session's chat history (getmessagesuser), chat images (uploadimage) and the answeringHub's private messages, files and close.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.Router.HttpError;
import stub.SignalR.HubError;

/**
 * Slots come from the seed key "answeringSlots": {answeringId, answeringDate (seed time, fixed at
 * start), answeringCount, answeringMaxTime, description, status (false = cancelled), registered
 * [userIds]}. A user registers once per slot, while places remain and until 15 minutes before the
 * start. Each registration is a session (slot, student): the support agent (role 3/4) who first
 * writes to it ("OpenChatUser") takes it; messages and files are relayed between the two and
 * stored for getmessagesuser. The queue of the online-users hub: statusAnswer stays null while the
 * student waits, true once support opens the chat; a close before that sets false. Control texts
 * (OpenChatUser, ReadyTalabe) are relayed, not stored.
 */
final class AnsweringOnlineApi {
    private static final String OPEN = "OpenChatUser", READY = "ReadyTalabe";

    static final class Slot {
        int answeringId, answeringCount, answeringMaxTime;
        String answeringDate, description;
        boolean status;
        final List<Integer> registered = new ArrayList<>();
    }

    static final class Session {
        int answeringId, userId;
        Integer supportId;
        boolean opened, closed;
        final List<JsonObject> items = new ArrayList<>();
        final Set<String> uploads = new HashSet<>();
    }

    private final State st;
    private final SignalR.Hub hub;
    private final OnlineUsersHub online;
    private final Map<Integer, Slot> slots = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private long nextMessage = 30000, nextFile = 40000;

    private AnsweringOnlineApi(State st, SignalR.Hub hub, OnlineUsersHub online) {
        this.st = st;
        this.hub = hub;
        this.online = online;
    }

    static void install(Router r, State st, SignalR.Hub hub, OnlineUsersHub online) {
        AnsweringOnlineApi a = new AnsweringOnlineApi(st, hub, online);
        JsonArray seed = st.seed.has("answeringSlots") ? st.seed.getAsJsonArray("answeringSlots") : new JsonArray();
        for (JsonElement e : seed) {
            JsonObject o = e.getAsJsonObject();
            Slot s = new Slot();
            s.answeringId = o.get("answeringId").getAsInt();
            s.answeringDate = State.resolveDateTime(o.get("answeringDate"));
            s.answeringCount = o.get("answeringCount").getAsInt();
            s.answeringMaxTime = o.get("answeringMaxTime").getAsInt();
            s.description = o.has("description") && !o.get("description").isJsonNull() ? o.get("description").getAsString() : null;
            s.status = o.get("status").getAsBoolean();
            a.slots.put(s.answeringId, s);
            if (o.has("registered")) {
                for (JsonElement u : o.getAsJsonArray("registered")) a.register(s, u.getAsInt());
            }
        }
        r.post("/api/getansweringdate", a::dates);
        r.post("/api/addansweringregister", a::addRegister);
        r.post("/api/getmessagesuser", a::messages);
        r.post("/api/uploadimage", a::upload);
        hub.on("SendPrivateMessage", a::sendMessage);
        hub.on("SendPrivateFile", a::sendFile);
        hub.on("CloseAnswering", a::close);
    }

    // ---- REST ----

    /** Every slot, with the places taken and whether the caller holds one. */
    private Object dates(Router.Req req) {
        State.User u = req.requireUser();
        JsonArray list = new JsonArray();
        for (Slot s : slots.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("answeringId", s.answeringId);
            o.addProperty("answeringDate", s.answeringDate);
            o.addProperty("answeringCount", s.answeringCount);
            o.addProperty("answeringMaxTime", s.answeringMaxTime);
            o.addProperty("selectedcount", s.registered.size());
            o.addProperty("description", s.description);
            o.addProperty("status", s.status);
            o.addProperty("isselected", s.registered.contains(u.id));
            list.add(o);
        }
        return list;
    }

    /** {"AnsweringId","UserId","FullName"} -> bare true, or false when cancelled, taken, full or locked. */
    private Object addRegister(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        JsonObject b = req.json();
        if (!b.has("AnsweringId")) throw new HttpError(400, "AnsweringId is required");
        Slot s = slots.get(b.get("AnsweringId").getAsInt());
        if (s == null) throw new HttpError(404, "no such answering slot");
        boolean locked = !LocalDateTime.now(State.TEHRAN).isBefore(LocalDateTime.parse(s.answeringDate).minusMinutes(15));
        if (!s.status || s.registered.contains(u.id) || s.registered.size() >= s.answeringCount || locked) {
            return false;
        }
        register(s, u.id);
        return true;
    }

    /** {"answeringId","UserId"} -> the caller's session history, oldest first. */
    private Object messages(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        JsonObject b = req.json();
        Session s = b.has("answeringId") ? sessions.get(key(b.get("answeringId").getAsInt(), u.id)) : null;
        if (s == null) throw new HttpError(404, "no answering session of this user");
        for (JsonObject i : s.items) {
            if (s.supportId != null && i.get("fromUserId").getAsInt() == s.supportId) i.addProperty("isSeen", true);
        }
        return s.items;
    }

    /** Multipart toUserId, answeringId, fromUserId + ImageFile -> {"fileName"} (then SendPrivateFile). */
    private Object upload(Router.Req req) throws IOException {
        State.User u = req.requireUser();
        Router.Multipart m = req.multipart();
        if (!String.valueOf(u.id).equals(trim(m.field("fromUserId")))) throw new HttpError(403, "fromUserId is not the caller");
        Session s;
        try {
            s = session(u, trim(m.field("toUserId")), trim(m.field("answeringId")));
        } catch (HubError e) {
            throw new HttpError(404, e.getMessage());
        }
        Router.FilePart f = m.file("ImageFile");
        if (f == null || f.data.length == 0) throw new HttpError(400, "ImageFile is required");
        if (f.data.length > 5 * 1024 * 1024) throw new HttpError(413, "file larger than 5 MB");
        String name = st.saveUpload("AnsweringFiles", f.fileName, f.data);
        s.uploads.add(name);
        JsonObject o = new JsonObject();
        o.addProperty("fileName", name);
        return o;
    }

    // ---- hub ----

    /** SendPrivateMessage(toUserId, toAnsweringId, text). */
    private Object sendMessage(SignalR.Call call) {
        State.User from = call.conn.user;
        Session s = session(from, call.str(0), call.str(1));
        String text = call.str(2);
        if (text == null || text.isBlank()) throw new HubError("empty message");
        if (from.isSupport() && OPEN.equals(text)) {
            s.opened = true;
            for (JsonObject i : s.items) {
                if (i.get("fromUserId").getAsInt() == s.userId) i.addProperty("isSeen", true);
            }
            online.setStatusAnswer(s.userId, true);
        } else if (!READY.equals(text)) {
            store(s, from, false, text);
        }
        relay(s, from, call.conn, "ReceivePrivateMessage", text);
        return null;
    }

    /** SendPrivateFile(toUserId, toAnsweringId, fileName): a file uploaded to this session. */
    private Object sendFile(SignalR.Call call) {
        State.User from = call.conn.user;
        Session s = session(from, call.str(0), call.str(1));
        String name = call.str(2);
        if (!s.uploads.contains(name)) throw new HubError("file was not uploaded to this session");
        store(s, from, true, name);
        relay(s, from, call.conn, "ReceivePrivateFile", name);
        return null;
    }

    /** Support's CloseAnswering(answeringId, toUserId, reason): ends the session; the student gets CloseAnswering(reason). */
    private Object close(SignalR.Call call) {
        State.User from = call.conn.user;
        if (!from.isSupport()) throw new HubError("only support closes a session");
        Session s = session(from, call.str(1), call.str(0));
        String reason = call.str(2) == null ? "" : call.str(2);
        s.closed = true;
        store(s, from, false, reason).addProperty("statusAnswer", s.opened);
        online.setStatusAnswer(s.userId, s.opened);
        hub.sendUser(s.userId, "CloseAnswering", reason);
        return null;
    }

    /**
     * The open session a hub call or upload addresses. Support names the student (toUserId) and
     * takes the session if no other agent has; a student writes to the session's agent, or to
     * "0" before one is known.
     */
    private Session session(State.User from, String toUserId, String answeringId) {
        int answering, to;
        try {
            answering = Integer.parseInt(answeringId);
            to = Integer.parseInt(toUserId);
        } catch (RuntimeException e) {
            throw new HubError("unknown answering session " + answeringId + " / user " + toUserId);
        }
        Session s = sessions.get(key(answering, from.isSupport() ? to : from.id));
        if (s == null) throw new HubError("unknown answering session " + answering);
        if (from.isSupport()) {
            if (s.supportId != null && s.supportId != from.id) throw new HubError("another agent has this session");
            s.supportId = from.id;
        } else if (to != 0 && (s.supportId == null || to != s.supportId)) {
            throw new HubError("user " + to + " is not the agent of this session");
        }
        if (s.closed) throw new HubError("this answering session is closed");
        return s;
    }

    private JsonObject store(Session s, State.User from, boolean file, String text) {
        boolean fromSupport = from.isSupport();
        JsonObject o = new JsonObject();
        o.addProperty("answeringMessageId", file ? 0 : ++nextMessage);
        o.addProperty("answeringFileId", file ? ++nextFile : 0);
        o.addProperty("answeringId", s.answeringId);
        o.addProperty("fromUserId", from.id);
        o.addProperty("toUserId", fromSupport ? s.userId : s.supportId == null ? 0 : s.supportId);
        o.addProperty("message", file ? null : text);
        o.addProperty("fileName", file ? text : null);
        o.addProperty("sendAt", now());
        o.addProperty("isSeen", fromSupport ? !hub.connectionsOf(s.userId).isEmpty() : s.opened);
        o.add("statusAnswer", null);
        s.items.add(o);
        return o;
    }

    /** To the other party's connections: (fromUserId, fromConnectionId, sendAt, message | filePath). */
    private void relay(Session s, State.User from, SignalR.Connection conn, String target, String text) {
        Integer to = from.isSupport() ? Integer.valueOf(s.userId) : s.supportId;
        if (to != null) hub.sendUser(to, target, String.valueOf(from.id), conn.id, now(), text);
    }

    private void register(Slot s, int userId) {
        s.registered.add(userId);
        Session session = new Session();
        session.answeringId = s.answeringId;
        session.userId = userId;
        sessions.put(key(s.answeringId, userId), session);
    }

    private static String key(int answeringId, int userId) {
        return answeringId + ":" + userId;
    }

    private static String trim(String v) {
        return v == null ? "" : v.trim();
    }

    private static String now() {
        return LocalDateTime.now(State.TEHRAN).withNano(0).format(State.LOCAL);
    }
}
