/*
 * Runs a two-step admission check for a live class: a resolve call and, if that confirms the
 * requested class, a prepare call, with every outcome reported to a Host. Each instance handles a
 * single run. Any ending (prepared, unavailable, error, cancel, or the host no longer being
 * current) sets finished, and start refuses to run after that. Callbacks compare their call with
 * the tracked field, so responses from cancelled calls are ignored. host.busy(true) is sent at the
 * start, and every ending sends busy(false) except when current() returns false because finished
 * was already set.
 */
package com.lorsadex.fezzeh.Utility;

import com.google.gson.Gson;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.LiveClassInfo;
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse;
import com.lorsadex.fezzeh.Model.LiveClassResolveRequest;
import com.lorsadex.fezzeh.Model.LiveClassResolveResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class LiveClassAdmissionController {

    /**
     * isCurrent is polled before start and on every response; returning false ends the run
     * quietly, with no error.
     */
    public interface Host {
        boolean isCurrent();
        void busy(boolean busy);
        void prepared(LiveClassPrepareResponse response);
        void unavailable();
        void error(String message);
    }

    private final APIInterface api;
    private final Host host;
    /**
     * Each field is non-null only while its call is in flight; isBusy reads them.
     */
    private Call<LiveClassResolveResponse> resolveCall;
    private Call<LiveClassPrepareResponse> prepareCall;
    private boolean finished;

    public LiveClassAdmissionController(APIInterface api, Host host) {
        this.api = api;
        this.host = host;
    }

    public boolean isBusy() {
        return resolveCall != null || prepareCall != null;
    }

    public void start(LiveClassResolveRequest request) {
        if (finished || isBusy() || !host.isCurrent()) return;
        host.busy(true);
        resolveCall = api.ResolveLiveClass(request);
        resolveCall.enqueue(new Callback<LiveClassResolveResponse>() {
            @Override
            public void onResponse(Call<LiveClassResolveResponse> call, Response<LiveClassResolveResponse> response) {
                // After cancel, resolveCall is null, so a late callback fails this identity check
                // and does nothing.
                if (call != resolveCall) return;
                resolveCall = null;
                if (!current()) return;
                LiveClassResolveResponse body = response.body();
                // A non-2xx code, a missing body or success false all go to fail, passing along
                // any server message.
                if (!response.isSuccessful() || body == null || !body.isSuccess()) {
                    fail(response, body != null ? body.getMessage() : null);
                    return;
                }
                // Only an explicit false means the class is unavailable; a null value falls
                // through and fails below.
                if (Boolean.FALSE.equals(body.getUseLiveClass())) {
                    fallback();
                    return;
                }
                LiveClassInfo resolved = body.getLiveClass();
                // The resolved class must be valid and must match the requested course and class
                // URLs, or the run fails with code 0.
                if (!Boolean.TRUE.equals(body.getUseLiveClass())
                        || !validClass(resolved)
                        || !request.getCourseUrl().equals(resolved.getCourseUrl())
                        || !request.getClassUrl().equals(resolved.getClassUrl())) {
                    fail(0);
                    return;
                }
                // prepare sets prepareCall at once, so isBusy stays true between the two calls.
                prepare(request, resolved);
            }

            @Override
            public void onFailure(Call<LiveClassResolveResponse> call, Throwable t) {
                if (call != resolveCall) return;
                resolveCall = null;
                if (current()) fail(0);
            }
        });
    }

    private void prepare(LiveClassResolveRequest request, LiveClassInfo resolved) {
        prepareCall = api.PrepareLiveClass(request);
        prepareCall.enqueue(new Callback<LiveClassPrepareResponse>() {
            @Override
            public void onResponse(Call<LiveClassPrepareResponse> call, Response<LiveClassPrepareResponse> response) {
                if (call != prepareCall) return;
                prepareCall = null;
                if (!current()) return;
                LiveClassPrepareResponse body = response.body();
                if (!response.isSuccessful() || body == null || !body.isSuccess()) {
                    fail(response, body != null ? body.getMessage() : null);
                    return;
                }
                if (Boolean.FALSE.equals(body.getUseLiveClass())) {
                    fallback();
                    return;
                }
                // The prepared class must have the same id, academic year and semester as the
                // resolved one.
                if (!validPrepared(body)
                        || !resolved.getLiveClassId().equals(body.getLiveClass().getLiveClassId())
                        || !resolved.getAcademicYear().equals(body.getLiveClass().getAcademicYear())
                        || !resolved.getSemester().equals(body.getLiveClass().getSemester())) {
                    fail(0);
                    return;
                }
                // finished is set before host.prepared, so a cancel called from inside that
                // callback changes nothing.
                finished = true;
                host.busy(false);
                host.prepared(body);
            }

            @Override
            public void onFailure(Call<LiveClassPrepareResponse> call, Throwable t) {
                if (call != prepareCall) return;
                prepareCall = null;
                if (current()) fail(0);
            }
        });
    }

    /**
     * Besides success, useLiveClass and registered both being TRUE and a valid class, the member
     * needs positive ids and a non-blank full name of at most 500 characters. The role check is
     * left to LiveClassRoutePolicy.
     */
    public static boolean validPrepared(LiveClassPrepareResponse body) {
        if (body == null
                || !body.isSuccess()
                || !Boolean.TRUE.equals(body.getUseLiveClass())
                || !Boolean.TRUE.equals(body.getRegistered())
                || !validClass(body.getLiveClass())) {
            return false;
        }
        LiveClassPrepareResponse.Member member = body.getMember();
        return member != null
                && member.getLiveClassMemberId() != null
                && member.getLiveClassMemberId() > 0
                && member.getUserId() != null
                && member.getUserId() > 0
                && member.getFullName() != null
                && !member.getFullName().trim().isEmpty()
                && member.getFullName().length() <= 500
                && LiveClassRoutePolicy.validMember(member.getRoleName(), member.getClassRole());
    }

    /**
     * The semester must be 1 or 2, and the id and year must be positive.
     */
    private static boolean validClass(LiveClassInfo item) {
        return item != null
                && item.getLiveClassId() != null
                && item.getLiveClassId() > 0
                && item.getTitle() != null
                && !item.getTitle().trim().isEmpty()
                && item.getAcademicYear() != null
                && item.getAcademicYear() > 0
                && item.getSemester() != null
                && (item.getSemester() == 1 || item.getSemester() == 2);
    }

    /**
     * Has a side effect: the first time the host is found not current, the run is ended and
     * busy(false) is sent.
     */
    private boolean current() {
        if (finished) return false;
        if (host.isCurrent()) return true;
        finished = true;
        host.busy(false);
        return false;
    }

    private void fallback() {
        finished = true;
        host.busy(false);
        host.unavailable();
    }

    /**
     * For a 403 with no usable message, the error body is parsed as JSON, and parse errors are
     * ignored. A non-blank message of up to 1000 characters is shown trimmed; for example, a
     * 1200-character message falls back to the fixed 403 text.
     */
    private void fail(Response<?> response, String message) {
        if (response.code() == 403) {
            if ((message == null || message.trim().isEmpty()) && response.errorBody() != null) {
                try {
                    LiveClassResolveResponse error = new Gson().fromJson(response.errorBody().string(), LiveClassResolveResponse.class);
                    if (error != null) message = error.getMessage();
                } catch (Exception ignored) {}
            }
            if (message != null && !message.trim().isEmpty() && message.length() <= 1000) {
                finished = true;
                host.busy(false);
                host.error(message.trim());
                return;
            }
        }
        fail(response.code());
    }

    /**
     * Picks a fixed message: one for 401, one for 403, and a third for any other code, including
     * the 0 used for network and validation failures.
     */
    private void fail(int code) {
        finished = true;
        host.busy(false);
        host.error(code == 401
                ? "برای ورود به کلاس، دوباره وارد حساب شوید."
                : code == 403
                ? "اجازه ورود به این کلاس تأیید نشد."
                : "بررسی ورود به کلاس انجام نشد؛ دوباره روی پیوستن به کلاس بزنید.");
    }

    /**
     * The fields are cleared before cancelling, so any callback fired by cancel fails its identity
     * check. No error is reported to the host.
     */
    public void cancel() {
        finished = true;
        Call<LiveClassResolveResponse> resolve = resolveCall;
        Call<LiveClassPrepareResponse> prepare = prepareCall;
        resolveCall = null;
        prepareCall = null;
        if (resolve != null) resolve.cancel();
        if (prepare != null) prepare.cancel();
        host.busy(false);
    }
}
