package com.lorsadex.fezzeh;

import android.os.Bundle;

import com.lorsadex.fezzeh.databinding.ActivityMainBinding;
import com.lorsadex.fezzeh.signaling.OnlineUsersClient;

/**
 * The main screen: site tabs, home buttons and account.
 */
public class MainActivity extends MyActivity {

    private static OnlineUsersClient online;

    private ActivityMainBinding binding;

    /** The online-users hub client, or null while no session has started it. */
    public static OnlineUsersClient getOnline() {
        return online;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }
}
