package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obvizo.v2.R;

/** The launcher screen, also opened by the notification's deep link. */
public class SplashscreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
    }
}
