// A stand-in for Soldanor Server, written for this project's tests and example: it speaks the
// client's wire protocol (sessions, tables, messages, streaming and polling) over plain HTTP/1.0,
// with data coming from an operator feed on standard input. It is no part of the library.
//
// Run: java stubs/SoldanorStub.java <port> [control_port=<n>] [user=<u> password=<p>]
//          [keystore=<file> keystore_password=<p>] [control_address=<host>] [request_limit=<bytes>]
// Feed lines: "<item> <field>=<value> ..." (values percent-encoded) publishes an update;
//             "END <cause>" ends every session.
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;

public class SoldanorStub {

    static final String DATA_ADAPTER = "DEFAULT";
    /** Events a session keeps for its stream; unfiltered tables count what overflows. */
    static final int QUEUE_SIZE = 200;
    /** Events an item keeps for DISTINCT and COMMAND snapshots. */
    static final int HISTORY = 10;

    private final Map<String, String> options = new HashMap<>();
    private final PrintStream out;
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Item> items = new HashMap<>();
    private int lastSession = 0;

    public static void main(String[] args) throws Exception {
        SoldanorStub stub = new SoldanorStub(args, System.out);
        stub.out.println("Soldanor stub listening on port " + stub.getPort(0)
                + (stub.sockets.size() > 1 ? ", control port " + stub.getPort(1) : ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            stub.feed(line);
        }
        stub.close();
    }

    /**
     * @param args the port (0 for any free one), then name=value options
     * @param out where messages and served requests are printed
     */
    public SoldanorStub(String[] args, PrintStream out) throws Exception {
        this.out = out;
        for (int i = 1; i < args.length; i++) {
            options.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        listen(Integer.parseInt(args[0]));
        if (options.containsKey("control_port")) {
            listen(Integer.parseInt(options.get("control_port")));
        }
    }

    /** @return the port of the main (0) or control (1) socket */
    public int getPort(int which) {
        return sockets.get(which).getLocalPort();
    }

    public void close() throws IOException {
        for (ServerSocket s : sockets) {
            s.close();
        }
    }

    private void listen(int port) throws Exception {
        ServerSocket server;
        if (options.containsKey("keystore")) {
            char[] password = options.get("keystore_password").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(options.get("keystore"))) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server = ctx.getServerSocketFactory().createServerSocket(port);
        } else {
            server = new ServerSocket(port);
        }
        sockets.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s, server.getLocalPort())).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---- the operator feed

