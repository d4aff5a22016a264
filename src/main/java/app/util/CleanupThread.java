package app.util;

import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Worker thread run by signals: each semaphore permit runs shouldContinue once. The thread ends once
 * lastError holds a throwable; it polls every second so it notices that without a signal.
 */
public abstract class CleanupThread extends Thread {

    public final Semaphore semaphore = new Semaphore(0);
    // 0: not started, 1: started, 2: ended
    public final AtomicInteger state = new AtomicInteger();
    private final AtomicReference<Throwable> lastError;

    public CleanupThread(Integer processor, AtomicReference<Throwable> lastError, String tag) {
        super(tag);
        this.lastError = lastError;
        setDaemon(true);
    }

    public abstract boolean shouldContinue();

    public final void startIfIdle() {
        if (state.compareAndSet(0, 1)) {
            start();
        }
    }

    @Override
    public final void run() {
        while (lastError.get() == null) {
            try {
                if (semaphore.tryAcquire(1, TimeUnit.SECONDS) && lastError.get() == null) {
                    shouldContinue();
                }
            } catch (Throwable ex) {
                Log.w(getName(), "signal failed", ex);
            }
        }
        state.set(2);
    }
}
