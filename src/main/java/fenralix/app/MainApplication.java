package fenralix.app;

import android.app.Application;

import androidx.work.Configuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fenralix.app.dravelin.BookTemplate;

/**
 * The app's Application: one instance for the process, reached through getInstance().
 * It also hands WorkManager its configuration, so the worker that LogoActivity queues runs.
 */
public class MainApplication extends Application implements Configuration.Provider {

    private static MainApplication instance;

    /** The dravelin book that DraveLinDesignSelectActivity last loaded for the signed-in account. */
    public BookTemplate kidsData;

    /** The app-wide background scope; restartScope() drops its queued work and opens a new one. */
    private ExecutorService scope = Executors.newSingleThreadExecutor();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public synchronized void restartScope() {
        scope.shutdownNow();
        scope = Executors.newSingleThreadExecutor();
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
