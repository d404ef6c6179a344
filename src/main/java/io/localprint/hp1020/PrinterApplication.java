/*
 * Loads the Gutenprint catalog from the app's assets when the application process starts.
 */
package io.localprint.hp1020;

import android.app.Application;

public final class PrinterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GutenprintCatalog.load(getAssets());
    }
}
