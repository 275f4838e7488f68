package random;

import e2.l_2;

import java.util.Random;

public final class ThreadLocalRandomSource extends AbstractRandomSource {
    private final RandomHolder randomHolder;

    public ThreadLocalRandomSource() {
        super();
        this.randomHolder = new RandomHolder();
    }

    @Override  // random.AbstractRandomSource
    public Random getRandom() {
        // The holder's value is cast to Random. Any other type fails with a ClassCastException.
        Object value = this.randomHolder.get();
        l_2.d(value, "get(...)");
        return (Random)value;
    }
}