    /** Publishes "<item> <field>=<value> ..." or ends every session with "END <cause>". */
    public synchronized void feed(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].isEmpty()) {
            return;
        }
        if (words[0].equals("END")) {
            for (Session s : sessions.values()) {
                s.queue.add("END" + (words.length > 1 ? " " + words[1] : ""));
            }
            notifyAll();
            return;
        }
        Item item = items.computeIfAbsent(words[0], k -> new Item());
        Map<String, String> changed = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            changed.put(words[i].substring(0, eq), URLDecoder.decode(words[i].substring(eq + 1), StandardCharsets.UTF_8));
        }
        item.values.putAll(changed);
        item.history.add(new HashMap<>(item.values));
        if (item.history.size() > HISTORY) {
            item.history.remove(0);
        }
        for (Session s : sessions.values()) {
            for (Table t : s.tables.values()) {
                for (int pos = 0; pos < t.items.length; pos++) {
                    if (t.items[pos].equals(words[0])) {
                        s.publish(t, pos, item.values, t.merge ? changed.keySet() : null);
                    }
                }
            }
        }
        notifyAll();
    }

    static class Item {
        final Map<String, String> values = new HashMap<>();
        final List<Map<String, String>> history = new ArrayList<>();
    }

    static class Table {
        int num;
        String[] items;
        String[] fields;
        boolean merge;
        boolean unfiltered;
        /** MERGE: the values last sent, per item position */
        Map<Integer, String[]> sent = new HashMap<>();
    }

    class Session {
        final String id;
        final Map<Integer, Table> tables = new HashMap<>();
        final LinkedList<String> queue = new LinkedList<>();
        /** updates an unfiltered table lost, by "table,item" */
        final Map<String, Integer> lost = new LinkedHashMap<>();
        int stream = 0;

        Session(String id) {
            this.id = id;
        }

        /** Queues an update of the item at pos; with only, the other fields go as unchanged. */
        void publish(Table t, int pos, Map<String, String> values, Set<String> only) {
            StringBuilder line = new StringBuilder().append(t.num).append(',').append(pos + 1);
            String[] sent = t.sent.computeIfAbsent(pos, k -> new String[t.fields.length]);
            for (int f = 0; f < t.fields.length; f++) {
                String v = values.get(t.fields[f]);
                line.append('|');
                if (only != null && (!only.contains(t.fields[f]) || Objects.equals(sent[f], v) && sent[f] != null)) {
                    continue;
                }
                sent[f] = v;
                line.append(v == null ? "#" : v.isEmpty() ? "$" : escape(v));
            }
            if (queue.size() < QUEUE_SIZE) {
                queue.add(line.toString());
            } else if (t.unfiltered) {
                lost.merge(t.num + "," + (pos + 1), 1, Integer::sum);
            }
        }

        /** Takes what is queued, then the losses of unfiltered tables. */
        List<String> drain() {
            List<String> events = new ArrayList<>(queue);
            queue.clear();
            for (Map.Entry<String, Integer> e : lost.entrySet()) {
                events.add(e.getKey() + ",OV" + e.getValue());
            }
            lost.clear();
            return events;
        }
    }

    static String escape(String v) {
        StringBuilder res = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c < 0x20 || c > 0x7E || c == '|' || c == '\\' || c == '$' || c == '#') {
                res.append(String.format("\\u%04X", (int) c));
            } else {
                res.append(c);
            }
        }
        return res.toString();
    }

    // ---- requests

    private void serve(Socket socket, int port) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            int length = 0;
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String path = requestLine.split(" ")[1];
            out.println("port " + port + ": " + path + " (" + length + " bytes)");
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.0 " + (path.startsWith("/soldanor/") ? "200 OK" : "404 Not Found")
                    + "\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (path.equals("/soldanor/create_session.txt") || path.equals("/soldanor/bind_session.txt")) {
                stream(os, params(body), path.contains("create"));
            } else if (path.equals("/soldanor/control.txt") || path.equals("/soldanor/send_message.txt")) {
                StringBuilder answer = new StringBuilder();
                if (options.containsKey("request_limit") && length > Integer.parseInt(options.get("request_limit"))) {
                    answer.append(error(34, "Request too long"));
                } else {
                    for (String request : body.split("\r\n")) {
                        answer.append(path.contains("control") ? control(params(request)) : message(params(request)));
                    }
                }
                write(os, answer.toString());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Map<String, String> params(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static String error(int code, String message) {
        return "ERROR\r\n" + code + "\r\n" + message + "\r\n";
    }

    private synchronized String control(Map<String, String> p) {
        Session s = sessions.get(p.get("LS_session"));
        if (s == null) {
            return "SYNC ERROR\r\n";
        }
        Integer num = Integer.valueOf(p.get("LS_table"));
        if ("delete".equals(p.get("LS_op"))) {
            return s.tables.remove(num) == null ? error(19, "Table not found") : "OK\r\n";
        }
        String adapter = p.get("LS_data_adapter");
        if (adapter != null && !adapter.equals(DATA_ADAPTER)) {
            return error(17, "Data Adapter not found: " + adapter);
        }
        Table t = new Table();
        t.num = num;
        t.items = p.get("LS_id").split(" ");
        t.fields = p.get("LS_schema").split(" ");
        String mode = p.get("LS_mode");
        t.merge = mode.equals("MERGE");
        t.unfiltered = mode.equals("RAW") || mode.equals("COMMAND") || "unfiltered".equals(p.get("LS_requested_max_frequency"));
        s.tables.put(num, t);
        String snapshot = p.get("LS_snapshot");
        if (snapshot != null && !mode.equals("RAW")) {
            for (int pos = 0; pos < t.items.length; pos++) {
                Item item = items.get(t.items[pos]);
                if (item != null && t.merge) {
                    s.publish(t, pos, item.values, null);
                } else if (item != null) {
                    int from = snapshot.equals("true") ? 0 : Math.max(0, item.history.size() - Integer.parseInt(snapshot));
                    for (Map<String, String> event : item.history.subList(from, item.history.size())) {
                        s.publish(t, pos, event, null);
                    }
                }
                s.queue.add(num + "," + (pos + 1) + ",EOS");
            }
            notifyAll();
        }
        return "OK\r\n";
    }

    private synchronized String message(Map<String, String> p) {
        if (!sessions.containsKey(p.get("LS_session"))) {
            return "SYNC ERROR\r\n";
        }
        String message = p.get("LS_message");
        if (message == null || message.isEmpty()) {
            return error(32, "Empty message");
        }
        out.println("message: " + message);
        return "OK\r\n";
    }

    private void stream(OutputStream os, Map<String, String> p, boolean create) throws IOException {
        Session s;
        int stream;
        synchronized (this) {
            if (create) {
                String user = options.get("user");
                if (user != null && (!user.equals(p.get("LS_user")) || !options.get("password").equals(p.get("LS_password")))) {
                    write(os, error(1, "User/password check failed"));
                    return;
                }
                s = new Session("S" + (++lastSession));
                sessions.put(s.id, s);
            } else {
                s = sessions.get(p.get("LS_session"));
                if (s == null) {
                    write(os, error(2, "Session not found"));
                    return;
                }
            }
            // a new stream of the session ends the one it had
            stream = ++s.stream;
            notifyAll();
        }
        long keepalive = Long.parseLong(p.getOrDefault("LS_keepalive_millis", "5000"));
        long contentLength = Long.parseLong(p.getOrDefault("LS_content_length", "50000000"));
        boolean polling = "true".equals(p.get("LS_polling"));
        long idle = Long.parseLong(p.getOrDefault("LS_idle_millis", "0"));
        StringBuilder header = new StringBuilder("OK\r\nSessionId:" + s.id + "\r\nKeepaliveMillis:" + keepalive + "\r\n");
        if (options.containsKey("control_address")) {
            header.append("ControlAddress:").append(options.get("control_address")).append("\r\n");
        }
        if (options.containsKey("request_limit")) {
            header.append("RequestLimit:").append(options.get("request_limit")).append("\r\n");
        }
        // a PROBE at once tells the client that the header is over
        write(os, header.append("\r\nPROBE\r\n").toString());
        long written = 0;
        while (true) {
            List<String> events;
            synchronized (this) {
                long until = System.currentTimeMillis() + (polling ? idle : keepalive);
                while (s.queue.isEmpty() && s.lost.isEmpty() && s.stream == stream
                        && System.currentTimeMillis() < until) {
                    try {
                        wait(Math.max(1, until - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (s.stream != stream) {
                    write(os, "LOOP\r\n");
                    return;
                }
                events = s.drain();
            }
            if (events.isEmpty() && !polling) {
                events.add("PROBE");
            }
            for (String event : events) {
                write(os, event + "\r\n");
                written += event.length() + 2;
                if (event.startsWith("END")) {
                    synchronized (this) {
                        sessions.remove(s.id);
                    }
                    return;
                }
            }
            if (polling || written >= contentLength) {
                write(os, "LOOP\r\n");
                return;
            }
        }
    }

    private static void write(OutputStream os, String text) throws IOException {
        os.write(text.getBytes(StandardCharsets.UTF_8));
        os.flush();
    }
}
