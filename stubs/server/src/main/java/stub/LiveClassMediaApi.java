// Stand-in server part: the live class's media - files per class, recording per session, and on the liveClassRealtimeHub the shared PDF, its ink and pointer, and the shared playback.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stub.Router.HttpError;
import stub.SignalR.HubError;

/**
 * Files are kept per class (not per session) and served by the /upload route as
 * /upload/LiveClassFiles/{classId}/<32 hex>.<ext>. A running session of LiveClassApi holds, here,
 * its recording, its shared PDF (file, page), the ink of each page and its playback; every change
 * moves the revision on (a playback's revision counts within its generation), carries the
 * request id that made it and goes to the session's hub group. Roles 2 and 3 manage all of it.
 *
 * The playback's media is a participant "file_<id>" of the class room publishing SCREEN_SHARE
 * "class-file-video". The LiveKit stand-in keeps its rooms in the app's process, not here, so the
 * media server's playback worker runs there too: it reads what to play from
 * GET /api/stub/liveclassplaybackworker?liveClassSessionId=N (a token for the room while playing).
 */
final class LiveClassMediaApi {
    static final long MAX_BYTES = 50L * 1024 * 1024, MAX_IMAGE_BYTES = 5L * 1024 * 1024;
    static final int MAX_STROKES = 128, MAX_STROKE_FLOATS = 512, MAX_PAGE = 100_000;

    static final class FileItem {
        int classId, type;
        long id, size;
        String name, stored;

        String url() {
            return "/upload/LiveClassFiles/" + classId + "/" + stored;
        }
    }

    static final class Recording {
        long id, revision, startedAt, durationMs;
        int state, mode = 1;
        boolean recording;
        String startRequestId;
    }

    static final class Ink {
        long revision;
        String requestId;
        final List<JsonObject> strokes = new ArrayList<>();
    }

    static final class Playback {
        String generation = UUID.randomUUID().toString(), requestId, name, worker;
        long revision, fileId, positionMs, durationMs, since;
        int fileType;
        boolean active, playing;
    }

    /** A running session's media state. */
    static final class Media {
        final Recording recording = new Recording();
        FileItem pdf;
        int page;
        long pdfRevision;
        Integer changedBy;
        String pdfRequest;
        final Map<String, Ink> ink = new HashMap<>();
        final Playback playback = new Playback();
    }

    private final State st;
    private final SignalR.Hub hub;
    private final LiveClassApi classes;
    private final Map<Long, FileItem> files = new LinkedHashMap<>();
    private final Map<Long, Media> media = new HashMap<>();
    private long nextFile = 8001, nextRecording = 1;

    private LiveClassMediaApi(State st, SignalR.Hub hub, LiveClassApi classes) {
        this.st = st;
        this.hub = hub;
        this.classes = classes;
    }

    static void install(Router r, State st, SignalR.Hub hub, LiveClassApi classes) {
        LiveClassMediaApi a = new LiveClassMediaApi(st, hub, classes);
        r.post("/api/getliveclassfiles", a::list);
        r.post("/api/uploadliveclassfile", a::upload);
        r.post("/api/deleteliveclassfile", a::delete);
        r.post("/api/getliveclassrecording", req -> a.recording(req, 0));
        r.post("/api/startliveclassrecording", req -> a.recording(req, 1));
        r.post("/api/stopliveclassrecording", req -> a.recording(req, 2));
        r.get("/api/stub/liveclassplaybackworker", a::worker);
        hub.on("GetPdf", call -> a.pdfState(a.session(call)));
        hub.on("SetPdf", a::setPdf);
        hub.on("GetPdfInk", call -> a.ink(a.session(call), call.lng(0), call.integer(1), call.lng(2)));
        hub.on("SetPdfInk", a::setInk);
        hub.on("UpdatePdfPointer", a::pointer);
        hub.on("GetPlayback", call -> a.playback(a.session(call)));
        hub.on("StartPlayback", call -> a.changePlayback(call, "start"));
        hub.on("SetPlayback", call -> a.changePlayback(call, "set"));
        hub.on("StopPlayback", call -> a.changePlayback(call, "stop"));
    }

    private Media media(LiveClassApi.Session s) {
        return media.computeIfAbsent(s.id, k -> new Media());
    }

    private LiveClassApi.Session session(SignalR.Call call) {
        return classes.joined(call.conn);
    }

