// Stand-in server part: the answering voice call on the answeringHub (invite, state, ready, endCall, LiveKit token) and its recordings.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stub.Router.HttpError;

/**
 * One chat session per online register (opened by support's first invite) and at most one call
 * in it at a time. Call states: 1 invited, 2 the user is ready, 3 the user took the LiveKit token,
 * 4 ended. Support (role 3 or 4) invites with InviteOnlineAnswering(registerId, userId,
 * previousAnsweringRegisterId, departmentId) and ends with OnlineAnsweringCommand(..., "endCall",
 * ...), as the user does. Every change is announced with OnlineAnsweringChanged(registerId) to both
 * sides. An ended call leaves an Ogg Opus recording of silence as long as the call, served at
 * /admin/answeringonline/recording/{callKey} and listed in the previous register's conversation.
 * Each command is recorded in stub-data/answeringCalls.jsonl.
 */
final class AnsweringCallHub {
    static final class Call {
        int registerId, userId, supportId, previousId, departmentId, state;
        String sessionKey, callKey, reason;
        ZonedDateTime startedAt, endedAt;
        Path recording;
    }

    private static AnsweringCallHub installed;
    private final SignalR.Hub hub;
    private final State st;
    /** registerId -> session key; registerId -> its latest call; callKey -> call. */
    private final Map<Integer, String> sessions = new HashMap<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    private final Map<String, Call> byKey = new HashMap<>();
    private final List<Call> recorded = new ArrayList<>();

    private AnsweringCallHub(SignalR.Hub hub, State st) {
        this.hub = hub;
        this.st = st;
    }

    static void install(SignalR.Hub hub, Router r, State st) {
        AnsweringCallHub a = new AnsweringCallHub(hub, st);
        installed = a;
        hub.on("InviteOnlineAnswering", a::invite);
        hub.on("OnlineAnsweringCommand", a::command);
        hub.on("OnlineAnsweringCallToken", a::token);
        r.get("/admin/answeringonline/recording/{callKey}", a::recording);
    }

    /** Adds to the conversation the recordings of calls whose previous register is this one. */
    static JsonArray withRecordings(int previousRegisterId, JsonArray list) {
        if (installed == null) return list;
        for (Call c : installed.recorded) {
            if (c.previousId != previousRegisterId) continue;
            JsonObject j = new JsonObject();
            j.addProperty("fromUserId", c.supportId);
            j.addProperty("sendAt", c.endedAt.format(State.LOCAL));
            j.addProperty("isSeen", true);
            j.addProperty("recordingKey", c.callKey);
            list.add(j);
        }
        return list;
    }

    private Object invite(SignalR.Call in) {
        if (!in.conn.user.isSupport()) throw new SignalR.HubError("support only");
        int register = in.integer(0);
        Call current = calls.get(register);
        if (current != null && current.state != 4) throw new SignalR.HubError("a call is active");
        Call c = new Call();
        c.registerId = register;
        c.userId = in.integer(1);
        c.previousId = in.integer(2);
        c.departmentId = in.integer(3);
        c.supportId = in.conn.user.id;
        c.sessionKey = sessions.computeIfAbsent(register, k -> UUID.randomUUID().toString());
        c.callKey = UUID.randomUUID().toString();
        c.state = 1;
        c.startedAt = ZonedDateTime.now(State.TEHRAN).withNano(0);
        calls.put(register, c);
        byKey.put(c.callKey, c);
        JsonObject payload = new JsonObject();
        payload.addProperty("answeringRegisterId", register);
        payload.addProperty("previousAnsweringRegisterId", c.previousId);
        payload.addProperty("departmentId", c.departmentId);
        payload.addProperty("sessionKey", c.sessionKey);
        payload.addProperty("callKey", c.callKey);
        payload.addProperty("remainingMs", 60_000);
        hub.sendUser(c.userId, "OnlineAnsweringInvite", payload);
        return payload;
    }

