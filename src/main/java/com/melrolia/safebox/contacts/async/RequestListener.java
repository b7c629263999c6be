package com.melrolia.safebox.contacts.async;

/**
 * This class is a interface <code>RequestListener</code> which defined
 * {@link #onPreHandle()}, {@link #onHandle(Object)}, {@link #onComplete(Object)}, {@link #onException(RequestException)}, {@link #onError(RequestError)}, {@link #onCancel()}.
 */
public interface RequestListener {
    /**
     * onPreHandle fires before the task is sent; onComplete, onException, onError and onCancel
     * follow service replies.
     */
    void onPreHandle();

    void onHandle(Object result);

    void onComplete(Object result);

    void onException(RequestException exception);

    void onError(RequestError error);

    void onCancel();
}
