package com.soldanor.javameclient.midp;

/**
 * <code>Decoder</code>'s responsibility is to decode from format to String.
 *
 */
final class Decoder {

    private static final String UNCHANGED = TableDispatcher.UNCHANGED;
    private static final String UNICODE_INIT = "\\u";
    private static final String SPLIT_CHAR = "|";
    private static final char EMPTY_CHAR = '$';
    private static final char NULL_CHAR = '#';

    // String used to accumulate unicode chars
    private StringBuffer result = new StringBuffer();

    /**
     * This is the main method offered for decoding. <BR>
     * Receiving a single piece of a "real" update, it will pass
     * the wanted value.
     * @param val The string to decode, representing an update for a field.
     * @return UNCHANGED for an unchanged field, an empty string for an empty
     * value, null for a null value, otherwise the decoded value.
     * @throws DecodingException
     */
    String decodeUpdate(String val) throws DecodingException {

        // A lone "|" marks an unchanged field and maps to UNCHANGED.
        if (val.equals(SPLIT_CHAR))
            // unchanged
            return UNCHANGED;
        int len = val.length();
        int offset = 0;
        // When the value has more than one character, the first is skipped and the marker is read
        // from the second. "$" or "#" with nothing after it gives "" or null. Otherwise the marker
        // is skipped: "x#abc" decodes to "abc", and a single "$" gives "".
        if (len > 1) offset = 1;
        char c = val.charAt(offset);
        if (c == EMPTY_CHAR) {
            // empty
            if (len == offset + 1) return "";
            offset++;
        }
        else if (c == NULL_CHAR) {
            // null
            if (len == offset + 1) return null;
            offset++;
        }

        try{
            return unescapeUnicode(val, offset);
        } catch(DecodingException de) {
            throw new DecodingException(de, " from update: " + val);
        }
    }

    private String unescapeUnicode(String val, int offset) throws DecodingException{
        int startFrom = offset;
        int pointer = val.indexOf(UNICODE_INIT, startFrom);
        // Fast path: with no escapes the rest of the string is returned without touching the
        // shared buffer.
        if (pointer == -1) return val.substring(startFrom);
        while (pointer != -1) {
            result.append(val.substring(startFrom, pointer));
            try {
                String hex = val.substring(pointer + 2, pointer + 6);
                int intVal = Integer.parseInt(hex, 16);
                result.append((char) intVal);
            } catch(Exception e) {
                result.setLength(0);
                throw new DecodingException("Error decoding " + val);
            }
            startFrom = pointer + 6;
            pointer = val.indexOf(UNICODE_INIT, startFrom);
        }
        result.append(val.substring(startFrom));
        String resStr = result.toString();
        // The buffer is a field reused across calls, so it is emptied before returning and the
        // next decode starts clean.
        result.setLength(0);
        return resStr;
    }
}
