/*
 * Concrete subclass built through getInstance_. It fills both service fields from the context and
 * then loads the list, so a new instance starts unfiltered. rebind swaps the context, recreates
 * the services and reloads.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;

import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.MeasurementsService_;

public final class BoreholesAdapter_
    extends BoreholesAdapter
{

    private Context context_;

    private BoreholesAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static BoreholesAdapter_ getInstance_(Context context) {
        return new BoreholesAdapter_(context);
    }

    private void init_() {
        boreholesService = BoreholesService_.getInstance_(context_);
        measurementsService = MeasurementsService_.getInstance_(context_);
        update();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
