/*
 * Drives the dialogs a user sees while joining, waiting for, connecting to or ending a live class,
 * as a state machine fed by callbacks on its Host. Each public entry point (begin, waiting,
 * endingPending, connecting, connected, error, finished, ended) updates shared flags, the title
 * and the message. render then turns that state into exactly one host.show or host.hide. Polls and
 * retries go through schedule, which queues a later perform on the host, and perform issues
 * host.request. An open confirmation dialog, a finished class or a live connection stops all
 * scheduling.
 */
package com.lorsadex.fezzeh.Utility;

/**
 * Finite-state controller for joining, waiting, and ending a live class.
 *
 * This controller owns the operational state transitions: bounded retries,
 * waiting/confirmation polling, exit confirmations, and explicit re-entry
 * after completion.
 */
public final class LiveClassEntryFlow {

    /**
     * Everything the flow needs from its screen. current() gates rendering, requests and exit
     * handling. schedule always calls cancelTimer before later, so the flow queues at most one
     * task. show takes up to three labelled buttons, and the flow passes null text for buttons it
     * does not offer.
     */
    public interface Host {
        boolean current();

        boolean manager();

        boolean canEnd();

        void request(Action action);
        /**
         * Called by retry and reenter just before the request is repeated; the default does
         * nothing.
         */
        default void refreshForRetry(Action action) {}

        void leave();

        void cancelTimer();

        void later(Runnable task, long delayMillis);

        void show(
                String title,
                String message,
                boolean progress,
                String primaryText,
                Runnable primaryAction,
                String secondaryText,
                Runnable secondaryAction,
                String tertiaryText,
                Runnable tertiaryAction
        );

        void hide();
    }

    public enum Action {
        JOIN,
        START,
        END
    }

    private final Host host;

    private Action action = Action.JOIN;
    private boolean online;
    private boolean loading = true;
    private boolean waiting;
    private boolean retryable;
    private boolean done;
    /**
     * Set when an end was confirmed from the restart dialog, so that ended() rejoins instead of
     * showing the finished screen.
     */
    private boolean restartAfterEnd;
    private boolean allowReentry;
    private boolean endingWaiting;
    private int endingPolls;
    /**
     * Counts waiting() calls in a row; perform keeps the count across waiting-room polls, and at 7
     * the restart offer appears.
     */
    private int waitPolls;
    /**
     * 0 to 3 counts automatic retries already queued; error sets 4 to mark the budget as spent,
     * which schedule's retries <= 3 test then rejects.
     */
    private int retries;
    /**
     * 0 means no dialog, 1 the exit choice, 2 end-for-all confirmation, 3 end-and-restart
     * confirmation; any non-zero value blocks schedule and takes precedence in render.
     */
    private int confirmation;
    private String title = "ورود به کلاس";
    private String message = "در حال بررسی وضعیت کلاس…";

    public LiveClassEntryFlow(Host host) {
        this.host = host;
    }

    public Action action() {
        return action;
    }

    /**
     * @return true while connected, not finished, and no confirmation dialog is open
     */
    public boolean canShowRecording() {
        return online && !done && confirmation == 0;
    }

    public boolean restarting() {
        return restartAfterEnd;
    }

    public void restoreRestart(boolean restartAfterEnd) {
        this.restartAfterEnd = restartAfterEnd;
    }

    /**
     * After a restart-confirmed end, retries and confirmation are cleared so the fresh JOIN gets a
     * full retry budget and no dialog covers it. done is still false here, so perform goes ahead.
     */
    public void ended(String reason) {
        if (restartAfterEnd) {
            restartAfterEnd = false;
            retries = 0;
            confirmation = 0;
            perform(Action.JOIN);
            return;
        }
        finished(reason);
    }

    public void begin(Action next) {
        // Only an explicit begin resets the ending poll budget; polls re-entering through perform
        // keep counting toward the 60 limit.
        endingPolls = 0;
        perform(next);
    }

    private void perform(Action next) {
        // A finished flow ignores requests until reenter clears done.
        if (!host.current() || done) {
            return;
        }
        host.cancelTimer();
        // A repeat poll of the same pending JOIN or END keeps waitPolls and skips the render
        // below, so the waiting screen stays up during the poll instead of switching back to the
        // generic loading text.
        boolean samePendingAction = next == Action.JOIN && waiting
                || next == Action.END && endingWaiting;
        if (!samePendingAction) {
            waitPolls = 0;
        }
        endingWaiting = false;
        action = next;
        online = false;
        waiting = false;
        retryable = false;
        loading = true;
        title = next == Action.END
                ? "پایان کلاس"
                : next == Action.START ? "شروع کلاس" : "ورود به کلاس";
        message = next == Action.END
                ? "در حال پایان دادن به کلاس برای همهٔ اعضا…"
                : next == Action.START
                ? "در حال آماده‌سازی و شروع کلاس؛ لطفاً منتظر بمانید…"
                : "در حال بررسی کلاس و برقراری اتصال؛ لطفاً منتظر بمانید…";
        if (!samePendingAction) {
            render();
        }
        // Issued after the state is reset, so whatever the host reports next starts from a clean
        // loading state.
        host.request(next);
    }

