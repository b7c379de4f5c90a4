package com.soldanor.javameclient.midp.logger;

/**
 * A logger whose name carries the number of the instance it logs for.
 */
public class NumberedLogger extends Logger {

    NumberedLogger(String name, int number) {
        super(name + " " + number);
    }
}
