/*
 * Provides a lazily built singleton subclass of DeviceInteractionService that assigns the app and
 * three service fields, then runs init(). The first getInstance_ call builds it from the
 * application context. Later calls return that same object and ignore their context.
 */
package org.brironex.usm.deviceInteraction.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.UsmApp_;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.DeviceInfoService_;
import org.brironex.usm.services.MeasurementsService_;

public final class DeviceInteractionService_
    extends DeviceInteractionService
{

    private static DeviceInteractionService_ instance_;

    private Context context_;

    private DeviceInteractionService_(Context context) {
        context_ = context;
    }

    public static DeviceInteractionService_ getInstance_(Context context) {
        if (instance_ == null) {
            // Swaps the view-change notifier for null while the instance is built, then restores
            // it, so init_ runs with no notifier set.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DeviceInteractionService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = UsmApp_.getInstance();
        deviceInfoService = DeviceInfoService_.getInstance_(context_);
        boreholesService = BoreholesService_.getInstance_(context_);
        measurementsService = MeasurementsService_.getInstance_(context_);
        // Runs last, after all four dependencies are assigned, so init() can use them.
        init();
    }

}
