package org.brironex.usm.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.brironex.usm.UsmApp;

/**
 * Base of the app's screens: keeps the application at hand and every open screen, so that all of
 * them can be closed at once.
 */
public abstract class ClosableActivity extends AppCompatActivity {

    private static final List<Activity> OPEN_ACTIVITIES = new ArrayList<>();

    UsmApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (UsmApp) getApplication();
        OPEN_ACTIVITIES.add(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        OPEN_ACTIVITIES.remove(this);
        super.onDestroy();
    }

    /**
     * Finishes every open screen of the app.
     */
    public void finishAll() {
        for (Activity activity : new ArrayList<>(OPEN_ACTIVITIES)) {
            activity.finish();
        }
    }
}
