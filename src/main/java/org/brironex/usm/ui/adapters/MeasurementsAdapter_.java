/*
 * Concrete subclass built through getInstance_. It fills the measurements service from the context
 * and loads the list at once, with no borehole filter yet. rebind swaps the context and repeats
 * both steps.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;

import org.brironex.usm.services.MeasurementsService_;

public final class MeasurementsAdapter_ extends MeasurementsAdapter {
    private Context context_;

    private MeasurementsAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static MeasurementsAdapter_ getInstance_(Context context) {
        return new MeasurementsAdapter_(context);
    }

    private void init_() {
        measurementsService = MeasurementsService_.getInstance_(context_);
        update();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
