/*
 * Extends MeasurementsActivity with bean lookup, view binding and reading of intent extras. During
 * onCreate it looks up the services, the adapters and the sync service, copies the boreholeId and
 * measurementIds extras into fields and runs afterExtras. It then sets the activity_boreholes
 * layout, which binds the drawer, toolbar and listView and calls afterViews. exportFtp is moved
 * onto a background task and showExportResult back onto the UI thread, so export work leaves the
 * main thread and its result is shown on it.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import java.util.ArrayList;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.R;
import org.brironex.usm.exceptions.SyncException;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.MeasurementsService_;
import org.brironex.usm.services.SyncService_;
import org.brironex.usm.services.UsersService_;
import org.brironex.usm.ui.adapters.MeasurementsAdapter_;
import org.brironex.usm.ui.adapters.SideMenuAdapter_;

public final class MeasurementsActivity_
    extends MeasurementsActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Extra keys read by injectExtras_. A caller must put a Long under boreholeId and an
     * ArrayList<Long> under measurementIds, or the casts below throw ClassCastException.
     */
    public static final String BOREHOLE_ID_EXTRA = "boreholeId";
    public static final String MEASUREMENT_IDS_EXTRA = "measurementIds";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_boreholes);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.sideMenuAdapter = SideMenuAdapter_.getInstance_(this);
        this.usersService = UsersService_.getInstance_(this);
        this.measurementsService = MeasurementsService_.getInstance_(this);
        this.boreholesService = BoreholesService_.getInstance_(this);
        this.adapter = MeasurementsAdapter_.getInstance_(this);
        this.synchronizeService = SyncService_.getInstance_(this);
        // Extras are injected before super.onCreate, so boreholeId and measurementIds are already
        // set when the superclass onCreate runs.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras bundle at all, neither field is touched and afterExtras is skipped. With
        // a bundle, afterExtras runs even if neither key is present.
        if (extras_ != null) {
            if (extras_.containsKey(BOREHOLE_ID_EXTRA)) {
                // A key present with a null value assigns null and overwrites any earlier value.
                this.boreholeId = (Long) extras_.getSerializable(BOREHOLE_ID_EXTRA);
            }
            if (extras_.containsKey(MEASUREMENT_IDS_EXTRA)) {
                this.measurementIds = (ArrayList<Long>) extras_.getSerializable(MEASUREMENT_IDS_EXTRA);
            }
            afterExtras();
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras on setIntent makes the fields follow the new intent and runs
        // afterExtras again; keys missing from the new intent keep their previous values.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.measurements, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.drawerLayout = hasViews.internalFindViewById(R.id.drawer_layout);
        this.drawerList = hasViews.internalFindViewById(R.id.drawer_list);
        this.textViewCurrentUser = hasViews.internalFindViewById(R.id.textViewCurrentUser);
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar_actionbar);
        this.listView = hasViews.internalFindViewById(R.id.listView);
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is consulted first; each of the four ids below is consumed as soon as it
        // matches, and an unknown id returns false.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.itemDone) {
            itemDone();
            return true;
        }
        if (itemId_ == R.id.itemSelectAll) {
            itemSelectAll();
            return true;
        }
        if (itemId_ == R.id.itemSelectNone) {
            itemSelectNone();
            return true;
        }
        if (itemId_ == R.id.itemDelete) {
            itemDelete();
            return true;
        }
        return false;
    }

    @Override
    void exportFtp(final ProjectEntity project) {
        // Wraps the superclass export in a BackgroundExecutor task, so the FTP work runs off the
        // calling thread and this method returns before the export finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MeasurementsActivity_.super.exportFtp(project);
                } catch (final Throwable e) {
                    // Any Throwable, including unchecked ones, is handed to the default
                    // uncaught-exception handler, so it is reported as on an ordinary thread
                    // instead of being swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void showExportResult(final SyncException error) {
        // Posts the superclass method to the main thread, so it can touch views whichever thread
        // calls it, for example the background export task above.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MeasurementsActivity_.super.showExportResult(error);
            }
        }, 0L);
    }
}
