/*
 * Process-wide static flags with no instances: a volatile chat-visibility flag whose latest write
 * every thread sees, and an atomic one-shot ready marker.
 */
package com.lorsadex.fezzeh.Model;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AnsweringState {

    private static volatile boolean chatVisible = false;
    private static final AtomicBoolean readyOnce = new AtomicBoolean(false);

    private AnsweringState() {
    }

    public static boolean isChatVisible() {
        return chatVisible;
    }

    public static void setChatVisible(boolean visible) {
        chatVisible = visible;
    }

    /** فقط در اولین فراخوانی در هر process مقدار true برمی‌گرداند. */
    public static boolean markReadyOnce() {
        return readyOnce.compareAndSet(false, true);
    }

    /**
     * Reports whether markReadyOnce has already succeeded, without changing the flag.
     */
    public static boolean isReadyMarked() {
        return readyOnce.get();
    }
}
