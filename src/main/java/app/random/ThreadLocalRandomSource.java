/*
 * Returns the calling thread's ThreadLocalRandom, so each thread gets its own generator.
 */
package app.random;

import random.AbstractRandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 以当前线程的 ThreadLocalRandom 作为随机数源。
 */
public final class ThreadLocalRandomSource extends AbstractRandomSource {
   @Override
   public Random getRandom() {
      return ThreadLocalRandom.current();
   }
}
