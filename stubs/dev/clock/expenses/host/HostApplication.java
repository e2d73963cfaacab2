// Stands in for the device's own setup before the app runs: the AndroidKeyStore provider and the backend address.
package dev.clock.expenses.host;

import android.app.Application;

public final class HostApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AndroidKeyStoreProvider.install();
        try {
            Backend.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
