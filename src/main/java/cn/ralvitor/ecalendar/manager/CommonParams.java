/*
 * Every public HTTP method funnels into execute and then send, which opens one HttpURLConnection,
 * writes the optional body, and turns the response into an Answer holding the status code and the
 * decoded body text. The String-returning methods keep only the body; request with a callback also
 * looks at the code. addCommonParams and fillCommonParams fill a caller's map through putIfAbsent,
 * so values the caller set win. The network checks share activeNetwork, and the version lookups
 * share packageInfo.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls over HttpURLConnection (run them off the main thread), the parameters
 * every API request carries, and the network state checks.
 * <p>
 * The params of a call travel URL-encoded as UTF-8: in the query string for doGet, request,
 * httpRequest and doRequest; as a form body (application/x-www-form-urlencoded) for doPost,
 * requestString, post, postRequest and sendRequest; postJson and post(url, params, json) put the
 * params in the query string and send the JSON text as the body. Every call answers with the
 * response body, or "" when no answer could be read.
 */
public class CommonParams {

    /**
     * The connection must open within 15 s, and each read waits at most 30 s; when either runs
     * out, send catches the timeout as an IOException and answers code 0 with an empty body.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String CHARSET = "UTF-8";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=utf-8";
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    /**
     * Holds no per-call state, so the one instance can serve any thread; getInstance is
     * synchronized so only one is ever created.
     */
    private static CommonParams instance;

    private CommonParams() {
    }

    public static synchronized CommonParams getInstance() {
        if (instance == null) {
            instance = new CommonParams();
        }
        return instance;
    }

    public String doGet(String url, Map<String, String> params) {
        return execute("GET", withQuery(url, params), null, null);
    }

    public String doPost(String url, Map<String, String> params) {
        return execute("POST", url, FORM_TYPE, buildQuery(params));
    }

    public String request(String url, Map<String, String> params) {
        return execute("GET", withQuery(url, params), null, null);
    }

    /**
     * GETs the URL as given and reports the answer to the callback on this thread.
     */
    public void request(String url, RequestCallback callback) {
        // The URL is used as given, with no params added. A failed connection arrives here as code
        // 0 with body "", so it reaches onFail(0, "") rather than throwing.
        Answer answer = send("GET", url, null, null);
        if (callback == null) {
            return;
        }
        // Only 2xx counts as success: for example, a 404 answer calls onFail(404, errorBody),
        // where errorBody is what the server sent.
        if (answer.code >= 200 && answer.code < 300) {
            callback.onSuccess(answer.body);
        } else {
            callback.onFail(answer.code, answer.body);
        }
    }

    public String requestString(String url, Map<String, String> params) {
        return execute("POST", url, FORM_TYPE, buildQuery(params));
    }

    public String httpRequest(String url, Map<String, String> params) {
        return execute("GET", withQuery(url, params), null, null);
    }

    public String doRequest(String url, Map<String, String> params) {
        return execute("GET", withQuery(url, params), null, null);
    }

    public String postRequest(String url, Map<String, String> params) {
        return execute("POST", url, FORM_TYPE, buildQuery(params));
    }

    public String post(String url, Map<String, String> params) {
        return execute("POST", url, FORM_TYPE, buildQuery(params));
    }

    public String post(String url, Map<String, String> params, String json) {
        return postJson(url, params, json);
    }

    public String postJson(String url, Map<String, String> params, String json) {
        return execute("POST", withQuery(url, params), JSON_TYPE, json);
    }

    public String sendRequest(String url, Map<String, String> params) {
        return execute("POST", url, FORM_TYPE, buildQuery(params));
    }

