/*
 * Runs an LSClient against a stub server that each test starts with its own options, and checks
 * results through a Recorder and the stub's printed output. The tests check three things: that
 * control requests and messages use a separate control port, that queued add requests are split to
 * stay under a byte limit, and that a session streams over HTTPS with a key pair made on the spot.
 * Each test creates the stub itself, because the options differ, and stop() closes both the client
 * and that stub after each test.
 */
package com.soldanor.javameclient.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import stubs.SoldanorStub;

/**
 * The control port, the request limit and HTTPS.
 */
public class ControlTest {

    /**
     * Everything the stub prints lands here, and the assertions search its text for request paths,
     * ports and byte counts.
     */
    private final Recorder.Output output = new Recorder.Output();
    private final Recorder rec = new Recorder(LSClientTest.FIELDS);
    private final LSClient client = new LSClient();
    private SoldanorStub stub;

    @After
    public void stop() throws Exception {
        client.closeConnection();
        stub.close();
    }

    /**
     * Port index 0 is the stub's main port. Any further index, such as the control port, exists
     * only when the stub was started with the matching option.
     */
    private ConnectionInfo info() {
        ConnectionInfo info = new ConnectionInfo("localhost");
        info.setPort(stub.getPort(0));
        return info;
    }

    @Test
    public void controlAndMessagesGoThroughTheControlPort() throws Exception {
        stub = new SoldanorStub(new String[] {"0", "control_port=0"}, output);
        ConnectionInfo info = info();
        info.setControlPort(stub.getPort(1));
        client.openConnection(info, new ConnectionPolicy(), rec);
        client.subscribeTable(LSClientTest.table("MERGE", true), rec);
        // Waiting for item2's end of snapshot shows that the subscription's control request was
        // served before the message goes out.
        rec.await("eos item2");
        client.sendMessage("via control");
        // The message reaches the stub asynchronously, so the test polls the stub's output instead
        // of asserting at once.
        Recorder.waitFor(() -> output.text().contains("message: via control"));
        // The stub logs each request as the port it arrived on followed by its path. Control and
        // message requests must appear under port 1, and session creation under port 0.
        String control = "port " + stub.getPort(1) + ": /soldanor/";
        assertTrue(output.text().contains(control + "control.txt"));
        assertTrue(output.text().contains(control + "send_message.txt"));
        assertTrue(output.text().contains("port " + stub.getPort(0) + ": /soldanor/create_session.txt"));
    }

    @Test
    public void requestsAreSplitWithinTheRequestLimit() throws Exception {
        stub = new SoldanorStub(new String[] {"0", "request_limit=250"}, output);
        Recorder[] tables = new Recorder[6];
        // All six tables are queued before the connection opens, so their add requests are pending
        // together and must be split to fit the limit.
        for (int i = 0; i < tables.length; i++) {
            tables[i] = new Recorder(LSClientTest.FIELDS);
            client.subscribeTable(LSClientTest.table("DISTINCT", true), tables[i]);
        }
        client.openConnection(info(), new ConnectionPolicy(), rec);
        for (Recorder table : tables) {
            table.await("eos item2");
        }
        stub.feed("item1 bid=1");
        for (Recorder table : tables) {
            table.await("update item1 bid=1 ask=null");
        }
        // Every control request the stub logs carries its size. Each one must be within 250 bytes,
        // and more than one is needed for the six tables.
        Matcher m = Pattern.compile("control.txt \\((\\d+) bytes\\)").matcher(output.text());
        int requests = 0;
        while (m.find()) {
            requests++;
            assertTrue(Integer.parseInt(m.group(1)) <= 250);
        }
        assertTrue(requests > 1);
    }

    @Test
    public void streamsOverHttps() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        File keystore = new File(dir, "stub.p12");
        // keytool from the running JDK makes a self-signed localhost key pair, valid for two days.
        // The same keystore then serves as the stub's key and as the client's trust store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret123")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // These are JVM-wide properties, so they stay in force for later TLS connections in the
        // same JVM.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret123");
        stub = new SoldanorStub(new String[] {"0", "keystore=" + keystore, "keystore_password=secret123"}, output);
        ConnectionInfo info = info();
        info.setWorkInHttps(true);
        client.openConnection(info, new ConnectionPolicy(), rec);
        client.subscribeTable(LSClientTest.table("MERGE", true), rec);
        rec.await("eos item2");
        stub.feed("item2 ask=9");
        rec.await("update item2 bid(unchanged) ask=9");
        // Over HTTPS the statuses carry the .HTTPS suffix instead of .HTTP.
        assertEquals(Arrays.asList("status CONNECTING", "status CONNECTED.HTTPS", "status STREAM.HTTPS"), rec.events("status"));
    }
}
