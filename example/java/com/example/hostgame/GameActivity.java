package com.example.hostgame;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The host app's own game activity (the one SplashActivity opens). */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
