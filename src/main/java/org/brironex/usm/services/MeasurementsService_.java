/*
 * Generated singleton holder for MeasurementsService: the first getInstance_ call builds one
 * instance on the application context and wires app, usersService and context, and later calls
 * return that instance. The view-change notifier is set to null during wiring and restored
 * afterwards.
 */
package org.brironex.usm.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.UsmApp_;

public final class MeasurementsService_
    extends MeasurementsService
{

    private static MeasurementsService_ instance_;
    private Context context_;

    private MeasurementsService_(Context context) {
        context_ = context;
    }

    public static MeasurementsService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MeasurementsService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = UsmApp_.getInstance();
        usersService = UsersService_.getInstance_(context_);
        context = context_;
    }

}
