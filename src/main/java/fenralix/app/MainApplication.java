/*
 * Process-wide Application that records itself in a static field during onCreate and gives
 * WorkManager a default configuration.
 */
package fenralix.app;

import android.app.Application;

import androidx.work.Configuration;

import fenralix.app.dravelin.BookTemplate;

/**
 * The app's Application: one instance for the process, reached through getInstance().
 * It also hands WorkManager its configuration, so the worker that LogoActivity queues runs.
 */
public class MainApplication extends Application implements Configuration.Provider {

    private static MainApplication instance;

    /** The dravelin book that DraveLinDesignSelectActivity last loaded for the signed-in account. */
    public BookTemplate kidsData;

    /**
     * Returns null until onCreate has run.
     */
    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** Called by the gallery after it reloads the photo cache; the app runs no background work of its own to restart. */
    public void restartScope() {
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // A builder with nothing set yields WorkManager's default configuration.
        return new Configuration.Builder().build();
    }
}