    /**
     * Puts the parameters every API request carries, keeping any the caller already set: app
     * key, time stamp, user id, device id, locale, app version, then the device description of
     * fillCommonParams.
     */
    public static void addCommonParams(Context context, Map<String, String> params) {
        // putIfAbsent skips null values and keys the map already has, so a caller that set app_ts
        // or uid beforehand keeps its own value. app_ts is the current time in milliseconds.
        putIfAbsent(params, "app_key", "YOUR_APP_KEY");
        putIfAbsent(params, "app_ts", String.valueOf(System.currentTimeMillis()));
        try {
            // Each lookup that can throw is wrapped by itself, so a failing account or settings
            // read only leaves out its own key and the remaining params are still added.
            putIfAbsent(params, "uid", AccountManager2.getInstance(context).getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppSettings settings = AppSettings.getInstance(context);
            // The device id is the MD5 of the IMEI, MAC address and IMSI strings joined in that
            // order.
            String device = settings.getImei() + settings.getMacAddress() + settings.getImsi();
            putIfAbsent(params, "devid", CommonUtils.md5(device.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        putIfAbsent(params, "locale", "zh_CN");
        PackageInfo info = packageInfo(context);
        if (info != null) {
            putIfAbsent(params, "local_svc_version", String.valueOf(info.versionCode));
        }
        // This runs last and also goes through putIfAbsent, so it cannot overwrite any key set
        // above or by the caller.
        fillCommonParams(context, params);
    }

    public static void appendCommonParams(Context context, Map<String, String> params) {
        addCommonParams(context, params);
    }

    /**
     * Puts the description of the app build and the device, keeping any the caller already set:
     * channel, app version name, OS version and device model.
     */
    public static void fillCommonParams(Context context, Map<String, String> params) {
        try {
            putIfAbsent(params, "channel", ChannelUtils.getChannel(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        PackageInfo info = packageInfo(context);
        if (info != null) {
            putIfAbsent(params, "ver_name", info.versionName);
        }
        putIfAbsent(params, "os_version", Build.VERSION.RELEASE);
        putIfAbsent(params, "device_model", Build.MODEL);
    }

    /**
     * The part the app adds after the stored browser user agent: " (Android release; model)"
     * when withDevice is set, and " package/versionName" when withApp is set.
     */
    public static String getUserAgentSuffix(Context context, boolean withDevice, boolean withApp) {
        // With both flags set, the result looks like " (Android 13; X1) pkg/2.5", where X1 is the
        // model, pkg the package name and 2.5 the version name; with neither flag set, it is "".
        StringBuilder sb = new StringBuilder();
        if (withDevice) {
            sb.append(" (Android ").append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL).append(")");
        }
        // Without a context, the app part is left out. If the package info cannot be read, only "
        // pkg" is appended, with no "/version".
        if (withApp && context != null) {
            PackageInfo info = packageInfo(context);
            sb.append(" ").append(context.getPackageName());
            if (info != null) {
                sb.append("/").append(info.versionName);
            }
        }
        return sb.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        // A network that is still connecting or is suspended gives false; so does a null context
        // or a missing ConnectivityManager.
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean checkNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static void putIfAbsent(Map<String, String> params, String key, String value) {
        // A null map is tolerated, and nothing is put into it.
        if (params != null && value != null && !params.containsKey(key)) {
            params.put(key, value);
        }
    }

    /**
     * Adds the query to the URL: "?" when it has none, "&" when it has one that is not last.
     */
    private static String withQuery(String url, Map<String, String> params) {
        // With {k=v}: "a" becomes "a?k=v", "a?x=1" becomes "a?x=1&k=v", and "a?" or "a?x=1&" just
        // get "k=v" appended. With no usable params, the URL comes back unchanged.
        String query = buildQuery(params);
        if (TextUtils.isEmpty(query)) {
            return url;
        }
        if (!url.contains("?")) {
            return url + "?" + query;
        }
        if (url.endsWith("?") || url.endsWith("&")) {
            return url + query;
        }
        return url + "&" + query;
    }

    /**
     * Entries whose key or value is null are dropped, and the pairs follow the map's iteration
     * order. URLEncoder encodes a space as '+', so {q="a b"} gives "q=a+b".
     */
    private static String buildQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), CHARSET));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this catch in practice never runs; if
            // it did, the pairs built so far would still be returned.
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Only the body is kept: the text of a 4xx or 5xx answer is returned just like a 2xx body, and
     * a call that got no answer at all returns "".
     */
    private String execute(String method, String url, String contentType, String body) {
        Answer answer = send(method, url, contentType, body);
        return answer.body;
    }

    /**
     * code is the HTTP status, or 0 when no HTTP answer was obtained.
     */
    private static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Answer send(String method, String url, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            MLog.d("http " + method + " " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept-Charset", CHARSET);
            // A null body means nothing is written, which is how GET is sent. The fixed length is
            // the UTF-8 byte count, not the character count: a single Chinese character takes 3
            // bytes.
            if (body != null) {
                byte[] bytes = body.getBytes(CHARSET);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request and waits for the status. For status 400 and
            // above, the body comes from getErrorStream, which may be null; in that case the body
            // becomes "".
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The body is decoded with the charset named in the response's Content-Type, falling
            // back to UTF-8 when none is named.
            return new Answer(code, in == null ? "" : read(in, charsetOf(connection.getContentType())));
        } catch (IOException e) {
            MLog.e(e);
            return new Answer(0, "");
        } catch (RuntimeException e) {
            // A malformed URL or a refused method ends here, as no answer.
            MLog.e(e);
            return new Answer(0, "");
        } finally {
            // The connection is disconnected on every path, including the failure paths, after the
            // body has been read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The check splits the header on ';' and compares "charset=" ignoring case: "text/html;
     * Charset=GBK" gives "GBK". A header with no charset part, or no header at all, gives UTF-8.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    return part.substring(8).trim();
                }
            }
        }
        return CHARSET;
    }

    /**
     * The whole body is held in memory, read in 8 KB chunks. If the server names a charset the
     * platform does not know, the bytes are decoded as UTF-8 instead. The stream is closed on
     * every path.
     */
    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            try {
                return out.toString(charset);
            } catch (UnsupportedEncodingException e) {
                return out.toString(CHARSET);
            }
        } finally {
            in.close();
        }
    }
}
