/*
 * Hosts a live class room for a prepared session that arrives as a JSON extra. onCreate decodes
 * the prepared response and the auth generation. It closes at once unless the generation is still
 * current and the response passes validation. Otherwise it hands room state and lifecycle calls to
 * LiveClassRoomController. Back navigation goes to the controller instead of finishing directly.
 */
package com.lorsadex.fezzeh;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;

import com.google.gson.Gson;
import com.lorsadex.fezzeh.Model.LiveClassInfo;
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse;
import com.lorsadex.fezzeh.Utility.AppAuthSession;
import com.lorsadex.fezzeh.Utility.LiveClassAdmissionController;
import com.lorsadex.fezzeh.Utility.LiveClassRoomController;

public class LiveClassActivity extends MyActivity {
  public static final String EXTRA_CLASS_URL = "LiveClassSourceUrl";
  public static final String EXTRA_COURSE_URL = "LiveClassCourseUrl";
  public static final String EXTRA_PREPARED = "LiveClassPrepared";
  public static final String EXTRA_AUTH_GENERATION = "LiveClassAuthGeneration";

  private long authGeneration;
  private LiveClassRoomController roomController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // -1 is used when the extra is missing, and AppAuthSession.isCurrent decides whether that
    // value counts as current.
    authGeneration = getIntent().getLongExtra(EXTRA_AUTH_GENERATION, -1);
    LiveClassPrepareResponse prepared = null;
    // Malformed JSON makes Gson throw a runtime exception. prepared then stays null, and the
    // validation below closes the screen.
    try {
      prepared = new Gson().fromJson(getIntent().getStringExtra(EXTRA_PREPARED), LiveClassPrepareResponse.class);
    } catch (RuntimeException e) {
      // Invalid serialized extras are handled as a failed setup request, not an app crash.
    }
    if (!AppAuthSession.isCurrent(authGeneration) || !LiveClassAdmissionController.validPrepared(prepared)) {
      finish();
      return;
    }
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    setContentView(R.layout.activity_live_class);
    LiveClassInfo liveClass = prepared.getLiveClass();
    ((TextView) findViewById(R.id.live_class_title)).setText(liveClass.getTitle());
    // The controller is built only after validation passes. Each lifecycle method checks it for
    // null in case onCreate returned early.
    roomController = new LiveClassRoomController(this, prepared, authGeneration, savedInstanceState);

    findViewById(R.id.live_class_back).setOnClickListener(v -> roomController.requestExit());
    // This callback is registered as enabled, so it takes over system back and the controller
    // decides how the room is left.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        roomController.requestExit();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The check runs again on every resume, so a session change while the screen was in the
    // background closes it.
    if (!AppAuthSession.isCurrent(authGeneration)) {
      finish();
    } else if (roomController != null) {
      roomController.onResume();
    }
  }

  @Override
  protected void onStop() {
    if (roomController != null) {
      roomController.onStop();
    }
    super.onStop();
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    // The controller writes its state before the superclass saves. It gets that state back through
    // savedInstanceState in onCreate.
    if (roomController != null) {
      roomController.save(outState);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    if (roomController != null) {
      roomController.destroy();
    }
    super.onDestroy();
  }
}
