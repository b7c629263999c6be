package com.melrolia.safebox.contacts.async;

/**
 * This class is a <code>RequestResult</code> which used for request.
 */
public interface RequestResult {
}
