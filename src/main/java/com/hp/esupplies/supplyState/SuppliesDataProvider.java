package com.hp.esupplies.supplyState;

import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base class for loaders that fetch supplies state off the main thread and report the result on
 * the main thread.
 */
public abstract class SuppliesDataProvider {

    public interface ISuppliesDataConsumer {

        public void dataProviderDidFinishLoadSuppliesState(SuppliesDataProvider aProvider,
                SuppliesState aState, Exception anError);
    }

    private ISuppliesDataConsumer fDataConsumer = null;

    private final InetAddress[] fAddresses;

    /**
     * Bound to the main looper, so consumer callbacks run on the UI thread whichever thread
     * creates the provider.
     */
    private final Handler fHandler = new Handler(Looper.getMainLooper());

    /**
     * All providers share this pool, so at most two loads run at once and the rest wait in the
     * queue.
     */
    private static Executor sExecutor = Executors.newFixedThreadPool(2);

    public SuppliesDataProvider(final InetAddress[] anAddresses) {
        fAddresses = anAddresses;
    }

    public final ISuppliesDataConsumer getDataConsumer() {
        return fDataConsumer;
    }

    /**
     * The consumer is read when the posted callback runs. Replacing or clearing it before then
     * changes who gets the result, or drops it.
     */
    public final void setDataConsumer(final ISuppliesDataConsumer aConsumer) {
        fDataConsumer = aConsumer;
    }

    /**
     * The method should be overridden by concrete implementations. The method is called on
     * a worker thread of the shared executor.
     */
    protected abstract void loadSuppliesData();

    /** Starts asynch. loading of the supplies data on a worker thread. */
    public void startLoadingSuppliesData() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadSuppliesData();
                }
                catch (Exception e) {
                    // A failed load is still reported, with a null state, so the consumer always
                    // hears back.
                    notyfyLoadingCompleted(null, e);
                }
                catch (Throwable t) {
                    // Errors and other non-Exception throwables are wrapped to fit the Exception
                    // parameter. Only their message is kept.
                    notyfyLoadingCompleted(null, new RuntimeException(t.getMessage()));
                }
            }
        });
    }

    protected InetAddress[] getAddresses() {
        return fAddresses;
    }

    /**
     * Called by concrete implementations to send back the loading info. The consumer is
     * notified on the main thread.
     */
    protected final void notyfyLoadingCompleted(final SuppliesState aState, final Exception anError) {
        // Each call posts exactly one callback, so implementations should call this once per load.
        fHandler.post(new Runnable() {

            @Override
            public void run() {
                final ISuppliesDataConsumer theConsumer = getDataConsumer();
                if (theConsumer != null) {
                    theConsumer.dataProviderDidFinishLoadSuppliesState(SuppliesDataProvider.this,
                            aState, anError);
                }
            }
        });
    }

}
