// Stand-in server part: REST endpoints of the start path and the main screen (version, time, login, home buttons, contact us, bug reports).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.Router.HttpError;

/**
 * Registers HTTP handlers on the given Router; most of them read the shared State seed, and
 * several log the request body through st.record before answering. install writes the update zip
 * under the upload path before binding any route, so the file exists before CheckVersion can hand
 * out its URL. publishVersion edits the same latestVersion object that checkVersion and updateUrl
 * read, so a publish changes the answers of later CheckVersion calls. Several handlers wrap their
 * single result object in a one-element JSON array through list.
 */
final class MainApi {
    private MainApi() {}

    static void install(Router r, State st) throws IOException {
        writeUpdatePackage(st);
        r.post("/api/CheckVersion", req -> checkVersion(req, st));
        r.post("/api/admin/PublishVersion", req -> publishVersion(req, st));
        r.get("/api/gettime", req -> gettime());
        r.post("/api/ehrazlogin", req -> login(req, st));
        r.post("/api/getexamzonekatbi", req -> windows(st.forUser("examZoneWritten", req.requireUser()), false));
        r.post("/api/getexamzoneShafahi", req -> windows(st.forUser("examZoneOral", req.requireUser()), false));
        r.post("/api/getcourseregistration", req -> windows(st.forUser("courseRegistration", req.requireUser()), true));
        r.post("/api/getcourseadddrop", req -> windows(st.forUser("courseAddDrop", req.requireUser()), true));
        r.post("/api/getliveqa", req -> liveQA(st.forUser("liveQA", req.requireUser())));
        r.post("/api/contactus", req -> contactUs(req, st));
        r.post("/api/ReportBug", req -> bugReport(req, st));
        r.post("/api/getlivekittoken", req -> liveKitToken(req));
    }

    /**
     * signaling.LiveKitApi's token: {"room"} -> {url, token} for the Bearer user, who may publish
     * the microphone in that room.
     */
    private static Object liveKitToken(Router.Req req) throws IOException {
        State.User user = req.requireUser();
        String room = str(req.json(), "room");
        if (room == null || room.isBlank()) throw new HttpError(400, "room is required");
        JsonObject o = new JsonObject();
        o.addProperty("url", Jwt.LIVEKIT_URL);
        o.addProperty("token", Jwt.liveKitToken(room, String.valueOf(user.id), user.fullName, "{}",
                true, true, true, java.util.List.of("microphone")));
        return o;
    }

    /**
     * The release admin's publish: {"version","description","updateDate"} becomes the latest
     * version; {"version":null} withdraws it, and CheckVersion then answers an empty list.
     */
    private static Object publishVersion(Router.Req req, State st) throws IOException {
        JsonObject b = req.json();
        JsonObject latest = st.seed.getAsJsonObject("latestVersion");
        for (String k : new String[]{"version", "description", "updateDate"}) {
            if (b.has(k)) latest.add(k, b.get(k));
        }
        return latest;
    }

    /**
     * [0].appVersion: "ok-<latest>" when the request's appVersion is the latest or newer (Splash
     * then stores the latest version and date, no update), else "<appName>-<latest>" with
     * appDescription, appUpdateDate and AppAddress (the update package's URL).
     */
    private static Object checkVersion(Router.Req req, State st) throws IOException {
        JsonObject b = req.json();
        String appVersion = str(b, "appVersion");
        if (appVersion == null || appVersion.isBlank()) throw new HttpError(400, "appVersion is required");
        JsonObject latest = st.seed.getAsJsonObject("latestVersion");
        if (latest.get("version").isJsonNull()) return new JsonArray();
        String latestVersion = latest.get("version").getAsString();
        boolean current = compareVersions(appVersion.trim(), latestVersion) >= 0;

        JsonObject o = new JsonObject();
        o.addProperty("appVersion", (current ? "ok" : latest.get("appName").getAsString()) + "-" + latestVersion);
        o.addProperty("appUpdateDate", str(latest, "updateDate"));
        if (!current) {
            o.addProperty("appDescription", str(latest, "description"));
            o.addProperty("AppAddress", updateUrl(st));
        }

        JsonObject rec = new JsonObject();
        for (String k : new String[]{"appVersion", "Manufacturer", "Version", "deviceId", "installId"}) {
            rec.addProperty(k, str(b, k));
        }
        rec.addProperty("answer", o.get("appVersion").getAsString());
        st.record("checkversion", rec);
        return list(o);
    }

    private static Object gettime() {
        Instant now = Instant.now();
        JsonObject o = new JsonObject();
        o.addProperty("epochMillis", now.toEpochMilli());
        o.addProperty("utc", now.toString());
        return o;
    }

