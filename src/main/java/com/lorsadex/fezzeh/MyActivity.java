/*
 * Wraps each activity's base context with ViewPump so the interceptors set up in MyApp apply to
 * its inflated views.
 */
package com.lorsadex.fezzeh;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MyActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

}
