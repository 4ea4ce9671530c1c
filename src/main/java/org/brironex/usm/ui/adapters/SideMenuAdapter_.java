/*
 * Subclass that creates SideMenuAdapter instances through a static factory and keeps the given
 * context; init_ has nothing to set up, so rebind only swaps the stored context.
 */
package org.brironex.usm.ui.adapters;

import android.content.Context;

public final class SideMenuAdapter_
    extends SideMenuAdapter
{

    private Context context_;

    private SideMenuAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static SideMenuAdapter_ getInstance_(Context context) {
        return new SideMenuAdapter_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
