/*
 * Holds the one UsersService_ instance: getInstance_ builds it on the first call from the
 * application context, runs init_ to set app, both services and context, then returns that same
 * object on every later call, with the view-change notifier swapped out during construction and
 * restored.
 */
package org.brironex.usm.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UsersService_
        extends UsersService {


    private static UsersService_ instance_;


    private Context context_;

    private UsersService_(Context context) {

        context_ = context;
    }

    public static UsersService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);

            // Stores the application context rather than the caller's, so the singleton keeps no
            // reference to the caller.
            instance_ = new org.brironex.usm.services.UsersService_(context.getApplicationContext());
            instance_.init_();

            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {

        app = org.brironex.usm.UsmApp_.getInstance();
        projectsService = org.brironex.usm.services.ProjectsService_.getInstance_(context_);
        boreholesService = org.brironex.usm.services.BoreholesService_.getInstance_(context_);
        context = context_;
    }
}
