package cn.ralvitor.ecalendar.ad.kuaima;

import java.util.List;

/** The answer of one AdLoader.load(): the ads (on the main thread), or a failure / no ad. */
public interface AdLoadListener {
    void onLoaded(List<KuaimaAdData> dataList);

    void onFailed();
}
