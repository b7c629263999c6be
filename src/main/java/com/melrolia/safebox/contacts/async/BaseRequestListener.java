/*
 * Implements every RequestListener callback as an empty method, so a subclass overrides only the
 * callbacks it needs and can serve as a task's listener.
 */
package com.melrolia.safebox.contacts.async;

/**
 * This class is a <code>BaseRequestListener</code> which used for processing request.
 */
public class BaseRequestListener implements RequestListener {

    @Override
    public void onPreHandle() {
    }

    @Override
    public void onHandle(Object result) {
    }

    @Override
    public void onComplete(Object result) {
    }

    @Override
    public void onException(RequestException e) {
    }

    @Override
    public void onError(RequestError e) {
    }

    @Override
    public void onCancel() {
    }

}