    public void waiting(boolean canStart) {
        // A manager whose class may start issues START immediately instead of waiting.
        if (canStart && host.manager()) {
            perform(Action.START);
            return;
        }
        // Waiting is not a failure, so the error retry budget is restored for any later error.
        retries = 0;
        waiting = true;
        retryable = false;
        loading = true;
        online = false;
        waitPolls++;
        title = "منتظر شروع کلاس";
        message = host.manager()
                ? "جلسه در حال آماده‌سازی است؛ به محض آماده شدن، خودکار وارد می‌شوید. لطفاً منتظر بمانید."
                : "کلاس هنوز شروع نشده است. به محض ورود استاد یا کارشناس و شروع کلاس، خودکار وارد می‌شوید؛ لطفاً منتظر بمانید.";
        render();
        schedule();
    }

    public void endingPending() {
        endingPolls++;
        // The 61st pending report gives up. Code 409 is not transient, so error sets retries to 4
        // and only the manual retry remains.
        if (endingPolls > 60) {
            error(
                    "پایان کلاس هنوز تأیید نشده است. سرور پیگیری را ادامه می‌دهد؛ وضعیت را دوباره بررسی کنید.",
                    409
            );
            return;
        }
        endingWaiting = true;
        retryable = false;
        waiting = false;
        online = false;
        loading = true;
        title = "پایان کلاس";
        message = "در حال توقف ضبط، ذخیرهٔ فایل و پایان کلاس برای همه؛ لطفاً منتظر بمانید…";
        render();
        schedule();
    }

    public void connecting() {
        waiting = false;
        retryable = false;
        loading = true;
        title = "اتصال به کلاس";
        message = "کلاس آماده است؛ در حال برقراری ارتباط با کلاس…";
        host.cancelTimer();
        render();
    }

    public void connected() {
        online = true;
        waiting = false;
        loading = false;
        retryable = false;
        retries = 0;
        host.cancelTimer();
        render();
    }

    public void error(String reason, int code) {
        endingWaiting = false;
        online = false;
        waiting = false;
        loading = false;
        retryable = true;
        title = action == Action.END
                ? "پایان کلاس تأیید نشد"
                : "اتصال کلاس تکمیل نشد";
        message = reason;
        host.cancelTimer();
        // Codes 0, 408, 429 and any 5xx count as transient; any other code skips automatic
        // retries.
        boolean transient_ = code == 0
                || code == 408
                || code == 429
                || code >= 500;
        // Example: the first transient error raises retries to 1 and schedule waits 2000 ms, then
        // 4000 and 6000 ms. A fourth error finds retries at 3, sets 4, and no timer is queued.
        if (transient_ && retries < 3) {
            retries++;
            message += "\nچند لحظه دیگر خودکار دوباره تلاش می‌کنیم.";
            // The progress indicator stays on while an automatic retry is pending.
            loading = true;
        } else {
            retries = 4;
        }
        render();
        schedule();
    }

    public void finished(String reason) {
        finished(reason, false);
    }

    public void finished(String reason, boolean rejoinAvailable) {
        done = true;
        online = false;
        loading = false;
        waiting = false;
        retryable = false;
        // Chooses between the re-check and leave buttons on the finished screen.
        allowReentry = rejoinAvailable;
        confirmation = 0;
        title = "کلاس برخط";
        message = reason;
        host.cancelTimer();
        render();
    }

    public void requestExit() {
        if (!host.current()) {
            return;
        }
        host.cancelTimer();
        // Once finished, exiting needs no confirmation.
        if (done) {
            host.leave();
            return;
        }
        // The timer was cancelled above, so no poll fires while the exit dialog is open;
        // cancelExit restarts polling through schedule.
        confirmation = 1;
        render();
    }

    public void back() {
        // From either end confirmation, back returns to the exit choice; from the exit choice it
        // closes the dialog, and with no dialog it opens one.
        if (confirmation == 2 || confirmation == 3) {
            confirmation = 1;
            render();
            return;
        }
        if (confirmation == 1) {
            cancelExit();
        } else {
            requestExit();
        }
    }

    private void cancelExit() {
        confirmation = 0;
        render();
        schedule();
    }

    private void confirmEnd() {
        confirmation = 2;
        render();
    }

