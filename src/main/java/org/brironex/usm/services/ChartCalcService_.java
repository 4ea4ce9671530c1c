/*
 * Wires the chart service: each getInstance_ call makes a new instance with app taken from the
 * application singleton, and rebind swaps the context and injects it again.
 */
package org.brironex.usm.services;

import android.content.Context;

import org.brironex.usm.UsmApp_;

public final class ChartCalcService_
    extends ChartCalcService
{

    private Context context_;

    private ChartCalcService_(Context context) {
        context_ = context;
        init_();
    }

    public static ChartCalcService_ getInstance_(Context context) {
        return new ChartCalcService_(context);
    }

    private void init_() {
        app = UsmApp_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
