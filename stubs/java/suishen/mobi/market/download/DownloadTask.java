/*
 * Stand-in for the download market SDK's running download (suishen.mobi.market.download):
 * what is fetched, where it goes, and how far it has got.
 */
package suishen.mobi.market.download;

public class DownloadTask {

    public static final int STATE_WAITING = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_FINISHED = 2;
    public static final int STATE_FAILED = 3;

    public final String url;
    public final String title;
    public final String filePath;
    public volatile int state = STATE_WAITING;
    /** Total size in bytes; -1 while unknown. */
    public volatile long totalBytes = -1;
    public volatile long downloadedBytes;

    public DownloadTask(String url, String title, String filePath) {
        this.url = url;
        this.title = title;
        this.filePath = filePath;
    }

    /** 0 to 100; 0 while the total size is unknown. */
    public int getProgress() {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) Math.min(100, downloadedBytes * 100 / totalBytes);
    }
}