    private void confirmRepair() {
        // Reachable from the waiting and error screens while confirmation is still 0, so a poll or
        // retry may be pending and must be stopped.
        host.cancelTimer();
        confirmation = 3;
        render();
    }

    private void endForAll() {
        // Remembers whether this end came from the restart dialog before confirmation is cleared.
        restartAfterEnd = confirmation == 3;
        confirmation = 0;
        retries = 0;
        endingPolls = 0;
        perform(Action.END);
    }

    private void retry() {
        confirmation = 0;
        retries = 0;
        endingPolls = 0;
        host.refreshForRetry(action);
        perform(action);
    }

    private void reenter() {
        // done must be cleared first, otherwise perform returns without requesting.
        done = false;
        retries = 0;
        host.refreshForRetry(Action.JOIN);
        perform(Action.JOIN);
    }

    private void schedule() {
        host.cancelTimer();
        // Polling only continues while nothing blocks it: no dialog, not finished, not connected.
        if (!host.current() || confirmation != 0 || done || online) {
            return;
        }
        // Ending polls take priority over waiting polls, which take priority over error retries;
        // the retry delay grows with retries.
        if (endingWaiting) {
            host.later(() -> perform(Action.END), 3000L);
        } else if (waiting) {
            host.later(() -> perform(Action.JOIN), 3000L);
        } else if (retryable && retries <= 3) {
            host.later(() -> perform(action), 2000L * retries);
        }
    }

    private void render() {
        if (!host.current()) {
            return;
        }
        // Confirmation dialogs are checked before done and online, so an open dialog always covers
        // the underlying state.
        if (confirmation == 3) {
            host.show(
                    "شروع دوبارهٔ کلاس",
                    "جلسهٔ قبلی برای همهٔ اعضا پایان می‌یابد و سپس جلسهٔ تازه شروع می‌شود. آیا مطمئن هستید؟",
                    false,
                    "بله، شروع دوباره",
                    this::endForAll,
                    "انصراف",
                    this::cancelExit,
                    null,
                    null
            );
            return;
        }
        if (confirmation == 2) {
            host.show(
                    "پایان کلاس برای همه",
                    "آیا مطمئن هستید؟ با تأیید شما، کلاس برای همهٔ اعضا پایان می‌یابد.",
                    false,
                    "بله، پایان کلاس",
                    this::endForAll,
                    "انصراف",
                    this::cancelExit,
                    null,
                    null
            );
            return;
        }
        if (confirmation == 1) {
            if (host.manager() && host.canEnd()) {
                host.show(
                        "خروج از کلاس",
                        "فقط شما خارج شوید یا کلاس برای همه پایان یابد؟",
                        false,
                        "خروج من",
                        host::leave,
                        "پایان کلاس برای همه",
                        this::confirmEnd,
                        "انصراف",
                        this::cancelExit
                );
            } else {
                host.show(
                        "خروج از کلاس",
                        "آیا می‌خواهید از کلاس خارج شوید؟",
                        false,
                        "بله، خارج می‌شوم",
                        host::leave,
                        "انصراف",
                        this::cancelExit,
                        null,
                        null
                );
            }
            return;
        }
        // With re-entry allowed, the first button re-checks and the second leaves; otherwise one
        // leave button.
        if (done) {
            host.show(
                    title,
                    message,
                    false,
                    allowReentry ? "بررسی دوبارهٔ کلاس" : "بازگشت",
                    allowReentry ? this::reenter : host::leave,
                    allowReentry ? "بازگشت" : null,
                    host::leave,
                    null,
                    null
            );
        } else if (online) {
            host.hide();
        } else if (retryable) {
            // The restart offer appears only for a manager who can end the class, and not when the
            // failed action was END itself.
            host.show(
                    title,
                    message,
                    loading,
                    "تلاش دوباره",
                    this::retry,
                    "خروج از کلاس",
                    this::requestExit,
                    host.manager() && host.canEnd() && action != Action.END
                            ? "پایان جلسهٔ قبلی و شروع دوباره"
                            : null,
                    this::confirmRepair
            );
        } else {
            // On the waiting screen, the restart offer appears after 7 consecutive waiting polls,
            // for a manager who can end the class.
            host.show(
                    title,
                    message,
                    loading,
                    "خروج از کلاس",
                    this::requestExit,
                    waiting && waitPolls >= 7
                            && host.manager()
                            && host.canEnd()
                            ? "پایان جلسهٔ قبلی و شروع دوباره"
                            : null,
                    this::confirmRepair,
                    null,
                    null
            );
        }
    }

    /**
     * Leaves all state intact; the next render shows the current screen again, though no poll
     * resumes until something calls schedule or perform.
     */
    public void suspend() {
        host.cancelTimer();
        host.hide();
    }
}
