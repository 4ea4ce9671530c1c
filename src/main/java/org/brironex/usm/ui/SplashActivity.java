/*
 * Shows the app version, then after about two seconds a background thread opens the login screen
 * and finishes the splash. Back is ignored, so the splash cannot be dismissed early.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import org.brironex.usm.R;

/**
 * Application splash screen, showing at startup
 */
public class SplashActivity extends ClosableActivity {

    /**
     * Milliseconds to wait; the loop sleeps in 100 ms steps, so 2000 takes 20 sleeps.
     */
    protected int _splashTime = 2000;
    /**
     * While this is false, the wait loop ends and waited stops counting.
     */
    protected boolean _active = true;
    // set when this screen is destroyed, e.g. recreated by a rotation, whose new screen opens login
    protected volatile boolean _destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        // Shown if the package lookup below fails.
        String version = "1.0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        textViewVersion.setText(String.format(getResources().getString(R.string.str_version), version));
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Ends when waited reaches _splashTime, for example after 20 steps of 100
                    // reaching 2000, or as soon as _active is false.
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                } catch (Exception e) {

                } finally {
                    // In finally, so login still opens if the sleep throws, unless this screen was
                    // already destroyed.
                    if (!_destroyed) {
                        startActivity(new Intent(SplashActivity.this, LoginActivity_.class));
                        finish();
                    }
                }
            }
        };
        splashThread.start();
    }

    @Override
    protected void onDestroy() {
        // Set before super so that the splash thread, which reads the volatile flag, skips
        // starting login.
        _destroyed = true;
        super.onDestroy();
    }

    /**
     * Intentionally empty so Back does nothing on the splash.
     */
    @Override
    public void onBackPressed() {
    }
}
