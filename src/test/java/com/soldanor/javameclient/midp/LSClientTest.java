/*
 * Drives an LSClient against a stub server that is started before each test with a user and
 * password. Every callback is recorded as a text line by a Recorder, and updates are fed through
 * stub.feed. A typical test opens a session with open(), which waits for streaming, and subscribes
 * tables built by table(). It waits for item2's end of snapshot as proof that the snapshot is
 * complete, then feeds updates and awaits their lines. A second client, the witness, shows that a
 * fed update has already gone out. This lets a test assert that an event is absent in the client
 * under test without sleeping for a fixed time.
 */
package com.soldanor.javameclient.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SoldanorStub;

/**
 * The core jobs, through LSClient against the stub server.
 */
public class LSClientTest {

    /**
     * These are shared with the other tests. Every table subscribes these two items with these two
     * fields, and Recorder lines list the fields in this order.
     */
    static final String[] ITEMS = {"item1", "item2"};
    static final String[] FIELDS = {"bid", "ask"};

    private final Recorder.Output output = new Recorder.Output();
    private final Recorder rec = new Recorder(FIELDS);
    private final LSClient client = new LSClient();
    /**
     * stop() closes it even in tests that never open it.
     */
    private final LSClient witnessClient = new LSClient();
    private SoldanorStub stub;

    @Before
    public void startStub() throws Exception {
        stub = new SoldanorStub(new String[] {"0", "user=me", "password=secret"}, output);
    }

    @After
    public void stop() throws Exception {
        client.closeConnection();
        witnessClient.closeConnection();
        stub.close();
    }

    private ConnectionInfo info() {
        ConnectionInfo info = new ConnectionInfo("localhost");
        info.setPort(stub.getPort(0));
        info.setUser("me");
        info.setPassword("secret");
        return info;
    }

    private void open(LSClient c, Recorder r) throws Exception {
        ConnectionPolicy policy = new ConnectionPolicy();
        // A short retry timeout keeps any retry well inside Recorder's 10-second waits.
        policy.setRetryTimeout(200);
        c.openConnection(info(), policy, r);
        // open() returns only once streaming has started, so later calls find a live session.
        r.await("status STREAM.HTTP");
    }

    static ExtendedTableInfo table(String mode, boolean snapshot) {
        ExtendedTableInfo table = new ExtendedTableInfo(ITEMS, FIELDS, mode);
        table.setSnaspshotRequired(snapshot);
        return table;
    }

    /** A second client on item1: once it has the update, the client under test had it too. */
    private Recorder witness() throws Exception {
        Recorder w = new Recorder(FIELDS);
        open(witnessClient, w);
        // The witness subscribes to both items, but the tests only await item1 updates on it.
        witnessClient.subscribeTable(table("MERGE", true), w);
        w.await("eos item2");
        return w;
    }

    @Test
    public void opensASessionAndReportsAWrongPassword() throws Exception {
        open(client, rec);
        // A successful open reports exactly these three statuses, in this order.
        assertEquals(Arrays.asList("status CONNECTING", "status CONNECTED.HTTP", "status STREAM.HTTP"), rec.events("status"));

        Recorder refused = new Recorder();
        ConnectionInfo wrong = info();
        wrong.setPassword("wrong");
        // The refused attempt uses witnessClient so that client's session is not touched. A
        // refusal reports the server error and then DISCONNECTED.
        witnessClient.openConnection(wrong, new ConnectionPolicy(), refused);
        refused.await("server error 1 User/password check failed");
        refused.await("status DISCONNECTED");
    }

    @Test
    public void mergeSendsSnapshotThenChangedFieldsAndDistinctWholeUpdates() throws Exception {
        // This is fed before any subscription, so the stub holds it as item1's state and both
        // tables receive it as their snapshot.
        stub.feed("item1 bid=1 ask=2");
        open(client, rec);
        Recorder merge = new Recorder(FIELDS);
        client.subscribeTable(table("MERGE", true), merge);
        Recorder distinct = new Recorder(FIELDS);
        client.subscribeTable(table("DISTINCT", true), distinct);
        merge.await("eos item2");
        distinct.await("eos item2");
        // MERGE gives one snapshot update per item that has data. item2 has none yet, so only its
        // end of snapshot appears.
        assertEquals(Arrays.asList("update item1 bid=1 ask=2", "eos item1", "eos item2"), merge.events);

        stub.feed("item1 bid=3");
        // This feed holds a percent-escaped ask and an empty bid. Both recorders must show the
        // decoded text given in the assertions, and the empty bid stays empty rather than null.
        stub.feed("item2 ask=a%7Cb%20%24c%23%5C%C3%A9%E2%82%AC bid=");
        stub.feed("item2 ask=x");
        // The last feed is awaited on both recorders, so every earlier update has been recorded by
        // then.
        distinct.await("update item2 bid= ask=x");
        merge.await("update item2 bid(unchanged) ask=x");
        // MERGE marks fields that did not change as unchanged. DISTINCT reports every field with
        // its current value, for example ask=2 carried into the bid=3 update.
        assertEquals(Arrays.asList("update item1 bid=1 ask=2", "update item1 bid=3 ask(unchanged)",
                "update item2 bid= ask=a|b $c#\\é€", "update item2 bid(unchanged) ask=x"), merge.events("update"));
        assertEquals(Arrays.asList("update item1 bid=1 ask=2", "update item1 bid=3 ask=2", "update item2 bid= ask=a|b $c#\\é€",
                "update item2 bid= ask=x"), distinct.events("update"));
    }

