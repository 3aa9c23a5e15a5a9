package cn.ralvitor.ecalendar.tools.share.processor;

/**
 * What a share target reports back: start, success, and a result code with its message (0 counts as a
 * user cancel). The other names that callers use hand on to these.
 */
public interface ShareCallback {
    void onStart();

    void onSuccess();

    void onResult(int code, String msg);

    default void onMessage(String msg) {
    }

    default void onError(int code, String msg) {
        onResult(code, msg);
    }

    default void onShareSuccess() {
        onSuccess();
    }

    default void onShareFailed(int code, String msg) {
        onResult(code, msg);
    }
}
