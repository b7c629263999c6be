package com.melrolia.safebox.contacts.async;

/**
 * This class is a <code>RequestParam</code> which used for request.
 */
public interface RequestParam {
}
