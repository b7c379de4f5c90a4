/*
 * Exercises how LSClient recovers in several cases. These are a session rebound as its stream
 * reaches the content length or its lifetime, a stream left open after LOOP, and retries while no
 * server listens. They also include a connection too slow to open and a silent stream declared
 * stalled. Some tests use the stub and tell a rebind from a new session by counting create_session
 * and bind_session in its output. Others use answerEach, a plain socket server that sends a fixed
 * answer. client is not final because one test replaces it with a client built on
 * BlockingProvider.
 */
package com.soldanor.javameclient.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.Test;

import stubs.SoldanorStub;

/**
 * Ended, failed, timed-out and stalled connections.
 */
public class RecoveryTest {

    private final Recorder.Output output = new Recorder.Output();
    private final Recorder rec = new Recorder(LSClientTest.FIELDS);
    private LSClient client = new LSClient();
    private SoldanorStub stub;

    @After
    public void stop() throws Exception {
        client.closeConnection();
        // Tests that use answerEach never create a stub.
        if (stub != null) {
            stub.close();
        }
    }

    private ConnectionPolicy policy() {
        ConnectionPolicy policy = new ConnectionPolicy();
        policy.setRetryTimeout(1000);
        return policy;
    }

    private ConnectionInfo info(int port) {
        ConnectionInfo info = new ConnectionInfo("localhost");
        info.setPort(port);
        return info;
    }

    @Test
    public void loopRebindsTheSameSessionAndUpdatesGoOn() throws Exception {
        stub = new SoldanorStub(new String[] {"0"}, output);
        ConnectionInfo info = info(stub.getPort(0));
        // A 50-byte content length ends each stream after very little data, so 20 updates need
        // several rebinds.
        info.setContentLength(50);
        client.openConnection(info, policy(), rec);
        client.subscribeTable(LSClientTest.table("DISTINCT", true), rec);
        rec.await("eos item2");
        for (int i = 0; i < 20; i++) {
            stub.feed("item1 bid=" + i);
            rec.await("update item1 bid=" + i + " ask=null");
        }
        // At least three binds but only one create show that the one session was rebound, not
        // recreated. The statuses also never went past STREAM.HTTP.
        assertTrue(output.count("bind_session") >= 3);
        assertEquals(1, output.count("create_session"));
        assertEquals(Arrays.asList("status CONNECTING", "status CONNECTED.HTTP", "status STREAM.HTTP"), rec.events("status"));
    }

    /**
     * Answers every request with the same stream and leaves it open; the start of each request
     * goes to requests.
     */
    private static void answerEach(ServerSocket server, String stream, Recorder.Output requests) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    // This logs the first 40 bytes of each request so that tests can count request
                    // names in them. readNBytes blocks until 40 bytes or end of stream.
                    requests.println(new String(s.getInputStream().readNBytes(40), StandardCharsets.US_ASCII));
                    // Each connection, whether a create or a bind, gets the same session answer
                    // followed by the stream, and the socket is left open.
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\nOK\r\nSessionId:S1\r\n" + stream)
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    @Test
    public void loopOnAStreamLeftOpenStillRebinds() throws Exception {
        try (ServerSocket open = new ServerSocket(0)) {
            // The stream ends with LOOP while its socket stays open. A second bind_session shows
            // the client rebinding without waiting for the socket to close.
            answerEach(open, "KeepaliveMillis:5000\r\n\r\nLOOP\r\n", output);
            client.openConnection(info(open.getLocalPort()), policy(), rec);
            Recorder.waitFor(() -> output.count("bind_session") >= 2);
        }
    }

    @Test
    public void streamReachingItsLifetimeIsBoundAgain() throws Exception {
        stub = new SoldanorStub(new String[] {"0"}, output);
        ConnectionPolicy policy = policy();
        // A 700 ms stream lifetime forces rebinds. Each loop pass waits for the next bind_session
        // and feeds after a 200 ms pause, so the update is checked on that rebind.
        policy.setStreamingTimeout(700);
        client.openConnection(info(stub.getPort(0)), policy, rec);
        client.subscribeTable(LSClientTest.table("DISTINCT", true), rec);
        rec.await("eos item2");
        for (int i = 1; i <= 2; i++) {
            final int binds = i;
            Recorder.waitFor(() -> output.count("bind_session") == binds);
            Thread.sleep(200);
            stub.feed("item1 bid=" + i);
            rec.await("update item1 bid=" + i + " ask=null");
        }
        // Every rebind kept the first session: there was only one create and no new CONNECTING.
        assertEquals(1, output.count("create_session"));
        assertEquals(Arrays.asList("status CONNECTING", "status CONNECTED.HTTP", "status STREAM.HTTP"), rec.events("status"));
    }