    /**
     * UserName + Password of a seed user (and SiteName = admission id, when sent and the user has
     * one): [{"element":"UserToken","result":<JWT>}], else [{"element":"Error","result":<text>}].
     */
    private static Object login(Router.Req req, State st) throws IOException {
        JsonObject b = req.json();
        String userName = str(b, "UserName");
        String password = str(b, "Password");
        String admissionId = str(b, "SiteName");
        State.User u = userName == null ? null : st.userByUsername(userName);
        boolean ok = u != null && u.password.equals(password)
                && (admissionId == null || admissionId.isBlank() || u.admissionId == null
                || u.admissionId.equals(admissionId.trim()));

        JsonObject rec = new JsonObject();
        rec.addProperty("UserName", userName);
        rec.addProperty("SiteName", admissionId);
        rec.addProperty("Manufacturer", str(b, "Manufacturer"));
        rec.addProperty("Version", str(b, "Version"));
        rec.addProperty("userId", ok ? u.id : null);
        st.record("logins", rec);

        JsonObject o = new JsonObject();
        o.addProperty("element", ok ? "UserToken" : "Error");
        o.addProperty("result", ok ? Jwt.appToken(u) : "Invalid username, password or admission id");
        return list(o);
    }

    /** Seed windows with their "now..." times resolved to Tehran-local date-times. */
    private static Object windows(List<JsonObject> seedWindows, boolean withLevel) {
        JsonArray out = new JsonArray();
        for (JsonObject s : seedWindows) {
            JsonObject w = new JsonObject();
            w.addProperty("status", s.has("status") && s.get("status").getAsBoolean());
            w.addProperty("description", str(s, "description"));
            w.addProperty("targetUrl", str(s, "targetUrl"));
            if (withLevel) {
                w.addProperty("educationLevelId", s.has("educationLevelId") ? s.get("educationLevelId").getAsInt() : 0);
            }
            for (String k : new String[]{"startDateTime", "endDateTime", "extendStartDateTime", "extendEndDateTime"}) {
                w.addProperty(k, State.resolveDateTime(s.get(k)));
            }
            out.add(w);
        }
        return out;
    }

    /** isClosedToday: today (Tehran) is one of the seed's closedDates; holidayDates as CSV. */
    private static Object liveQA(List<JsonObject> seedSettings) {
        String today = LocalDate.now(State.TEHRAN).toString();
        JsonArray out = new JsonArray();
        for (JsonObject s : seedSettings) {
            boolean closed = false;
            if (s.has("closedDates")) {
                for (JsonElement d : s.getAsJsonArray("closedDates")) {
                    if (today.equals(State.resolveDate(d))) closed = true;
                }
            }
            List<String> holidays = new ArrayList<>();
            if (s.has("holidayDates")) {
                for (JsonElement d : s.getAsJsonArray("holidayDates")) holidays.add(State.resolveDate(d));
            }
            JsonObject o = new JsonObject();
            o.addProperty("isClosedToday", closed);
            o.addProperty("closedMsg", str(s, "closedMsg"));
            o.addProperty("holidayDates", String.join(",", holidays));
            o.addProperty("startTime", str(s, "startTime"));
            o.addProperty("endTime", str(s, "endTime"));
            o.addProperty("addressAdobe", str(s, "addressAdobe"));
            out.add(o);
        }
        return out;
    }

    /** Multipart Description, Manufacturer, Version and an optional file part (any form name). */
    private static Object contactUs(Router.Req req, State st) throws IOException {
        Router.Multipart m = req.multipart();
        String description = m.field("Description");
        if (description == null || description.isBlank()) throw new HttpError(400, "Description is required");
        Router.FilePart f = m.file(null);
        State.User u = req.requireUser();

        JsonObject rec = new JsonObject();
        rec.addProperty("userId", u.id);
        rec.addProperty("Description", description);
        rec.addProperty("Manufacturer", m.field("Manufacturer"));
        rec.addProperty("Version", m.field("Version"));
        rec.addProperty("filePart", f == null ? null : f.name);
        rec.addProperty("fileName", f == null ? null : f.fileName);
        rec.addProperty("fileSize", f == null ? null : f.data.length);
        rec.addProperty("storedFile", f == null ? null : "ContactUs/" + st.saveUpload("ContactUs", f.fileName, f.data));
        st.record("contactus", rec);

        JsonObject o = new JsonObject();
        o.addProperty("Description", description);
        o.addProperty("Manufacturer", m.field("Manufacturer"));
        o.addProperty("Version", m.field("Version"));
        return list(o);
    }

    private static Object bugReport(Router.Req req, State st) throws IOException {
        JsonObject b = req.json();
        JsonObject o = new JsonObject();
        for (String k : new String[]{"Manufacturer", "Version", "Bug", "SiteName"}) o.addProperty(k, str(b, k));
        st.record("bugreports", o.deepCopy());
        return list(o);
    }

    // ---- helpers ----

    private static String updateUrl(State st) {
        return "https://updates.example/upload/app/" + st.seed.getAsJsonObject("latestVersion").get("apkFile").getAsString();
    }

    /** The update package the seed names, served at updateUrl: a small zip standing for the APK. */
    private static void writeUpdatePackage(State st) throws IOException {
        JsonObject latest = st.seed.getAsJsonObject("latestVersion");
        Path apk = st.uploadPath("app/" + latest.get("apkFile").getAsString());
        Files.createDirectories(apk.getParent());
        try (OutputStream out = Files.newOutputStream(apk); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("stub-update.txt"));
            zip.write(("Stand-in update package " + latest.get("appName").getAsString() + " "
                    + latest.get("version").getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** Compares dotted numbers ("2.7" < "2.10"); a non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(num(x, i), num(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        if (i >= parts.length) return 0;
        try {
            return Integer.parseInt(parts[i].replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray list(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }
}
