package com.melrolia.safebox.contacts.async;

/**
 * What a request method of a RequestService threw, handed back to the RequestListener.
 */
public class RequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
