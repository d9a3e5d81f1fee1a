package com.lorsadex.fezzeh;

import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void showsQuote() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TextView subtitle = splash.findViewById(R.id.LogoSubtitle);
        assertFalse(subtitle.getText().toString().isEmpty());
    }
}
