package cn.ralvitor.eloader.core;

/**
 * What one image request asks of the loader: the address, the width it is decoded for, where the
 * downloaded file may be kept and whether a GIF stays animated.
 */
public class ImageOptions {

    /**
     * AUTO keeps a network image in the disk cache (app cache dir) and the decoded bitmap in the
     * memory cache. MEMORY keeps it in the memory cache only: nothing is written to disk, but a
     * file already on disk is still read.
     */
    public enum LoadMode {
        AUTO, MEMORY
    }

    public final String url;
    public final int maxWidth;
    public final LoadMode loadMode;
    public final boolean supportGif;

    public ImageOptions(String url, int maxWidth, LoadMode loadMode, boolean supportGif) {
        this.url = url;
        this.maxWidth = maxWidth;
        this.loadMode = loadMode == null ? LoadMode.AUTO : loadMode;
        this.supportGif = supportGif;
    }

    /**
     * Memory-cache key: the same picture decoded for another width is another entry.
     */
    public String getCacheKey() {
        return url + "#" + maxWidth;
    }
}
