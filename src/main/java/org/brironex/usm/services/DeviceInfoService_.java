/*
 * Lazily creates one shared service bound to the application context. The view notifier is cleared
 * during construction and restored afterwards, and init_ injects the app and context fields.
 */
package org.brironex.usm.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.UsmApp_;

public final class DeviceInfoService_
    extends DeviceInfoService
{

    private static DeviceInfoService_ instance_;
    private Context context_;

    private DeviceInfoService_(Context context) {
        context_ = context;
    }

    public static DeviceInfoService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The instance holds the application context rather than the caller's, so the
            // singleton never keeps an activity.
            instance_ = new DeviceInfoService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = UsmApp_.getInstance();
        context = context_;
    }

}
