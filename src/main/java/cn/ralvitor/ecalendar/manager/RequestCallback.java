package cn.ralvitor.ecalendar.manager;

/**
 * Result hooks of CommonParams.request(url, callback). Both do nothing by default, so a caller
 * that only fires a request (e.g. a tracking ping) passes a plain instance and a caller that
 * wants the answer overrides what it needs. Called on the requesting thread.
 */
public class RequestCallback {

    /** The body of a 2xx answer. */
    public void onSuccess(String response) {
    }

    /** The HTTP status (0 when no answer came) and the error body or message. */
    public void onFail(int code, String message) {
    }
}
