package com.lorsadex.fezzeh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.lorsadex.fezzeh.Utility.JsBridgeEhrazLogin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for work that crosses threads and the stub server, the app's own
 * login, and the stub server's records (stubs/server/target/stub-data).
 */
final class AppTestSupport {

    private AppTestSupport() {}

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in " + timeoutMs + " ms");
            step();
        }
    }

    /** Runs the main looper for 50 ms of its clock, and lets other threads work meanwhile. */
    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as the login page does, through JsBridgeEhrazLogin; returns the stored token. */
    static String login(Activity activity, String user, String password, String admissionId) {
        MyApp.setCheckGetToken(-1);
        new JsBridgeEhrazLogin(activity).onLoginButtonClicked(user, password, admissionId);
        await(() -> MyApp.isCheckGetToken() != -1, 20000);
        if (MyApp.isCheckGetToken() != 1) fail("login refused for " + user);
        return activity.getSharedPreferences("tokenPreference", Context.MODE_PRIVATE).getString("token", null);
    }

    /** The lines the stub server recorded under stub-data/NAME.jsonl. */
    static List<String> stubRecords(String name) throws Exception {
        Path file = Path.of("stubs/server/target/stub-data", name + ".jsonl");
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }
}