    @Test
    public void retriesAfterTheRetryTimeoutUntilTheServerIsUp() throws Exception {
        int port;
        // Takes a free port and closes it again, so nothing listens there until the stub starts on
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The table is subscribed before opening, so it must last through the failed attempts and
        // be sent once a session exists.
        client.subscribeTable(LSClientTest.table("MERGE", false), rec);
        client.openConnection(info(port), policy(), rec);
        rec.await("status DISCONNECTED");
        long disconnected = System.currentTimeMillis();
        Thread.sleep(700);
        // With a 1000 ms retry timeout, no second CONNECTING may appear in the first 700 ms. The
        // second one must come at least 900 ms after DISCONNECTED.
        assertEquals(1, rec.events("status CONNECTING").size());
        Recorder.waitFor(() -> rec.events("status CONNECTING").size() == 2);
        assertTrue(System.currentTimeMillis() - disconnected >= 900);

        stub = new SoldanorStub(new String[] {"" + port}, output);
        rec.await("status STREAM.HTTP");
        // control.txt in the stub's output shows the subscription queued earlier was sent on the
        // new session.
        Recorder.waitFor(() -> output.text().contains("control.txt"));
        Thread.sleep(200);
        stub.feed("item2 ask=5");
        rec.await("update item2 bid(unchanged) ask=5");
    }

    @Test
    public void connectionNotObtainedInTimeIsDroppedAndRetried() throws Exception {
        stub = new SoldanorStub(new String[] {"0"}, output);
        final AtomicInteger calls = new AtomicInteger();
        // The client takes its connections from BlockingProvider, whose first getNextConnection
        // call sleeps for 5 s.
        client = new LSClient(new BlockingProvider(calls));
        ConnectionPolicy policy = policy();
        // 500 ms is far below the 5 s block, so the first attempt is expected to end in
        // DISCONNECTED. After 100 ms it retries with a connection that opens at once.
        policy.setConnectionTimeoutMillis(500);
        policy.setRetryTimeout(100);
        client.openConnection(info(stub.getPort(0)), policy, rec);
        rec.await("status STREAM.HTTP");
        assertEquals(Arrays.asList("status CONNECTING", "status DISCONNECTED", "status CONNECTING",
                "status CONNECTED.HTTP", "status STREAM.HTTP"), rec.events("status"));
    }

    @Test
    public void silentStreamStallsThenANewSessionStarts() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // Each answer announces a 200 ms keepalive and sends one PROBE, then stays silent.
            answerEach(silent, "KeepaliveMillis:200\r\n\r\nPROBE\r\n", output);
            ConnectionPolicy policy = policy();
            // With the stall and reconnect timeouts at 300 ms, the silent stream is expected to go
            // to STALLED and then to a new session.
            policy.setTimeoutForStalled(300);
            policy.setTimeoutForReconnect(300);
            System.setProperty("microedition.profiles", "MIDP-2.0");
            try {
                client.openConnection(info(silent.getLocalPort()), policy, rec);
                rec.await("status STALLED");
            } finally {
                System.clearProperty("microedition.profiles");
            }
            Recorder.waitFor(() -> rec.events("status STREAM.HTTP").size() == 2);
            assertEquals(Arrays.asList("status CONNECTING", "status CONNECTED.HTTP", "status STREAM.HTTP", "status STALLED",
                    "status CONNECTING", "status CONNECTED.HTTP", "status STREAM.HTTP"), rec.events("status").subList(0, 7));
            // A second create_session shows that recovery opened a new session instead of
            // rebinding.
            assertTrue(output.count("create_session") >= 2);
        }
    }

    /** Its first connection never comes in time; the others are opened through Connector. */
    static class BlockingProvider implements ConnectionProvider {
        private final AtomicInteger calls;
        /**
         * This is true after construction and after rebuild(), and false after each
         * getNextConnection.
         */
        private boolean more = true;

        BlockingProvider(AtomicInteger calls) {
            this.calls = calls;
        }

        public void rebuild() {
            more = true;
        }

        public void setType(int connectionType) {
        }

        public void wasSuccessful() {
        }

        public boolean hasConnections() {
            return more;
        }

        public Connection getNextConnection(String destPath, boolean secure) throws IOException {
            more = false;
            // calls is shared with every copy made by clone_2, so only the very first call across
            // all copies sleeps.
            if (calls.getAndIncrement() == 0) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
            }
            return Connector.open(destPath, Connector.READ_WRITE, true);
        }

        public ConnectionProvider clone_2() {
            return new BlockingProvider(calls);
        }
    }
}
