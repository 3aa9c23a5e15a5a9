package cn.ralvitor.ecalendar.common.net;

/**
 * Callback contracts pass every result as Object, so implementers must cast it to the concrete
 * type.
 */
public abstract class BaseApi {

    /**
     * Starts empty, and nothing in this class sets it.
     */
    public String baseUrl = "";

    /**
     * One callback shape for every loader. Its users name the moments of a request differently
     * (onStart()/onStart(result), onSuccess, onFailure/onFail, onCancel/onNoData/onEmpty,
     * onProgress/onEnd, onFinish(result)/onFinish(), and for paged loads onPageInfo and the onMore*
     * results), so every name is here with an empty default and a user overrides the names it
     * uses; a loader calls the names its callers override.
     */
    public interface BasicCallback {
        default void onPrepare() {
        }

        default void onStart() {
        }

        default void onSuccess(Object result) {
        }

        default void onFailure(Object result) {
        }

        default void onCancel(Object result) {
        }

        default void onProgress(Object result) {
        }

        default void onFinish(Object result) {
        }

        default void onStart(Object result) {
        }

        default void onFail(Object result) {
        }

        default void onNoData(Object result) {
        }

        default void onEmpty(Object result) {
        }

        default void onEnd(Object result) {
        }

        default void onFinish() {
        }

        default void onPageInfo(Object result) {
        }

        default void onMoreSuccess(Object result) {
        }

        default void onMoreFail(Object result) {
        }

        default void onMoreNoData(Object result) {
        }

        default void onNoMore(Object result) {
        }
    }

    public interface ProgressCallback extends BasicCallback {
    }

    public interface FullCallback extends ProgressCallback {
        default void onRetry(Object result) {
        }

        default void onCache(Object result) {
        }

        default void onRedirect(Object result) {
        }

        // The collect/history list's names for its next-page results.
        default void onLoadMoreStart(Object result) {
        }

        default void onLoadMoreSuccess(Object result) {
        }

        default void onLoadMoreEmpty(Object result) {
        }

        default void onLoadMoreFail(Object result) {
        }
    }

}
