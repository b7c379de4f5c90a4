/*
 * Command-line client that reads host, port, mode, items and fields from its arguments, subscribes
 * one table, opens the connection and prints every table and connection event. Each line of
 * standard input is then sent as a message, and the end of input closes the session. The table is
 * registered before the connection opens, so LSClient sends it when the session is created.
 */
package examples;

import com.soldanor.javameclient.midp.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Connects to a Soldanor Server, subscribes one table and prints what comes; each line read from
 * standard input is sent as a message, and the end of input closes the connection.
 * <p>
 * Arguments: host port mode items fields, where items and fields are comma-separated,
 * e.g. localhost 8080 MERGE item1,item2 bid,ask
 */
public class ConsoleExample {

    public static void main(String[] args) throws Exception {
        // With fewer than five arguments the usage is printed and the process exits with status 2.
        if (args.length < 5) {
            System.err.println("usage: ConsoleExample <host> <port> <mode> <item,item...> <field,field...>");
            System.exit(2);
        }
        // Splitting on commas turns "bid,ask" into two field names; the array is final so the
        // listener below can read it for every update.
        final String[] fields = args[4].split(",");
        LSClient client = new LSClient();
        ConnectionInfo info = new ConnectionInfo(args[0]);
        // A port that is not a number makes parseInt throw, which ends main before anything is
        // opened.
        info.setPort(Integer.parseInt(args[1]));
        client.subscribeTable(new ExtendedTableInfo(args[3].split(","), fields, args[2]), new ExtendedTableListener() {
            public void onUpdate(String item, ExtendedItemUpdate update) {
                StringBuilder line = new StringBuilder(item);
                StringBuilder changed = new StringBuilder();
                for (String field : fields) {
                    line.append(' ').append(field).append('=').append(update.getFieldNewValue(field));
                    if (update.isFieldChanged(field)) {
                        // A comma goes only between names: if bid and ask both changed this gives
                        // "bid,ask", and if none changed it stays empty.
                        changed.append(changed.length() == 0 ? "" : ",").append(field);
                    }
                }
                System.out.println("update " + line + " (changed: " + changed + ")");
            }

            public void onEndOfSnapshot(String item) {
                System.out.println("end of snapshot " + item);
            }

            public void onRawUpdatesLost(String item, int lostUpdates) {
                System.out.println("lost " + lostUpdates + " updates of " + item);
            }

            public void onControlError(int errcode, String errText) {
                System.out.println("subscription refused: " + errcode + " " + errText);
            }

            public void onUnsubscribe() {
                System.out.println("unsubscribed");
            }
        });
        client.openConnection(info, new ConnectionPolicy(), new ConnectionListener() {
            public void onStatusChange(String status) {
                System.out.println("status " + status);
            }

            public void onBufferFull() {
                System.out.println("buffer full: an update was dropped");
            }

            public void onServerError(int code, String message) {
                System.out.println("server error " + code + " " + message);
            }

            public void onConnectionEnd(int cause) {
                System.out.println("connection ended by the server, cause " + cause);
            }

            public void onClientError(String error) {
                System.out.println("client error " + error);
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The returned MessageState is not kept, so any error the server answers for a message
            // is not printed.
            client.sendMessage(line);
        }
        client.closeConnection();
        // The exit is needed because LSClient's dispatching thread loops forever and would
        // otherwise keep the JVM alive.
        System.exit(0);
    }
}
