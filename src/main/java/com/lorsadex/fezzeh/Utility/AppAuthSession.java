/*
 * Keeps login work from outliving a logout by tying it to a generation number guarded by the class
 * lock. Callers read generation() when work starts and pass it back; saves, actions and tracked
 * login calls take effect only while that number is current and no cleanup runs. beginCleanup
 * raises the generation, cancels calls, clears bridges and wipes both stores; finishCleanup with
 * its returned value ends clearing.
 */
package com.lorsadex.fezzeh.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import retrofit2.Call;

public final class AppAuthSession {
    private static final Set<Call<?>> loginCalls = new HashSet<>();
    private static final WeakHashMap<JsBridgeEhrazLogin, Boolean> bridges = new WeakHashMap<>();
    private static long generation;
    private static boolean clearing;
    private static final String CLEAN = "logout_cleanup_done";

    private AppAuthSession() {
    }

    /**
     * Scheme and host match in any letter case, the port must be absent or 443, and the path must
     * be /login with or without a trailing slash; query and fragment are ignored, so http, port
     * 8443 or the path /login/x fail.
     */
    public static boolean isEhrazLoginUrl(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String path = uri.getPath();
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    "auth.example".equalsIgnoreCase(uri.getHost()) &&
                    (uri.getPort() == -1 || uri.getPort() == 443) &&
                    ("/login".equals(path) || "/login/".equals(path));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static synchronized long generation() {
        return generation;
    }

    public static synchronized boolean isClearing() {
        return clearing;
    }

    public static synchronized boolean isCurrent(long value) {
        return !clearing && value == generation;
    }

    /**
     * True on a fresh install where the done flag was never written, after a save reset it, or
     * while a non-empty token is stored.
     */
    public static synchronized boolean needsCleanup(Context context) {
        SharedPreferences session = context.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE);
        String token = session.getString("token", "");
        return !session.getBoolean(CLEAN, false) || (token != null && !token.isEmpty());
    }

    /**
     * The action runs while the class lock is held, so a cleanup cannot start between the check
     * and the action.
     */
    public static synchronized boolean runIfCurrent(long value, Runnable action) {
        if (!isCurrent(value)) return false;
        action.run();
        return true;
    }

    /**
     * A call from a stale generation is cancelled at once; a tracked call is cancelled by the next
     * cleanup unless untracked first.
     */
    public static synchronized boolean trackLogin(long value, Call<?> call) {
        if (!isCurrent(value)) {
            call.cancel();
            return false;
        }
        loginCalls.add(call);
        return true;
    }

    public static synchronized void untrackLogin(Call<?> call) {
        loginCalls.remove(call);
    }

    /**
     * Weak keys let a bridge be collected once nothing else holds it.
     */
    static synchronized void registerBridge(JsBridgeEhrazLogin bridge) {
        bridges.put(bridge, true);
    }

    private static SharedPreferences credentials(Context context) throws GeneralSecurityException, IOException {
        Context app = context.getApplicationContext();
        MasterKey key = new MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        return EncryptedSharedPreferences.create(
                app,
                "ehraz_creds",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * The encrypted store is opened before the lock is taken and may throw; a stale owner makes
     * the write a silent no-op. Resetting the done flag makes needsCleanup report true.
     */
    public static void saveCredentials(long owner, Context context, String username, String password)
            throws GeneralSecurityException, IOException {
        SharedPreferences secure = credentials(context);
        runIfCurrent(owner, () -> {
            secure.edit().putString("u", username).putString("p", password).apply();
            context.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(CLEAN, false)
                    .apply();
        });
    }

    public static synchronized boolean saveToken(long owner, Context context, String token) {
        if (!isCurrent(owner) || token == null || token.trim().isEmpty()) return false;
        context.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(CLEAN, false)
                .putString("token", token)
                .apply();
        return true;
    }

    /**
     * A second call during clearing returns the current generation without repeating work.
     * Example: with generation 4, a login holding 4 fails saveToken once this returns 5.
     */
    public static long beginCleanup(Context context) {
        long owner;
        Set<Call<?>> calls;
        Set<JsBridgeEhrazLogin> currentBridges;
        synchronized (AppAuthSession.class) {
            if (clearing) return generation;
            clearing = true;
            generation++;
            owner = generation;
            calls = new HashSet<>(loginCalls);
            currentBridges = new HashSet<>(bridges.keySet());
            loginCalls.clear();
        }
        for (JsBridgeEhrazLogin bridge : currentBridges) bridge.clearRememberedUser();
        for (Call<?> call : calls) call.cancel();
        // An editor applies clear before its puts, so the done flag survives the wipe.
        context.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putBoolean(CLEAN, true)
                .apply();
        try {
            credentials(context).edit().clear().apply();
        } catch (GeneralSecurityException | IOException | RuntimeException clearFailure) {
            // If the encrypted store cannot be opened, the file behind it is cleared as plain
            // preferences, wiping the unreadable data.
            context.getSharedPreferences("ehraz_creds", Context.MODE_PRIVATE).edit().clear().apply();
            Log.w("AppAuthSession", "Credential store reset after read failure", clearFailure);
        }
        return owner;
    }

    /**
     * Only the value from the cleanup that set the flag lowers it; an older value leaves clearing
     * on.
     */
    public static synchronized void finishCleanup(long value) {
        if (value == generation) clearing = false;
    }
}
