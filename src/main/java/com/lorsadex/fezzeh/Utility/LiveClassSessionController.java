/*
 * Drives the three server calls a live class screen needs: joining, starting a session and ending
 * one. It allows only one Retrofit call in flight at a time, tracked in the pending field. Each
 * public entry point checks acquire(), marks the host busy, stores the call in pending and
 * enqueues it. Every callback first goes through finish(), which drops replies from replaced or
 * cancelled calls and clears busy only while the host is still current. Replies are checked
 * against the prepared class, the prepared member and the request's own values before any success
 * callback. All other outcomes go through the error overloads to host.error.
 */
package com.lorsadex.fezzeh.Utility;

import com.google.gson.Gson;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.LiveClassJoinRequest;
import com.lorsadex.fezzeh.Model.LiveClassJoinResponse;
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse;
import com.lorsadex.fezzeh.Model.LiveClassSessionEndRequest;
import com.lorsadex.fezzeh.Model.LiveClassSessionResponse;
import com.lorsadex.fezzeh.Model.LiveClassSessionStartRequest;
import com.lorsadex.fezzeh.Model.LiveKitConnection;

import java.net.URI;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Runs live class join, start and end requests one at a time for a host screen. */
public final class LiveClassSessionController {

    /**
     * Callbacks the controller drives. isCurrent is checked before a request starts and again when
     * its reply arrives, so a screen that is no longer current gets neither busy(false) nor any
     * result.
     */
    public interface Host {
        boolean isCurrent();

        void busy(boolean value);

        void disabled();

        /**
         * The default drops the session id and calls the no-argument waiting().
         */
        default void waiting(Long liveClassSessionId) {
            waiting();
        }

        void waiting();

        void ready(LiveClassJoinResponse response);

        /**
         * Unless overridden, a start whose session has already ended is reported the same way as a
         * normal end.
         */
        default void startAlreadyEnded() {
            ended();
        }

        void ended();

        /**
         * Unless overridden, a pending end is reported as an error with code 503 and a fixed
         * message.
         */
        default void endingPending() {
            error("پایان کلاس هنوز در حال انجام است.", 503);
        }

        void recoverySession(long liveClassSessionId);

        void started(long liveClassSessionId);

        /**
         * Called from the response error path just before the error message is reported; does
         * nothing by default.
         */
        default void problemSession(long liveClassSessionId) {
        }

        /**
         * The default discards the code and keeps only the message.
         */
        default void error(String message, int code) {
            error(message);
        }

        void error(String message);
    }

    private final APIInterface api;
    private final LiveClassPrepareResponse prepared;
    private final Host host;
    /**
     * The single call in flight, where non-null means busy. Callbacks compare their own call to it
     * by identity, so replies from a replaced or cancelled call are ignored.
     */
    private Call<?> pending;
    /**
     * Set by cancel() and never reset, so after cancel() no request can start and no reply is
     * delivered.
     */
    private boolean closed;

    public LiveClassSessionController(APIInterface api, LiveClassPrepareResponse prepared, Host host) {
        this.api = api;
        this.prepared = prepared;
        this.host = host;
    }

    public boolean isBusy() {
        return pending != null;
    }

    private boolean current() {
        return !closed && host.isCurrent();
    }

    /**
     * True only when the controller is not closed, the host is current and nothing is in flight.
     * When it is false, join, start and end return silently, so a repeated tap while busy is
     * dropped rather than queued.
     */
    private boolean acquire() {
        return current() && !isBusy();
    }

    private int classId() {
        return prepared.getLiveClass().getLiveClassId();
    }

    /**
     * expectedSessionId may be null. When it is set, the session id the server reports for
     * waiting, for a problem or for a ready join must equal it.
     */
    public void join(Long expectedSessionId) {
        if (!acquire()) return;
        host.busy(true);
        Call<LiveClassJoinResponse> request = api.JoinLiveClass(new LiveClassJoinRequest(classId(), expectedSessionId));
        pending = request;
        request.enqueue(new Callback<LiveClassJoinResponse>() {
            @Override public void onResponse(Call<LiveClassJoinResponse> call, Response<LiveClassJoinResponse> response) {
                if (!finish(call)) return;
                LiveClassJoinResponse value = response.body();
                if (!response.isSuccessful() || value == null || !value.isSuccess()) {
                    error(response, expectedSessionId);
                    return;
                }
                // An explicit false disables the feature. A null value is treated as a malformed
                // reply by the next check.
                if (Boolean.FALSE.equals(value.getUseLiveClass())) {
                    host.disabled();
                    return;
                }
                if (!Boolean.TRUE.equals(value.getUseLiveClass()) || value.getReady() == null) {
                    error(0);
                    return;
                }
                // A not-ready reply counts as waiting only if waitingForTeacher is true, the
                // session id is null or positive, and it matches any expected id. For example,
                // expected 7 with a server reporting 8 gives error(409).
                if (!Boolean.TRUE.equals(value.getReady())) {
                    Long waitingSessionId = value.getLiveClassSessionId();
                    if (!Boolean.TRUE.equals(value.getWaitingForTeacher())
                            || (waitingSessionId != null && waitingSessionId <= 0)
                            || (expectedSessionId != null && !expectedSessionId.equals(waitingSessionId))) {
                        error(409);
                    } else {
                        host.waiting(waitingSessionId);
                    }
                    return;
                }
                // A ready reply reaches host.ready only after validJoin checks it in full.
                if (!validJoin(value, expectedSessionId)) error(0);
                else host.ready(value);
            }

            @Override public void onFailure(Call<LiveClassJoinResponse> call, Throwable t) {
                // Network failures and cancellations have no HTTP code, so they report code 0.
                if (finish(call)) error(0);
            }
        });
    }

