/*
 * Concrete subclass built through getInstance_. It fills the projects service from the context and
 * loads every project at once. rebind swaps the context and repeats both steps.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;

import org.brironex.usm.services.ProjectsService_;

public final class ProjectsAdapter_
    extends ProjectsAdapter
{

    private Context context_;

    private ProjectsAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static ProjectsAdapter_ getInstance_(Context context) {
        return new ProjectsAdapter_(context);
    }

    private void init_() {
        projectsService = ProjectsService_.getInstance_(context_);
        update();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
