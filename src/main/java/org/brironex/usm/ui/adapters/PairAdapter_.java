/*
 * Concrete subclass built through getInstance_ that only sets the application field. It loads
 * nothing, so one of the setData overloads must be called before use.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;

import org.brironex.usm.UsmApp_;

public final class PairAdapter_
    extends PairAdapter
{

    private Context context_;

    private PairAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static PairAdapter_ getInstance_(Context context) {
        return new PairAdapter_(context);
    }

    private void init_() {
        app = UsmApp_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
