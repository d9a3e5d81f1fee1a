// Stand-in server part: path -> handler table for the REST endpoints and downloads (the Host header is ignored).
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.server.handlers.form.MultiPartParserDefinition;
import io.undertow.util.Headers;

final class Router implements HttpHandler {

    interface Handler {
        /** Returns the JSON body of a 200 reply (any object Gson writes), or a Reply. */
        Object handle(Req req) throws Exception;
    }

    /** Thrown by a handler: the reply is this status with {"message": ...}. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply other than 200 JSON: a status with a JSON body, or a file. */
    static final class Reply {
        int status = 200;
        Object json;
        Path file;
        String contentType;

        static Reply json(int status, Object json) {
            Reply r = new Reply();
            r.status = status;
            r.json = json;
            return r;
        }

        static Reply file(Path file) {
            Reply r = new Reply();
            r.file = file;
            r.contentType = contentType(file.getFileName().toString());
            return r;
        }
    }

    private record Route(String method, String[] segments, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();
    private final State state;

    Router(State state) {
        this.state = state;
    }

    /**
     * pattern: "/api/CheckVersion", "/upload/*" (the rest of the path is param "*"), or
     * "/x/{name}" (param "name"). Literal segments match without regard to case.
     */
    void get(String pattern, Handler h) {
        routes.add(new Route("GET", split(pattern), h));
    }

    void post(String pattern, Handler h) {
        routes.add(new Route("POST", split(pattern), h));
    }

    @Override
    public void handleRequest(HttpServerExchange ex) throws Exception {
        if (ex.isInIoThread()) {
            ex.dispatch(this);
            return;
        }
        ex.startBlocking();
        String method = ex.getRequestMethod().toString();
        String[] path = split(ex.getRequestPath());
        Route found = null;
        Map<String, String> params = null;
        boolean pathKnown = false;
        for (Route r : routes) {
            Map<String, String> p = match(r.segments, path);
            if (p == null) continue;
            pathKnown = true;
            if (r.method.equals(method)) {
                found = r;
                params = p;
                break;
            }
        }
        Reply reply;
        if (found == null) {
            reply = Reply.json(pathKnown ? 405 : 404, message(pathKnown ? "method not allowed" : "not found"));
        } else {
            Req req = new Req(ex, params, state);
            try {
                Object out;
                synchronized (StubServer.LOCK) {
                    out = found.handler.handle(req);
                }
                reply = out instanceof Reply ? (Reply) out : Reply.json(200, out);
            } catch (HttpError e) {
                reply = Reply.json(e.status, message(e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.json(500, message(e.toString()));
            }
        }
        write(ex, reply);
        System.out.println(method + " " + ex.getHostName() + ex.getRequestPath()
                + (ex.getQueryString().isEmpty() ? "" : "?" + ex.getQueryString()) + " -> " + reply.status);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void write(HttpServerExchange ex, Reply reply) throws IOException {
        ex.setStatusCode(reply.status);
        if (reply.file != null) {
            if (!Files.isRegularFile(reply.file)) {
                write(ex, Reply.json(404, message("not found")));
                return;
            }
            ex.getResponseHeaders().put(Headers.CONTENT_TYPE, reply.contentType);
            ex.getResponseHeaders().put(Headers.CONTENT_LENGTH, Files.size(reply.file));
            try (OutputStream out = ex.getOutputStream()) {
                Files.copy(reply.file, out);
            }
            return;
        }
        byte[] body = StubServer.GSON.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
        ex.getResponseHeaders().put(Headers.CONTENT_LENGTH, body.length);
        try (OutputStream out = ex.getOutputStream()) {
            out.write(body);
        }
    }

    private static String[] split(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private static Map<String, String> match(String[] pattern, String[] path) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            String seg = pattern[i];
            if (seg.equals("*")) {
                if (i >= path.length) return null;
                params.put("*", String.join("/", java.util.Arrays.copyOfRange(path, i, path.length)));
                return params;
            }
            if (i >= path.length) return null;
            if (seg.startsWith("{") && seg.endsWith("}")) {
                params.put(seg.substring(1, seg.length() - 1), path[i]);
            } else if (!seg.equalsIgnoreCase(path[i])) {
                return null;
            }
        }
        return pattern.length == path.length ? params : null;
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        return switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "pdf" -> "application/pdf";
            case "mp3" -> "audio/mpeg";
            case "m4a" -> "audio/mp4";
            case "ogg", "oga" -> "audio/ogg";
            case "wav" -> "audio/wav";
            case "mp4" -> "video/mp4";
            case "webm" -> "video/webm";
            case "txt" -> "text/plain; charset=utf-8";
            case "apk" -> "application/vnd.android.package-archive";
            default -> "application/octet-stream";
        };
    }

    /** One request as a handler sees it. */
    static final class Req {
        final HttpServerExchange ex;
        final Map<String, String> params;
        final State state;
        private byte[] body;
        private Multipart multipart;

        Req(HttpServerExchange ex, Map<String, String> params, State state) {
            this.ex = ex;
            this.params = params;
            this.state = state;
        }

        String param(String name) {
            return params.get(name);
        }

        String query(String name) {
            Deque<String> v = ex.getQueryParameters().get(name);
            if (v == null) {
                for (Map.Entry<String, Deque<String>> e : ex.getQueryParameters().entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) v = e.getValue();
                }
            }
            return v == null || v.isEmpty() ? null : v.getFirst();
        }

        /** An integer query parameter; 400 when absent or not a number. */
        int queryInt(String name) {
            String v = query(name);
            try {
                return Integer.parseInt(v == null ? "" : v.trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "query parameter " + name + " must be an integer");
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = ex.getInputStream()) {
                    body = in.readAllBytes();
                }
            }
            return body;
        }

        /** The body as a JSON object; an empty body is {}; 400 when it is not an object. */
        JsonObject json() throws IOException {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new HttpError(400, "body must be a JSON object");
        }

        /** The user of the Bearer token, or null when there is none or it is not valid. */
        State.User user() {
            return state.userFromBearer(header("Authorization"));
        }

        /** The user of the Bearer token; 401 without a token or with a bad one. */
        State.User requireUser() {
            State.User u = user();
            if (u == null) throw new HttpError(401, "unauthorized");
            return u;
        }

        Multipart multipart() throws IOException {
            if (multipart != null) return multipart;
            MultiPartParserDefinition def = new MultiPartParserDefinition();
            def.setDefaultEncoding("UTF-8");
            def.setFileSizeThreshold(64L * 1024 * 1024);
            FormDataParser parser = FormParserFactory.builder(false).addParser(def).build().createParser(ex);
            if (parser == null) throw new HttpError(400, "body must be multipart/form-data");
            FormData data = parser.parseBlocking();
            Multipart m = new Multipart();
            for (String name : data) {
                for (FormData.FormValue v : data.get(name)) {
                    if (v.isFileItem()) {
                        FilePart f = new FilePart();
                        f.name = name;
                        f.fileName = v.getFileName();
                        f.contentType = v.getHeaders() == null ? null : v.getHeaders().getFirst(Headers.CONTENT_TYPE);
                        try (InputStream in = v.getFileItem().getInputStream()) {
                            f.data = in.readAllBytes();
                        }
                        m.files.add(f);
                    } else {
                        m.fields.put(name, v.getValue());
                    }
                }
            }
            multipart = m;
            return m;
        }
    }

    static final class Multipart {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<FilePart> files = new ArrayList<>();

        String field(String name) {
            return fields.get(name);
        }

        /** The file part of that form name, or (name null) the first file part; null if none. */
        FilePart file(String name) {
            for (FilePart f : files) {
                if (name == null || f.name.equals(name)) return f;
            }
            return null;
        }
    }

    static final class FilePart {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }
}
