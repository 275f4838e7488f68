package util.pool;

import I.f_2;

/**
 * A {@link f_2} whose calls are guarded by a private lock.
 */
public class SyncPool extends f_2 {

    /**
     * One lock serializes every a and b call, so concurrent callers never interleave.
     */
    private final Object lock = new Object();

    public SyncPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean a(Object instance) {
        synchronized (lock) {
            return super.a(instance);
        }
    }

    @Override
    public Object b() {
        synchronized (lock) {
            return super.b();
        }
    }
}
