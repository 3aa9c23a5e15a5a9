package cn.ralvitor.ecalendar.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that hands each message to its owner's handlerMessage. The owner (an
 * activity, fragment or view) is held weakly, so a message still queued when the owner goes away
 * neither keeps it alive nor reaches it.
 */
public class HandlerHelper {

    public interface MessageCallback {
        void handlerMessage(Message msg);
    }

    public static class MessageHandler extends Handler {
        private final WeakReference<MessageCallback> callbackRef;

        public MessageHandler(MessageCallback callback) {
            super(Looper.getMainLooper());
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            MessageCallback callback = callbackRef.get();
            if (callback != null) {
                callback.handlerMessage(msg);
            }
        }
    }

    /** Same handler under the name some owners use. */
    public static class SafeHandler extends MessageHandler {
        public SafeHandler(MessageCallback callback) {
            super(callback);
        }
    }

    /** Same handler under the name some owners use. */
    public static class HandlerHandler extends MessageHandler {
        public HandlerHandler(MessageCallback callback) {
            super(callback);
        }
    }

    /** Same handler under the name some owners use. */
    public static class CallbackHandler extends MessageHandler {
        public CallbackHandler(MessageCallback callback) {
            super(callback);
        }
    }
}
