package com.soldanor.javameclient.midp;

/**
 * <code>DecodingException</code>'s responsibility is to handle exceptions that
 * may be thrown in the process of decoding real-time data.
 *
 */
class DecodingException extends java.lang.Exception{

    /**
     * Constructor
     */
    public DecodingException(String string) {
        super(string);
    }

    /**
     * Constructor appending a further description to the message of another exception.
     */
    public DecodingException(DecodingException exc, String string) {
        // The extra text is appended with no separator; Decoder passes it with its own leading
        // space.
        super(exc.getMessage()+string);
    }

}
