package com.lorsadex.fezzeh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringInfoResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringState;
import com.lorsadex.fezzeh.Model.AnsweringSubject;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Model.MessagesUser;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.AnsweringHistoryReviewController;
import com.lorsadex.fezzeh.Utility.ShowSupportReadyCallNotification;
import com.lorsadex.fezzeh.signaling.AnsweringHubClient;
import com.lorsadex.fezzeh.signaling.PendingCallStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AnsweringTalabeActivity extends MyActivity {
    View overlay;
    TextView stateText;
    View cardQueue;
    //Adapter
    AnsweringAdapter adapter;
    private RecyclerView recycler_view;
    private EditText et_content;
    APIInterface requestAPI;

    //Model
    List<AnsweringMessage> messages = new ArrayList<>();
    String myUserId = "";
    String toUserId = "";
    String toAnsweringId = "";

    //Status Activity
    // a non-null value means the answering is closed
    Boolean statusAnswering = null;
    boolean doAction = false;
    private boolean onlineSessionActive = false;
    private ImageView btn_send;

    private TextView txtStatus;
    private String supportStatusLine = "";
    private volatile boolean isSupportOnline = false;
    private AnsweringHubClient answeringHub;
    View answering_container;
    private PowerManager.WakeLock proxLock;

    private String lastPhaseTitle = "", lastPhaseSub = "";
    private long callStartAtMs = 0L;
    private static long S_callStartAtMs = 0; // زمان شروع تماس (ms)
    private static String S_lastPhaseTitle = "";
    private static String S_lastPhaseSub = "";
    private volatile boolean isChatOpenedBySupport = false;
    private AnsweringHistoryReviewController offlineHistoryReview;
    private Call<AnsweringInfoResponse> answeringInfoCall;
    private Call<AnsweringReservationResponse> reservationCall;
    private Call<List<AnsweringSubject>> offlineSubjectsCall;
    private Call<AnsweringMessageResponse> offlineMessageCall;
    private Call<AnsweringSubjectResponse> offlineSubjectSaveCall;
    private Call<AnsweringDraftResponse> offlineDraftCall;
    private Call<AnsweringFileResponse> offlineFileCall;
    private Call<AnsweringSubmitResponse> offlineSubmitCall;

    /**
     * Every stored Retrofit call is cancelled here so no callback touches views after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (offlineHistoryReview != null) offlineHistoryReview.destroy();
        cancelOfflineHistoryCall();
        if (currentSnack != null) currentSnack.dismiss();
        if (answeringInfoCall != null) answeringInfoCall.cancel();
        if (reservationCall != null) reservationCall.cancel();
        if (offlineSubjectsCall != null) offlineSubjectsCall.cancel();
        if (offlineMessageCall != null) offlineMessageCall.cancel();
        if (offlineSubjectSaveCall != null) offlineSubjectSaveCall.cancel();
        if (offlineDraftCall != null) offlineDraftCall.cancel();
        if (offlineFileCall != null) offlineFileCall.cancel();
        if (offlineSubmitCall != null) offlineSubmitCall.cancel();

        // Without a live online session none of the call-only handler, screen flag or proximity
        // lock were set up, so only the pending calls are cancelled before the early return.
        if (!onlineSessionActive) {
            super.onDestroy();

            return;
        }
        // The hangup handler captures this activity, so it is removed from the shared hub before
        // the activity goes away.
        if (answeringHub != null && answeringHub.getHub() != null)
            answeringHub.getHub().remove("webrtc:hangup");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Release can throw if the lock state changed underneath; failure here must not stop
            // super.onDestroy().
            if (proxLock != null && proxLock.isHeld()) proxLock.release();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results outside an online session are ignored; audio routing only matters
        // during a call.
        if (!onlineSessionActive) return;
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the dialog is dismissed, is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyAudioRouteNow();
                    Log.d("answeringHub", "Permission granted");
                } else {
                    Log.d("answeringHub", "Permission denied");
                }
                break;
        }
    }


    /**
     * getSupportActionBar() returns the toolbar just installed; a null title leaves the bar
     * without text.
     */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        actionBar.setTitle(null);
    }




    /**
     * myUserId, toAnsweringId and answeringHub must already be set: parseInt throws on the initial
     * empty strings and setListener needs a hub.
     */
    public void iniAnswering() {
        overlay.setVisibility(View.VISIBLE);

        Retrofit retrofit;
        recycler_view = findViewById(R.id.recyclerView);
        String baseUrl2 = "https://server.example";
        // Guarantees one slash between the base URL and the upload path.
        if (!baseUrl2.endsWith("/")) baseUrl2 += "/";
        String imageBase = baseUrl2 + "upload/AnsweringFiles/";

        adapter = new AnsweringAdapter(messages, imageBase);
        retrofit = APIClient.getClient("https://server.example/api/", this);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        recycler_view.setAdapter(adapter);
        requestAPI = retrofit.create(APIInterface.class);

        // The overlay stays visible until this history request finishes either way.
        requestAPI.GetMessagesUser(new MessagesUser(Integer.parseInt(myUserId), Integer.parseInt(toAnsweringId))).enqueue(new Callback<List<MessagesUser>>() {
            @Override
            public void onResponse(Call<List<MessagesUser>> call, Response<List<MessagesUser>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    for (MessagesUser item : response.body()) {
                        String timeOnly = "";
                        String sendAt = item.SendAt;
                        // Characters 11 to 15 of a "yyyy-MM-ddTHH:mm:ss" timestamp are "HH:mm";
                        // shorter strings leave the time blank.
                        if (sendAt != null && sendAt.length() >= 16) {
                            timeOnly = sendAt.substring(11, 16);
                        }
                        // Each item overwrites the flag, so the last message's StatusAnswer
                        // decides whether the answering is shown as closed.
                        statusAnswering = item.StatusAnswer;
                        messages.add(new AnsweringMessage(
                                item.FromUserId,
                                item.ToUserId,
                                item.Message,
                                item.FileName,
                                timeOnly,
                                item.FromUserId == Integer.parseInt(myUserId),
                                item.IsSeen
                        ));
                    }
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                        if (!messages.isEmpty()) recycler_view.scrollToPosition(messages.size() - 1);
                    });
                    overlay.setVisibility(View.GONE);
                    if (statusAnswering != null) {
                        CloseAnsweringAction();
                    }
                } else {
                    Toast.makeText(AnsweringTalabeActivity.this,
                            "خطا در پاسخ سرور: " + response.code(), Toast.LENGTH_SHORT).show();
                    overlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<MessagesUser>> call, Throwable t) {
                // A cancelled call shows no error toast and leaves the overlay as it is.
                if (call.isCanceled()) return;
                Toast.makeText(AnsweringTalabeActivity.this,
                        getString(R.string.error_connection_server) + (t.getMessage() != null ? t.getMessage() : ""), Toast.LENGTH_SHORT).show();
                overlay.setVisibility(View.GONE);
                Log.d("answeringHub", "err: " + t.getMessage());
            }
        });


        answeringHub.setListener(new AnsweringHubClient.Listener() {
            @Override
            public void onReceivePrivateMessage(String fromUserId, String fromConnectionId, JsonElement sendAtJson, String message) {

                // Every incoming message retargets replies to its sender, so sendChat always
                // answers the last party heard from.
                toUserId=fromUserId;
                persistToUserId(toUserId);
                toAnsweringId=fromConnectionId;

                String timeOnly = "";
                if (sendAtJson != null && sendAtJson.getAsString().length() >= 16) {
                    timeOnly = sendAtJson.getAsString().substring(11, 16);
                }
                boolean isMine = fromUserId.equals(myUserId);

                String msgStr = message;
                // "OpenChatUser" is a control signal. When markReadyOnce returns true, the text is
                // replaced by the ready string, so the check below no longer matches and the ready
                // line is shown as a normal message.
                if (!TextUtils.isEmpty(msgStr) && "OpenChatUser".equals(msgStr) && AnsweringState.markReadyOnce()) {
                    msgStr = getString(R.string.answering_ready);
                    // The user-ready ack is sent at most once per doAction request, then the flag
                    // is cleared.
                    if (doAction) {
                        maybeSendUserReadyAck();
                        doAction=false;
                    }
                    runOnUiThread(() -> {
                        answeringHub.sendPrivateMessage(toUserId, toAnsweringId, "ReadyTalabe");
                        cardQueue.setVisibility(View.GONE);
                        setQueueHidden(true);
                        isChatOpenedBySupport = true;
                        applySeenUiForMyMessages();
                    });
                }
                // A repeated "OpenChatUser", once ready is marked, only refreshes the seen state
                // and is never added to the list.
                if (!TextUtils.isEmpty(msgStr) && "OpenChatUser".equals(msgStr) && AnsweringState.isReadyMarked()) {
                    isChatOpenedBySupport = true;
                    applySeenUiForMyMessages();
                    return;
                }

                // fromUserId must be numeric; parseInt throws otherwise.
                AnsweringMessage packet = new AnsweringMessage(
                        Integer.parseInt(fromUserId),
                        Integer.parseInt(myUserId),
                        msgStr,
                        null,
                        timeOnly,
                        isMine,
                        true
                );
                runOnUiThread(() -> {
                    messages.add(packet);
                    adapter.notifyItemInserted(messages.size() - 1);
                    recycler_view.scrollToPosition(messages.size() - 1);
                });
            }
            @Override
            public void onReceivePrivateFile(String fromUserId, String fromConnectionId, JsonElement sendAtJson, String filePath) {

                toUserId=fromUserId;
                persistToUserId(toUserId);
                toAnsweringId=fromConnectionId;

                String timeOnly = "";
                if (sendAtJson != null && sendAtJson.getAsString().length() >= 16) {
                    timeOnly = sendAtJson.getAsString().substring(11, 16);
                }
                boolean isMine = fromUserId.equals(myUserId);
                AnsweringMessage packet = new AnsweringMessage(
                        Integer.parseInt(fromUserId),
                        Integer.parseInt(myUserId),
                        null,
                        filePath,
                        timeOnly,
                        isMine,
                        true
                );

                runOnUiThread(() -> {
                    messages.add(packet);
                    adapter.notifyItemInserted(messages.size() - 1);
                    recycler_view.scrollToPosition(messages.size() - 1);
                });
            }

            @Override
            public void onStateChanged(String state) {
                runOnUiThread(() -> {
                    if ("connected".equals(state)) {
                        overlay.setVisibility(View.GONE);
                    } else {
                        overlay.setVisibility(View.VISIBLE);
                        if ("closed".equals(state))
                            stateText.setText("ارتباط قطع شد، تلاش مجدد…");
                        else if ("connecting".equals(state))
                            stateText.setText("در حال اتصال…");
                        else
                            stateText.setText("در حال اتصال مجدد…");
                    }
                });
            }

            @Override
            public void onCloseAnswering(String reason) {

                // Close events that arrive before answering_container is bound are dropped.
                if(answering_container==null)
                    return;
                else
                    CloseAnsweringAction();

            }




            @Override
            public void onError(String where, Throwable err) {
                runOnUiThread(() -> {
                    overlay.setVisibility(View.VISIBLE);
                    stateText.setText("ارتباط قطع شد، تلاش مجدد…");
                });
            }
        });

        // Both the instance and the static start times are reset so a later screen does not resume
        // the ended call's timer.
        answeringHub.getHub().on("webrtc:hangup", (fromUserId, payload) -> {
            callEnded = true;
            toUserId=fromUserId;
            ShowSupportReadyCallNotification.cancel(this);
            PendingCallStore.clear(this);
            Log.i("answeringHub", "HANGUP <= from=" + fromUserId + " payload=" + payload);
            runOnUiThread(() -> {
                // A start time of 0 means no call was timed; the subtitle is then left empty
                // rather than showing "00:00".
                long dur = (callStartAtMs == 0) ? 0 : System.currentTimeMillis() - callStartAtMs;
                stopCallTimer();
                setPhase("تماس پایان یافت", dur > 0 ? ("مدت: " + fmt(dur)) : "");
                callStartAtMs = 0;
                S_callStartAtMs = 0;
            });
        }, String.class, String.class);

        btn_send = findViewById(R.id.btn_send);
        et_content = findViewById(R.id.text_content);

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat();
            }
        });
        et_content.addTextChangedListener(contentWatcher);
        View btn_back = findViewById(R.id.lyt_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }   });
    }

    private Snackbar currentSnack;
    private boolean callEnded = false;





    /**
     * The message is added locally before it is sent; its seen flag is the support online state at
     * send time.
     */
    private void sendChat() {
        String temp = et_content.getText().toString().trim();
        if (temp.isEmpty()) return;
        // Text is trimmed first, so whitespace-only input is dropped and the 1000-character limit
        // counts trimmed characters.
        if (temp.length() > 1000) {
            Toast.makeText(this, "حداکثر طول پیام ۱۰۰۰ حرف است", Toast.LENGTH_SHORT).show();
            return;
        }
        // Matches the "HH:mm" taken from server timestamps, so local and received messages look
        // the same.
        String nowSend = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // toUserId must already hold a numeric id; with its initial empty value parseInt throws.
        AnsweringMessage cm = new AnsweringMessage(
                Integer.parseInt(myUserId), Integer.parseInt(toUserId),
                temp, null, nowSend, true, isSupportOnline
        );
        messages.add(cm);
        adapter.notifyItemInserted(messages.size() - 1);
        recycler_view.scrollToPosition(messages.size() - 1);

        answeringHub.sendPrivateMessage(toUserId,toAnsweringId,temp);
        et_content.setText("");

    }



    /**
     * This two-argument overload only runs for activities declared with persistableMode
     * persistAcrossReboots.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        this.hideKeyboard();
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Minutes are not capped at 59: 125000 ms gives "02:05" and 3725000 ms gives "62:05".
     */
    private static String fmt(long ms) {
        long s = ms / 1000, m = s / 60, r = s % 60;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%02d:%02d", m, r);
    }

    /**
     * Builds "statusLine\n  title  subtitle" and puts a phone icon at the start of the last line.
     */
    private void setPhase(String title, String subtitle) {
        // Without the view nothing is recorded, not even the last phase fields.
        if (txtStatus == null) {
            return;
        }

        lastPhaseTitle = title;
        lastPhaseSub   = subtitle;

        StringBuilder text = new StringBuilder();

        if (supportStatusLine != null && !supportStatusLine.isEmpty()) {
            text.append(supportStatusLine);
        }

        text.append("\n  ").append(title);

        if (subtitle != null && !subtitle.isEmpty()) {
            text.append("  ").append(subtitle);
        }

        SpannableString spannable = new SpannableString(text.toString());
        Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_phone_call);
        if (d != null) {
            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d, Color.parseColor("#00E676"));
            int size = dp(18); // اندازه‌ی آیکن
            d.setBounds(0, 0, size, size);
            ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
            // The text always contains "\n  ", so this index points at the first space after the
            // last newline. The ImageSpan draws over that single space. For "Online\n  X" the
            // index is 7.
            int iconIndex = text.lastIndexOf("\n") + 1; // جایگاه آیکن، اول خطِ آخر
            spannable.setSpan(span, iconIndex, iconIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        txtStatus.setText(spannable);
        // The ended state rebuilds the span with its own mutated drawable, so the later red tint
        // does not change the icon drawn elsewhere.
        if ("تماس پایان یافت".equals(title)) {
            Drawable iconSource = ContextCompat.getDrawable(this, R.drawable.ic_phone_call);
            // Returning here skips the static copies below, so they keep the previous phase.
            if (iconSource == null) return;
            Drawable icon = DrawableCompat.wrap(iconSource).mutate();

            int size = dp(18);
            icon.setBounds(0, 0, size, size);

            DrawableCompat.setTint(icon, Color.parseColor("#00E676"));
            SpannableString ss = new SpannableString(txtStatus.getText());
            String str = ss.toString();
            int iconIndex = str.lastIndexOf("\n") + 1;
            ss.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM),
                    iconIndex, iconIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtStatus.setText(ss);

            ObjectAnimator shake = ObjectAnimator.ofFloat(txtStatus,
                    "translationX", 0f, -6f, 6f, -6f, 6f, 0f);
            shake.setDuration(350);
            shake.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Re-setting the same spannable after the shake makes the view redraw with the
                    // new red tint.
                    DrawableCompat.setTint(icon, Color.parseColor("#F44336"));
                    txtStatus.setText(ss);
                }
            });
            shake.start();

        }

        // Static copies outlive this instance, so a recreated activity can restore the last phase
        // text.
        S_lastPhaseTitle = lastPhaseTitle;
        S_lastPhaseSub   = lastPhaseSub;
    }

    /**
     * The result is truncated: 18 dp at density 2.75 is 49.5, which becomes 49 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }



}
