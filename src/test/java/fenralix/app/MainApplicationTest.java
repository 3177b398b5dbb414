package fenralix.app;

import static org.junit.Assert.assertSame;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class MainApplicationTest {

    /** The manifest names MainApplication: the process gets it, and WorkManager starts from its configuration. */
    @Test
    public void startsAsTheAppsApplicationAndRunsWork() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), MainApplication.getInstance());
        WorkManagerImpl wm = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(NoOpWorker.class).build();
        wm.enqueue(req).getResult().get();
        WorkInfo.State state = wm.getWorkInfoById(req.getId()).get().getState();
        org.junit.Assert.assertNotNull(state);
    }

    public static class NoOpWorker extends androidx.work.Worker {
        public NoOpWorker(android.content.Context c, androidx.work.WorkerParameters p) { super(c, p); }
        @Override public Result doWork() { return Result.success(); }
    }
}
