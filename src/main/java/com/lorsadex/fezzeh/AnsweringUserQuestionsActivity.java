/*
 * Loads the signed-in user's questions for one department and answering type from the server,
 * shows them in a list, and opens either a question's detail screen or a new-question screen. Each
 * onStart runs loadQuestions. It checks the intent values and the stored token, then enqueues one
 * Retrofit call. Its callback confirms the call is still current, validates the response and hands
 * the list to the adapter. The screen switches between a loading view, a message panel with
 * optional retry, and the list. questionsCall and questionsLoadVersion together ensure that
 * results from cancelled or superseded loads, or loads finishing after onStop, change nothing.
 */
package com.lorsadex.fezzeh;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsadex.fezzeh.Adapters.AnsweringUserQuestionsAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringUserQuestion;
import com.lorsadex.fezzeh.Model.AnsweringUserQuestionsResponse;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.Tools;

import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringUserQuestionsActivity extends MyActivity {
    private static final String TAG = "AnsweringQuestions";

    private int departmentId;
    private int answeringType;
    private RecyclerView recyclerQuestions;
    private View loading;
    private View statePanel;
    private TextView stateText;
    private View retryButton;
    private View newQuestionButton;

    private AnsweringUserQuestionsAdapter adapter;
    private Call<AnsweringUserQuestionsResponse> questionsCall;
    /**
     * Incremented by each load and by onStop. A list callback acts only if its captured version
     * still equals this value: a load captures 3, onStop makes it 4, so that load's late callback
     * returns.
     */
    private int questionsLoadVersion;
    /**
     * Blocks a second tap from starting another detail screen until onStart clears it after
     * returning.
     */
    private boolean openingQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answering_user_questions);
        Tools.applyWindowInsetsPadding(this);

        // Missing extras default to 1, and loadQuestions accepts only a positive department and
        // answering type 1.
        departmentId = getIntent().getIntExtra("DepartmentId", 1);
        answeringType = getIntent().getIntExtra("AnsweringType", 1);

        recyclerQuestions = findViewById(R.id.recycler_questions);
        loading = findViewById(R.id.questions_loading);
        statePanel = findViewById(R.id.questions_state_panel);
        stateText = findViewById(R.id.tv_questions_state);
        retryButton = findViewById(R.id.btn_questions_retry);
        newQuestionButton = findViewById(R.id.btn_new_question);

        initToolbar();

        adapter = new AnsweringUserQuestionsAdapter(question -> {
            // Rows without a positive register id are ignored, since that id is the only thing the
            // detail screen receives to identify the question.
            if (!openingQuestion && question.getAnsweringRegisterId() > 0) {
                openingQuestion = true;
                Intent intent = new Intent(this, AnsweringUserQuestionActivity.class);
                intent.putExtra("DepartmentId", departmentId);
                intent.putExtra("AnsweringType", answeringType);
                intent.putExtra("AnsweringRegisterId", question.getAnsweringRegisterId());
                startActivity(intent);
            }
        });
        recyclerQuestions.setLayoutManager(new LinearLayoutManager(this));
        recyclerQuestions.setAdapter(adapter);

        retryButton.setOnClickListener(v -> loadQuestions());
        newQuestionButton.setOnClickListener(v -> {
            // Disabled at once to stop double launches; loadQuestions re-enables it when this
            // screen starts again with a token present.
            newQuestionButton.setEnabled(false);
            Intent intent = new Intent(this, AnsweringTalabeActivity.class);
            intent.putExtra("DepartmentId", departmentId);
            intent.putExtra("AnsweringType", answeringType);
            startActivity(intent);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start so a question can be opened again after returning, and the list is
        // reloaded each time the screen becomes visible.
        openingQuestion = false;
        loadQuestions();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Drawable back = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        if (back != null) {
            // mutate gives this drawable its own state, so tinting it does not alter other uses of
            // the same resource.
            Drawable wrapped = DrawableCompat.wrap(back).mutate();
            DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.public_color));
            toolbar.setNavigationIcon(wrapped);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        Tools.setSystemBarColor(this, R.color.grey_5);
        Tools.setSystemBarLight(this);
    }

    private void loadQuestions() {
        cancelQuestionsCall();
        // Any earlier request is cancelled first, then a new version is captured for the adapter
        // callback below.
        int loadVersion = ++questionsLoadVersion;
        // The new-question button stays disabled on every early return for bad inputs or a missing
        // token.
        newQuestionButton.setEnabled(false);
        if (departmentId <= 0 || answeringType != 1) {
            showState("اطلاعات ورود به فهرست سؤال‌ها صحیح نیست.", false);
            return;
        }
        String accessToken = getSharedPreferences("tokenPreference", MODE_PRIVATE)
                .getString("token", "");
        if (TextUtils.isEmpty(accessToken)) {
            showState("برای مشاهده سؤال‌ها، ابتدا وارد «آموزش غیرحضوری» شوید.", false);
            return;
        }
        newQuestionButton.setEnabled(true);
        showLoading();
        APIInterface apiInterface = APIClient.getClient("https://api.example/api/", this)
                .create(APIInterface.class);
        questionsCall = apiInterface.GetAnsweringUserQuestions(departmentId, answeringType);
        questionsCall.enqueue(new Callback<AnsweringUserQuestionsResponse>() {
            @Override
            public void onResponse(Call<AnsweringUserQuestionsResponse> call, Response<AnsweringUserQuestionsResponse> response) {
                // Drops responses for a cancelled or replaced call, or ones arriving while the
                // activity is finishing or destroyed.
                if (!isCurrentCall(call)) {
                    return;
                }
                questionsCall = null;
                // Unauthorized and forbidden responses disable new questions and show a message
                // with no retry button, unlike other HTTP errors, which show the code and allow
                // retry.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED
                        || response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    newQuestionButton.setEnabled(false);
                    showState("دسترسی شما تأیید نشد. از «آموزش غیرحضوری» خارج و دوباره وارد شوید.", false);
                    return;
                }
                if (!response.isSuccessful()) {
                    showState(getString(R.string.answering_questions_load_error)
                            + "\nکد خطا: " + response.code(), true);
                    return;
                }
                AnsweringUserQuestionsResponse body = response.body();
                if (body != null && body.isSuccess()) {
                    // A successful body is still rejected unless it has a positive user id and
                    // echoes the requested department and type. For example, requesting department
                    // 5 but receiving 7 shows the generic error with retry.
                    if (body.getCurrentUserId() <= 0
                            || body.getDepartmentId() != departmentId
                            || body.getAnsweringType() != answeringType) {
                        showState(getString(R.string.answering_questions_load_error), true);
                        return;
                    }
                    List<AnsweringUserQuestion> questions = body.getQuestions();
                    adapter.setQuestions(questions, () -> {
                        // This completion callback may run after a newer load or onStop has bumped
                        // the version, so it re-checks before touching any view.
                        if (loadVersion != questionsLoadVersion
                                || isFinishing()
                                || isDestroyed()) {
                            return;
                        }
                        if (questions.isEmpty()) {
                            showState(getString(R.string.answering_questions_empty), false);
                            return;
                        }
                        loading.setVisibility(View.GONE);
                        statePanel.setVisibility(View.GONE);
                        recyclerQuestions.setVisibility(View.VISIBLE);
                        // Stops any fling and jumps to the first item so a reloaded list starts at
                        // its top.
                        recyclerQuestions.stopScroll();
                        RecyclerView.LayoutManager layoutManager = recyclerQuestions.getLayoutManager();
                        if (layoutManager instanceof LinearLayoutManager) {
                            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, 0);
                        }
                    });
                    return;
                }
                // A body reporting failure shows its own message when present; a null body or
                // empty message falls back to the generic error, both with retry.
                String message = body != null ? body.getMessage() : "";
                showState(TextUtils.isEmpty(message)
                        ? getString(R.string.answering_questions_load_error)
                        : message, true);
            }

            @Override
            public void onFailure(Call<AnsweringUserQuestionsResponse> call, Throwable t) {
                if (!isCurrentCall(call)) {
                    return;
                }
                // Cleared so a later cancelQuestionsCall does not cancel a call that already
                // finished.
                questionsCall = null;
                Log.e(TAG, "Question list request failed", t);
                showState(getString(R.string.answering_questions_load_error), true);
            }
        });
    }

    private boolean isCurrentCall(Call<AnsweringUserQuestionsResponse> call) {
        // Compared by identity: cancelQuestionsCall nulls the field before cancelling, so a
        // cancelled call's callback never matches.
        return questionsCall == call
                && !call.isCanceled()
                && !isFinishing()
                && !isDestroyed();
    }

    private void showLoading() {
        recyclerQuestions.setVisibility(View.GONE);
        statePanel.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }

    private void showState(String message, boolean withRetry) {
        loading.setVisibility(View.GONE);
        recyclerQuestions.setVisibility(View.GONE);
        stateText.setText(message);
        // Retry is offered only for failures where loading again could succeed; invalid inputs,
        // missing token, access denial and an empty list hide it.
        retryButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
        statePanel.setVisibility(View.VISIBLE);
    }

    private void cancelQuestionsCall() {
        Call<AnsweringUserQuestionsResponse> call = questionsCall;
        // The field is cleared before cancelling so this call's callback, if still delivered,
        // fails isCurrentCall.
        questionsCall = null;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    protected void onStop() {
        // Bumping the version before cancelling also discards an adapter completion callback still
        // pending from a load that already got its response.
        questionsLoadVersion++;
        cancelQuestionsCall();
        super.onStop();
    }
}