    @Test
    public void nullValuesArriveAsNull() throws Exception {
        open(client, rec);
        client.subscribeTable(table("DISTINCT", true), rec);
        rec.await("eos item2");
        stub.feed("item2 ask=1");
        // item2 never had a bid, so the update reports it as null, not as empty.
        rec.await("update item2 bid=null ask=1");
    }

    @Test
    public void refusedSubscriptionReachesOnControlError() throws Exception {
        open(client, rec);
        ExtendedTableInfo table = table("MERGE", false);
        // The stub refuses the unknown data adapter. The refusal comes back to the table's
        // onControlError with code 17, not to the connection listener.
        table.setDataAdapter("QUOTES");
        client.subscribeTable(table, rec);
        rec.await("control error 17 Data Adapter not found: QUOTES");
    }

    @Test
    public void unsubscribedTableGetsNoMoreUpdates() throws Exception {
        open(client, rec);
        Recorder table = new Recorder(FIELDS);
        SubscribedTableKey key = client.subscribeTable(table("MERGE", true), table);
        table.await("eos item2");
        Recorder w = witness();
        client.unsubscribeTable(key);
        table.await("unsubscribe");
        stub.feed("item1 bid=7");
        // Once the witness has bid=7, the stub has sent it. The unsubscribed table must still end
        // at its unsubscribe line.
        w.await("update item1 bid=7 ask(unchanged)");
        assertEquals(Arrays.asList("eos item1", "eos item2", "unsubscribe"), table.events);
    }

    @Test
    public void messagesArePrintedAndAnEmptyOneIsRefused() throws Exception {
        open(client, rec);
        MessageState sent = client.sendMessage("hello & é");
        MessageState empty = client.sendMessage("");
        // A message's outcome arrives later, and code 0 is what the accepted message shows. So the
        // test polls until the empty message's code becomes non-zero.
        Recorder.waitFor(() -> empty.getErrorCode() != 0);
        assertEquals(32, empty.getErrorCode());
        assertEquals("Empty message", empty.getErrorMessage());
        // The stub prints each accepted message on its own line, with its text decoded.
        assertTrue(output.text().contains("message: hello & é\n"));
        assertEquals(0, sent.getErrorCode());
    }

    @Test
    public void closeGivesDisconnectedAndNothingAfter() throws Exception {
        open(client, rec);
        client.subscribeTable(table("MERGE", true), rec);
        rec.await("eos item2");
        Recorder w = witness();
        Recorder.Output log = new Recorder.Output();
        // System.err is swapped for a buffer to catch anything printed while the client closes.
        // The finally block restores it even when the wait fails.
        PrintStream stderr = System.err;
        System.setErr(log);
        try {
            client.closeConnection();
            stub.feed("item1 bid=8");
            w.await("update item1 bid=8 ask(unchanged)");
        } finally {
            System.setErr(stderr);
        }
        // DISCONNECTED must stay last: the bid=8 update that reached the witness must not appear
        // after it.
        assertEquals("status DISCONNECTED", rec.events.get(rec.events.size() - 1));
        // The captured text doubles as the failure message, so a failure shows what was printed.
        assertFalse(log.text(), log.text().contains("NullPointerException"));
    }

    @Test
    public void serverEndReportsTheCauseAndDoesNotRetry() throws Exception {
        open(client, rec);
        // This feed has the stub end the session with cause 31, which reaches onConnectionEnd.
        stub.feed("END 31");
        rec.await("status DISCONNECTED");
        // 600 ms is three times the 200 ms retry timeout set in open(). A retry in that time would
        // add a CONNECTING after DISCONNECTED and break the exact list below.
        Thread.sleep(600);
        assertEquals(Arrays.asList("status CONNECTING", "status CONNECTED.HTTP", "status STREAM.HTTP", "end 31",
                "status DISCONNECTED"), rec.events);
    }

    @Test
    public void reusableUpdatesWhenAsked() throws Exception {
        stub.feed("item1 bid=1 ask=2");
        // This is set before opening. The update line ends with " reusable" only when isReusable()
        // is true.
        client.setUseReusableItemUpdate(true);
        open(client, rec);
        client.subscribeTable(table("MERGE", true), rec);
        rec.await("update item1 bid=1 ask=2 reusable");
    }

    @Test
    public void slowListenerFillsTheQueueWhileTheStreamGoesOn() throws Exception {
        // Each update holds the delivering thread for 10 ms, so 150 quick feeds outrun the
        // listener.
        rec.updateDelay = 10;
        open(client, rec);
        client.subscribeTable(table("DISTINCT", true), rec);
        rec.await("eos item2");
        for (int i = 0; i < 150; i++) {
            stub.feed("item1 bid=" + i);
        }
        rec.await("buffer full");
        // once the queue drained, what the stream read since reaches the listener
        rec.updateDelay = 0;
        Thread.sleep(500);
        stub.feed("item2 bid=last");
        rec.await("update item2 bid=last ask=null");
        // 150 feeds plus bid=last make 151 updates. Fewer reached the listener, so some were
        // dropped while the buffer was full.
        assertTrue(rec.events("update").size() < 151);
    }

    @Test
    public void streamsOverASocketWithMidp2() throws Exception {
        // The profile property is set only around open(). The test then expects subscribing, an
        // update and closing to work on the connection opened that way.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        try {
            open(client, rec);
        } finally {
            System.clearProperty("microedition.profiles");
        }
        client.subscribeTable(table("MERGE", true), rec);
        rec.await("eos item2");
        stub.feed("item1 bid=4");
        rec.await("update item1 bid=4 ask(unchanged)");
        client.closeConnection();
        rec.await("status DISCONNECTED");
    }
}
