/*
 * Extends BoreholeItemActivity with the setup its fields and handlers depend on. It fills the
 * service and adapter fields, reads the project and borehole ids from the launching Intent, binds
 * the views once the layout is set, and routes button clicks, depth edits and menu items to the
 * superclass's methods. onCreate fixes the order: init_ runs first, then the superclass's
 * onCreate, then setContentView. The notification from setContentView reaches onViewChanged, which
 * binds everything and finally calls afterViews, so afterViews sees every field, view and extra
 * already set.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.R;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.ProjectsService_;
import org.brironex.usm.services.UsersService_;
import org.brironex.usm.ui.adapters.PairAdapter_;
import org.brironex.usm.ui.adapters.SideMenuAdapter_;

public final class BoreholeItemActivity_
    extends BoreholeItemActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Extras key for the project id; the value must be a Long stored as a Serializable, otherwise
     * the cast in injectExtras_ throws ClassCastException.
     */
    public static final String PROJECT_ID_EXTRA = "projectId";
    public static final String BOREHOLE_ID_EXTRA = "boreholeId";
    /**
     * This activity's own notifier. setContentView fires it, and that is the only path by which
     * onViewChanged gets called here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier the current one, so the static registration in init_
        // lands on it and not on another screen's notifier; the previous notifier is put back as
        // soon as super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so the services, adapters and ids are already in place while the
        // superclass's onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes last: inflating the layout and then notifying triggers onViewChanged, which binds
        // the views and calls afterViews.
        setContentView(R.layout.activity_borehole_item);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.sideMenuAdapter = SideMenuAdapter_.getInstance_(this);
        this.usersService = UsersService_.getInstance_(this);
        this.projectsService = ProjectsService_.getInstance_(this);
        this.boreholesService = BoreholesService_.getInstance_(this);
        this.spinnerLowerLimitAdapter = PairAdapter_.getInstance_(this);
        this.spinnerUpperLimitAdapter = PairAdapter_.getInstance_(this);
        this.spinnerStepAdapter = PairAdapter_.getInstance_(this);
        // Reading the extras is the last setup step, so projectId and boreholeId are known before
        // super.onCreate.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires onViewChanged on every call, so setting a layout again rebinds all view fields,
        // adds listeners again and reruns afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if the view's type differs from the target field's type, a
        // ClassCastException is thrown where the result is assigned; an id that is not in the
        // layout yields null.
        return ((T) findViewById(id));
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, or with a key absent, projectId and boreholeId keep whatever value they
        // already held.
        if (extras_ != null) {
            if (extras_.containsKey(PROJECT_ID_EXTRA)) {
                this.projectId = (Long) extras_.getSerializable(PROJECT_ID_EXTRA);
            }
            if (extras_.containsKey(BOREHOLE_ID_EXTRA)) {
                this.boreholeId = (Long) extras_.getSerializable(BOREHOLE_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so the ids follow the new Intent; views are not rebound and
        // afterViews is not called again.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.drawerLayout = hasViews.internalFindViewById(R.id.drawer_layout);
        this.drawerList = hasViews.internalFindViewById(R.id.drawer_list);
        this.textViewCurrentUser = hasViews.internalFindViewById(R.id.textViewCurrentUser);
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar_actionbar);
        this.editTextBoreholeNameValue = hasViews.internalFindViewById(R.id.editTextBoreholeNameValue);
        this.editTextBoreholeAxisXNameValue = hasViews.internalFindViewById(R.id.editTextBoreholeAxisXNameValue);
        this.editTextBoreholeAxisYNameValue = hasViews.internalFindViewById(R.id.editTextBoreholeAxisYNameValue);
        this.spinnerUpperLimitValue = hasViews.internalFindViewById(R.id.spinnerUpperLimitValue);
        this.spinnerLowerLimitValue = hasViews.internalFindViewById(R.id.spinnerLowerLimitValue);
        this.editTextBoreholeRotateXValue = hasViews.internalFindViewById(R.id.editTextBoreholeRotateXValue);
        this.editTextBoreholeRotateYValue = hasViews.internalFindViewById(R.id.editTextBoreholeRotateYValue);
        this.editTextDepthValue = hasViews.internalFindViewById(R.id.editTextDepthValue);
        this.spinnerStepValue = hasViews.internalFindViewById(R.id.spinnerStepValue);
        this.editTextBoreholeDescription = hasViews.internalFindViewById(R.id.editTextBoreholeDescription);
        this.buttonTwistingMeasure = hasViews.internalFindViewById(R.id.buttonTwistingMeasure);
        // The click listener is attached only when the layout contains this button, so a layout
        // without it is skipped instead of crashing.
        View view_buttonTwistingMeasure = hasViews.internalFindViewById(R.id.buttonTwistingMeasure);
        if (view_buttonTwistingMeasure != null) {
            view_buttonTwistingMeasure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BoreholeItemActivity_.this.buttonTwistingMeasure();
                }
            });
        }
        final TextView view_editTextDepthValue = hasViews.internalFindViewById(R.id.editTextDepthValue);
        if (view_editTextDepthValue != null) {
            // Only afterTextChanged forwards, and it passes the captured depth view rather than
            // the Editable. It fires after each change to the text, including text set from code.
            view_editTextDepthValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    BoreholeItemActivity_.this.onDepthChange(view_editTextDepthValue);
                }
            });
        }
        // Called only after every view field and both listeners are in place.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first say; only items it leaves unhandled reach the ids below,
        // and any other id returns false so dispatch can continue.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.itemMeasurements) {
            itemMeasurements();
            return true;
        }
        if (itemId_ == R.id.itemDone) {
            itemDone();
            return true;
        }
        return false;
    }
}
