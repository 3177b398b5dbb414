package fenralix.app;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

import app.cart.CartStore;
import fenralix.app.worker.SendCartInfoWorker;

@RunWith(AppRunner.class)
public class WorkerJobTest {

    /** The background worker reports each cart line once: it keeps the line's "create" tag, which the next run reads. */
    @Test
    public void cartReportIsKeptPerLine() {
        PaymentJobTest.putPrintInCart(12000, 4);
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        ListenableWorker.Result result = new SendCartInfoWorker(RuntimeEnvironment.getApplication(), params).doWork();
        assertEquals(ListenableWorker.Result.success(), result);

        CartStore store = new CartStore(RuntimeEnvironment.getApplication()).open();
        assertEquals("create", store.loadItems().get(0).tagText);
        store.close();
    }

    /** On a Wi-Fi-only tablet (the device has no mobile network) the worker reports the cart line all the same. */
    @Test
    public void cartReportOnAWifiOnlyTablet() {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class))
                .setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        PaymentJobTest.putPrintInCart(12000, 4);
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new SendCartInfoWorker(RuntimeEnvironment.getApplication(), params).doWork());
    }
}
