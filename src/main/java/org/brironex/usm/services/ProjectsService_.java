/*
 * Generated singleton holder for ProjectsService: the first getInstance_ call builds one instance
 * on the application context and wires app, usersService, boreholesService and context, and later
 * calls return the same instance. The view-change notifier is cleared during wiring and restored
 * afterwards.
 */
package org.brironex.usm.services;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.brironex.usm.UsmApp_;

public final class ProjectsService_
    extends ProjectsService
{

    private static ProjectsService_ instance_;
    private Context context_;

    private ProjectsService_(Context context) {
        context_ = context;
    }

    public static ProjectsService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProjectsService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = UsmApp_.getInstance();
        usersService = UsersService_.getInstance_(context_);
        boreholesService = BoreholesService_.getInstance_(context_);
        context = context_;
    }

}
