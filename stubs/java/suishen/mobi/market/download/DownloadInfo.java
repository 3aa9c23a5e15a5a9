/*
 * Stand-in for the download market SDK's description of a started download
 * (suishen.mobi.market.download).
 */
package suishen.mobi.market.download;

public class DownloadInfo {

    public final String url;
    public final String title;
    public final String filePath;

    public DownloadInfo(String url, String title, String filePath) {
        this.url = url;
        this.title = title;
        this.filePath = filePath;
    }
}
