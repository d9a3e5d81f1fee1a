// Stand-in server part: HS256 JSON Web Tokens for the app's login and for LiveKit room access.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Jwt {
    static final String CLAIM_ID = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier";
    static final String CLAIM_NAME = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";

    /** Signing key of the app tokens (ehrazlogin). Fixed, so tokens outlive a restart. */
    static final String APP_SECRET = "fezzeh-stub-server-app-token-signing-key";
    static final long APP_TOKEN_SECONDS = 24 * 3600;

    static final String LIVEKIT_URL = "wss://livekit.app.example";
    static final String LIVEKIT_API_KEY = "devkey";
    static final String LIVEKIT_API_SECRET = "secret";
    static final long LIVEKIT_TOKEN_SECONDS = 6 * 3600;

    private Jwt() {}

    static String appToken(State.User user) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty(CLAIM_ID, String.valueOf(user.id));
        claims.addProperty(CLAIM_NAME, user.fullName);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + APP_TOKEN_SECONDS);
        return sign(claims, APP_SECRET);
    }

    /** The user id of a valid, unexpired app token, or null. */
    static Integer appTokenUserId(String token) {
        JsonObject claims = verify(token, APP_SECRET);
        if (claims == null || !claims.has(CLAIM_ID)) return null;
        try {
            return Integer.valueOf(claims.get(CLAIM_ID).getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A LiveKit access token: iss = API key, sub = identity, name, metadata, nbf, exp and the
     * video grant for one room. sources are LiveKit source names ("microphone", "camera",
     * "screen_share", "screen_share_audio").
     */
    static String liveKitToken(String room, String identity, String name, String metadata,
                               boolean canPublish, boolean canSubscribe, boolean canPublishData,
                               List<String> sources) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject video = new JsonObject();
        video.addProperty("room", room);
        video.addProperty("roomJoin", true);
        video.addProperty("canPublish", canPublish);
        video.addProperty("canSubscribe", canSubscribe);
        video.addProperty("canPublishData", canPublishData);
        JsonArray src = new JsonArray();
        for (String s : sources) src.add(s);
        video.add("canPublishSources", src);

        JsonObject claims = new JsonObject();
        claims.addProperty("iss", LIVEKIT_API_KEY);
        claims.addProperty("sub", identity);
        claims.addProperty("name", name);
        claims.addProperty("metadata", metadata == null ? "" : metadata);
        claims.addProperty("nbf", now);
        claims.addProperty("exp", now + LIVEKIT_TOKEN_SECONDS);
        claims.add("video", video);
        return sign(claims, LIVEKIT_API_SECRET);
    }

    static String sign(JsonObject claims, String secret) {
        String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        String input = header + "." + payload;
        return input + "." + b64(hmac(input, secret));
    }

    /** The claims of a token with a good signature whose exp (and nbf) hold now, else null. */
    static JsonObject verify(String token, String secret) {
        if (token == null) return null;
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] expected = hmac(parts[0] + "." + parts[1], secret);
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            long now = System.currentTimeMillis() / 1000;
            if (claims.has("exp") && claims.get("exp").getAsLong() <= now) return null;
            if (claims.has("nbf") && claims.get("nbf").getAsLong() > now + 60) return null;
            return claims;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] hmac(String input, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
