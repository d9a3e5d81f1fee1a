package com.lorsadex.fezzeh;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringInfoResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringReservationRequest;
import com.lorsadex.fezzeh.Model.AnsweringReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubject;
import com.lorsadex.fezzeh.Model.AnsweringSubjectRequest;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Utility.ShamsiDateUtils;
import java.util.ArrayList;
import java.util.List;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringTalabeActivity extends MyActivity {
    APIInterface requestAPI;

    AnsweringAdapter adapter;
    List<AnsweringMessage> messages = new ArrayList<>();
    private RecyclerView recycler_view;

    private int departmentId;

    private int answeringType; // 1 = offline answering
    private Integer offlineReservationId;
    private String offlineReservationExpiresAt;
    private int offlineFollowupReservationId;

    private AnsweringInfoResponse answeringInfo;

    private AnsweringMessage reservationMessage;
    private AnsweringMessage subjectsMessage;
    private final List<AnsweringSubject> offlineSubjects = new ArrayList<>();
    private Call<List<AnsweringSubject>> offlineSubjectsCall;
    private Call<AnsweringSubjectResponse> offlineSubjectSaveCall;
    
    private boolean offlineSubmitted = false;

    View answering_container;
    private EditText et_content;

    private Call<AnsweringReservationResponse> reservationCall;
    private Call<AnsweringMessageResponse> offlineMessageCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;

    /**
     * The input must be an ISO-8601 string with an offset; OffsetDateTime.parse throws on anything
     * else. It is shown in Tehran time whatever the offset was.
     */
    private String formatReservationTime(String reservationAt) {
        if (TextUtils.isEmpty(reservationAt)) return "—";

        String formatted = ShamsiDateUtils.formatTehranShamsi(OffsetDateTime.parse(reservationAt)
                .atZoneSameInstant(ZoneId.of("Asia/Tehran")));
        // The formatted time is wrapped as left-to-right inside an RTL context, so its digits and
        // separators keep their order inside the surrounding right-to-left text.
        return BidiFormatter.getInstance(true)
                .unicodeWrap(formatted, TextDirectionHeuristicsCompat.LTR);
    }

    private void refreshReservationMessage() {
        // indexOf returns -1 when the card is not in the list; in that case nothing is notified.
        int position = messages.indexOf(reservationMessage);
        if (position >= 0) adapter.notifyItemChanged(position);
    }

    private void reserveOfflineAnswering() {
        // No new reservation is made while a follow-up reservation exists or history review is
        // being cancelled.
        if (isOfflineHistoryReviewCancellingOrCancelled() || offlineFollowupReservationId > 0) return;
        if (answeringInfo == null || !answeringInfo.canReserve()
                || reservationMessage.reservationLoading
                || offlineReservationId != null) return;

        // The loading flag is set before the call is enqueued, so repeated taps return at the
        // guard above instead of sending duplicate requests.
        reservationMessage.reservationLoading = true;
        reservationMessage.reservationEnabled = false;
        reservationMessage.reservationHint = "در حال ثبت رزرو…";
        refreshReservationMessage();

        AnsweringReservationRequest request = new AnsweringReservationRequest(
                departmentId, answeringType, null
        );
        reservationCall = requestAPI.ReserveAnswering(request);

        reservationCall.enqueue(new Callback<AnsweringReservationResponse>() {
            @Override
            public void onResponse(Call<AnsweringReservationResponse> call,
                                   Response<AnsweringReservationResponse> response) {
                // Responses from a superseded or cancelled call, or arriving after the activity
                // has begun finishing, are dropped so they cannot overwrite the state of the
                // current request.
                if (call != reservationCall || isFinishing() || isDestroyed()) return;
                reservationCall = null;
                reservationMessage.reservationLoading = false;

                if (!response.isSuccessful() || response.body() == null) {
                    // A 401 disables the button because retrying without signing in again cannot
                    // succeed. Other HTTP errors leave it enabled for a retry.
                    reservationMessage.reservationEnabled = response.code() != 401;
                    reservationMessage.reservationHint = response.code() == 401
                            ? "برای ثبت رزرو، دوباره وارد حساب شوید."
                            : "نتیجه ثبت رزرو دریافت نشد؛ دوباره تلاش کنید.";
                    refreshReservationMessage();
                    return;
                }

                AnsweringReservationResponse result = response.body();
                // A request the server declines disables the button rather than inviting a retry.
                if (!result.isSuccess()) {
                    reservationMessage.reservationEnabled = false;
                    reservationMessage.reservationHint = TextUtils.isEmpty(result.getMessage())
                            ? "ثبت رزرو انجام نشد." : result.getMessage();
                    refreshReservationMessage();
                    return;
                }

                // A success with no positive id or no expiry is treated as retryable. It is not
                // stored, so offlineReservationId stays null and the guard at the top still allows
                // another attempt.
                if (result.getAnsweringRegisterId() == null
                        || result.getAnsweringRegisterId() <= 0
                        || TextUtils.isEmpty(result.getReservationExpiresAt())) {
                    reservationMessage.reservationEnabled = true;
                    reservationMessage.reservationHint = "پاسخ ثبت رزرو کامل نیست؛ دوباره تلاش کنید.";
                    refreshReservationMessage();
                    return;
                }

                // Once offlineReservationId is set, the guard in reserveOfflineAnswering rejects
                // any further reservation for this screen.
                offlineReservationId = result.getAnsweringRegisterId();
                offlineReservationExpiresAt = result.getReservationExpiresAt();
                reservationMessage.hasReservation = true;

                loadAnsweringInfo();
            }

            @Override
            public void onFailure(Call<AnsweringReservationResponse> call, Throwable t) {
                // A cancelled call also reaches onFailure; returning early keeps cancellation from
                // re-enabling the reserve button.
                if (call.isCanceled() || call != reservationCall
                        || isFinishing() || isDestroyed()) return;
                reservationCall = null;
                reservationMessage.reservationLoading = false;
                reservationMessage.reservationEnabled = true;
                reservationMessage.reservationHint = "نتیجه ثبت رزرو دریافت نشد؛ دوباره تلاش کنید.";
                refreshReservationMessage();
            }
        });
    }


    private void loadOfflineSubjects(boolean confirmedSubjectChange) {
        if (isOfflineHistoryReviewCancellingOrCancelled() || offlineFollowupReservationId > 0) return;
        // Subjects load only for offline answering (type 1), with a stored reservation, nothing
        // submitted and no submit in flight.
        if (answeringType != 1 || offlineSubmitted
                || offlineSubmitCall != null
                || offlineReservationId == null
                || reservationMessage.reservationLoading) return;

        // reservationLoading also serves as the busy flag for subject loading, so reserving and
        // loading subjects never overlap.
        offlineSubjects.clear();
        reservationMessage.reservationLoading = true;
        refreshReservationMessage();

        offlineSubjectsCall = requestAPI.GetAnsweringSubjects(offlineReservationId, answeringType);
        offlineSubjectsCall.enqueue(new Callback<List<AnsweringSubject>>() {
            @Override
            public void onResponse(Call<List<AnsweringSubject>> call,
                                   Response<List<AnsweringSubject>> response) {
                if (call != offlineSubjectsCall || isFinishing() || isDestroyed()) return;
                offlineSubjectsCall = null;
                reservationMessage.reservationLoading = false;
                if (response.isSuccessful() && response.body() != null) {
                    for (AnsweringSubject subject : response.body()) {
                        // Only non-null active subjects are kept; an empty result clears
                        // subjectsLoaded.
                        if (subject != null && subject.isActive()) offlineSubjects.add(subject);
                    }
                    reservationMessage.subjectsLoaded = !offlineSubjects.isEmpty();
                    // A re-pick after confirmation resets the topic and hides the input only when
                    // new subjects arrived. An empty list leaves the confirmed state alone.
                    if (confirmedSubjectChange && !offlineSubjects.isEmpty()
                            && subjectsMessage != null) {
                        subjectsMessage.subjectConfirmed = false;
                        resetOfflineTopicHistory();
                        answering_container.setVisibility(View.GONE);
                        hideKeyboard();
                        updateOfflineSendButton();
                    }
                    if (offlineSubjects.isEmpty()) {
                        Toast.makeText(AnsweringTalabeActivity.this,
                                "موضوع فعالی برای این رزرو دریافت نشد.", Toast.LENGTH_LONG).show();
                    }
                    refreshReservationMessage();
                    showOfflineSubjects();
                } else {
                    Toast.makeText(AnsweringTalabeActivity.this,
                            response.code() == 401
                                    ? "برای ادامه، دوباره وارد حساب شوید."
                                    : "دریافت موضوعات انجام نشد؛ دوباره تلاش کنید.",
                            Toast.LENGTH_LONG).show();
                    refreshReservationMessage();
                }
            }

            @Override
            public void onFailure(Call<List<AnsweringSubject>> call, Throwable t) {
                if (call.isCanceled() || call != offlineSubjectsCall
                        || isFinishing() || isDestroyed()) return;
                offlineSubjectsCall = null;
                reservationMessage.reservationLoading = false;
                Toast.makeText(AnsweringTalabeActivity.this,
                        "ارتباط برقرار نشد؛ دریافت موضوعات را دوباره امتحان کنید.",
                        Toast.LENGTH_LONG).show();
                refreshReservationMessage();
            }
        });
    }

    private void loadOfflineSubjects() { loadOfflineSubjects(false); }

    private void showOfflineSubjects() {
        // An empty subject list removes the card and nulls subjectsMessage, so the next non-empty
        // load creates a new card.
        int existing = subjectsMessage == null ? -1 : messages.indexOf(subjectsMessage);
        if (offlineSubjects.isEmpty()) {
            if (existing >= 0) {
                messages.remove(existing);
                adapter.notifyItemRemoved(existing);
            }
            subjectsMessage = null;
            return;
        }
        if (subjectsMessage == null) {
            subjectsMessage = new AnsweringMessage(
                    0, 0, "", null, "", false, false
            );
            subjectsMessage.isSubjectSelection = true;
        }
        subjectsMessage.subjects.clear();
        subjectsMessage.subjects.addAll(offlineSubjects);
        if (existing < 0) {
            // The card goes directly after the reservation card. If that card is missing, indexOf
            // gives -1 and the card is inserted at position 0.
            existing = messages.indexOf(reservationMessage) + 1;
            messages.add(existing, subjectsMessage);
            adapter.notifyItemInserted(existing);
        } else adapter.notifyItemChanged(existing);
        int finalPos = existing;
        // The scroll is posted so it runs after the adapter change has been laid out.
        recycler_view.post(() -> {
            RecyclerView.LayoutManager lm = recycler_view.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(finalPos, 0);
            }
        });
    }

    private void confirmOfflineSubject(AnsweringMessage card) {
        // Any in-flight message, file, submit or subject-save call blocks a confirm. So does a
        // card other than the current subjects card, or a card with no selection.
        if (isOfflineHistoryReviewCancellingOrCancelled() || offlineFollowupReservationId > 0
                || offlineMessageCall != null || offlineSubmitted
                || offlineSubmitCall != null || offlineSubjectSaveCall != null
                || offlineFileCall != null
                || card != subjectsMessage || offlineReservationId == null
                || card.selectedTopicId == null) return;

        // Tapping an already confirmed card reloads subjects with confirmedSubjectChange set,
        // which unconfirms the card and resets its topic history.
        if (card.subjectConfirmed) {
            loadOfflineSubjects(true);
            return;
        }

        AnsweringSubject selected = null;
        for (AnsweringSubject subject : card.subjects) {
            // The selection must still match an active subject on the card; otherwise the tap does
            // nothing.
            if (subject != null && subject.isActive()
                    && subject.getTopicId() == card.selectedTopicId.intValue()) {
                selected = subject;
                break;
            }
        }
        if (selected == null) return;

        saveOfflineSelectedSubject(card, selected);
    }

    private void saveOfflineSelectedSubject(AnsweringMessage card, AnsweringSubject selected) {

        AnsweringSubjectRequest request =
                new AnsweringSubjectRequest(
                        offlineReservationId,
                        answeringType,
                        selected.getTopicId()
                );

        offlineSubjectSaveCall =
                requestAPI.SaveAnsweringSubject(request);

        // subjectSaving stays true until the callback clears it, or forever if the callback
        // returns early because the activity is finishing.
        card.subjectSaving = true;
        refreshOfflineSubjectCard();

        offlineSubjectSaveCall.enqueue(
                new Callback<AnsweringSubjectResponse>() {

                    @Override
                    public void onResponse(
                            Call<AnsweringSubjectResponse> call,
                            Response<AnsweringSubjectResponse> response
                    ) {

                        if (call != offlineSubjectSaveCall
                                || isFinishing()
                                || isDestroyed()) {
                            return;
                        }

                        offlineSubjectSaveCall = null;
                        card.subjectSaving = false;

                        AnsweringSubjectResponse result =
                                response.body();

                        // The topic id returned by the server replaces the local selection; the
                        // topic name falls back to the locally selected subject.
                        if (response.isSuccessful()
                                && result != null
                                && result.isSuccess()
                                && result.getTopicId() != null) {

                            card.selectedTopicId =
                                    result.getTopicId();

                            String topicName =
                                    result.getTopicName() != null
                                            ? result.getTopicName()
                                            : selected.getTopicName();

                            card.text =
                                    "موضوع انتخابی شما:\n"
                                            + topicName;

                            card.subjectConfirmed = true;

                            loadOfflineTopicHistory();

                            refreshOfflineSubjectCard();

                            answering_container.setVisibility(View.VISIBLE);
                            et_content.setHint(
                                    "سؤال خود را بنویسید…"
                            );
                            et_content.requestFocus();

                            updateOfflineSendButton();

                            if (!hasOfflineQuestionText()) {
                                Toast.makeText(
                                        AnsweringTalabeActivity.this,
                                        "حالا سؤال خود را بنویسید.",
                                        Toast.LENGTH_SHORT
                                ).show();
                            }

                        } else {

                            refreshOfflineSubjectCard();

                            // The server's message is shown only when the body reports failure.
                            // HTTP errors, a null body, or success without a topic id show the
                            // generic text.
                            showOfflineMessageError(
                                    result != null
                                            && !result.isSuccess()
                                            ? result.getMessage()
                                            : "ذخیره موضوع انجام نشد."
                            );
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<AnsweringSubjectResponse> call,
                            Throwable t
                    ) {

                        if (call.isCanceled()
                                || call != offlineSubjectSaveCall
                                || isFinishing()
                                || isDestroyed()) {
                            return;
                        }

                        offlineSubjectSaveCall = null;

                        card.subjectSaving = false;

                        refreshOfflineSubjectCard();

                        showOfflineMessageError(
                                "پاسخ ذخیره موضوع دریافت نشد."
                        );
                    }
                }
        );
    }

    private void refreshOfflineSubjectCard() {

        if (subjectsMessage != null) {

            int pos =
                    messages.indexOf(subjectsMessage);

            if (pos >= 0) {
                adapter.notifyItemChanged(pos);
            }
        }
    }

    private boolean validateOfflineInitialMessage() {
        String rawText = et_content.getText().toString().trim();
        // The length limit applies to the trimmed raw text before normalization and counts UTF-16
        // chars, so a surrogate-pair emoji counts as 2.
        if (rawText.length() > 1000) {
            et_content.setError("حداکثر طول پیام ۱۰۰۰ کاراکتر است.");
            et_content.requestFocus();
            return false;
        }
        // Arabic yeh and kaf become their Persian forms so the phrase filter and the counts treat
        // both spellings alike. A zero-width non-joiner becomes a space, so a joined compound
        // counts as two words, and punctuation becomes spaces.
        String text = rawText
                .replace('ي', 'ی').replace('ك', 'ک')
                .replace('\u200c', ' ')
                .replaceAll("[^\\p{L}\\p{N}\\s]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        // The listed phrases are removed only as whole space-delimited tokens, so they do not
        // count toward the minimum.
        text = text.replaceAll("(?<!\\S)(?:سلام(?: علیکم)?|درود|وقت بخیر|خوبی|خوبید|چطوری|چطورید|چه خبر|چی کار می کنی|چی کار میکنی|چه کار می کنی|چه کار میکنی)(?!\\S)", " ")
                .replaceAll("\\s+", " ").trim();
        // The empty check is needed because "".split returns one element.
        int words = text.isEmpty() ? 0 : text.split("\\s+").length;
        String letters = text.replaceAll("[^\\p{L}\\p{N}]", "");
        // At least 6 words and 30 letters or digits, counted by code point, are required. For
        // example, six 4-letter words give 24 and are rejected; six 5-letter words give 30 and
        // pass.
        if (words < 6 || letters.codePointCount(0, letters.length()) < 30) {
            et_content.setError("توضیح شما کافی نیست. لطفاً سوال و مشکل خود را در یک جملهٔ کامل توضیح دهید ");
            et_content.requestFocus();
            return false;
        }
        et_content.setError(null);
        return true;
    }

}
