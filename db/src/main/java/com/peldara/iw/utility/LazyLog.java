/*
 * Five level wrappers funnel into one private log call that picks a java.util.logging logger per
 * source.
 */
package com.peldara.iw.utility;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging over java.util.logging. The source object, or its class, names the logger.
 */
public class LazyLog {

    /**
     * A String source is used as the logger name itself, any other object gives its class name,
     * and null gives LazyLog. The same name is passed as the source class, with no source method.
     */
    private static void log(Level level, Object source, String msg) {
        String name = source == null ? "LazyLog"
                : source instanceof String ? (String) source : source.getClass().getName();
        Logger.getLogger(name).logp(level, name, null, msg);
    }

    /**
     * FINEST and FINE sit below java.util.logging's default INFO threshold, so trace and debug
     * output appears only when the logging configuration lowers it.
     */
    public static void trace(Object source, String msg) {
        log(Level.FINEST, source, msg);
    }

    public static void debug(Object source, String msg) {
        log(Level.FINE, source, msg);
    }

    public static void config(Object source, String msg) {
        log(Level.CONFIG, source, msg);
    }

    public static void info(Object source, String msg) {
        log(Level.INFO, source, msg);
    }

    public static void warning(Object source, String msg) {
        log(Level.WARNING, source, msg);
    }
}
