/*
 * Chat screen for a live exam, with a horizontal list of sample users above a vertical list of
 * answering messages. The sender id is read from a claim in the stored JWT, and the recipient id
 * comes from the ToUserId extra. sendChat builds each message from those ids and appends it to the
 * list the message adapter shows, then scrolls to it.
 */
package com.lorsadex.fezzeh;

import android.os.Bundle;
import android.util.Base64;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsadex.fezzeh.Adapters.AnsweringAdapter;
import com.lorsadex.fezzeh.Adapters.UsersAdapter;
import com.lorsadex.fezzeh.Model.AnsweringMessage;
import com.lorsadex.fezzeh.Model.User;
import com.lorsadex.fezzeh.Utility.Tools;
import com.lorsadex.fezzeh.signaling.AnsweringHubClient;
import com.lorsadex.fezzeh.signaling.OnlineUsersClient;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LiveExamActivity extends MyActivity {

    private static final String TAG = "Live_Exam";
    RecyclerView recyclerViewUsers;
    private ImageView btn_send;
    RecyclerView recycler_view;
    AnsweringAdapter adapter;
    String myUserId = "";
    String toUserId = "";

    private EditText et_content;
    private AnsweringHubClient answeringHub;
    private volatile boolean isSupportOnline = false;
    /**
     * The limit applies to the trimmed text. A 1001-character message is refused, while 1000
     * characters with surrounding spaces pass.
     */
    private static final int MAX_LEN = 1000;
    List<AnsweringMessage> messages = new ArrayList<>();
    ArrayList<User> usersList = new ArrayList<>();
    OnlineUsersClient online = MainActivity.getOnline();
    String toAnsweringId = "";
    String BASEURL = "https://app.example";
    String BASEURLLocal = "http://192.168.1.5:45455";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live_exam);
        Tools.applyWindowInsetsPadding(this);

        btn_send = findViewById(R.id.btn_send);
        et_content = findViewById(R.id.text_content);

        recyclerViewUsers = findViewById(R.id.recyclerViewUsers);
        recycler_view = findViewById(R.id.recyclerView);
        // The extra is read as an int with default 0, so toUserId always holds a parseable number
        // such as "0".
        toUserId = String.valueOf(getIntent().getIntExtra("ToUserId", 0));
        // The user id comes from the token payload, as on the answering screens.
        String token = getSharedPreferences("tokenPreference", MODE_PRIVATE).getString("token", "");
        try {
            // A JWT has three dot-separated parts, and the middle one is URL-safe Base64 JSON. Any
            // failure leaves myUserId empty, for example an empty token with no second part.
            // sendChat then returns without adding anything.
            JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            myUserId = claims.getString("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sample users for the horizontal users list
        ArrayList<User> users = new ArrayList<>();
        users.add(new User("1", "علی رضایی", true));
        users.add(new User("2", "سارا احمدی", true));
        users.add(new User("3", "محمد کریمی", false));
        users.add(new User("4", "فاطمه محمدی", true));
        users.add(new User("5", "حسین نوری", true));
        users.add(new User("6", "مریم صادقی", false));
        users.add(new User("7", "رضا حسینی", true));

        // Create a horizontal LinearLayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewUsers.setLayoutManager(layoutManager);
        // This local adapter shadows the field of the same name, which is why the message adapter
        // below is assigned through this.adapter.
        UsersAdapter adapter = new UsersAdapter(users, user -> {
            // Handle user selection if needed
            Toast.makeText(LiveExamActivity.this, "کاربر انتخاب شده: " + user.getName(), Toast.LENGTH_SHORT).show();
        });
        recyclerViewUsers.setAdapter(adapter);

        // Build the correct image URL by ensuring BASEURL ends with a slash
        String imageBaseUrl = BASEURL;
        // Adds a slash only when the base lacks one, so exactly one slash separates it from the
        // upload folder.
        if (!imageBaseUrl.endsWith("/")) {
            imageBaseUrl = imageBaseUrl + "/";
        }
        imageBaseUrl = imageBaseUrl + "upload/AnsweringFiles/";
        this.adapter = new AnsweringAdapter(messages,imageBaseUrl);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        recycler_view.setAdapter(this.adapter);
        btn_send.setOnClickListener(v -> sendChat());
    }



    private void sendChat() {
        String input = et_content.getText().toString().trim();
        if (input.isEmpty()) {
            return;
        }

        if (input.length() > MAX_LEN) {
            Toast.makeText(this, "حداکثر طول پیام ۱۰۰۰ حرف است", Toast.LENGTH_SHORT).show();
            return;
        }

        // The time is formatted as 24-hour hours and minutes in the default locale, for example
        // 14:05.
        String timeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        int fromId;
        // An empty or non-numeric user id ends the send silently and leaves the typed text in the
        // field.
        try {
            fromId = Integer.parseInt(myUserId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        AnsweringMessage chatMsg = new AnsweringMessage(
                fromId,
                Integer.parseInt(toUserId),
                input,
                null,
                timeString,
                true,
                isSupportOnline
        );

        // The inserted index is computed after add, so the new message sits at size minus one.
        // Notifying only that position avoids rebinding the whole list.
        messages.add(chatMsg);
        adapter.notifyItemInserted(messages.size() - 1);
        recycler_view.scrollToPosition(messages.size() - 1);
        et_content.setText("");


    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        hideKeyboard();
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {

            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
