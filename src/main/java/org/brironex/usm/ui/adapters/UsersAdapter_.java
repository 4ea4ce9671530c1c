/*
 * Factory subclass that wires UsersAdapter's dependencies: init_ sets the context and a
 * UsersService built from that same context, then calls update so the users are loaded as soon as
 * the adapter exists. rebind repeats all of this with a new context, reloading the list.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;

import org.brironex.usm.services.UsersService_;

public final class UsersAdapter_
    extends UsersAdapter
{

    private Context context_;

    private UsersAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static UsersAdapter_ getInstance_(Context context) {
        return new UsersAdapter_(context);
    }

    private void init_() {
        userService = UsersService_.getInstance_(context_);
        context = context_;
        update();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
