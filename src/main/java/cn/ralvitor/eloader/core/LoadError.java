package cn.ralvitor.eloader.core;

/**
 * Why an image could not be loaded: no address, a failed download, or data that is no image.
 */
public class LoadError {
    public static final int EMPTY_URL = 1;
    public static final int NETWORK = 2;
    public static final int DECODE = 3;

    private final int code;
    private final String message;

    public LoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadError(" + code + "): " + message;
    }
}
