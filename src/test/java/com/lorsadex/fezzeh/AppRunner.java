package com.lorsadex.fezzeh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The host's part when the app is started (README, "Start"): launches the manifest's launcher
 * activity in MyApp, follows each screen the app starts, and saves a PNG of each one under
 * target/screens/. Not a test: Surefire runs it only when named (-Dtest=AppRunner).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppRunner {

    private static final long NEXT_SCREEN_TIMEOUT_MS = 30000;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int n = 1; intent != null; n++) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            intent = nextScreen(activity);
            save(activity, new File(dir, String.format("%02d-%s.png", n, screen.getSimpleName())));
        }
    }

    /** Waits for the activity to start another one; null when it starts none in time. */
    private static Intent nextScreen(Activity activity) {
        long end = System.currentTimeMillis() + NEXT_SCREEN_TIMEOUT_MS;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            AppTestSupport.step();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