    private Object command(SignalR.Call in) throws IOException {
        int register = in.integer(0);
        String cmd = in.str(1), session = in.str(2), key = in.str(3), reason = in.str(4);
        Call c = calls.get(register);
        JsonObject rec = new JsonObject();
        rec.addProperty("registerId", register);
        rec.addProperty("cmd", cmd);
        rec.addProperty("userId", in.conn.user.id);
        rec.addProperty("reason", reason);
        st.record("answeringCalls", rec);
        JsonObject o = new JsonObject();
        boolean party = c != null && (c.userId == in.conn.user.id || in.conn.user.isSupport());
        if (!party || !sessions.containsKey(register)) {
            o.addProperty("success", false);
            o.addProperty("chatOpen", false);
            o.add("sessionKey", null);
            o.add("call", null);
            return o;
        }
        switch (cmd == null ? "" : cmd) {
            case "state" -> {
                o.addProperty("success", true);
                o.addProperty("chatOpen", true);
                o.addProperty("sessionKey", c.sessionKey);
                JsonObject call = new JsonObject();
                call.addProperty("callKey", c.callKey);
                call.addProperty("state", c.state);
                call.addProperty("reason", c.reason);
                o.add("call", call);
            }
            case "ready" -> {
                boolean ok = c.sessionKey.equals(session) && c.state != 4;
                if (ok && c.state == 1) change(c, 2);
                o.addProperty("success", ok);
            }
            case "endCall" -> {
                boolean ok = c.sessionKey.equals(session) && c.callKey.equals(key) && c.state != 4;
                if (ok) {
                    c.reason = reason;
                    c.endedAt = ZonedDateTime.now(State.TEHRAN).withNano(0);
                    c.recording = st.dataDir.resolve("answering-recordings").resolve(c.callKey + ".ogg");
                    Files.createDirectories(c.recording.getParent());
                    long seconds = Math.max(1, c.endedAt.toEpochSecond() - c.startedAt.toEpochSecond());
                    Files.write(c.recording, silentOggOpus(seconds));
                    recorded.add(c);
                    change(c, 4);
                }
                o.addProperty("success", ok);
            }
            default -> throw new SignalR.HubError("unknown command " + cmd);
        }
        return o;
    }

    private void change(Call c, int state) {
        c.state = state;
        hub.sendUser(c.userId, "OnlineAnsweringChanged", c.registerId);
        hub.sendUser(c.supportId, "OnlineAnsweringChanged", c.registerId);
    }

    /** {url, token} for the call's LiveKit room "answering-<callKey>", while the call is not ended. */
    private Object token(SignalR.Call in) {
        Call c = calls.get(in.integer(0));
        State.User u = in.conn.user;
        if (c == null || c.state == 4 || !c.sessionKey.equals(in.str(1)) || !c.callKey.equals(in.str(2))
                || (c.userId != u.id && c.supportId != u.id)) {
            throw new SignalR.HubError("call not active");
        }
        if (c.userId == u.id && c.state < 3) change(c, 3);
        JsonObject o = new JsonObject();
        o.addProperty("url", Jwt.LIVEKIT_URL);
        o.addProperty("token", Jwt.liveKitToken("answering-" + c.callKey, String.valueOf(u.id), u.fullName, "{}",
                true, true, false, List.of("microphone")));
        return o;
    }

    private Object recording(Router.Req req) {
        State.User u = req.requireUser();
        Call c = byKey.get(req.param("callKey"));
        if (c == null || c.recording == null) throw new HttpError(404, "not found");
        if (c.userId != u.id && !u.isSupport()) throw new HttpError(403, "forbidden");
        return Router.Reply.file(c.recording);
    }

    // ---- a valid Ogg Opus file of silence: OpusHead, OpusTags, then 20 ms silent frames ----

    static byte[] silentOggOpus(long seconds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int serial = 0x46657A7A;
        byte[] head = {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, 1, 0x38, 1, (byte) 0x80, (byte) 0xBB, 0, 0, 0, 0, 0};
        page(out, serial, 0, 0, 2, List.of(head));
        byte[] vendor = "fezzeh-stub".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        tags.write("OpusTags".getBytes(StandardCharsets.US_ASCII));
        tags.write(le32(vendor.length));
        tags.write(vendor);
        tags.write(le32(0));
        page(out, serial, 1, 0, 0, List.of(tags.toByteArray()));
        long frames = seconds * 50, granule = 312;
        int seq = 2;
        for (long done = 0; done < frames; ) {
            List<byte[]> packets = new ArrayList<>();
            while (packets.size() < 50 && done < frames) {
                packets.add(new byte[]{(byte) 0xF8, (byte) 0xFF, (byte) 0xFE});
                done++;
                granule += 960;
            }
            page(out, serial, seq++, granule, done == frames ? 4 : 0, packets);
        }
        return out.toByteArray();
    }

    private static void page(ByteArrayOutputStream out, int serial, int seq, long granule, int flags,
                             List<byte[]> packets) throws IOException {
        ByteArrayOutputStream lacing = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            for (int n = p.length; ; n -= 255) {
                lacing.write(Math.min(n, 255));
                if (n < 255) break;
            }
            body.write(p);
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.write("OggS".getBytes(StandardCharsets.US_ASCII));
        page.write(0);
        page.write(flags);
        for (int i = 0; i < 8; i++) page.write((int) (granule >>> (8 * i)));
        page.write(le32(serial));
        page.write(le32(seq));
        page.write(le32(0));
        page.write(lacing.size());
        page.write(lacing.toByteArray());
        page.write(body.toByteArray());
        byte[] bytes = page.toByteArray();
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        System.arraycopy(le32(crc), 0, bytes, 22, 4);
        out.write(bytes);
    }

    private static byte[] le32(int v) {
        return new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
    }
}
