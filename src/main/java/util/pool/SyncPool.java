package util.pool;

import androidx.core.util.Pools;

/**
 * A {@link Pools.SimplePool} whose calls are guarded by a private lock.
 */
public class SyncPool extends Pools.SimplePool {

    /**
     * One lock serializes every release and acquire call, so concurrent callers never interleave.
     */
    private final Object lock = new Object();

    public SyncPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(Object instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
