/*
 * Unchecked exception that a RequestTask can carry; RequestHandler casts the stored exception to
 * it and passes it to onError when an error reply arrives.
 */
package com.melrolia.safebox.contacts.async;

/**
 * This class is a <code>RequestError</code> which used for request error.
 */
@SuppressWarnings("unused")
public class RequestError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RequestError() {
    }

    public RequestError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RequestError(String detailMessage) {
        super(detailMessage);
    }

    public RequestError(Throwable throwable) {
        super(throwable);
    }
}
