/*
 * Singleton subclass that fills in BoreholesService's injected fields. The first call to
 * getInstance_ builds the instance, and init_ sets app, both services and the context. Later calls
 * return the cached instance.
 */
package org.brironex.usm.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.UsmApp_;

public final class BoreholesService_
    extends BoreholesService
{

    private Context context_;
    private static BoreholesService_ instance_;

    private BoreholesService_(Context context) {
        context_ = context;
    }

    public static BoreholesService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept rather than the caller's, because the cached
            // instance outlives any single caller.
            instance_ = new BoreholesService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = UsmApp_.getInstance();
        usersService = UsersService_.getInstance_(context_);
        measurementsService = MeasurementsService_.getInstance_(context_);
        context = context_;
    }

}
