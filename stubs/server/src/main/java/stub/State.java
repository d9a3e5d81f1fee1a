// Stand-in server part: seed data, users and Bearer auth, stored records and uploaded files.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class State {
    static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static final class User {
        int id;
        String username;
        String password;
        String admissionId;
        String fullName;
        int roleId;
        Integer educationLevelId;

        boolean isSupport() {
            return roleId == 3 || roleId == 4;
        }
    }

    /** The whole seed file; each server part reads its own sections (answeringSlots, topics, ...). */
    final JsonObject seed;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Path dataDir;
    private final Map<String, List<JsonObject>> records = new HashMap<>();

    State(Path seedFile, Path dataDir) throws IOException {
        this.seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = StubServer.GSON.fromJson(e, User.class);
            users.put(u.id, u);
        }
        this.dataDir = dataDir;
        if (Files.exists(dataDir)) {
            try (Stream<Path> walk = Files.walk(dataDir)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        Files.createDirectories(dataDir.resolve("upload"));
    }

    // ---- users and auth ----

    User userByUsername(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username.trim())) return u;
        }
        return null;
    }

    /** The user of "Bearer <token>" (or a bare token), or null when absent or not valid. */
    User userFromBearer(String authorization) {
        if (authorization == null) return null;
        String token = authorization.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        Integer id = Jwt.appTokenUserId(token);
        return id == null ? null : users.get(id);
    }

    // ---- stored records (contact us, bug reports, ...) ----

    /** Keeps the record in memory and appends it to target/stub-data/<kind>.jsonl. */
    JsonObject record(String kind, JsonObject rec) {
        List<JsonObject> list = records.computeIfAbsent(kind, k -> new ArrayList<>());
        rec.addProperty("id", list.size() + 1);
        rec.addProperty("receivedAt", LocalDateTime.now(TEHRAN).format(LOCAL));
        list.add(rec);
        try {
            Files.writeString(dataDir.resolve(kind + ".jsonl"), StubServer.GSON.toJson(rec) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rec;
    }

    List<JsonObject> records(String kind) {
        return records.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    // ---- uploaded files, served back under /upload/<folder>/<name> ----

    /**
     * Stores data under upload/<folder>/ as <32 hex>.<ext of originalName> and returns that name.
     * folder may have several segments, e.g. "LiveClassFiles/12".
     */
    String saveUpload(String folder, String originalName, byte[] data) throws IOException {
        String ext = "";
        if (originalName != null) {
            int dot = originalName.lastIndexOf('.');
            if (dot >= 0 && dot < originalName.length() - 1) {
                String e = originalName.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (e.matches("[a-z0-9]{1,8}")) ext = "." + e;
            }
        }
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        Path dir = uploadPath(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), data);
        return name;
    }

    /** upload/<rel> inside the data folder; null when rel tries to leave it. */
    Path uploadPath(String rel) {
        for (String seg : rel.split("/")) {
            if (!seg.matches("[A-Za-z0-9._-]+") || seg.equals(".") || seg.equals("..")) return null;
        }
        return dataDir.resolve("upload").resolve(rel);
    }

    // ---- seed times ----

    private static final Pattern REL = Pattern.compile("([+-])(\\d+)([dhm])");

    /**
     * A seed date-time: "now", "now-1d", "now+2h30m" (relative to the request, in Tehran) become
     * Tehran-local "yyyy-MM-ddTHH:mm:ss"; any other text is kept; null stays null.
     */
    static String resolveDateTime(JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        String s = v.getAsString().trim();
        if (!s.startsWith("now")) return s;
        ZonedDateTime t = ZonedDateTime.now(TEHRAN).withNano(0);
        Matcher m = REL.matcher(s.substring(3));
        while (m.find()) {
            long n = Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
            t = switch (m.group(3)) {
                case "d" -> t.plusDays(n);
                case "h" -> t.plusHours(n);
                default -> t.plusMinutes(n);
            };
        }
        return t.format(LOCAL);
    }

    /** A seed date: "today", "today+1d" (Tehran) become "yyyy-MM-dd"; any other text is kept. */
    static String resolveDate(JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        String s = v.getAsString().trim();
        if (!s.startsWith("today")) return s;
        LocalDate d = LocalDate.now(TEHRAN);
        Matcher m = REL.matcher(s.substring(5));
        while (m.find()) {
            if (m.group(3).equals("d")) d = d.plusDays(Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1));
        }
        return d.toString();
    }

    /** The entries of a seed list that apply to the user: without "educationLevelId" or with the user's level. */
    List<JsonObject> forUser(String seedList, User user) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray arr = seed.has(seedList) ? seed.getAsJsonArray(seedList) : new JsonArray();
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("educationLevelId") || o.get("educationLevelId").isJsonNull()
                    || (user.educationLevelId != null && o.get("educationLevelId").getAsInt() == user.educationLevelId)) {
                out.add(o);
            }
        }
        return out;
    }
}
