/*
 * Runs one measurement session for a borehole, talking to the rest of the app through the app's
 * event bus. A start dialog posts a MeasureActionEvent for a twisting or angle measurement, locks
 * back navigation and shows progress. Bus handlers then show the dialogs that MeasureDialogEvent
 * asks for and post the user's choice back as MeasureDialogResultEvent. They add MeasureLogEvent
 * messages to an on-screen log and an in-memory list, and end the session on MeasureDoneEvent.
 * Handlers are registered only between onResume and onPause. Whether the log panel is shown comes
 * from DeviceInteractionPrefs, and the log can be written to a folder picked in
 * FileDialogActivity.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import de.halfbit.tinybus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.deviceInteraction.Consts;
import org.brironex.usm.events.MeasureActionEvent;
import org.brironex.usm.events.MeasureDialogEvent;
import org.brironex.usm.events.MeasureDialogResultEvent;
import org.brironex.usm.events.MeasureDoneEvent;
import org.brironex.usm.events.MeasureLogEvent;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogFragment;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.ui.dialog.Resultable;
import org.brironex.usm.ui.prefs.DeviceInteractionPrefs;

@EActivity(R.layout.activity_device_interaction)
@OptionsMenu(R.menu.device_interaction)
public class DeviceInteractionActivity extends RootActivity {

    @ViewById(R.id.textViewLog)
    TextView textViewLog;

    @ViewById(R.id.textViewTitle)
    TextView textViewTitle;

    @ViewById(R.id.scrollerLog)
    ScrollView scrollerLog;

    @ViewById(R.id.dividerLog)
    View dividerLog;
    @OptionsMenuItem
    MenuItem itemShowLog;

    @FragmentById(R.id.fragmentDialog)
    DialogFragment dialogFragment;
    /**
     * Chooses the measurement type that is posted, the screen title, where getPrevActivity
     * returns, and what happens when the session ends.
     */
    @Extra
    Boolean isTwisting = false;
    @Bean
    BoreholesService boreholesService;
    @Extra
    Long boreholeId = null;
    DeviceInteractionPrefs deviceInteractionPrefs = new DeviceInteractionPrefs();
    /**
     * True from the start of a measurement until MeasureDoneEvent; while true, back presses are
     * ignored and the home button is disabled.
     */
    boolean lock = false;
    /**
     * Keeps every log entry received since the activity was created. itemClearLog and the line
     * limit in onLogEvent clear only the text view, so a saved file still holds cleared entries.
     */
    ArrayList<String> log = new ArrayList<String>();
    private BoreholeEntity borehole = null;

    /**
     * Loads the borehole on first use and caches it. On SQLException it logs and returns null.
     */
    public BoreholeEntity getBorehole() {
        if (borehole == null && boreholeId != null) {
            try {
                borehole = boreholesService.getById(this.boreholeId);
            } catch (SQLException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
        return this.borehole;
    }

    @Override
    void afterViews() {
        super.afterViews();
        // Each session starts from the start dialog; the title is built from the borehole and its
        // project name.
        dialogShowHello();
        getSupportActionBar().setTitle(String.format("%s (%s)", getBorehole().getName(), getBorehole().getProject().getProjectName()));
        textViewTitle.setText(isTwisting ? app.str(R.string.title_twisting_measure) : app.str(R.string.title_incline_measure));
    }

    private void dialogShowHello() {
        // The dialog has only a positive button, and its callback starts the measurement without
        // checking which action came back.
        dialogFragment.setDialogData(new DialogData().msg(app.str(R.string.msg_measure_press_to_start)).positive(DialogAction.OK, app.str(R.string.btn_measure)).result(new Resultable() {
            @Override
            public void onResult(DialogAction action) {
                // Locks navigation before the action event is posted, so the user cannot leave
                // while the measurement runs; the progress dialog then replaces this one.
                setLock(true);
                measurementActionEvent(new MeasureActionEvent(isTwisting ? MeasureActionEvent.Type.TWISTING_MEASUREMENT : MeasureActionEvent.Type.ANGLE_MEASUREMENT).setBoreholeId(boreholeId));
                setConfirmDialog(true);
                dialogShowProgress();
            }
        }));
    }

    private void dialogConfirmExit() {
        // The dialog on screen is kept so that No can restore it. Yes posts EXIT with that
        // dialog's data and returns to the start dialog.
        final DialogData current = dialogFragment.getDialogData();
        dialogFragment.setDialogData(new DialogData().msg(app.str(R.string.msg_measure_abort_confirm)).icon(DialogIcon.WARNING).positive(DialogAction.OK, app.str(R.string.btn_yes)).negative(DialogAction.CANCEL, app.str(R.string.btn_no)).result(new Resultable() {
            @Override
            public void onResult(DialogAction action) {
                if (DialogAction.OK.equals(action)) {
                    measurementDialogResultEvent(new MeasureDialogResultEvent(current, DialogAction.EXIT));
                    dialogShowHello();
                } else {
                    dialogFragment.setDialogData(current);
                }
            }
        }));
    }

    private void dialogShowProgress() {
        dialogFragment.setDialogData(new DialogData().progress(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bus handlers get events only while the activity is in the foreground, between this
        // register and the unregister in onPause.
        app.getBus().register(this);
    }

    @Override
    protected void onPause() {
        app.getBus().unregister(this);
        super.onPause();
    }

    private void readSettings() {
        deviceInteractionPrefs.read();
        // Called from onCreateOptionsMenu because itemShowLog exists only once the menu is built.
        // The log and its divider are both shown or both hidden.
        itemShowLog.setChecked(deviceInteractionPrefs.isShowLog());
        scrollerLog.setVisibility(deviceInteractionPrefs.isShowLog() ? View.VISIBLE : View.GONE);
        dividerLog.setVisibility(!deviceInteractionPrefs.isShowLog() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        readSettings();
        return true;
    }

    /**
     * возвращает intent для возврата
     */
    @Override
    protected Intent getPrevActivity() {
        Intent intent;
        // After a twisting measurement it goes back to the profile of the same borehole; otherwise
        // it goes to the declared parent with the borehole's project id.
        if (isTwisting) {
            intent = new Intent(this, BoreholeProfileActivity_.class);
            intent.putExtra(BOREHOLE_ID, getBorehole().getId());
        } else {
            intent = NavUtils.getParentActivityIntent(this);
            intent.putExtra(PROJECT_ID, getBorehole().getProject().getId());
        }
        return intent;
    }

    @OptionsItem
    void itemClearLog() {
        textViewLog.setText("");
    }

    @OptionsItem
    void itemSaveLog() {
        startActivityForResult(FileDialogActivity.makeIntent(this), FileDialogActivity.FILE_REQUEST);
    }

    private void saveLog(String selectedPath) {
        try {
            // The file name comes from a format string filled with the current time in the app's
            // file date format, placed inside the chosen folder.
            String path = selectedPath + File.separator + String.format(app.str(R.string.str_log_filename), DateFormatUtils.format(new Date(), UsmApp.DATEFORMAT_FILE));
            File file = new File(path);
            file.createNewFile();
            // Both are closed even when a write fails.
            try (FileOutputStream fOut = new FileOutputStream(file);
                 OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                // Each entry already begins with a newline, so no separator is added between
                // entries.
                for (String logLine : log) myOutWriter.append(logLine);
            }
            app.toast(String.format(app.str(R.string.msg_measure_log_saved), file.getName()));
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
            app.toast(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only FILE_REQUEST is handled. A null Uri from the file dialog means nothing is saved.
        if (requestCode == FileDialogActivity.FILE_REQUEST) {
            Uri selectedUri = FileDialogActivity.onActivityResultHandler(requestCode, resultCode, data);
            if (selectedUri != null) saveLog(selectedUri.getPath());
        }
    }

    @OptionsItem
    void itemShowLog() {
        // Flips the check mark, stores it, and re-reads the prefs so the log panel follows the new
        // value.
        itemShowLog.setChecked(!itemShowLog.isChecked());
        deviceInteractionPrefs.setShowLog(itemShowLog.isChecked());
        deviceInteractionPrefs.write();
        readSettings();
    }

    @Subscribe
    public void onLogEvent(MeasureLogEvent event) {
        // When the view grows past MAX_LOG_LINES it is emptied before the new entry is added. The
        // in-memory list is not trimmed.
        if (textViewLog.getLineCount() > Consts.MAX_LOG_LINES) textViewLog.setText("");
        final String logEntry = String.format("\n%s %s", DateFormatUtils.format(new Date(), UsmApp.TIMEFORMAT_UI), event.getMessage());
        log.add(logEntry);
        textViewLog.append(logEntry);
        // Posted so the scroll runs after the appended text is laid out; scrolling at once could
        // stop short of the new line.
        scrollerLog.post(new Runnable() {

            @Override
            public void run() {
                scrollerLog.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void measurementActionEvent(MeasureActionEvent measureEvent) {
        app.getBus().post(measureEvent);
    }

    private void measurementDialogResultEvent(MeasureDialogResultEvent event) {
        app.getBus().post(event);
    }

    @Subscribe
    public void onMeasurementDialogEvent(final MeasureDialogEvent request) {
        // Attaches a callback to the dialog the bus asked for. EXIT goes through the confirm
        // dialog first; any other action is posted back with the same dialog data, and progress is
        // shown while waiting.
        dialogFragment.setDialogData(request.getDialogData().result(new Resultable() {
            @Override
            public void onResult(DialogAction action) {
                if (DialogAction.EXIT.equals(action)) {
                    dialogConfirmExit();
                } else {
                    measurementDialogResultEvent(new MeasureDialogResultEvent(request.getDialogData(), action));
                    dialogShowProgress();
                }

            }
        }));
    }

    @Subscribe
    public void onMeasureDoneEvent(final MeasureDoneEvent request) {
        // Every outcome unlocks navigation. A twisting session switches to EDIT mode and closes
        // whatever the result. Otherwise, a failure returns to the start dialog, and a success
        // shows a completion dialog whose OK switches to VIEW mode and opens the screen from
        // getPrevActivity.
        setConfirmDialog(false);
        setLock(false);
        if (isTwisting) {
            app.setMode(AppMode.EDIT);
            finish();
        } else {
            // The event is switched on directly; a value other than these two leaves the dialog
            // unchanged after unlocking.
            switch (request) {
                case MEASUREMENT_FAILED:
                    dialogShowHello();
                    break;
                case MEASUREMENT_SUCCESS:
                    dialogFragment.setDialogData(new DialogData().msg(app.str(R.string.msg_measure_measurement_completed)).icon(DialogIcon.SUCCESS).positive(DialogAction.OK, app.str(R.string.btn_ok)).result(new Resultable() {
                        @Override
                        public void onResult(DialogAction action) {
                            app.setMode(AppMode.VIEW);
                            startActivity(getPrevActivity());
                            finish();
                        }
                    }));
                    break;
            }
        }
    }

    /**
     * Stores the flag for onBackPressed and hides the home/up button while locked, so neither way
     * back is open during a measurement.
     */
    private void setLock(boolean lock) {
        this.lock = lock;
        getSupportActionBar().setHomeButtonEnabled(!lock);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!lock);
    }

    @Override
    public void onBackPressed() {
        if (!lock) super.onBackPressed();
    }
}
