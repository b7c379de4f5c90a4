/*
 * Puts a proxy between LSClient and the stub. The proxy forwards each request at once but holds
 * back every answer until the stub closes it, so a streaming answer never arrives while its stream
 * is open. With buffered streaming handled, the client is expected to go on in polling; without
 * it, to disconnect and try again. A third test polls slowly while feeding many RAW updates, and
 * checks that the updates received plus those reported lost add up to the number fed.
 */
package com.soldanor.javameclient.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SoldanorStub;

/**
 * Streaming held back by a buffering intermediary, polling, and updates lost on the server.
 */
public class PollingTest {

    private final Recorder.Output output = new Recorder.Output();
    private final Recorder rec = new Recorder(LSClientTest.FIELDS);
    private final LSClient client = new LSClient();
    private SoldanorStub stub;
    /**
     * This listens on a free port, and each accepted connection gets its own forwarding thread.
     * Closing it in stop() makes accept() throw, which ends the accept loop.
     */
    private ServerSocket proxy;

    @Before
    public void start() throws Exception {
        stub = new SoldanorStub(new String[] {"0"}, output);
        proxy = new ServerSocket(0);
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = proxy.accept();
                    new Thread(() -> passWhole(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    @After
    public void stop() throws Exception {
        client.closeConnection();
        proxy.close();
        stub.close();
    }

    /** Passes the request to the stub, and its answer back only once it is complete. */
    private void passWhole(Socket s) {
        // Both sockets close when the try block ends. The stub's answer is read to end of stream
        // before it is written back to the client in one piece.
        try (Socket in = s; Socket out = new Socket("localhost", stub.getPort(0))) {
            // Request bytes flow on their own thread, so the client can keep sending while this
            // thread waits for the whole answer.
            new Thread(() -> {
                try {
                    in.getInputStream().transferTo(out.getOutputStream());
                } catch (IOException e) {
                }
            }).start();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            out.getInputStream().transferTo(answer);
            in.getOutputStream().write(answer.toByteArray());
        } catch (IOException e) {
        }
    }

    private ConnectionPolicy policy(boolean handled, int pollingInterval) {
        ConnectionPolicy policy = new ConnectionPolicy();
        policy.setBufferedStreamingHandled(handled);
        // All these timeouts are short, so detecting the held-back stream, the first poll and any
        // retry happen well inside Recorder's 10-second waits.
        policy.setDataReceivedTimeoutMillis(500);
        policy.setFirstPollTimeout(100);
        policy.setPollingInterval(pollingInterval);
        policy.setIdleTimeout(0);
        policy.setRetryTimeout(300);
        return policy;
    }

    private void open(ConnectionPolicy policy) {
        ConnectionInfo info = new ConnectionInfo("localhost");
        info.setPort(proxy.getLocalPort());
        client.openConnection(info, policy, rec);
    }

    @Test
    public void bufferedStreamingGoesOnInPolling() throws Exception {
        open(policy(true, 100));
        client.subscribeTable(LSClientTest.table("DISTINCT", true), rec);
        rec.await("eos item2");
        for (int i = 0; i < 3; i++) {
            stub.feed("item1 bid=" + i);
            rec.await("update item1 bid=" + i + " ask=null");
        }
        // The status list ends at POLLING.HTTP and has no STREAM status: the session went on in
        // polling.
        assertEquals(Arrays.asList("status CONNECTING", "status CONNECTED.HTTP", "status POLLING.HTTP"), rec.events("status"));
        // bind_session in the stub's output shows the polls reusing the session.
        assertTrue(output.text().contains("bind_session"));
    }

    @Test
    public void bufferedStreamingNotHandledIsRetried() throws Exception {
        open(policy(false, 100));
        // Two CONNECTING lines mean the first attempt was given up and a retry started.
        Recorder.waitFor(() -> rec.events("status CONNECTING").size() == 2);
        assertEquals(Arrays.asList("status CONNECTING", "status DISCONNECTED", "status CONNECTING"), rec.events("status"));
    }

    @Test
    public void rawUpdatesLostOnTheServerAreReported() throws Exception {
        // A 1000 ms polling interval gives the 300 feeds time to pile up on the server between
        // polls.
        open(policy(true, 1000));
        client.subscribeTable(new ExtendedTableInfo(new String[] {"item1"}, LSClientTest.FIELDS, "RAW"), rec);
        // added after the RAW table: once its snapshot came, the RAW table is there
        Recorder marker = new Recorder();
        ExtendedTableInfo other = new ExtendedTableInfo(new String[] {"item2"}, LSClientTest.FIELDS, "MERGE");
        other.setSnaspshotRequired(true);
        client.subscribeTable(other, marker);
        marker.await("eos item2");
        int polls = output.count("bind_session");
        // This waits for one more poll after the snapshot, so the feeding starts right after a
        // poll was logged.
        Recorder.waitFor(() -> output.count("bind_session") > polls);
        for (int i = 0; i < 300; i++) {
            stub.feed("item1 bid=" + i);
        }
        String lost = rec.await(e -> e.startsWith("lost item1 "));
        stub.feed("item1 bid=last");
        rec.await("update item1 bid=last ask=null");
        // One is subtracted for the bid=last update, and each buffer full event is counted as one
        // update received.
        int received = rec.events("update").size() - 1 + rec.events("buffer full").size();
        // The lost line has the form "lost item1 N". "lost item1 " is 11 characters, so
        // substring(11) leaves N.
        assertEquals(300, received + Integer.parseInt(lost.substring(11)));
        assertTrue(received < 300);
    }
}