    private static JsonObject result(boolean success, String message, JsonObject state) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        o.add("state", state);
        return o;
    }

    private static Router.Reply failure(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return Router.Reply.json(status, o);
    }

    // ---- files ----

    /** The type of a file name: 1 PDF, 2 audio, 3 video, 4 image; 0 for any other. */
    static int type(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".pdf")) return 1;
        if (n.matches(".*\\.(mp3|m4a|wav|ogg)")) return 2;
        if (n.matches(".*\\.(mp4|webm)")) return 3;
        return n.matches(".*\\.(jpg|jpeg|png|webp)") ? 4 : 0;
    }

    /** The leading bytes of a PDF or an image must be what its name says; a WebP must not be animated. */
    static boolean contentMatches(int type, byte[] d) {
        if (type == 1) return ascii(d, 0, "%PDF-");
        if (type != 4) return true;
        if (d.length >= 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) return true;
        if (d.length >= 8 && (d[0] & 0xff) == 0x89 && ascii(d, 1, "PNG\r\n\u001a\n")) return true;
        return ascii(d, 0, "RIFF") && ascii(d, 8, "WEBP")
                && (ascii(d, 12, "VP8 ") || ascii(d, 12, "VP8L") || ascii(d, 12, "VP8X") && d.length > 20 && (d[20] & 2) == 0);
    }

    private static boolean ascii(byte[] d, int at, String s) {
        if (at + s.length() > d.length) return false;
        for (int i = 0; i < s.length(); i++) if (d[at + i] != (byte) s.charAt(i)) return false;
        return true;
    }

    private static JsonObject json(FileItem f) {
        JsonObject o = new JsonObject();
        o.addProperty("liveClassId", f.classId);
        o.addProperty("liveClassFileId", f.id);
        o.addProperty("originalFileName", f.name);
        o.addProperty("fileType", f.type);
        o.addProperty("url", f.url());
        o.addProperty("fileSize", f.size);
        return o;
    }

    /** The signed-in user as a manager (role 2 or 3) of the class; 403 for anyone else. */
    private State.User manager(Router.Req req, int classId) {
        State.User u = req.requireUser();
        int role = classes.classRole(classId, u.id);
        if (role != 2 && role != 3) throw new HttpError(403, "Only the class's teacher or employee can manage its files.");
        return u;
    }

    /** getliveclassfiles: {liveClassId} -> the class's files, newest first. */
    private Object list(Router.Req req) throws IOException {
        JsonElement id = req.json().get("liveClassId");
        if (id == null || id.isJsonNull()) throw new HttpError(400, "liveClassId is required");
        int classId = id.getAsInt();
        manager(req, classId);
        JsonArray out = new JsonArray();
        List<FileItem> all = new ArrayList<>(files.values());
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).classId == classId) out.add(json(all.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "");
        o.add("files", out);
        return o;
    }

    /** uploadliveclassfile?liveClassId=N, multipart part "file": a PDF, image, audio or video file. */
    private Object upload(Router.Req req) throws IOException {
        int classId = req.queryInt("liveClassId");
        manager(req, classId);
        Router.FilePart part = req.multipart().file("file");
        if (part == null) return failure(400, "The file part is missing.");
        int type = type(part.fileName);
        if (type == 0) return failure(400, "Only PDF, JPG, PNG, WebP, audio (mp3, m4a, wav, ogg) and video (mp4, webm) files are accepted.");
        if (part.data.length == 0) return failure(400, "The file is empty.");
        if (part.data.length > (type == 4 ? MAX_IMAGE_BYTES : MAX_BYTES)) {
            return failure(413, type == 4 ? "An image may be at most 5 MB." : "A file may be at most 50 MB.");
        }
        if (!contentMatches(type, part.data)) return failure(400, "The file's content does not match its type.");
        FileItem f = new FileItem();
        f.classId = classId;
        f.id = nextFile++;
        f.type = type;
        f.name = part.fileName;
        f.size = part.data.length;
        f.stored = st.saveUpload("LiveClassFiles/" + classId, part.fileName, part.data);
        files.put(f.id, f);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "");
        o.add("file", json(f));
        return o;
    }

    /** deleteliveclassfile: {liveClassFileId}; a file still shared or playing is removed from disk later. */
    private Object delete(Router.Req req) throws IOException {
        JsonElement id = req.json().get("liveClassFileId");
        FileItem f = id == null || id.isJsonNull() ? null : files.get(id.getAsLong());
        if (f == null) return failure(404, "The file was not found.");
        manager(req, f.classId);
        files.remove(f.id);
        boolean inUse = false;
        for (Map.Entry<Long, Media> e : media.entrySet()) {
            LiveClassApi.Session s = classes.session(e.getKey());
            Media m = e.getValue();
            if (s != null && s.state == LiveClassApi.RUNNING
                    && (m.pdf == f || m.playback.active && m.playback.fileId == f.id)) inUse = true;
        }
        if (!inUse) Files.deleteIfExists(st.uploadPath("LiveClassFiles/" + f.classId + "/" + f.stored));
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "");
        o.addProperty("pendingPhysicalDeletion", inUse);
        return o;
    }

    private FileItem file(int classId, long id) {
        FileItem f = files.get(id);
        return f != null && f.classId == classId ? f : null;
    }

    // ---- recording ----

    private static JsonObject snapshot(LiveClassApi.Session s, Recording r) {
        JsonObject o = new JsonObject();
        o.addProperty("liveClassRecordingId", r.id);
        o.addProperty("liveClassId", s.classId);
        o.addProperty("liveClassSessionId", s.id);
        o.addProperty("isRecording", r.recording);
        o.addProperty("isPending", false);
        o.addProperty("revision", r.revision);
        o.addProperty("recordingMode", r.mode);
        o.addProperty("state", r.state);
        o.addProperty("message", r.state == 0 ? "This session has not been recorded."
                : r.recording ? "The class's audio is being recorded." : "The recording has been saved.");
        if (r.state == 5) o.addProperty("durationMilliseconds", r.durationMs);
        else o.add("durationMilliseconds", JsonNull.INSTANCE);
        o.add("fileSize", JsonNull.INSTANCE);
        return o;
    }

    /**
     * get (0) / start (1) / stop (2) liveclassrecording: {liveClassId, liveClassSessionId,
     * startRequestId?, liveClassRecordingId?, recordingMode}. States: 0 never recorded, 3 recording,
     * 5 saved; each change is a new revision of its recording, pushed as ClassRecording.
     */
    private Object recording(Router.Req req, int operation) throws IOException {
        State.User u = req.requireUser();
        JsonObject b = req.json();
        LiveClassApi.Session s = b.has("liveClassSessionId") ? classes.session(b.get("liveClassSessionId").getAsLong()) : null;
        if (s == null || !b.has("liveClassId") || s.classId != b.get("liveClassId").getAsInt()) {
            return failure(404, "The session was not found.");
        }
        int role = classes.classRole(s.classId, u.id);
        if (role == 0 || operation != 0 && role == 1) return failure(403, "Only the class's teacher or employee can record it.");
        Recording r = media(s).recording;
        if (operation != 0 && s.state != LiveClassApi.RUNNING) return failure(409, "The session is not running.");
        if (operation == 1) {
            String requestId = MainApi.str(b, "startRequestId");
            int mode = b.has("recordingMode") ? b.get("recordingMode").getAsInt() : 1;
            try {
                UUID.fromString(requestId == null ? "" : requestId);
            } catch (IllegalArgumentException e) {
                return failure(400, "startRequestId must be a UUID.");
            }
            if (mode != 1 && mode != 2) return failure(400, "recordingMode must be 1 or 2.");
            if (!requestId.equalsIgnoreCase(String.valueOf(r.startRequestId))) {
                if (r.recording) return failure(409, "The session is already being recorded.");
                r.id = nextRecording++;
                r.revision = 1;
                r.state = 3;
                r.mode = mode;
                r.recording = true;
                r.startRequestId = requestId;
                r.startedAt = System.currentTimeMillis();
                hub.sendGroup(LiveClassApi.group(s), "ClassRecording", snapshot(s, r));
            }
        } else if (operation == 2) {
            JsonElement id = b.get("liveClassRecordingId");
            if (id == null || id.isJsonNull() || id.getAsLong() != r.id || r.state == 0) {
                return failure(409, "That recording is not this session's recording.");
            }
            if (r.recording) {
                r.recording = false;
                r.state = 5;
                r.revision++;
                r.durationMs = System.currentTimeMillis() - r.startedAt;
                hub.sendGroup(LiveClassApi.group(s), "ClassRecording", snapshot(s, r));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", "");
        o.addProperty("canManage", role != 1);
        o.add("recording", snapshot(s, r));
        return o;
    }

    // ---- shared PDF, ink and pointer ----

    private JsonObject pdfState(LiveClassApi.Session s) {
        Media m = media(s);
        JsonObject o = new JsonObject();
        o.addProperty("classId", s.classId);
        o.addProperty("sessionId", s.id);
        o.add("file", m.pdf == null ? JsonNull.INSTANCE : json(m.pdf));
        o.addProperty("pageIndex", m.page);
        o.addProperty("active", m.pdf != null);
        o.addProperty("revision", m.pdfRevision);
        o.addProperty("changedByUserId", m.changedBy);
        o.addProperty("requestId", m.pdfRequest);
        return o;
    }

    /** SetPdf(fileId, page, revision, requestId): file 0 closes it; the revision must be the one held. */
    private Object setPdf(SignalR.Call call) {
        LiveClassApi.Session s = session(call);
        Media m = media(s);
        long fileId = call.lng(0);
        int page = call.integer(1);
        String requestId = call.str(3);
        if (requestId != null && requestId.equals(m.pdfRequest)) return result(true, "", pdfState(s));
        if (!classes.manager(call.conn)) return result(false, "Only the teacher or an employee can share a file.", pdfState(s));
        if (call.lng(2) != m.pdfRevision) return result(false, "The shared file has changed meanwhile.", pdfState(s));
        FileItem f = fileId == 0 ? null : file(s.classId, fileId);
        if (fileId != 0 && (f == null || f.type != 1 && f.type != 4)) return result(false, "The file was not found.", pdfState(s));
        if (page < 0 || page > MAX_PAGE || f == null && page != 0 || f != null && f.type == 4 && page != 0) {
            return result(false, "That page cannot be shown.", pdfState(s));
        }
        m.pdf = f;
        m.page = page;
        m.pdfRevision++;
        m.pdfRequest = requestId;
        m.changedBy = call.conn.user.id;
        JsonObject state = pdfState(s);
        hub.sendGroup(LiveClassApi.group(s), "ClassPdf", state);
        return result(true, "", state);
    }

    private JsonObject ink(LiveClassApi.Session s, long fileId, int page, long heldRevision) {
        Ink ink = media(s).ink.getOrDefault(fileId + ":" + page, new Ink());
        JsonObject o = new JsonObject();
        o.addProperty("classId", s.classId);
        o.addProperty("sessionId", s.id);
        o.addProperty("fileId", fileId);
        o.addProperty("pageIndex", page);
        o.addProperty("revision", ink.revision);
        o.addProperty("unchanged", heldRevision == ink.revision);
        o.addProperty("requestId", ink.requestId);
        JsonArray strokes = new JsonArray();
        if (heldRevision != ink.revision) for (JsonObject stroke : ink.strokes) strokes.add(stroke);
        o.add("strokes", strokes);
        return o;
    }

    /**
     * SetPdfInk(fileId, page, revision, requestId, operation): on the page being shared, at the
     * revision held. "add" takes a stroke {id, color #RRGGBB, width (0, 0.05], points: 1 to 256
     * x,y pairs in 0..1} while the page has fewer than 128; "erase" takes 1 to 128 ids on the page.
     */
    private Object setInk(SignalR.Call call) {
        LiveClassApi.Session s = session(call);
        Media m = media(s);
        long fileId = call.lng(0);
        int page = call.integer(1);
        String requestId = call.str(3);
        String key = fileId + ":" + page;
        Ink ink = m.ink.computeIfAbsent(key, k -> new Ink());
        if (requestId != null && requestId.equals(ink.requestId)) return result(true, "", ink(s, fileId, page, -1));
        if (!classes.manager(call.conn)) return result(false, "Only the teacher or an employee can draw.", ink(s, fileId, page, -1));
        if (m.pdf == null || m.pdf.id != fileId || m.page != page) return result(false, "The page has changed meanwhile.", null);
        if (call.lng(2) != ink.revision) return result(false, "The drawing has changed meanwhile.", ink(s, fileId, page, -1));
        String problem;
        try {
            problem = apply(ink, JsonParser.parseString(call.str(4)).getAsJsonObject());
        } catch (RuntimeException e) {
            problem = "The drawing operation could not be read.";
        }
        if (problem != null) return result(false, problem, ink(s, fileId, page, -1));
        ink.revision++;
        ink.requestId = requestId;
        JsonObject state = ink(s, fileId, page, -1);
        hub.sendGroup(LiveClassApi.group(s), "ClassPdfInk", state);
        return result(true, "", state);
    }

    /** Applies one ink operation; returns why it is refused, or null. */
    private static String apply(Ink ink, JsonObject op) {
        String kind = MainApi.str(op, "kind");
        if ("add".equals(kind)) {
            JsonObject stroke = op.getAsJsonObject("stroke");
            String id = MainApi.str(stroke, "id");
            String color = MainApi.str(stroke, "color");
            float width = stroke.get("width").getAsFloat();
            JsonArray points = stroke.getAsJsonArray("points");
            if (ink.strokes.size() >= MAX_STROKES) return "A page holds at most " + MAX_STROKES + " strokes.";
            if (id == null || id.isEmpty() || id.length() > 64 || color == null || !color.matches("#[0-9A-Fa-f]{6}")
                    || !(width > 0 && width <= 0.05f) || points.size() < 2 || points.size() > MAX_STROKE_FLOATS
                    || points.size() % 2 != 0) return "The stroke is not valid.";
            for (JsonElement p : points) if (!(p.getAsFloat() >= 0 && p.getAsFloat() <= 1)) return "The stroke is not valid.";
            for (JsonObject old : ink.strokes) if (id.equals(MainApi.str(old, "id"))) return "The stroke is already on the page.";
            JsonObject kept = new JsonObject();
            kept.addProperty("id", id);
            kept.addProperty("color", color);
            kept.addProperty("width", width);
            kept.add("points", points);
            ink.strokes.add(kept);
            return null;
        }
        if ("erase".equals(kind)) {
            JsonArray ids = op.getAsJsonArray("ids");
            if (ids == null || ids.size() == 0 || ids.size() > MAX_STROKES) return "Nothing to erase.";
            List<String> gone = new ArrayList<>();
            for (JsonElement e : ids) gone.add(e.getAsString());
            return ink.strokes.removeIf(stroke -> gone.contains(MainApi.str(stroke, "id"))) ? null : "Nothing to erase.";
        }
        return "Unknown drawing operation.";
    }

    /** UpdatePdfPointer(fileId, page, revision, x, y), a send: to the others while it names the shared page. */
    private Object pointer(SignalR.Call call) {
        LiveClassApi.Session s = session(call);
        Media m = media(s);
        if (!classes.manager(call.conn) || m.pdf == null || m.pdf.id != call.lng(0) || m.page != call.integer(1)
                || m.pdfRevision != call.lng(2)) return null;
        JsonObject o = new JsonObject();
        o.addProperty("classId", s.classId);
        o.addProperty("sessionId", s.id);
        o.addProperty("fileId", m.pdf.id);
        o.addProperty("pageIndex", m.page);
        o.addProperty("sender", String.valueOf(call.conn.user.id));
        o.add("x", call.arg(3));
        o.add("y", call.arg(4));
        o.addProperty("revision", m.pdfRevision);
        for (SignalR.Connection c : hub.group(LiveClassApi.group(s))) if (c != call.conn) c.send("ClassPdfPointer", o);
        return null;
    }

    // ---- playback ----

    /** The playback as the clients see it; a playing file stops at its end. */
    private JsonObject playback(LiveClassApi.Session s) {
        Playback p = media(s).playback;
        long now = System.currentTimeMillis();
        if (p.active && p.playing && p.positionMs + (now - p.since) >= p.durationMs) {
            p.positionMs = p.durationMs;
            p.playing = false;
        }
        JsonObject o = new JsonObject();
        o.addProperty("classId", s.classId);
        o.addProperty("sessionId", s.id);
        o.addProperty("active", p.active);
        o.addProperty("revision", p.revision);
        o.addProperty("fileId", p.fileId);
        o.addProperty("fileType", p.fileType);
        o.addProperty("name", p.name);
        o.addProperty("generation", p.generation);
        o.addProperty("positionMs", p.playing ? p.positionMs + (now - p.since) : p.positionMs);
        o.addProperty("durationMs", p.durationMs);
        o.addProperty("serverNow", now);
        o.addProperty("playing", p.playing);
        o.addProperty("requestId", p.requestId);
        o.add("error", JsonNull.INSTANCE);
        return o;
    }

    /**
     * StartPlayback(fileId, generation, revision, requestId), SetPlayback(positionMs, playing,
     * generation, revision, requestId), StopPlayback(generation, revision, requestId): each at the
     * generation and revision held. A start begins a new generation at revision 0.
     */
    private Object changePlayback(SignalR.Call call, String action) throws IOException {
        LiveClassApi.Session s = session(call);
        Playback p = media(s).playback;
        int at = action.equals("start") ? 1 : action.equals("set") ? 2 : 0;
        String requestId = call.str(at + 2);
        if (requestId != null && requestId.equals(p.requestId)) return result(true, "", playback(s));
        if (!classes.manager(call.conn)) return result(false, "Only the teacher or an employee can control playback.", playback(s));
        if (!p.generation.equals(call.str(at)) || p.revision != call.lng(at + 1)) {
            return result(false, "The playback has changed meanwhile.", playback(s));
        }
        long now = System.currentTimeMillis();
        if (action.equals("start")) {
            FileItem f = file(s.classId, call.lng(0));
            if (f == null || f.type != 2 && f.type != 3) return result(false, "The audio or video file was not found.", playback(s));
            long duration = duration(Files.readAllBytes(st.uploadPath("LiveClassFiles/" + f.classId + "/" + f.stored)));
            if (duration <= 0 || duration > 24L * 3600 * 1000) return result(false, "The file's length could not be read.", playback(s));
            p.generation = UUID.randomUUID().toString();
            p.revision = 0;
            p.active = true;
            p.playing = true;
            p.fileId = f.id;
            p.fileType = f.type;
            p.name = f.name;
            p.durationMs = duration;
            p.positionMs = 0;
            p.worker = "file_" + f.id;
        } else if (!p.active) {
            return result(false, "Nothing is playing.", playback(s));
        } else if (action.equals("set")) {
            playback(s);
            p.positionMs = Math.max(0, Math.min(p.durationMs, call.lng(0)));
            p.playing = call.bool(1) && p.positionMs < p.durationMs;
            p.revision++;
        } else {
            p.active = false;
            p.playing = false;
            p.fileId = 0;
            p.fileType = 0;
            p.name = null;
            p.positionMs = 0;
            p.durationMs = 0;
            p.worker = null;
            p.revision++;
        }
        p.since = now;
        p.requestId = requestId;
        JsonObject state = playback(s);
        hub.sendGroup(LiveClassApi.group(s), "ClassPlayback", state);
        return result(true, "", state);
    }

    /** The length of a WAV (its data chunk at its byte rate) or an MP4 (its movie header), else 0. */
    static long duration(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d);
        if (ascii(d, 0, "RIFF") && ascii(d, 8, "WAVE")) {
            b.order(ByteOrder.LITTLE_ENDIAN);
            long byteRate = 0;
            for (int at = 12; at + 8 <= d.length; at += 8 + ((b.getInt(at + 4) + 1) & ~1)) {
                if (ascii(d, at, "fmt ") && at + 20 <= d.length) byteRate = b.getInt(at + 16) & 0xffffffffL;
                if (ascii(d, at, "data")) return byteRate > 0 ? (b.getInt(at + 4) & 0xffffffffL) * 1000 / byteRate : 0;
                if (b.getInt(at + 4) < 0) return 0;
            }
            return 0;
        }
        int at = new String(d, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        boolean wide = at >= 0 && at + 4 < d.length && d[at + 4] == 1;
        if (at < 0 || at + (wide ? 36 : 24) > d.length) return 0;
        long scale = b.getInt(at + (wide ? 24 : 16)) & 0xffffffffL;
        long length = wide ? b.getLong(at + 28) : b.getInt(at + 20) & 0xffffffffL;
        return scale > 0 ? length * 1000 / scale : 0;
    }

    /**
     * The stand-in's link to its media worker: while a file plays in the session, who plays it in
     * the room (identity file_<id>, a presenter's metadata) with a token to publish its screen.
     */
    private Object worker(Router.Req req) {
        LiveClassApi.Session s = classes.session(req.queryInt("liveClassSessionId"));
        if (s == null) throw new HttpError(404, "The session was not found.");
        Playback p = media(s).playback;
        JsonObject o = new JsonObject();
        o.addProperty("active", p.active && s.state == LiveClassApi.RUNNING);
        o.addProperty("generation", p.generation);
        o.addProperty("identity", p.worker);
        o.addProperty("url", Jwt.LIVEKIT_URL);
        o.addProperty("token", p.worker == null ? null : Jwt.liveKitToken(s.room, p.worker, p.name, "{\"classRole\":2}",
                true, false, false, List.of("screen_share", "screen_share_audio")));
        o.addProperty("fileType", p.fileType);
        return o;
    }
}
