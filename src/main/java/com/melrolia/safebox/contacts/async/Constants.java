package com.melrolia.safebox.contacts.async;

/**
 * This class is a interface <code>Constants</code> which defined
 * {@link MessageType} and so on.
 */
public class Constants {
    /**
     * Message.what codes shared with the service; RequestHandler dispatches only the four
     * MSG_CALLBACK codes.
     */
    public interface MessageType {
        int MSG_REGISTER_CLIENT = 1;

        int MSG_UNREGISTER_CLIENT = 2;

        int MSG_ADD_REQUEST = 3;

        int MSG_CALLBACK_COMPLETE = 4;

        int MSG_CALLBACK_EXCEPTION = 5;

        int MSG_CALLBACK_ERROR = 6;

        int MSG_CALLBACK_CANCEL = 7;
    }
}
