/*
 * Shows the signed-in user's online answering dates in a list under two tabs. onCreate reads the
 * user id from the stored token, sets up the toolbar and adds the tabs. Once layout is done, the
 * first tab is selected, which calls AnsweringDates; that method posts the id to the API and
 * refills answeringDateLists, the list the adapter is built on. The second tab empties the list
 * and shows a persistent notice, and any tab change first dismisses the snackbar left by the
 * previous tab. onResume resets each item's IsEntering flag and redraws the list.
 */
package com.lorsadex.fezzeh;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.lorsadex.fezzeh.Adapters.AnsweringDateAdapter;
import com.lorsadex.fezzeh.Interfaces.APIInterface;
import com.lorsadex.fezzeh.Model.AnsweringDate;
import com.lorsadex.fezzeh.Model.AnsweringDateList;
import com.lorsadex.fezzeh.Utility.APIClient;
import com.lorsadex.fezzeh.Utility.Tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnsweringActivity extends MyActivity {
    View root;
    /**
     * The snackbar currently on screen, kept so that the next tab selection can dismiss it; both
     * the archive notice and the empty-result notice are stored here.
     */
    private Snackbar currentSnack;
    private static final String TAG = "AnsweringAct";
    LinearLayout progressBar_answering;
    RecyclerView recycler_view;
    TabLayout tabLayout;
    String currentToolbarId;
    APIInterface requestAPI;
    /**
     * Filled in place by AnsweringDates; the adapter is constructed with this same list object, so
     * the list is cleared and refilled rather than replaced.
     */
    List<AnsweringDateList> answeringDateLists = new ArrayList<>();
    AnsweringDateAdapter adapter;
    /**
     * Stays empty when there is no token or its payload cannot be read, and AnsweringDates then
     * stops at its integer parse without calling the server.
     */
    String myUserId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answering);
        tabLayout = findViewById(R.id.tab_layout_answering);
        recycler_view = findViewById(R.id.recyclerViewAnswering);
        progressBar_answering = findViewById(R.id.progressBar_answering);
        root = findViewById(android.R.id.content);
        Tools.applyWindowInsetsPadding(this);

        // read the user id from the token payload
        String token = getSharedPreferences("tokenPreference", MODE_PRIVATE).getString("token", "");
        if (!token.isEmpty()) {
            try {
                // The token is split on dots and its second segment is decoded as a URL-safe
                // Base64 JSON payload, as in a JWT; a token with no dot, a bad payload or a
                // missing claim throws here and is only printed, leaving myUserId empty.
                String[] parts = token.split("\\.");
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                JSONObject claims = new JSONObject(payload);
                myUserId = claims.getString("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initToolbar(R.drawable.ic_arrow_back, R.string.qa_online_title, "answering");
        setupViewAnswering();
    }

    /**
     * <h1>تنظیم متنی عنوان، فعال بودن منو و استایل نوار ابزار</h1>
     * متد initToolbar() برای مدیریت نوار ابزار فعالیت مورد استفاده قرار می‌گیرد.
     * این متد نشان آیکون و عنوان نوار ابزار را برابر با مقادیر ارسال شده در پارامترهای همان متد تنظیم می‌کند و
     * شنونده را برای کلیک بر روی آیکون آمده است و باعث عملکرد دکمه بازگشت می‌شود فعال می‌کند
     */
    private void initToolbar(int navigationIcon, int mainTitle, String actionOrigin) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(navigationIcon);
        // mutate(): the filter stays on this toolbar's icon, not on every ic_arrow_back loaded later.
        toolbar.getNavigationIcon().mutate().setColorFilter(getResources().getColor(R.color.public_color), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.public_color));
        // Clicking the navigation icon behaves like the system back action.
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        getSupportActionBar().setTitle(mainTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set system bar color
        Tools.setSystemBarColor(this, R.color.grey_5);
        Tools.setSystemBarLight(this);
        this.currentToolbarId = actionOrigin;   //for setup menu
        invalidateOptionsMenu(); //set updated menu
    }


    private void setupViewAnswering() {
        // Both tabs are added with setSelected false, so no tab is selected and nothing loads
        // until the runnable posted at the end of this method.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.answering_text), false);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.answering_archive_text), false);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any snackbar from the previous tab, including the indefinite archive notice, is
                // removed before the new tab's content is shown.
                if (currentSnack != null && currentSnack.isShown()) {
                    currentSnack.dismiss();
                    currentSnack = null;
                }
                switch (tab.getPosition()) {
                    case 0:
                        AnsweringDates();
                        break;
                    case 1:
                        // The adapter is null if the first tab never loaded successfully; the size
                        // is read before clearing so the removal notice covers every row that was
                        // shown, e.g. 5 rows give notifyItemRangeRemoved(0, 5).
                        if (adapter != null) {
                            int size = adapter.getItemCount();
                            answeringDateLists.clear();
                            adapter.notifyItemRangeRemoved(0, size);
                        }
                        // LENGTH_INDEFINITE keeps this notice on screen until the user switches
                        // back to the first tab, which dismisses it.
                        currentSnack = Snackbar.make(
                                root,
                                "بزودی این بخش فعال خواهد شد",
                                Snackbar.LENGTH_INDEFINITE
                        );
                        rtlify(currentSnack);
                        currentSnack.show();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting a tab does nothing, so tapping the current tab again does not reload the
            // list.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // بعد از اینکه TabLayout دقیقاً ساخته + layout شد
        tabLayout.post(() -> {
            // Both tabs were added above, so index 0 exists once the tab strip has been laid out;
            // the null check only guards an empty strip.
            TabLayout.Tab firstTab = tabLayout.getTabAt(0);
            if (firstTab != null) {
                firstTab.select(); // ✅ سلکت رسمی + لود داده تب 1
            }
        });
    }

    /**
     * Forces right-to-left layout on a snackbar so its message aligns and reads from the right and
     * may wrap to three lines; both child lookups use Material's own view ids and are null-checked
     * in case the layout lacks them.
     */
    private void rtlify(Snackbar snackbar) {
        View v = snackbar.getView();

        ViewCompat.setLayoutDirection(v, ViewCompat.LAYOUT_DIRECTION_RTL);

        TextView text = v.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setTextDirection(View.TEXT_DIRECTION_RTL);
            text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            text.setMaxLines(3);
        }
        TextView action = v.findViewById(com.google.android.material.R.id.snackbar_action);
        if (action != null) {
            ViewCompat.setLayoutDirection(action, ViewCompat.LAYOUT_DIRECTION_RTL);
            action.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
    }

    /**
     * Loads the answering dates for myUserId. The progress bar is shown first and hidden on each
     * exit: a bad id, an HTTP error, an empty body, success, and any failure that was not a
     * cancellation.
     */
    public void AnsweringDates() {
        progressBar_answering.setVisibility(View.VISIBLE);

        // A new Retrofit service is built each time this runs, that is, each time the first tab is
        // selected.
        requestAPI = APIClient.getClient("https://server.example/api/", this).create(APIInterface.class);

        int userId;
        try {
            userId = Integer.parseInt(myUserId);
        } catch (NumberFormatException e) {
            Log.d(TAG, "err: " + e.getMessage());
            progressBar_answering.setVisibility(View.GONE);
            return;
        }
        // The request body is an AnsweringDate that carries only the user id.
        Call<List<AnsweringDate>> call = requestAPI.GetAnsweringDate(new com.lorsadex.fezzeh.Model.AnsweringDate(userId));

        call.enqueue(new Callback<List<AnsweringDate>>() {
            @Override
            public void onResponse(Call<List<AnsweringDate>> call, Response<List<AnsweringDate>> response) {
                // A non-2xx response shows its HTTP status code in a toast and leaves the current
                // list as it is.
                if (!response.isSuccessful()) {
                    Toast.makeText(AnsweringActivity.this, "خطا در پاسخ سرور: " + response.code(), Toast.LENGTH_SHORT).show();
                    progressBar_answering.setVisibility(View.GONE);
                    return;
                }

                // A null or empty body shows a notice instead; rows from an earlier load are not
                // cleared here.
                if (response.body() == null || response.body().isEmpty()) {
                    currentSnack = Snackbar.make(
                            root,
                            "پاسخگویی برخط در حال حاضر وجود ندارد",
                            Snackbar.LENGTH_LONG
                    );
                    rtlify(currentSnack);
                    currentSnack.show();
                    progressBar_answering.setVisibility(View.GONE);
                    return;
                }

                // Cleared and refilled in place so the adapter, built on this same list object,
                // sees the new rows.
                answeringDateLists.clear();
                for (com.lorsadex.fezzeh.Model.AnsweringDate item : response.body()) {
                    answeringDateLists.add(new AnsweringDateList(
                            item.getAnsweringId(),
                            item.getAnsweringDate(),
                            item.getAnsweringCount(),
                            item.getAnsweringMaxTime(),
                            item.getSelectedcount(),
                            item.getDescription(),
                            item.isStatus(),
                            item.isIsselected()
                    ));
                }
                // The first successful load creates the adapter and the layout manager; later
                // loads only refresh the existing adapter.
                if (adapter == null) {
                    adapter = new AnsweringDateAdapter(answeringDateLists, AnsweringActivity.this);
                    recycler_view.setLayoutManager(new LinearLayoutManager(AnsweringActivity.this));
                    recycler_view.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                progressBar_answering.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<AnsweringDate>> call, Throwable t) {
                // A cancelled call shows no message.
                if (!call.isCanceled()) {
                    Toast.makeText(
                            AnsweringActivity.this,
                            getString(R.string.error_connection_server) + (t.getMessage() != null ? t.getMessage() : ""),
                            Toast.LENGTH_SHORT
                    ).show();
                    Log.d(TAG, "err: " + t.getMessage());
                    progressBar_answering.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every item's IsEntering flag is cleared whenever the screen returns to the foreground,
        // and the whole list is redrawn to reflect it.
        if (answeringDateLists != null) {
            for (AnsweringDateList item : answeringDateLists) {
                item.IsEntering = false;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
