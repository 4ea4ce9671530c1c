/*
 * Extends UserItemActivity with an injected side menu adapter and users service, view binding and
 * the userLogin extra. init_ reads userLogin from the launching intent before the superclass
 * onCreate runs. Setting activity_user_item afterwards binds the drawer and toolbar, the
 * current-password row and divider, and the login, name, password and confirmation fields, then
 * calls afterViews. itemDone and itemDelete selections go to their handlers, and the nested
 * builder launches this activity.
 */
package org.brironex.usm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public final class UserItemActivity_
    extends UserItemActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Key for the user's login. The value must be a String, or the cast in injectExtras_ throws
     * ClassCastException.
     */
    public static final String USER_LOGIN_EXTRA = "userLogin";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_user_item);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.sideMenuAdapter = SideMenuAdapter_.getInstance_(this);
        this.usersService = UsersService_.getInstance_(this);
        // userLogin is filled here, before super.onCreate, so it is available throughout the
        // superclass onCreate.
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
        if (extras_ != null) {
            // Without the key, or without any extras bundle, userLogin is left unchanged.
            if (extras_.containsKey(USER_LOGIN_EXTRA)) {
                this.userLogin = (String) extras_.getSerializable(USER_LOGIN_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replaced intent refreshes userLogin at once. Nothing else runs again here, so anything
        // already derived from the old login stays as it was.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.drawerLayout = hasViews.internalFindViewById(R.id.drawer_layout);
        this.drawerList = hasViews.internalFindViewById(R.id.drawer_list);
        this.textViewCurrentUser = hasViews.internalFindViewById(R.id.textViewCurrentUser);
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar_actionbar);
        // The current-password row, divider and field are bound like the rest; each is null if the
        // layout lacks it.
        this.layoutCurrentPassword = hasViews.internalFindViewById(R.id.layoutCurrentPassword);
        this.dividerCurrentPassword = hasViews.internalFindViewById(R.id.dividerCurrentPassword);
        this.editTextCurrentPassword = hasViews.internalFindViewById(R.id.editTextCurrentPassword);
        this.editTextLogin = hasViews.internalFindViewById(R.id.editTextLogin);
        this.editTextName = hasViews.internalFindViewById(R.id.editTextName);
        this.editTextPassword = hasViews.internalFindViewById(R.id.editTextPassword);
        this.editTextPasswordConfirm = hasViews.internalFindViewById(R.id.editTextPasswordConfirm);
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is consulted first; this class inflates no menu itself, and it only
        // matches itemDone and itemDelete by id.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.itemDone) {
            itemDone();
            return true;
        }
        if (itemId_ == R.id.itemDelete) {
            itemDelete();
            return true;
        }
        return false;
    }

    public static UserItemActivity_.IntentBuilder_ intent(Context context) {
        return new UserItemActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<UserItemActivity_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, UserItemActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // From an Activity, the launch carries requestCode so a result can come back; from any
            // other context it is a plain start.
            if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }
    }
}
