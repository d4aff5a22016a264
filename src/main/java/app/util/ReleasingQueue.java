/*
 * WorkQueue whose enqueue hook releases one permit on the semaphore of the CleanupThread held in
 * current, and does nothing while current is null.
 */
package app.util;

import java.util.concurrent.atomic.AtomicReference;

public final class ReleasingQueue extends WorkQueue {

    public AtomicReference<CleanupThread> current = new AtomicReference(null);

    public ReleasingQueue(String name) {
        super(name);
    }

    @Override
    public final void onEnqueued() {
        CleanupThread daemon = this.current.get();

        if (daemon != null) {
            daemon.semaphore.release();
        }
    }
}
