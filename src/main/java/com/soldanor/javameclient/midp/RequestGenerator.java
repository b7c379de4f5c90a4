/*
 * Builds request bodies for session creation, session binding, table add and delete, and messages.
 * Each body is a sequence of name=value pairs joined by '&', where null values are left out. Every
 * value goes through the same encoder, which percent-encodes UTF-8 bytes. Create and bind share
 * the stream parameters, which add the polling settings only when the caller asks for polling.
 */
package com.soldanor.javameclient.midp;

import java.io.UnsupportedEncodingException;

/**
 * Builds the bodies of the requests sent to Soldanor Server: name=value pairs joined by '&amp;',
 * values percent-encoded from UTF-8.
 */
class RequestGenerator {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * @return the prefix that binds a control or message request to the session
     */
    String getSessionParam(String sessionId) {
        // The trailing '&' lets a control or message body be appended straight after the session
        // pair.
        return "LS_session=" + encode(sessionId) + "&";
    }

    String getCreateSessionParams(ConnectionInfo info, ConnectionPolicy policy, boolean polling) {
        StringBuffer req = new StringBuffer();
        addParam(req, "LS_user", info.getUser());
        addParam(req, "LS_password", info.getPassword());
        addParam(req, "LS_adapter", info.getAdapter());
        // Create sends user, password and adapter, and any that are null are skipped. Bind sends
        // only the session id before the shared stream parameters.
        addStreamParams(req, info, policy, polling);
        return req.toString();
    }

    String getBindSessionParams(String sessionId, ConnectionInfo info, ConnectionPolicy policy, boolean polling) {
        StringBuffer req = new StringBuffer();
        addParam(req, "LS_session", sessionId);
        addStreamParams(req, info, policy, polling);
        return req.toString();
    }

    private void addStreamParams(StringBuffer req, ConnectionInfo info, ConnectionPolicy policy, boolean polling) {
        addParam(req, "LS_content_length", Integer.toString(info.getContentLength()));
        // The keepalive pair is sent only for a positive interval, so zero or less leaves it out.
        if (policy.getKeepAliveInterval() > 0) {
            addParam(req, "LS_keepalive_millis", Integer.toString(policy.getKeepAliveInterval()));
        }
        if (polling) {
            addParam(req, "LS_polling", "true");
            addParam(req, "LS_polling_millis", Integer.toString(policy.getPollingInterval()));
            addParam(req, "LS_idle_millis", Integer.toString(policy.getIdleTimeout()));
        }
    }

    String getAddRequest(int table, SimpleTableInfo info) {
        StringBuffer req = new StringBuffer();
        addParam(req, "LS_op", "add");
        addParam(req, "LS_table", Integer.toString(table));
        addParam(req, "LS_id", info.getGroup());
        addParam(req, "LS_schema", info.getSchema());
        addParam(req, "LS_mode", info.getMode());
        addParam(req, "LS_data_adapter", info.getDataAdapter());
        addParam(req, "LS_selector", info.getSelector());
        if (info.isSnapshotRequired()) {
            // A number is sent only for DISTINCT mode with a positive distinct snapshot length:
            // DISTINCT with length 10 gives LS_snapshot=10. Every other case sends "true".
            addParam(req, "LS_snapshot", info.getDistinctSnapshotLength() > 0 && info.getMode().equals(SimpleTableInfo.DISTINCT)
                    ? Integer.toString(info.getDistinctSnapshotLength()) : "true");
        }
        addParam(req, "LS_requested_max_frequency", info.isUnfilteredMaxFreq()
                ? "unfiltered" : info.getRequestedMaxFrequencyAsString('.'));
        if (info.isUnlimitedBufferSize()) {
            addParam(req, "LS_requested_buffer_size", "unlimited");
        } else if (info.getBuffSize() > 0) {
            addParam(req, "LS_requested_buffer_size", Integer.toString(info.getBuffSize()));
        }
        // Both bounds are sent together once either of them is nonzero, so a range of 0 to 0 sends
        // neither.
        if (info.getStartRange() != 0 || info.getEndRange() != 0) {
            addParam(req, "LS_start", Integer.toString(info.getStartRange()));
            addParam(req, "LS_end", Integer.toString(info.getEndRange()));
        }
        return req.toString();
    }

    String getDeleteRequest(int table) {
        // The table number is a plain int, so it needs no encoding.
        return "LS_op=delete&LS_table=" + table;
    }

    String getMessageRequest(String message) {
        return "LS_message=" + encode(message);
    }

    /**
     * Appends name=value, unless the value is null.
     */
    private static void addParam(StringBuffer req, String name, String value) {
        if (value == null) {
            return;
        }
        // A separator is written only before a pair that follows another, so the body never starts
        // with '&'.
        if (req.length() > 0) {
            req.append('&');
        }
        req.append(name).append('=').append(encode(value));
    }

    /**
     * Percent-encodes the UTF-8 bytes of the value, all but letters, digits and "-_.*".
     */
    static String encode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // If UTF-8 is not supported, the platform's default encoding is used instead.
            bytes = value.getBytes();
        }
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps the signed byte to 0..255 so that b >> 4 and b & 0xF both index HEX
            // within 0..15.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                res.append((char) b);
            } else {
                // A space, byte 0x20, gives '%', HEX[2] and HEX[0], which is "%20". The UTF-8
                // bytes C3 A9 of "é" give "%C3%A9".
                res.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xF));
            }
        }
        return res.toString();
    }
}
