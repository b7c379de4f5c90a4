package com.soldanor.javameclient.midp.logger;

/**
 * A named logger that writes its messages to the standard error stream.
 */
public class Logger {

    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public static NumberedLogger getNumberedLogger(String name, int number) {
        return new NumberedLogger(name, number);
    }

    /**
     * @param message the text to log, written after the logger's name
     */
    public void log(String message) {
        System.err.println(name + ": " + message);
    }
}
