/*
 * Wraps the java.util.logging logger of the same name and maps four levels onto it. Each message
 * goes through logp with the logger's name as the source class. Each getLogger call builds a new
 * wrapper, but java.util.logging hands back the one logger registered for a name, so wrappers with
 * the same name share level and handlers.
 */
package com.fenvolio.dm.util.logging;

import java.util.logging.Level;

/**
 * The client's logger. It hands every call on to java.util.logging: debug is FINE, info is INFO,
 * warn is WARNING and error is SEVERE.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    private Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /**
     * Debug maps to FINE, which is below the INFO level that java.util.logging uses by default, so
     * callers can check this before building costly messages.
     */
    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.FINE, message, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void info(String message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    /**
     * logp takes the source class as given, so no caller is looked up from the stack. The method
     * name is left null, and a null throwable logs the message alone.
     */
    private void log(Level level, String message, Throwable t) {
        delegate.logp(level, delegate.getName(), null, message, t);
    }
}