    /**
     * requestId must be a UUID string. The session in the reply must echo it back, compared
     * ignoring case, so a reply belonging to a different start attempt is rejected.
     */
    public void start(String requestId) {
        // Only a member whose class role is 2 or 3 may start a session. Other callers return with
        // no callback.
        if (!acquire() || !manager()) return;
        try {
            // A malformed id is reported as error(0) before busy is set or any network call is
            // made.
            UUID.fromString(requestId);
        } catch (RuntimeException ignored) {
            error(0);
            return;
        }
        host.busy(true);
        Call<LiveClassSessionResponse> request = api.StartLiveClassSession(new LiveClassSessionStartRequest(classId(), requestId));
        pending = request;
        request.enqueue(new Callback<LiveClassSessionResponse>() {
            @Override public void onResponse(Call<LiveClassSessionResponse> call, Response<LiveClassSessionResponse> response) {
                if (!finish(call)) return;
                LiveClassSessionResponse value = response.body();
                String errorText = null;
                // A 409 error body is read here and kept in errorText, because an OkHttp body can
                // be read only once. If it describes a failure naming a positive session id, the
                // host is told to recover that session and nothing else is reported.
                if (response.code() == 409 && response.errorBody() != null) {
                    try {
                        errorText = response.errorBody().string();
                        LiveClassSessionResponse recovery = new Gson().fromJson(errorText, LiveClassSessionResponse.class);
                        if (recovery != null && !recovery.isSuccess() && recovery.getLiveClassSessionId() != null && recovery.getLiveClassSessionId() > 0) {
                            host.recoverySession(recovery.getLiveClassSessionId());
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Passing errorText lets error() parse the 409 body without reading it a second
                // time.
                if (!response.isSuccessful() || !validSession(value) || !requestId.equalsIgnoreCase(value.getSession().getStartRequestId())) {
                    error(response, null, errorText);
                    return;
                }
                // Only two state and ready combinations count as results: state 4 with ready
                // false, and state 2 with ready true. Any other combination is reported as 409.
                if (value.getSession().getState() == 4 && Boolean.FALSE.equals(value.getReady())) {
                    host.startAlreadyEnded();
                } else if (value.getSession().getState() == 2 && Boolean.TRUE.equals(value.getReady())) {
                    host.started(value.getSession().getLiveClassSessionId());
                } else {
                    error(409);
                }
            }

            @Override public void onFailure(Call<LiveClassSessionResponse> call, Throwable t) {
                if (finish(call)) error(0);
            }
        });
    }

    public void end(long sessionId) {
        // A non-positive session id or a non-manager role makes the call a silent no-op.
        if (!acquire() || sessionId <= 0 || !manager()) return;
        host.busy(true);
        Call<LiveClassSessionResponse> request = api.EndLiveClassSession(new LiveClassSessionEndRequest(sessionId));
        pending = request;
        request.enqueue(new Callback<LiveClassSessionResponse>() {
            @Override public void onResponse(Call<LiveClassSessionResponse> call, Response<LiveClassSessionResponse> response) {
                if (!finish(call)) return;
                LiveClassSessionResponse value = response.body();
                // A 202 acknowledgement with pending true for this same session is handled before
                // the full session checks, which it need not satisfy.
                if (response.code() == 202 && value != null && value.isSuccess()
                        && Boolean.TRUE.equals(value.getPending())
                        && value.getLiveClassSessionId() != null
                        && value.getLiveClassSessionId() == sessionId) {
                    host.endingPending();
                    return;
                }
                // validSession runs first, so the unboxed Long comparisons after it never see
                // null.
                if (!response.isSuccessful() || !validSession(value)
                        || value.getSession().getLiveClassSessionId() != sessionId
                        || value.getSession().getState() != 4
                        || !Boolean.FALSE.equals(value.getReady())) {
                    error(response);
                    return;
                }
                host.ended();
            }

            @Override public void onFailure(Call<LiveClassSessionResponse> call, Throwable t) {
                if (finish(call)) error(0);
            }
        });
    }

    /**
     * Clears pending only for the call that is in flight, even when the host is no longer current,
     * so a later request is not blocked. Returns true only when the reply should be delivered.
     */
    private boolean finish(Call<?> call) {
        if (call != pending) return false;
        pending = null;
        if (!current()) return false;
        host.busy(false);
        return true;
    }

    private boolean validSession(LiveClassSessionResponse value) {
        return value != null && value.isSuccess() && value.getSession() != null
                && value.getSession().getLiveClassId() != null
                && value.getSession().getLiveClassId() == classId()
                && value.getSession().getLiveClassSessionId() != null
                && value.getSession().getLiveClassSessionId() > 0
                && value.getSession().getState() != null;
    }

    /**
     * Checks that the join session matches the prepared class, academic year and semester and the
     * expected id. The member id, class role and role name must match the prepared member. The
     * token, identity and expiry must be non-blank.
     */
    private boolean validJoin(LiveClassJoinResponse value, Long expectedSessionId) {
        LiveClassJoinResponse.Session session = value.getSession();
        LiveClassJoinResponse.Member member = value.getMember();
        LiveKitConnection connection = value.getConnection();
        if (session == null || session.getLiveClassId() == null || session.getLiveClassId() != classId()
                || session.getLiveClassSessionId() == null || session.getLiveClassSessionId() <= 0
                || (expectedSessionId != null && !expectedSessionId.equals(session.getLiveClassSessionId()))
                || !prepared.getLiveClass().getAcademicYear().equals(session.getAcademicYear())
                || !prepared.getLiveClass().getSemester().equals(session.getSemester())
                || member == null || !prepared.getMember().getLiveClassMemberId().equals(member.getLiveClassMemberId())
                || !prepared.getMember().getClassRole().equals(member.getClassRole())
                || !prepared.getMember().getRoleName().equals(member.getRoleName())
                || connection == null || empty(connection.getToken()) || empty(connection.getIdentity())
                || empty(connection.getExpiresAt())) {
            return false;
        }
        try {
            // The URL must use the wss scheme with a host, and carry no user info, query or
            // fragment. A null or unparsable URL throws into the catch and fails.
            URI url = new URI(connection.getUrl());
            return "wss".equalsIgnoreCase(url.getScheme()) && url.getHost() != null
                    && url.getRawUserInfo() == null && url.getRawQuery() == null
                    && url.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean manager() {
        int role = prepared.getMember().getClassRole();
        return role == 2 || role == 3;
    }

    /**
     * Blank means null or whitespace only.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private void error(Response<?> response) {
        error(response, null);
    }

    private void error(Response<?> response, Long expectedSessionId) {
        error(response, expectedSessionId, null);
    }

    /** A non-null body is the error body text already read from the response. */
    private void error(Response<?> response, Long expectedSessionId, String body) {
        // A 409 that carries a Retry-After header is reported as 503. For example, 409 with the
        // header becomes 503, a plain 409 stays 409, and every other code passes through
        // unchanged.
        int code = response.code() == 409 && response.headers().get("Retry-After") != null
                ? 503
                : response.code();
        if (!response.isSuccessful() && (body != null || response.errorBody() != null)) {
            try {
                LiveClassSessionResponse problem = new Gson().fromJson(
                        body != null ? body : response.errorBody().string(), LiveClassSessionResponse.class);
                if (problem != null && !problem.isSuccess()) {
                    Long problemSessionId = problem.getLiveClassSessionId();
                    // Uses the raw status, not the remapped code, so a 409 with Retry-After can
                    // still flag its session. The message is still reported afterwards.
                    if (response.code() == 409 && problemSessionId != null && problemSessionId > 0
                            && (expectedSessionId == null || expectedSessionId.equals(problemSessionId))) {
                        host.problemSession(problemSessionId);
                    }
                    String message = problem.getMessage();
                    // The server's message is shown only if it is non-blank and at most 1000
                    // characters. Otherwise the fixed text for the code is used.
                    if (message != null && !message.trim().isEmpty() && message.length() <= 1000) {
                        host.error(message, code);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        error(code);
    }

    /**
     * Codes 401, 403 and 409 each get their own fixed message. Any other code, including 0 and
     * 503, gets the generic retry message.
     */
    private void error(int code) {
        host.error(code == 401 ? "برای ورود به کلاس دوباره وارد حساب شوید."
                : code == 403 ? "اجازه انجام این کار تأیید نشد."
                : code == 409 ? "وضعیت جلسه تغییر کرده است؛ برای ورود تازه از صفحه درس وارد شوید."
                : "درخواست کلاس تکمیل نشد؛ دوباره تلاش کنید.", code);
    }

    /**
     * pending is cleared before the call is cancelled, so a failure callback caused by the cancel
     * fails finish's identity check and reaches no host method.
     */
    public void cancel() {
        closed = true;
        Call<?> call = pending;
        pending = null;
        if (call != null) call.cancel();
    }
}
