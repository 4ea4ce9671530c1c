/*
 * Prepares BoreholesActivity: it fills the service fields and the BoreholesAdapter_ field for the
 * list, reads the project id from the Intent, binds the drawer, toolbar and list views, and routes
 * the create and settings items to their handlers. Unlike the screens that only read extras,
 * reading the extras here also calls afterExtras. On first start that call happens inside init_,
 * before the superclass's onCreate and before any view is bound.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.R;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.ProjectsService_;
import org.brironex.usm.services.UsersService_;
import org.brironex.usm.ui.adapters.BoreholesAdapter_;
import org.brironex.usm.ui.adapters.SideMenuAdapter_;

public final class BoreholesActivity_
    extends BoreholesActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Extras key for the project id; the value must be a Long, otherwise the cast below throws
     * ClassCastException.
     */
    public static final String PROJECT_ID_EXTRA = "projectId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier for the registration in init_, and restores the
        // earlier one after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, which binds the list and then calls
        // afterViews.
        setContentView(R.layout.activity_boreholes);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.sideMenuAdapter = SideMenuAdapter_.getInstance_(this);
        this.usersService = UsersService_.getInstance_(this);
        this.adapter = BoreholesAdapter_.getInstance_(this);
        this.projectsService = ProjectsService_.getInstance_(this);
        this.boreholesService = BoreholesService_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a view of the wrong type throws ClassCastException where it is assigned,
        // and an unknown id gives null.
        return ((T) findViewById(id));
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(PROJECT_ID_EXTRA)) {
                this.projectId = (Long) extras_.getSerializable(PROJECT_ID_EXTRA);
            }
            // Runs whenever the Intent has extras, even if the project id key is missing, and runs
            // again on each setIntent that carries extras. On the first call the views are still
            // null.
            afterExtras();
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the project id and, if there are extras, runs afterExtras again.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.drawerLayout = hasViews.internalFindViewById(R.id.drawer_layout);
        this.drawerList = hasViews.internalFindViewById(R.id.drawer_list);
        this.textViewCurrentUser = hasViews.internalFindViewById(R.id.textViewCurrentUser);
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar_actionbar);
        this.listView = hasViews.internalFindViewById(R.id.listView);
        // Called once the list view and the drawer views are bound.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.itemCreate) {
            // The handler's boolean becomes the result, so a false from it lets the item pass on.
            return itemCreate();
        }
        if (itemId_ == R.id.itemSettings) {
            return itemSettings();
        }
        return false;
    }
}
