/*
 * Edits or creates one borehole of a project through a form whose fields are filled from the
 * entity, checked by Saripaar annotations, written back and stored. getBorehole lazily loads the
 * entity by boreholeId, or builds a new one tied to the project of projectId, and getOpenMode
 * picks EDIT or EDIT_CREATE from whether boreholeId is set. Saving runs itemDone, then the limit
 * check, then validator.validate, then onValidationSucceeded, which writes the form into the
 * entity, saves or creates it, and then either runs the pending afterSave action or finishes. The
 * twisting button and the measurements menu item queue afterSave so the borehole is stored before
 * the next activity opens. Depth and step decide which values both limit spinners offer.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.DecimalMax;
import com.mobsandgeeks.saripaar.annotation.DecimalMin;
import com.mobsandgeeks.saripaar.annotation.Max;
import com.mobsandgeeks.saripaar.annotation.Min;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import info.hoang8f.widget.FButton;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.services.ProjectsService;
import org.brironex.usm.ui.adapters.PairAdapter;
import org.brironex.usm.utils.UsmUtils;

@EActivity(R.layout.activity_borehole_item)
public class BoreholeItemActivity extends RootActivity implements Validator.ValidationListener {
    /**
     * The name must not be empty; Saripaar checks annotated fields only when validator.validate()
     * runs, so typing alone shows no error here.
     */
    @ViewById(R.id.editTextBoreholeNameValue)
    @NotEmpty(messageResId = R.string.msg_not_empty)
    EditText editTextBoreholeNameValue;

    @ViewById(R.id.editTextBoreholeAxisXNameValue)
    EditText editTextBoreholeAxisXNameValue;

    @ViewById(R.id.editTextBoreholeAxisYNameValue)
    EditText editTextBoreholeAxisYNameValue;

    @ViewById(R.id.spinnerUpperLimitValue)
    Spinner spinnerUpperLimitValue;

    @ViewById(R.id.spinnerLowerLimitValue)
    Spinner spinnerLowerLimitValue;

    /**
     * Rotations must lie in 0..360; writeData parses them as Integer and only when the field is
     * not blank.
     */
    @ViewById(R.id.editTextBoreholeRotateXValue)
    @Min(value = 0, messageResId = R.string.msg_min_mismatch_0)
    @Max(value = 360, messageResId = R.string.msg_max_mismatch_360)
    EditText editTextBoreholeRotateXValue;

    @ViewById(R.id.editTextBoreholeRotateYValue)
    @Min(value = 0, messageResId = R.string.msg_min_mismatch_0)
    @Max(value = 360, messageResId = R.string.msg_max_mismatch_360)
    EditText editTextBoreholeRotateYValue;

    /**
     * Depth must lie in 0..500, the same range as MAX_DEPTH that onDepthChange checks while the
     * user types.
     */
    @ViewById(R.id.editTextDepthValue)
    @DecimalMin(value = 0, messageResId = R.string.msg_borehole_depth)
    @DecimalMax(value = 500, messageResId = R.string.msg_borehole_depth)
    @NotEmpty(messageResId = R.string.msg_not_empty)
    EditText editTextDepthValue;

    @ViewById(R.id.spinnerStepValue)
    Spinner spinnerStepValue;

    @ViewById(R.id.editTextBoreholeDescription)
    EditText editTextBoreholeDescription;

    @ViewById(R.id.buttonTwistingMeasure)
    FButton buttonTwistingMeasure;

    @Bean
    ProjectsService projectsService;

    @Bean
    BoreholesService boreholesService;

    /**
     * The lower and upper limit adapters are rebuilt from 0 to the depth in the chosen step
     * whenever depth or step changes, and once more in readData.
     */
    @Bean
    PairAdapter spinnerLowerLimitAdapter;

    @Bean
    PairAdapter spinnerUpperLimitAdapter;

    @Bean
    PairAdapter spinnerStepAdapter;

    /**
     * Created in onCreate with this activity as listener, so each validate() call ends in
     * onValidationSucceeded or onValidationFailed.
     */
    Validator validator;

    /**
     * Upper bound for the live depth check, equal to the DecimalMax of 500 on the depth field.
     */
    final int MAX_DEPTH = 500;

    /**
     * Used only while boreholeId is null, to attach a new borehole to its project.
     */
    @Extra
    Long projectId = null;
    /**
     * Null means a new borehole; the afterSave actions set it to the stored id, after which
     * getOpenMode returns EDIT and later saves update the row.
     */
    @Extra
    Long boreholeId = null;

    // provide access via getter for lazy initialize and update
    private BoreholeEntity borehole = null;

    /**
     * Action queued by buttonTwistingMeasure or itemMeasurements, run once after a successful save
     * and then cleared; while it is null a successful save finishes the activity.
     */
    Runnable afterSave = null;


    public BoreholeItemActivity() {
        super();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // re-read after return from another activity
        borehole = null;
        // Dropping the cached entity forces a reload from the database, so twisting added by the
        // activity we return from is shown. The fields keep what the user typed.
        buttonTwistingMeasure.setButtonColor(getResources().getColor((CollectionUtils.isNotEmpty(getBorehole().getTwisting())) ? R.color.btn_green : R.color.btn_red));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();

        // Only the app's EDIT mode inflates the borehole edit menu; in other modes this method
        // adds no items of its own.
        switch (app.getMode()) {
            case EDIT:
                menuInflater.inflate(R.menu.borehole_item_edit, menu);
                break;
        }

        return true;
    }

    /**
     * The parent intent carries the project id so the parent screen opens on this borehole's
     * project.
     */
    protected Intent getPrevActivity() {
        Intent intent = NavUtils.getParentActivityIntent(this);
        intent.putExtra(PROJECT_ID, getBorehole().getProject().getId());

        return intent;
    }

    // read borehole for activity initializing
    public BoreholeEntity getBorehole() {
        // When the database read throws, the field stays null, the error is only logged and the
        // next call tries the read again.
        if (borehole == null) {
            if (boreholeId != null) {
                try {
                    borehole = boreholesService.getById(boreholeId);
                } catch (SQLException e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            } else {
                borehole = new BoreholeEntity();
                try {
                    borehole.setProject(projectsService.getById(projectId));
                } catch (SQLException e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
        }
        return borehole;
    }

    // get app openMode for activity initializing
    public AppMode getOpenMode() {
        // Derived only from boreholeId, so it flips to EDIT as soon as an afterSave action stores
        // the new id.
        return ((boreholeId != null) ? AppMode.EDIT : AppMode.EDIT_CREATE);
    }

    @Override
    public void afterViews() {
        super.afterViews();

        // bind custom adapters for spinners
        spinnerLowerLimitValue.setAdapter(spinnerLowerLimitAdapter);
        spinnerUpperLimitValue.setAdapter(spinnerUpperLimitAdapter);
        // The step list comes from a resource array, while the limit adapters start empty until
        // depth and step are known.
        spinnerStepAdapter.setData(R.array.measurement_step_list);
        spinnerStepValue.setAdapter(spinnerStepAdapter);

        spinnerStepValue.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // On a step change both limit spinners are rebuilt from 0 to the typed depth,
                    // e.g. depth 20 and step 0.5 gives setData(0, 20.0, 0.5); if the depth text is
                    // not a number the exception is swallowed and the lists stay unchanged.
                    Float step = Float.valueOf(spinnerStepAdapter.getItem(position).toString());
                    spinnerLowerLimitAdapter.setData(0, Float.valueOf(editTextDepthValue.getText().toString()),
                            step);
                    spinnerUpperLimitAdapter.setData(0, Float.valueOf(editTextDepthValue.getText().toString()),
                            step);
                } catch (NumberFormatException nfe) {
                    // depth not entered yet
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // An existing borehole opens with depth and step locked, so its limit grid cannot be
        // redefined; a new one stays editable and turns the confirm dialog on.
        switch (getOpenMode()) {
            case EDIT:
                readData(getBorehole());
                makeReadonly(true);
                break;
            case EDIT_CREATE:
                readData(getBorehole());
                makeReadonly(false);
                setConfirmDialog(true);
                break;
        }

        // activity title with project name
        getSupportActionBar().setTitle(String.format("%s (%s)",
                app.str(R.string.title_borehole_item), getBorehole().getProject().getProjectName()));
    }

    /**
     * Runs after each edit of the depth field. Depth 30 with step 1 rebuilds both limit lists from
     * 0 to 30 and moves the upper limit to key "30.0", the String.valueOf form of the Float; 600
     * only sets an error and leaves both spinners as they were.
     */
    @AfterTextChange(R.id.editTextDepthValue)
    void onDepthChange(TextView editTextDepthValue) {
        try {
            Float depth = Float.valueOf(editTextDepthValue.getText().toString());
            if (depth < 0 || depth > MAX_DEPTH) {
                editTextDepthValue.setError(app.str(R.string.msg_borehole_depth));
            } else {
                spinnerLowerLimitAdapter.setData(0, depth,
                        Float.valueOf(spinnerStepValue.getSelectedItem().toString()));
                spinnerUpperLimitAdapter.setData(0, depth,
                        Float.valueOf(spinnerStepValue.getSelectedItem().toString()));
                spinnerUpperLimitValue.setSelection(
                        spinnerUpperLimitAdapter.getPositionByKey(String.valueOf(depth)));
            }

        } catch (NumberFormatException nfe) {
            // wait for incorrect data
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        validator = new Validator(this);
        validator.setValidationListener(this);

    }


    @OptionsItem
    void itemMeasurements() {
        final BoreholeItemActivity activity = this;
        afterSave = new Runnable() {
            public void run() {
                // As with twisting, the stored id makes a later save update this row.
                boreholeId = getBorehole().getId();
                Intent intent = new Intent(activity, MeasurementsActivity_.class);
                intent.putExtra(BOREHOLE_ID, getBorehole().getId());
                startActivity(intent);
            }
        };
        
        itemDone();
    }

    @OptionsItem
    void itemDone() {

        Float lowerLimit = Float.valueOf(spinnerLowerLimitValue.getSelectedItem().toString());
        Float upperLimit = Float.valueOf(spinnerUpperLimitValue.getSelectedItem().toString());
        if (lowerLimit >= upperLimit) {
            app.toast(app.str(R.string.msg_borehole_upper_greater_lower));
            return;
        }

        validator.validate();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        UsmUtils.onValidationFailed(errors, this);
    }

    /**
     * Only step and depth are locked, so the limits, name, axes and description remain editable
     * for an existing borehole.
     */
    private void makeReadonly(boolean isReadonly) {

        spinnerStepValue.setEnabled(!isReadonly);

        editTextDepthValue.setEnabled(!isReadonly);
    }

    /**
     * The limit adapters are filled from the stored depth and step before their selection is set,
     * because getPositionByKey searches the adapter's current data by the String.valueOf key of
     * the stored limit.
     */
    private void readData(BoreholeEntity borehole) {

        editTextBoreholeNameValue.setText(getBorehole().getName());

        editTextDepthValue.setText(String.valueOf(getBorehole().getDepth()));
        spinnerStepValue.setSelection(
                spinnerStepAdapter.getPositionByKey(String.valueOf(getBorehole().getStep())));

        spinnerLowerLimitAdapter.setData(0, getBorehole().getDepth(), getBorehole().getStep());
        spinnerLowerLimitValue.setSelection(
                spinnerLowerLimitAdapter.getPositionByKey(String.valueOf(getBorehole().getLowerLimit())));

        spinnerUpperLimitAdapter.setData(0, getBorehole().getDepth(), getBorehole().getStep());
        spinnerUpperLimitValue.setSelection(
                spinnerUpperLimitAdapter.getPositionByKey(String.valueOf(getBorehole().getUpperLimit())));

        editTextBoreholeRotateXValue.setText(String.valueOf(getBorehole().getAxisRotateX()));
        editTextBoreholeRotateYValue.setText(String.valueOf(getBorehole().getAxisRotateY()));

        editTextBoreholeAxisXNameValue.setText(borehole.getAxisNameX());
        editTextBoreholeAxisYNameValue.setText(borehole.getAxisNameY());

        editTextBoreholeDescription.setText(borehole.getDescription());

        buttonTwistingMeasure.setButtonColor(getResources().getColor((CollectionUtils.isNotEmpty(getBorehole().getTwisting())) ? R.color.btn_green : R.color.btn_red));
    }

    /**
     * Name, depth, step, both limits and the description are always overwritten; axis names and
     * rotations change only when their field is not blank, so clearing such a field keeps the
     * stored value.
     */
    private void writeData(BoreholeEntity borehole) {

        borehole.setName(editTextBoreholeNameValue.getText().toString());

        borehole.setDepth(Float.valueOf(editTextDepthValue.getText().toString()));
        borehole.setStep(Float.valueOf(spinnerStepValue.getSelectedItem().toString()));
        borehole.setUpperLimit(Float.valueOf(spinnerUpperLimitValue.getSelectedItem().toString()));
        borehole.setLowerLimit(Float.valueOf(spinnerLowerLimitValue.getSelectedItem().toString()));

        borehole.setDescription(editTextBoreholeDescription.getText().toString());

        if (StringUtils.isNotBlank(editTextBoreholeAxisXNameValue.getText())) {
            borehole.setAxisNameX(editTextBoreholeAxisXNameValue.getText().toString());
        }
        if (StringUtils.isNotBlank(editTextBoreholeRotateXValue.getText())) {
            borehole.setAxisRotateX(Integer.valueOf(editTextBoreholeRotateXValue.getText().toString()));
        }
        if (StringUtils.isNotBlank(editTextBoreholeAxisYNameValue.getText())) {
            borehole.setAxisNameY(editTextBoreholeAxisYNameValue.getText().toString());
        }
        if (StringUtils.isNotBlank(editTextBoreholeRotateYValue.getText())) {
            borehole.setAxisRotateY(Integer.valueOf(editTextBoreholeRotateYValue.getText().toString()));
        }
    }

@Override
    public void onValidationSucceeded() {
        // validation successful
        try {
            BoreholeEntity borehole = getBorehole();

            // update/create by data from form
            writeData(borehole);

            // EDIT updates the existing row and EDIT_CREATE inserts a new one; once afterSave has
            // stored the id, repeated saves take the update path.
            switch (getOpenMode()) {
                case EDIT:
                    boreholesService.save(borehole);
                    break;
                case EDIT_CREATE:
                    boreholesService.create(borehole);
                    break;
            }

            // Clearing the action after it runs makes a later plain Done finish the activity
            // instead of repeating the navigation.
            if (afterSave != null) {
                afterSave.run();
                afterSave = null;
            } else {
                finish();
            }

        } catch (SQLException e) {
            app.toast(e.getMessage());
            Log.e(this.getClass().getName(), e.getMessage());
        }
    }

    @Click
    void buttonTwistingMeasure() {
        final BoreholeItemActivity activity = this;
        afterSave = new Runnable() {
            public void run() {

                // Storing the id makes getOpenMode return EDIT on return, so onResume reloads this
                // row and the next save updates it.
                boreholeId = getBorehole().getId();
                app.setMode(AppMode.MEASUREMENT);
                Intent intent = new Intent(activity, DeviceInteractionActivity_.class);
                intent.putExtra(BOREHOLE_ID, boreholeId);
                intent.putExtra(IS_TWISTING, true);
                startActivity(intent);

            }
        };

        itemDone();
    }
}
