/*
 * Defines an abstract int random source whose shared DEFAULT instance forwards every call to one
 * delegate, an app.random.ThreadLocalRandomSource built in the static initializer.
 */
package random;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RandomSource {
    public static final class DefaultRandom extends RandomSource implements Serializable {
        @Override
        public int nextInt() {
            return RandomSource.getDelegate().nextInt();
        }

        @Override
        public int nextIntBounded(int i) {
            return RandomSource.getDelegate().nextIntBounded(i);
        }

        private DefaultRandom() {
        }

        /**
         * The marker parameter is unused; it only gives outside code a way to reach the private
         * constructor, and the static block passes null.
         */
        public DefaultRandom(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public static final DefaultRandom DEFAULT;
    private static final RandomSource delegate;

    public static final RandomSource getDelegate() {
        return RandomSource.delegate;
    }

    public abstract int nextInt();

    public abstract int nextIntBounded(int bound);

    static  {
        // DEFAULT is created before delegate is set, which works because its methods read the
        // delegate only when called, after initialization ends.
        DEFAULT = new DefaultRandom(null);
        delegate = new app.random.ThreadLocalRandomSource();
    }
}
