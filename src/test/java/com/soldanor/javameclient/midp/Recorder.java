/*
 * Implements both the connection and the table listener interfaces. Each callback becomes one text
 * line, appended under the object's lock, and any thread waiting in await() is woken. Tests either
 * wait for a given line or filter the lines by prefix. Output is a PrintStream that keeps
 * everything printed in memory, so tests can search or count text in a stub's log.
 */
package com.soldanor.javameclient.midp;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Records what a client reports, as lines such as "status STREAM.HTTP" or "update item1 bid=3 ask(unchanged)".
 */
class Recorder implements ConnectionListener, ExtendedTableListener {

    /**
     * Lines in arrival order. Tests read the list directly, and add() is the only method here that
     * writes to it.
     */
    final List<String> events = new ArrayList<>();
    /**
     * The field names whose values onUpdate writes, in this order.
     */
    private final String[] fields;
    /**
     * Milliseconds that onUpdate sleeps on the calling thread after recording a line. It is
     * volatile because tests change it while callbacks are running.
     */
    volatile long updateDelay = 0;

    Recorder(String... fields) {
        this.fields = fields;
    }

    synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    synchronized List<String> events(String prefix) {
        List<String> res = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith(prefix)) {
                res.add(e);
            }
        }
        return res;
    }

    /** Waits up to 10 seconds for the events to hold one that the test accepts. */
    synchronized String await(Predicate<String> test) throws InterruptedException {
        // wait(100) releases the lock so callbacks can add lines. notifyAll in add() ends a wait
        // early, and the 100 ms cap makes the loop recheck the deadline.
        long until = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < until) {
            for (String e : events) {
                if (test.test(e)) {
                    return e;
                }
            }
            wait(100);
        }
        // fail throws an AssertionError, so the return after it is never reached.
        fail("not seen; events: " + events);
        return null;
    }

    /** Waits up to 10 seconds for the condition. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This makes up to 100 checks 100 ms apart, then one last check after the loop.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            fail("condition not met in time");
        }
    }

    String await(String event) throws InterruptedException {
        return await(event::equals);
    }

    public void onStatusChange(String status) {
        add("status " + status);
    }

    public void onBufferFull() {
        add("buffer full");
    }

    public void onServerError(int code, String message) {
        add("server error " + code + " " + message);
    }

    public void onConnectionEnd(int cause) {
        add("end " + cause);
    }

    public void onClientError(String error) {
        add("client error " + error);
    }

    public void onUpdate(String item, ExtendedItemUpdate update) {
        StringBuilder line = new StringBuilder("update ").append(item);
        for (String f : fields) {
            // isFieldChanged chooses between "=value" and "(unchanged)". A null new value prints
            // as "null" through string concatenation.
            line.append(' ').append(f).append(update.isFieldChanged(f) ? "=" + update.getFieldNewValue(f) : "(unchanged)");
        }
        // The line is recorded before the delay, so a waiting test can see it while the listener
        // is still sleeping.
        add(line.append(update.isReusable() ? " reusable" : "").toString());
        if (updateDelay > 0) {
            try {
                Thread.sleep(updateDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    public void onEndOfSnapshot(String item) {
        add("eos " + item);
    }

    public void onRawUpdatesLost(String item, int lost) {
        add("lost " + item + " " + lost);
    }

    public void onControlError(int code, String message) {
        add("control error " + code + " " + message);
    }

    public void onUnsubscribe() {
        add("unsubscribe");
    }

    /** Collects what a stub prints. */
    static class Output extends PrintStream {
        Output() {
            // Autoflush is on, and everything printed goes to the in-memory byte buffer as UTF-8.
            super(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        }

        synchronized String text() {
            return ((ByteArrayOutputStream) out).toString(StandardCharsets.UTF_8);
        }

        /** @return how many times the text was printed */
        int count(String text) {
            // split treats the text as a regular expression. The limit of -1 keeps trailing empty
            // parts, so a match at the very end still counts. Example: "a x b x" split on "x"
            // gives three parts, so the count is 2.
            return text().split(text, -1).length - 1;
        }

        public synchronized void println(String x) {
            super.println(x);
        }
    }
}
