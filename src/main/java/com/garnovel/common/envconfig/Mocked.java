package com.garnovel.common.envconfig;

/**
 * 线程内的mock标记
 *
 */
public class Mocked {
    /**
     * This is a per-thread flag. Pooled threads keep their value until clear is called.
     */
    static ThreadLocal<Boolean> mocked = new ThreadLocal<>();

    /**
     * set mocked
     *
     * @param val mocked flag of the current thread
     */
    public static void set(boolean val) {
        mocked.set(val);
    }

    /**
     * clear mocked
     */
    public static void clear() {
        mocked.remove();
    }

    /**
     * get mocked value
     *
     * @return default is false
     */
    public static boolean get() {
        Boolean val = mocked.get();
        // A thread that never called set reads null here. That is reported as false, so unboxing
        // never throws.
        if (val == null)
            return false;
        return val;
    }
}
