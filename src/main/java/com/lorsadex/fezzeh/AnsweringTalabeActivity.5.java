package com.lorsadex.fezzeh;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringState;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Model.UploadImageResponse;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.ProgressRequestBody;
import com.lorsadex.fezzeh.signaling.AnsweringHubClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringTalabeActivity extends MyActivity {
    // UI
    private RecyclerView recycler_view;
    private TextView txtStatus;
    private EditText et_content;
    private ImageView attach_file;
    CircularProgressIndicator progressUpload;
    View cardQueue;

    APIInterface requestAPI;

    AnsweringAdapter adapter;
    List<AnsweringMessage> messages = new ArrayList<>();

    // state
    String myUserId = "";
    String toUserId = "";
    String toAnsweringId = "";

    // hub
    private AnsweringHubClient answeringHub;

    // single-ready-ack
    private static volatile boolean sentUserReadyAck = false;
    private int answeringType;
    private static long S_callStartAtMs = 0;

    // call ui clock
    private final Handler callUiH = new Handler(Looper.getMainLooper());
    private Runnable callTimerR;
    private long callStartAtMs = 0;
    private String supportStatusLine = "";
    private String lastPhaseTitle = "";
    private String lastPhaseSub = "";
    private boolean speakerForced = true;

    private boolean onlineSessionActive = false;
    private Integer offlineReservationId;
    private Call<AnsweringDraftResponse> offlineDraftCall;
    private Call<AnsweringMessageResponse> offlineMessageCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringSubjectResponse> offlineSubjectSaveCall;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;
    private AnsweringMessage subjectsMessage;
    private AnsweringMessage completionMessage;
    private boolean offlineHistoryReady = false;
    private boolean offlineSubmitted = false;

    private void startCallTimerIfNeeded() {
        // Keeps the first start time, so calling this again does not reset the elapsed time. The
        // static copy outlives this instance.
        if (callStartAtMs == 0) callStartAtMs = System.currentTimeMillis();
        S_callStartAtMs = callStartAtMs;
        // Guards against posting a second ticking runnable.
        if (callTimerR != null) return;
        callTimerR = new Runnable() {
            @Override
            public void run() {
                long diff = System.currentTimeMillis() - callStartAtMs;
                setPhase("در حال صحبت", "مدت: " + fmt(diff));
                // Re-posts itself every second until stopCallTimer removes it.
                callUiH.postDelayed(this, 1000);
            }
        };
        callUiH.post(callTimerR);
    }

    private void stopCallTimer() {
        if (callTimerR != null) {
            callUiH.removeCallbacks(callTimerR);
            // Cleared so that a later start posts again. callStartAtMs is kept, so the clock
            // resumes from the original start.
            callTimerR = null;
        }
    }

    private void setSupportStatus(boolean connected) {
        supportStatusLine = connected ? "🟢 کارشناس آنلاین است" : "🔴 کارشناس آفلاین است";
        if (txtStatus != null) {
            // If a phase is already shown, it is rendered again instead of being replaced by the
            // bare status line.
            if (lastPhaseTitle != null && !lastPhaseTitle.isEmpty()) {
                setPhase(lastPhaseTitle, lastPhaseSub);
            } else {
                txtStatus.setText(supportStatusLine);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu outside an active online session.
        if (!onlineSessionActive) return false;
        getMenuInflater().inflate(R.menu.menu_answering_talabe, menu);
        MenuItem mi = menu.findItem(R.id.action_speaker);
        if (mi != null) {
            // The silent-mode-off icon means audio goes to the speaker. ic_call means audio goes
            // to the earpiece.
            mi.setIcon(speakerForced
                    ? android.R.drawable.ic_lock_silent_mode_off
                    : R.drawable.ic_call);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_speaker) {
            speakerForced = !speakerForced;
            item.setIcon(speakerForced
                    ? android.R.drawable.ic_lock_silent_mode_off
                    : R.drawable.ic_call);
            applyAudioRouteNow();
            Snackbar s = Snackbar.make(findViewById(android.R.id.content),
                    speakerForced ? "صدا به اسپیکر منتقل شد" : "صدا به گوشی منتقل شد",
                    Snackbar.LENGTH_LONG);
            rtlify(s);
            s.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handlePickedImage(final Uri uri) {
        // In offline mode, a disabled attach button means a file send is already in progress, so
        // the pick is ignored.
        if (answeringType == 1 && !attach_file.isEnabled()) return;
        // Compression runs off the main thread. Results go back through runOnUiThread and are
        // dropped if the activity is finishing or destroyed.
        new Thread(() -> {
            try {
                final File file = compressToUnder5MB(uri);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (file != null) {
                        if (answeringType == 1) {
                            uploadOfflineImage(file);
                        } else if (onlineSessionActive) {
                            uploadImage(file, uri);
                        }
                    } else {
                        Toast.makeText(AnsweringTalabeActivity.this,
                                "عکس آماده نشد؛ حداکثر حجم عکس باید ۵ مگابایت باشد.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                Log.e("answeringHub", "prepare image failed", e);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    Toast.makeText(AnsweringTalabeActivity.this,
                            "خطا در آماده\u200cسازی عکس",
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Tries JPEG quality 90, 80, 70, 60, 50 and 40 first. If 40 is still over 5 MB, it shrinks
     * both sides by 15% and restarts at quality 85. It returns null and deletes the file once
     * either side would fall under 600 px.
     */
    private File compressToUnder5MB(Uri uri) throws Exception {
        final int MAX_BYTES = 5 * 1024 * 1024;
        final int MAX_DIM = 1280;
        // The decoded bitmap already has both sides at or below 1280, because inSampleSize is a
        // power of two.
        Bitmap bmp = decodeBitmapFromUri(uri, MAX_DIM, MAX_DIM);
        if (bmp == null) return null;
        File out = new File(getCacheDir(), "up_" + System.currentTimeMillis() + ".jpg");
        int quality = 90;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        while (true) {
            writeJpeg(bmp, out, quality);
            if (out.length() <= MAX_BYTES) {
                return out;
            }
            quality -= 10;
            if (quality < 40) {
                // For example, 1280x960 becomes 1088x816, then 924x693, then 785x589. At that
                // point the height is under 600, so the picture is rejected.
                width = (int) (width * 0.85f);
                height = (int) (height * 0.85f);
                if (width < 600 || height < 600) {
                    if (out.exists()) {
                        out.delete();
                    }
                    return null;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
                // The old bitmap is recycled only when createScaledBitmap returned a new object,
                // so the bitmap still in use is never recycled.
                if (scaled != bmp) {
                    bmp.recycle();
                }
                bmp = scaled;
                quality = 85;
            }
        }
    }

    private void writeJpeg(Bitmap bmp, File out, int quality) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        }
    }

    private Bitmap decodeBitmapFromUri(Uri uri, int reqW, int reqH) throws Exception {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass reads the stream to its end. That is why a second stream is opened
        // for the real decode.
        opts.inJustDecodeBounds = true;
        try (InputStream is1 = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(is1, null, opts);
        }
        opts.inSampleSize = calcInSampleSize(opts, reqW, reqH);
        opts.inJustDecodeBounds = false;
        try (InputStream is2 = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(is2, null, opts);
        }
    }

    /**
     * Doubles the sample until both sides fit. For example, 4000x3000 with a limit of 1280 gives
     * 4, which decodes to 1000x750. Bounds of zero or below leave the sample at 1.
     */
    private int calcInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        int h = options.outHeight, w = options.outWidth, sample = 1;
        while (h / sample > reqH || w / sample > reqW) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }

    private void uploadImage(File compressed, Uri originalUri) {
        progressUpload.setIndeterminate(false);
        progressUpload.setProgress(0);
        progressUpload.setVisibility(View.VISIBLE);
        attach_file.setVisibility(View.GONE);
        ProgressRequestBody body = new ProgressRequestBody(compressed, "image/jpeg", (uploaded, total) -> {
            // The 100L keeps the multiplication in long. A total of zero or below shows 0 instead
            // of dividing by zero. For example, 2,500,000 of 5,000,000 bytes gives 50.
            int percent = (total <= 0) ? 0 : (int) (uploaded * 100L / total);
            runOnUiThread(() -> progressUpload.setProgress(percent));
        });
        MultipartBody.Part partImage = MultipartBody.Part.createFormData("ImageFile", compressed.getName(), body);
        RequestBody asrId = RequestBody.create(String.valueOf(toAnsweringId), MediaType.parse("text/plain"));
        RequestBody toId = RequestBody.create(String.valueOf(toUserId), MediaType.parse("text/plain"));
        RequestBody myId = RequestBody.create(String.valueOf(myUserId), MediaType.parse("text/plain"));
        requestAPI = APIClient.getClient("https://api.example/api/", this).create(APIInterface.class);
        requestAPI.UploadImage(toId, asrId, myId, partImage).enqueue(new Callback<UploadImageResponse>() {
            @Override
            public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                runOnUiThread(() -> {
                    progressUpload.setProgress(100);
                    progressUpload.setVisibility(View.GONE);
                    attach_file.setVisibility(View.VISIBLE);
                });
                if (response.isSuccessful() && response.body() != null) {
                    String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                    int fromId = Integer.parseInt(myUserId);
                    // An empty peer id is stored as 0, while myUserId must parse as a number.
                    int toIdInt = TextUtils.isEmpty(toUserId) ? 0 : Integer.parseInt(toUserId);
                    // The local list shows the picked URI. The peer receives the server file name
                    // through the hub.
                    AnsweringMessage chatMessage = new AnsweringMessage(fromId, toIdInt, null, originalUri.toString(), time, true, false);
                    runOnUiThread(() -> {
                        messages.add(chatMessage);
                        adapter.notifyItemInserted(messages.size() - 1);
                        recycler_view.scrollToPosition(messages.size() - 1);
                    });
                    if (answeringHub != null) {
                        answeringHub.sendPrivateFile(toUserId, toAnsweringId, response.body().FileName);
                    }
                } else {
                    Toast.makeText(AnsweringTalabeActivity.this, "آپلود ناموفق", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                runOnUiThread(() -> {
                    progressUpload.setProgress(100);
                    progressUpload.setVisibility(View.GONE);
                    attach_file.setVisibility(View.VISIBLE);
                });
                Toast.makeText(AnsweringTalabeActivity.this, "خطا در اتصال", Toast.LENGTH_SHORT).show();
                Log.e("answeringHub", "upload fail", t);
            }
        });
    }

    private void setOfflineFileSending(boolean sending) {
        // While a file is being sent, text input is disabled and the attach button is replaced by
        // the progress indicator.
        et_content.setEnabled(!sending);
        progressUpload.setVisibility(sending ? View.VISIBLE : View.GONE);
        attach_file.setVisibility(sending ? View.GONE : View.VISIBLE);
        updateOfflineSendButton();
    }

    private void uploadOfflineImage(File compressed) {
        // Only one offline request may be in flight at a time. Uploads are also refused before
        // history is ready, after submit, without a reservation, or before the subjects are
        // confirmed.
        if (!offlineHistoryReady || isOfflineHistoryReviewBlocked()
                || answeringType != 1 || offlineSubmitted
                || offlineSubmitCall != null || offlineReservationId == null
                || offlineDraftCall != null || offlineMessageCall != null
                || offlineFileCall != null || offlineSubjectSaveCall != null
                || subjectsMessage == null || !subjectsMessage.subjectConfirmed) {
            return;
        }
        // Captured so that a response arriving after the reservation changed can be recognised and
        // ignored.
        final int reservationId = offlineReservationId;
        ProgressRequestBody body = new ProgressRequestBody(
                compressed, "image/jpeg", (uploaded, total) -> {
            int percent = (total <= 0) ? 0 : (int) (uploaded * 100L / total);
            runOnUiThread(() -> {
                // Progress ticks that arrive after the call has finished or been cleared must not
                // move the indicator.
                if (isFinishing() || isDestroyed() || offlineFileCall == null) return;
                progressUpload.setProgress(percent);
            });
        });
        MultipartBody.Part part = MultipartBody.Part.createFormData(
                "ImageFile", compressed.getName(), body);
        RequestBody registerId = RequestBody.create(
                String.valueOf(reservationId), MediaType.parse("text/plain"));
        RequestBody qType = RequestBody.create(
                String.valueOf(answeringType), MediaType.parse("text/plain"));
        offlineFileCall = requestAPI.UploadAnsweringFile(registerId, qType, part);
        progressUpload.setIndeterminate(false);
        progressUpload.setProgress(0);
        setOfflineFileSending(true);
        offlineFileCall.enqueue(new Callback<AnsweringFileResponse>() {
            @Override
            public void onResponse(Call<AnsweringFileResponse> call,
                                   Response<AnsweringFileResponse> response) {
                // Callbacks from a call that is no longer the current one are ignored.
                if (call != offlineFileCall || isFinishing() || isDestroyed()) return;
                offlineFileCall = null;
                setOfflineFileSending(false);
                // The slot has already been freed at this point, but results belonging to another
                // reservation are not shown.
                if (offlineReservationId == null || offlineReservationId != reservationId) {
                    return;
                }
                AnsweringFileResponse res = response.body();
                if (!response.isSuccessful() || res == null) {
                    String error = response.code() == 401
                            ? "لطفاً دوباره وارد حساب خود شوید."
                            : "پاسخ ثبت پیوست دریافت نشد.";
                    showOfflineMessageError(error);
                    return;
                }
                if (!res.isSuccess()) {
                    showOfflineMessageError(res.getMessage());
                    return;
                }
                if (res.getAnsweringFileId() == null || res.getFromUserId() == null
                        || TextUtils.isEmpty(res.getFileName())) {
                    showOfflineMessageError("اطلاعات پیوست ذخیره\u200cشده کامل نیست.");
                    return;
                }
                AnsweringMessage fileMessage = new AnsweringMessage(
                        res.getFromUserId(), 0, null, res.getFileName(),
                        formatOfflineMessageTime(res.getSendAt()), true, false);
                fileMessage.answeringFileId = res.getAnsweringFileId();
                fileMessage.sourceAnsweringRegisterId = offlineReservationId;
                fileMessage.localPath = compressed.getAbsolutePath();
                fileMessage.isDownloaded = true;
                fileMessage.downloadProgress = 100;
                // The file is inserted before the completion message so that the completion
                // message stays last. If that message is no longer in the list, the file goes at
                // the end.
                int completionIndex = completionMessage == null
                        ? messages.size()
                        : messages.indexOf(completionMessage);
                if (completionIndex < 0) completionIndex = messages.size();
                messages.add(completionIndex, fileMessage);
                adapter.notifyItemInserted(completionIndex);
                recycler_view.scrollToPosition(completionIndex);
                showOfflineQuestionCompletion();
            }

            @Override
            public void onFailure(Call<AnsweringFileResponse> call, Throwable t) {
                // A cancelled call fails silently. For other failures, the server may still have
                // stored the file, so the message says the outcome is unknown.
                if (call.isCanceled() || call != offlineFileCall
                        || isFinishing() || isDestroyed()) return;
                offlineFileCall = null;
                setOfflineFileSending(false);
                showOfflineMessageError("پاسخ ارسال پیوست دریافت نشد؛ وضعیت ثبت آن مشخص نیست.");
            }
        });
    }

    private void maybeSendUserReadyAck() {
        if (!AnsweringState.isChatVisible()) return;
        // The flag is static, so the ready ack is sent at most once per process, even across new
        // instances of this activity.
        if (sentUserReadyAck) return;
        if (answeringHub == null) return;
        // Both the peer user and the answering id are needed to address the message. Without them
        // the ack is postponed, not dropped.
        if (TextUtils.isEmpty(toUserId) || TextUtils.isEmpty(toAnsweringId)) return;
        answeringHub.sendPrivateMessage(toUserId, toAnsweringId, "ReadyTalabe");
        Snackbar s = Snackbar.make(findViewById(android.R.id.content), R.string.answering_ready, Snackbar.LENGTH_LONG);
        rtlify(s);
        s.show();
        // The flag is set only after the message is sent, so an early return above lets a later
        // call try again.
        sentUserReadyAck = true;
        setQueueHidden(true);
        runOnUiThread(() -> cardQueue.setVisibility(View.GONE));
    }

    // ---- RTL helper for Snackbar ----
    private void rtlify(Snackbar s) {
        View sv = s.getView();
        ViewCompat.setLayoutDirection(sv, ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView tv = sv.findViewById(com.google.android.material.R.id.snackbar_text);
        if (tv != null) {
            tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // Allows longer Persian messages to wrap onto up to three lines.
            tv.setMaxLines(3);
        }
        TextView action = sv.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }
}
