/*
 * Extends LoginActivity with AndroidAnnotations wiring. onCreate fills the side menu adapter,
 * users service and users adapter fields, then sets the activity_login layout. Setting that layout
 * fires a view-change notification, which binds the drawer, toolbar, password field and login
 * spinner, hooks the login button to buttonLogin and finally calls afterViews. The options menu
 * comes from R.menu.login, and a selection reaches itemCreate or itemExit only after the
 * superclass declines it. A static intent() helper returns a builder that starts this activity.
 */
package org.brironex.usm.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.R;
import org.brironex.usm.services.UsersService_;
import org.brironex.usm.ui.adapters.SideMenuAdapter_;
import org.brironex.usm.ui.adapters.UsersAdapter_;

public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Notifier owned by this instance; setContentView fires it, so every listener registered
     * during init_ receives this activity's views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier the current one, so the registration in init_ lands here, along with
        // any made while the getInstance_ calls build their beans; the previous notifier is
        // restored right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the view fields are still null while the
        // superclass onCreate runs; setting it is what triggers onViewChanged.
        setContentView(R.layout.activity_login);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.sideMenuAdapter = SideMenuAdapter_.getInstance_(this);
        this.usersService = UsersService_.getInstance_(this);
        this.usersAdapter = UsersAdapter_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller assigns to; a wrong type shows up as
        // ClassCastException at the assignment, and an id missing from the layout yields null.
        return ((T) findViewById(id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.login, menu);
        // Stored in the itemCreate field; it is null if R.menu.login has no item with that id.
        itemCreate = menu.findItem(R.id.itemCreate);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.drawerLayout = hasViews.internalFindViewById(R.id.drawer_layout);
        this.drawerList = hasViews.internalFindViewById(R.id.drawer_list);
        this.textViewCurrentUser = hasViews.internalFindViewById(R.id.textViewCurrentUser);
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar_actionbar);
        this.editTextPassword = hasViews.internalFindViewById(R.id.editTextPassword);
        this.spinnerLogin = hasViews.internalFindViewById(R.id.spinnerLogin);
        View view_buttonLogin = hasViews.internalFindViewById(R.id.buttonLogin);
        // The listener is attached only when the layout contains buttonLogin, so a missing button
        // is skipped instead of causing a NullPointerException.
        if (view_buttonLogin != null) {
            view_buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginActivity_.this.buttonLogin();
                }
            });
        }
        // afterViews runs last, after every field above is assigned; any of those fields may still
        // be null if its id is absent from the layout.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item; only items it leaves unhandled reach
        // the id checks below.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.itemCreate) {
            // Returns itemCreate's own boolean, so that method decides whether the event counts as
            // consumed.
            return itemCreate();
        }
        if (itemId_ == R.id.itemExit) {
            itemExit();
            return true;
        }
        return false;
    }

    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context, the request code is honoured through ActivityCompat and
            // the result returns to that activity. Any other context can only start the activity
            // plainly, so requestCode is dropped.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
