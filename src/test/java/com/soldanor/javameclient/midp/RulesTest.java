/*
 * Checks, without any server, the request strings that RequestGenerator builds and how
 * ExtendedTableDispatcher turns update values into listener callbacks. Each assertion fixes the
 * exact order and escaping of parameters, and the decoded value or null for each field.
 */
package com.soldanor.javameclient.midp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the jobs rest on: request bodies and the decoding of update values.
 */
public class RulesTest {

    private final RequestGenerator gen = new RequestGenerator();

    @Test
    public void addRequestCarriesTheOptionsThatAreSet() {
        ExtendedTableInfo table = new ExtendedTableInfo(new String[] {"a", "b"}, new String[] {"f"}, "DISTINCT");
        // With no options set, only the five required parameters appear. Item names are joined
        // with a space, escaped as %20.
        assertEquals("LS_op=add&LS_table=3&LS_id=a%20b&LS_schema=f&LS_mode=DISTINCT", gen.getAddRequest(3, table));

        table.setDataAdapter("D");
        table.setSelector("x&y=z");
        table.setDistinctSnapshotLength(5);
        table.setRequestedMaxFrequency(2.05);
        table.setRequestedBufferSize(10);
        table.setItemsRange(1, 2);
        // Options follow in a fixed order. The selector's & and = are escaped, and 2.05 is written
        // with three decimals as 2.050.
        assertEquals("LS_op=add&LS_table=3&LS_id=a%20b&LS_schema=f&LS_mode=DISTINCT&LS_data_adapter=D"
                + "&LS_selector=x%26y%3Dz&LS_snapshot=5&LS_requested_max_frequency=2.050&LS_requested_buffer_size=10"
                + "&LS_start=1&LS_end=2", gen.getAddRequest(3, table));

        ExtendedTableInfo merge = new ExtendedTableInfo(new String[] {"a"}, new String[] {"f"}, "MERGE");
        merge.setSnaspshotRequired(true);
        merge.setUnfilteredMaxFrequency();
        merge.setUnlimitedBufferSize();
        // The MERGE snapshot is written as true, and the unfiltered and unlimited settings are
        // written as words instead of numbers.
        assertEquals("LS_op=add&LS_table=1&LS_id=a&LS_schema=f&LS_mode=MERGE&LS_snapshot=true"
                + "&LS_requested_max_frequency=unfiltered&LS_requested_buffer_size=unlimited", gen.getAddRequest(1, merge));
    }

    @Test
    public void sessionRequestsCarryCredentialsKeepaliveAndPolling() {
        ConnectionInfo info = new ConnectionInfo("host");
        ConnectionPolicy policy = new ConnectionPolicy();
        // A default policy with bare info gives only the content length, 50000000.
        assertEquals("LS_content_length=50000000", gen.getCreateSessionParams(info, policy, false));

        info.setUser("me");
        info.setPassword("p&ss word");
        info.setAdapter("ADAPTER");
        info.setContentLength(100);
        policy.setKeepAliveInterval(3000);
        policy.setPollingInterval(500);
        // The password's & and space are escaped. With the last argument true, the polling
        // parameters and LS_idle_millis are added; the bind call below passes false and gets none
        // of them.
        assertEquals("LS_user=me&LS_password=p%26ss%20word&LS_adapter=ADAPTER&LS_content_length=100&LS_keepalive_millis=3000"
                + "&LS_polling=true&LS_polling_millis=500&LS_idle_millis=19000", gen.getCreateSessionParams(info, policy, true));
        // The session id is escaped like any other value, and bind parameters carry no
        // credentials.
        assertEquals("LS_session=S%201&LS_content_length=100&LS_keepalive_millis=3000",
                gen.getBindSessionParams("S 1", info, policy, false));
        // Non-ASCII characters are escaped as their UTF-8 bytes, and + is escaped too.
        assertEquals("LS_message=%C3%A9%E2%82%AC%20%2B", gen.getMessageRequest("é€ +"));
    }

    @Test
    public void badlyEscapedValueBecomesNullAndTheOtherFieldsKeepTheirPlace() throws Exception {
        Recorder rec = new Recorder("f1", "f2", "f3");
        ExtendedTableInfo table = new ExtendedTableInfo(new String[] {"item"}, new String[] {"f1", "f2", "f3"}, "MERGE");
        ExtendedTableDispatcher dispatcher = new ExtendedTableDispatcher(new LSClient(), rec, table, new Decoder());
        // Each value starts with |, and a bare | marks an unchanged field. The first update gives
        // f1 a malformed escape and f3 a well-formed one, while f2 is unchanged.
        dispatcher.dispatchUpdate(new Vector(Arrays.asList("|x\\uZZZZ", "|", "|a\\u0041")), 1);
        // The short escape in f2 also becomes null, while the unchanged fields around it keep
        // their place.
        dispatcher.dispatchUpdate(new Vector(Arrays.asList("|", "|b\\u41", "|")), 1);
        assertEquals(Arrays.asList("update item f1=null f2(unchanged) f3=aA",
                "update item f1(unchanged) f2=null f3(unchanged)"), rec.events);
    }
}
