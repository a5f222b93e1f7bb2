package com.ibm.crypto.plus.provider.icc;

/**
 * Thrown by the natives of NativeInterface when the ICC library reports a failure.
 */
public class ICCException extends Exception {

    /**
     * Exceptions are Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public ICCException(String message) {
	super(message);
    }
}
