/*
 * Holds the one SyncService_ instance and fills in its dependencies: getInstance_ builds it on the
 * first call from the application context, runs init_ to set app, both services and context, then
 * returns that same object on every later call, with the view-change notifier swapped out during
 * construction and restored.
 */
package org.brironex.usm.services;

import android.content.Context;

public final class SyncService_
    extends SyncService
{

    private static SyncService_ instance_;
    private Context context_;

    private SyncService_(Context context) {
        context_ = context;
    }

    public static SyncService_ getInstance_(Context context) {
        if (instance_ == null) {
            org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context rather than the caller's, so the singleton keeps no
            // reference to the caller.
            instance_ = new SyncService_(context.getApplicationContext());
            instance_.init_();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = org.brironex.usm.UsmApp_.getInstance();
        measurementsService = org.brironex.usm.services.MeasurementsService_.getInstance_(context_);
        fileExportService = org.brironex.usm.services.FileExportService_.getInstance_(context_);
        context = context_;
    }

}
