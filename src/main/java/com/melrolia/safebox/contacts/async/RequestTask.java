/*
 * Carries one request to the service and its outcome back: a method name, a parameter that is
 * either a RequestParam or a Bundle stored as Object, and the listener RequestHandler calls.
 * Result and exception are written through protected setters and read by RequestHandler when a
 * callback message arrives.
 */
package com.melrolia.safebox.contacts.async;

import android.os.Bundle;
import android.os.Messenger;

/**
 * This class is a <code>RequestTask</code> which used for processing request.
 */
@SuppressWarnings("unused")
public class RequestTask {

    protected Messenger mMessenger;

    /**
     * May be null; RequestHandler then skips onPreHandle and every callback for this task.
     */
    private RequestListener mRequestListener;

    private String mMethodName;

    private Object mRequestParam;

    private Object mRequestResult;

    /**
     * RequestHandler casts this to RequestException or RequestError according to the reply type,
     * so its class must match the message sent.
     */
    private Exception mException;

    public RequestTask() {
    }

    public RequestTask(String methodName, RequestParam requestParam,
            RequestListener requestListener) {
        this.mMethodName = methodName;
        this.mRequestParam = requestParam;
        this.mRequestListener = requestListener;
    }

    public RequestTask(String methodName, Bundle requestParam, RequestListener requestListener) {
        this.mMethodName = methodName;
        this.mRequestParam = requestParam;
        this.mRequestListener = requestListener;
    }

    public RequestListener getRequestListener() {
        return mRequestListener;
    }

    public void setRequestListener(RequestListener requestListener) {
        this.mRequestListener = requestListener;
    }

    public Object getRequestParam() {
        return mRequestParam;
    }

    public void setRequestParam(Object requestParam) {
        this.mRequestParam = requestParam;
    }

    public String getMethodName() {
        return mMethodName;
    }

    public void setMethodName(String methodName) {
        this.mMethodName = methodName;
    }

    public Object getRequestResult() {
        return mRequestResult;
    }

    protected void setRequestResult(Object requestResult) {
        this.mRequestResult = requestResult;
    }

    public Exception getException() {
        return mException;
    }

    protected void setException(Exception exception) {
        this.mException = exception;
    }
}
