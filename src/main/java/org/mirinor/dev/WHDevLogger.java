/*
 * Thin static wrappers over the game's log4j loggers. Info and warn calls are dropped unless the
 * game runs in dev mode, while error calls always log. Overloads take the logger category from an
 * explicit class or from an object's runtime class, or default to WHDevLogger itself.
 */
package org.mirinor.dev;

import com.fs.starfarer.api.Global;

import org.apache.log4j.Logger;

public class WHDevLogger {

    public static void info(String msg) {
        if (Global.getSettings().isDevMode()) {
            Logger log = Global.getLogger(WHDevLogger.class);
            log.info(msg);
        }
    }

    public static void info(Class<?> clazz, String title) {
        if (Global.getSettings().isDevMode()) {
            Logger log = Global.getLogger(clazz);
            log.info(title);
        }
    }

    public static void warn(String msg) {
        if (Global.getSettings().isDevMode()) {
            Logger log = Global.getLogger(WHDevLogger.class);
            log.warn(msg);
        }
    }

    public static void warn(Class<?> clazz, String title) {
        if (Global.getSettings().isDevMode()) {
            Logger log = Global.getLogger(clazz);
            log.warn(title);
        }
    }

    public static void warn(Object obj, String msg) {
        if (Global.getSettings().isDevMode()) {
            // Uses the runtime class of obj, so obj must be non-null whenever dev mode is on.
            Global.getLogger(obj.getClass()).warn(msg);
        }
    }


    // Always logs errors
    public static void error(String msg) {
        Logger log = Global.getLogger(WHDevLogger.class);
        log.error(msg);
    }

    public static void error(String msg, Throwable t) {
        Logger log = Global.getLogger(WHDevLogger.class);
        // Passing the Throwable lets log4j print its stack trace along with the message.
        log.error(msg, t);
    }

    public static void error(Class<?> clazz, String title) {
        Logger log = Global.getLogger(clazz);
        log.error(title);
    }

    public static void error(Class<?> clazz, String title, Throwable t) {
        Logger log = Global.getLogger(clazz);
        log.error(title, t);
    }

}
