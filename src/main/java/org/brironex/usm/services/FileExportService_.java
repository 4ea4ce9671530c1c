/*
 * Generated subclass that builds a new FileExportService on each getInstance_ call and fills its
 * app field from the application singleton; rebind swaps the context and repeats that wiring.
 */
package org.brironex.usm.services;

import android.content.Context;

import org.brironex.usm.UsmApp_;

public final class FileExportService_
    extends FileExportService
{

    private Context context_;

    private FileExportService_(Context context) {
        context_ = context;
        init_();
    }

    public static FileExportService_ getInstance_(Context context) {
        return new FileExportService_(context);
    }

    private void init_() {
        app = UsmApp_.getInstance();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
