package com.garrobex.loggerlib;

/**
 * The one Logger shared by the whole process.
 */
public class LoggerSinglton {
    /**
     * Created eagerly when the class loads; the JVM makes that initialisation thread-safe.
     */
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }
}
