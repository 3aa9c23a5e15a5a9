/*
 * Adds the common params, the uid and a signature to the upload address as a query string, then
 * sends the file as a single multipart part and reads the reply. The reply's status and url are
 * copied into a new JSONObject. The result holds status -1 from the start and is only overwritten
 * once a reply is read and parsed, so a missing file, a failed connection, an empty error body or
 * unreadable JSON all come back as -1 without a url.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one local picture to the account host's file upload endpoint (a multipart POST, the
 * user's common params in the query) and answers {"status":..., "url":...}: status 1000 with the
 * picture's web address on success, else the server's status or -1 when nothing came back.
 * Blocking; callers run it off the main thread.
 */
public class ImageUploader {
    /**
     * The same string goes into the Content-Type header, the opening delimiter and the closing
     * delimiter, so all three must stay in step.
     */
    private static final String BOUNDARY = "----ecalendar-upload-boundary";
    private final Context context;

    public ImageUploader(Context context) {
        // Keeps the application context when there is one, otherwise the given context.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** Same as uploadImage. */
    public JSONObject upload(String path) {
        return uploadImage(path);
    }

    public JSONObject uploadImage(String path) {
        JSONObject result = new JSONObject();
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        InputStream body = null;
        try {
            // Set before anything can fail, so every early return and every caught exception
            // reports -1.
            result.put("status", "-1");
            File file = new File(path);
            // A missing path or a directory returns at once, without opening a connection.
            if (!file.isFile()) {
                return result;
            }
            HashMap<String, String> params = new HashMap<>();
            CommonParams.addCommonParams(context, params);
            params.put("uid", AccountManager2.getInstance(context).getUid());
            // Signed after uid is put, so the signature covers every param that goes into the
            // query.
            params.put("app_sign", CommonUtils.getAppSign(params));
            StringBuilder url = new StringBuilder(ApiUrls.fileUploadUrl);
            // If fileUploadUrl already has a query, the params are joined with '&'. For example
            // "u?a=1" gives "u?a=1&uid=..." and "u" gives "u?uid=...".
            char sep = url.indexOf("?") < 0 ? '?' : '&';
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Keys and values are URL-encoded as UTF-8, and a null value is sent as an empty
                // value.
                url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                sep = '&';
            }
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            out = conn.getOutputStream();
            // The part is always named "file" and labelled image/jpeg, with the local file name as
            // its filename.
            String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The trailer must come after the last file byte; closing out then ends the request
            // body.
            in.close();
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            // For a status of 400 or more the error body is read, so a JSON status sent with an
            // error still reaches the result. A null stream returns -1.
            body = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (body == null) {
                return result;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((n = body.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            body.close();
            JSONObject answer = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
            result.put("status", answer.optString("status", "-1"));
            JSONObject data = answer.optJSONObject("data");
            // The url is taken from data.url when the reply has a data object, otherwise from a
            // top-level url.
            String picUrl = data != null ? data.optString("url") : answer.optString("url");
            result.put("url", picUrl == null ? "" : picUrl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again here covers the paths that throw before the streams are closed above.
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
            FileUtils.closeQuietly(body);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }
}
