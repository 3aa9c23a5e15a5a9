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

    public interface BasicCallback {
        void onStart();

        void onSuccess(Object result);

        void onFailure(Object result);

        void onFinish(Object result);
    }

    public interface ProgressCallback {
        void onStart();

        void onSuccess(Object result);

        void onFailure(Object result);

        void onCancel(Object result);

        void onProgress(Object result);

        void onFinish(Object result);
    }

    public interface FullCallback {
        void onStart();

        void onSuccess(Object result);

        void onFailure(Object result);

        void onCancel(Object result);

        void onProgress(Object result);

        void onRetry(Object result);

        void onCache(Object result);

        void onRedirect(Object result);

        void onFinish(Object result);
    }

}
