/*
 * Prepares DeviceInteractionActivity. It fills the user and borehole service fields, reads a
 * twisting flag and a borehole id from the Intent, and binds the log views, the title and the
 * embedded DialogFragment. It also keeps a handle to the show-log menu item and routes the three
 * log menu items. onCreate sets the order: fields and extras first, then the superclass's
 * onCreate, then the layout, whose notification leads to onViewChanged and then to afterViews.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.R;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.UsersService_;
import org.brironex.usm.ui.adapters.SideMenuAdapter_;
import org.brironex.usm.ui.dialog.DialogFragment;

public final class DeviceInteractionActivity_
    extends DeviceInteractionActivity
    implements HasViews, OnViewChangedListener
{
    /**
     * Extras key for the twisting flag; the value must be a Boolean, or the cast in injectExtras_
     * throws ClassCastException.
     */
    public static final String IS_TWISTING_EXTRA = "isTwisting";
    public static final String BOREHOLE_ID_EXTRA = "boreholeId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so init_ registers on it; the previous notifier
        // is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout here is what lets onViewChanged find the log views and the declared
        // fragment.
        setContentView(R.layout.activity_device_interaction);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.sideMenuAdapter = SideMenuAdapter_.getInstance_(this);
        this.usersService = UsersService_.getInstance_(this);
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
        return ((T) findViewById(id));
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // The flag and the id are read independently. A missing key leaves that field as it
            // was, and with no extras both stay unchanged.
            if (extras_.containsKey(IS_TWISTING_EXTRA)) {
                this.isTwisting = (Boolean) extras_.getSerializable(IS_TWISTING_EXTRA);
            }
            if (extras_.containsKey(BOREHOLE_ID_EXTRA)) {
                this.boreholeId = (Long) extras_.getSerializable(BOREHOLE_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads both extras when a new Intent is set; views are not rebound.
        injectExtras_();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.device_interaction, menu);
        // Keeps the show-log item for later use; this is the only place it is set, so it is
        // available only after the menu has been created.
        itemShowLog = menu.findItem(R.id.itemShowLog);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.drawerLayout = hasViews.internalFindViewById(R.id.drawer_layout);
        this.drawerList = hasViews.internalFindViewById(R.id.drawer_list);
        this.textViewCurrentUser = hasViews.internalFindViewById(R.id.textViewCurrentUser);
        this.toolbar = hasViews.internalFindViewById(R.id.toolbar_actionbar);
        this.textViewLog = hasViews.internalFindViewById(R.id.textViewLog);
        this.textViewTitle = hasViews.internalFindViewById(R.id.textViewTitle);
        this.scrollerLog = hasViews.internalFindViewById(R.id.scrollerLog);
        this.dividerLog = hasViews.internalFindViewById(R.id.dividerLog);
        // Looks up the fragment declared in the layout. This works only after setContentView has
        // inflated it, and findFragmentById returns null if the layout has no such fragment.
        this.dialogFragment = ((DialogFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentDialog));
        // Runs after all view fields and the fragment reference are set.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is asked first; the clear, save and show log items each return true once
        // handled, and any other id returns false.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.itemClearLog) {
            itemClearLog();
            return true;
        }
        if (itemId_ == R.id.itemSaveLog) {
            itemSaveLog();
            return true;
        }
        if (itemId_ == R.id.itemShowLog) {
            itemShowLog();
            return true;
        }
        return false;
    }
}
