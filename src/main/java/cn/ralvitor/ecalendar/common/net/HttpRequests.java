package cn.ralvitor.ecalendar.common.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.UserSettings;
import cn.ralvitor.ecalendar.common.http.request.BodyRequest;
import cn.ralvitor.ecalendar.common.http.request.JsonRequest;
import cn.ralvitor.ecalendar.common.http.request.RequestQueues;
import cn.ralvitor.ecalendar.common.http.request.StringRequest;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class HttpRequests {

	/**
	 * Cached User-Agent header. Empty means it has not been built yet; getUserAgent fills it on
	 * first use, and every later request reuses that value for the life of the process.
	 */
	private static String userAgent = "";

	/**
	 * Raw-text callback used by requestString. On the debug asset path onCache runs on the
	 * background thread, while onSuccess or onError is posted to the thread that started the
	 * request.
	 */
	public abstract static class RequestCallback {
		public abstract void onSuccess(String result);

		public abstract void onError(VolleyError error);

		public abstract void onCache(String result);
	}

	/**
	 * Typed callback for the JSON and body requests, where T is the ApiResponse subclass parsed
	 * from the reply. Its defaults are empty or nearly so, so a subclass overrides only the calls
	 * it needs.
	 */
	public abstract static class JsonCallback<T extends ApiResponse> {
		public void onSuccess(T result) {
			if (isSessionExpired(result))
				return;
		}

		public void onError(VolleyError error) {
		}

		public void onCache(T result) {
		}
	}

	/**
	 * Sends a GET to the URL plus a signed query and returns the reply as plain text. Unlike the
	 * JSON variants it does not check the network and returns no request, so it can only be
	 * cancelled by tag. The caller's own map gets app_sign put into it when it lacks one.
	 */
	public static void requestString(String tagName, Context context, String baseUrl, HashMap<String,String> params, final RequestCallback callback) {
		// Only the application context is kept for the asset read and the queue, so neither holds
		// on to the caller's context.
		final Context appContext = context.getApplicationContext();
		// Makes sure a separator comes before the appended query. A URL that already contains "?"
		// gets "&" unless it already ends in "?" or "&".
		if (!baseUrl.contains("?")) {
			baseUrl += "?";
		} else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
			baseUrl += "&";
		}
		// A null map becomes empty, so signing and buildQuery always have a map to read; the query
		// then holds only app_sign.
		if (params == null) {
			params = new HashMap<>();
		}
		//对新的参数进行签名
		if(!params.containsKey("app_sign")){
			// getAppSign is evaluated on the map before app_sign itself is put in. A map that
			// already carries app_sign is sent as given.
			params.put("app_sign", CommonUtils.getAppSign(params));
		}
		// For a URL with no "?" and params {page: 2}, the result is url?page=2&app_sign=...& in
		// whatever order the HashMap iterates, with a trailing "&".
		baseUrl += buildQuery(params);
		if(CommonUtils.isDebug)MLog.d(baseUrl);
		if(baseUrl.startsWith("test://") && CommonUtils.isDebug) {
			Uri uri = Uri.parse(baseUrl);
			String host = uri.getHost();
			String page = uri.getQueryParameter("page");
			if(!TextUtils.isEmpty(page) && !page.equals("0") && !page.equals("1")) {
				host += page;
			}
			final String fileName = host;
			// Bound to the calling thread's Looper, so success and error come back on the thread
			// that made the request; that thread must have a Looper.
			final Handler handler = new Handler();
			ApplicationManager.getInstance().executeInBackground(new Runnable() {
				@Override
				public void run() {
					// The 300 ms pause happens on the background thread, so the caller is not
					// blocked.
					SystemClock.sleep(300);
					try {
						final String jsonString = readAssetJson(appContext, fileName);
						// Null or empty file text counts as failure. Non-empty text is delivered
						// twice: first to onCache directly on this background thread, then to
						// onSuccess on the caller's thread.
						if (!TextUtils.isEmpty(jsonString)) {
							if (callback != null) {
								callback.onCache(jsonString);
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onSuccess(jsonString);
									}
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onError(new VolleyError("失败"));
									}
								}
							});
						}
					} catch (Exception e) {
						// Any exception, including the IOException from a missing asset file, ends
						// in onError with the same generic error as the empty case.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(new VolleyError("失败"));
								}
							}
						});
						e.printStackTrace();
					}
				}
			});
			return;
		}

		HashMap<String,String> headers = new HashMap<>();
		headers.put("User-Agent", getUserAgent(appContext));

		// Method 0 is Volley's GET. Each listener forwards only when a callback was given, so a
		// null callback sends the request and ignores the outcome.
		StringRequest request = new StringRequest(0, headers, baseUrl, null, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(callback != null){
					callback.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(callback != null){
					callback.onError(error);
				}
			}
		}, new StringRequest.CacheListener() {
			@Override
			public void onCache(String json) {
				if(callback != null) {
					callback.onCache(json);
				}
			}
		});
		// A request without a tag cannot be reached by cancelRequest, which also ignores empty
		// tags.
		if (!TextUtils.isEmpty(tagName)) {
			request.setTag(tagName);
		}
		request.setRetryPolicy(createRetryPolicy());
		RequestQueues.getInstance(appContext).getRequestQueue().add(request);
	}

	/**
	 * Form-style GET. It passes isForm true, so no Cache-Control header is added. It returns null
	 * when offline or on the debug asset path.
	 */
	public static <T extends ApiResponse> Request<T> requestJson(String tagName, Context context, String baseUrl, HashMap<String,String> params, Class<T> t, final JsonCallback<T> callback) {
		return requestJsonWithCache(tagName, context, baseUrl, params, true, t, callback);
	}

	/**
	 * Copying into a new HashMap keeps app_sign out of the caller's map and lets any Map type be
	 * passed.
	 */
	public static <T extends ApiResponse> Request<T> request(String tagName, Context context, String baseUrl, java.util.Map<String,String> params, Class<T> t, final JsonCallback<T> callback) {
		return requestJson(tagName, context, baseUrl, params == null ? null : new HashMap<>(params), t, callback);
	}

	public static void request(String tagName, Context context, String baseUrl, HashMap<String,String> params, final RequestCallback callback) {
		requestString(tagName, context, baseUrl, params, callback);
	}

	/**
	 * GET whose reply is parsed into t. It returns the queued request, or null when offline or
	 * stubbed, so callers must null-check before cancelling or inspecting it.
	 */
	public static <T extends ApiResponse> Request<T> requestJsonWithCache(String tagName, Context context, String baseUrl, HashMap<String,String> params, boolean isForm, Class<T> t, final JsonCallback<T> callback) {
		final Context applicationContext = context.getApplicationContext();
		// When offline, no request is built and the map is left unsigned. onError is posted rather
		// than called inline, so even a main-thread caller sees it only after this method returns
		// null.
		if(!CommonParams.isNetworkAvailable(applicationContext)){
			if(callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onError(new VolleyError("No NetWork"));
					}
				});
			}
			return null;
		}

		if (!baseUrl.contains("?")) {
			baseUrl += "?";
		} else if (!baseUrl.endsWith("?") && !baseUrl.endsWith("&")) {
			baseUrl += "&";
		}
		if (params == null) {
			params = new HashMap<>();
		}
		//对新的参数进行签名
		if (!params.containsKey("app_sign")) {
			params.put("app_sign", CommonUtils.getAppSign(params));
		}
		baseUrl += buildQuery(params);
		if (CommonUtils.isDebug) MLog.d(baseUrl);
		// Same asset stub as requestString, but the text is parsed with Gson into t. Gson yields
		// null for null or empty text, and that case is routed to onError.
		if (baseUrl.startsWith("test://") && CommonUtils.isDebug) {
			Uri uri = Uri.parse(baseUrl);
			String host = uri.getHost();
			String page = uri.getQueryParameter("page");
			if (!TextUtils.isEmpty(page) && !page.equals("0") && !page.equals("1")) {
				host += page;
			}
			final String fileName = host;
			final Handler handler = new Handler();
			ApplicationManager.getInstance().executeInBackground(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(300);
					try {
						String jsonString = readAssetJson(applicationContext, fileName);
						final T bean = new Gson().fromJson(jsonString, t);
						if (bean != null) {
							if (callback != null) {
								callback.onCache(bean);
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onSuccess(bean);
									}
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onError(new VolleyError("失败"));
									}
								}
							});
						}
					} catch (Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(new VolleyError("失败"));
								}
							}
						});
						e.printStackTrace();
					}
				}
			});
			return null;
		}

		HashMap<String,String> headers = new HashMap<>();
		headers.put("User-Agent", getUserAgent(applicationContext));
		// Only non-form requests send this header. requestJson always passes true, so it never
		// sends it.
		if(!isForm) {
			headers.put("Cache-Control", "no-cache");
		}

		JsonRequest<T> request = new JsonRequest<>(0, headers, baseUrl, t, new Response.Listener<T>() {
			@Override
			public void onResponse(T response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if(callback != null){
					callback.onError(error);
				}
			}
		}, new JsonRequest.CacheListener<T>() {
			@Override
			public void onCache(T json) {
				if(callback != null) {
					callback.onCache(json);
				}
			}
		});
		if (!TextUtils.isEmpty(tagName)) {
			request.setTag(tagName);
		}
		// setShouldCache(false) keeps Volley from storing this reply in its cache. The form flag
		// is handed to JsonRequest as given.
		request.setForm(isForm);
		request.setShouldCache(false);
		request.setRetryPolicy(createRetryPolicy());
		RequestQueues.getInstance(applicationContext).getRequestQueue().add(request);
		return request;
	}

	/**
	 * POST that hands params to JsonRequest instead of putting them in the URL, with isForm false.
	 */
	public static <T extends ApiResponse> Request<T> postJson(String tagName, Context context, String baseUrl, HashMap<String,String> params, Class<T> t, final JsonCallback<T> callback) {
		return postJsonWithCache(tagName, context, baseUrl, params, false, t, callback);
	}

	/**
	 * POST variant: params are signed and given to JsonRequest, and only the debug log shows them
	 * as a query. The Cache-Control header is sent whatever isForm is.
	 */
	@Deprecated
	public static <T extends ApiResponse> Request<T> postJsonWithCache(String tagName, Context context, String baseUrl, HashMap<String,String> params, boolean isForm, Class<T> t, final JsonCallback<T> callback) {
		final Context applicationContext = context.getApplicationContext();
		if (!CommonParams.isNetworkAvailable(applicationContext)) {
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onError(new VolleyError("No NetWork"));
					}
				});
			}
			return null;
		}

		if (params == null) {
			params = new HashMap<>();
		}
		//对新的参数进行签名
		if (!params.containsKey("app_sign")) {
			params.put("app_sign", CommonUtils.getAppSign(params));
		}
		// In debug builds this adds "?" to the real URL when it has none, then logs the URL with
		// the query without appending it. A debug build therefore sends the URL with that extra
		// "?", while a release build sends it unchanged.
		if (CommonUtils.isDebug) {
			if (!baseUrl.contains("?")) {
				baseUrl += "?";
			}
			MLog.d(baseUrl + buildQuery(params));
		}
		// The stub checks the bare URL, so page is read only when the URL itself carries it, not
		// from params.
		if (baseUrl.startsWith("test://") && CommonUtils.isDebug) {
			Uri uri = Uri.parse(baseUrl);
			String host = uri.getHost();
			String page = uri.getQueryParameter("page");
			if (!TextUtils.isEmpty(page) && !page.equals("0") && !page.equals("1")) {
				host += page;
			}
			final String fileName = host;
			final Handler handler = new Handler();
			ApplicationManager.getInstance().executeInBackground(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(300);
					try {
						String jsonString = readAssetJson(applicationContext, fileName);
						final T bean = new Gson().fromJson(jsonString, t);
						if (bean != null) {
							if (callback != null) {
								callback.onCache(bean);
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onSuccess(bean);
									}
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onError(new VolleyError("失败"));
									}
								}
							});
						}
					} catch (Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onError(new VolleyError("失败"));
								}
							}
						});
						e.printStackTrace();
					}
				}
			});
			return null;
		}

		HashMap<String,String> headers = new HashMap<>();
		headers.put("User-Agent", getUserAgent(applicationContext));
		headers.put("Cache-Control", "no-cache");

		// Method 1 is Volley's POST.
		JsonRequest<T> request = new JsonRequest<>(1, headers, baseUrl, t, params, new Response.Listener<T>() {
			@Override
			public void onResponse(T response) {
				if(callback != null){
					callback.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(callback != null){
					callback.onError(error);
				}
			}
		}, new JsonRequest.CacheListener<T>() {
			@Override
			public void onCache(T json) {
				if(callback != null) {
					callback.onCache(json);
				}
			}
		});
		if (!TextUtils.isEmpty(tagName)) {
			request.setTag(tagName);
		}
		request.setShouldCache(false);
		request.setForm(isForm);
		request.setRetryPolicy(createRetryPolicy());
		RequestQueues.getInstance(applicationContext).getRequestQueue().add(request);
		return request;
	}

	/**
	 * Each attempt waits 60,000 ms, because getCurrentTimeout ignores the timeout growth that
	 * DefaultRetryPolicy tracks between attempts. The retry count and backoff multiplier stay at
	 * DefaultRetryPolicy's defaults.
	 */
	public static RetryPolicy createRetryPolicy(){
		return new DefaultRetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				return (int)TimeUnit.SECONDS.toMillis(60);
			}
		};
	}

	/**
	 * General entry point taking a Volley method code from 0 to 3. For GET and DELETE, params are
	 * merged with the common params into the query. For POST and PUT, the query carries only the
	 * common params and the sign, and params go to JsonRequest unchanged. The caller's map is not
	 * written to here.
	 */
	public static <T extends ApiResponse> Request<T> request(String tagName, Context context, int method, String baseUrl, HashMap<String,String> params, boolean isForm, Class<T> t, final JsonCallback<T> callback) {
		final Context applicationContext = context.getApplicationContext();
		if (!CommonParams.isNetworkAvailable(applicationContext)) {
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onError(new VolleyError("No NetWork"));
					}
				});
			}
			return null;
		}

		// realParams is a fresh map, so the common params and app_sign stay out of the caller's
		// map and out of the params handed to JsonRequest.
		HashMap<String, String> realParams = new HashMap<>();
		if (params == null) {
			params = new HashMap<>();
		}
		// Only GET (0) and DELETE (3) copy the caller's params into the query.
		if(method == 0 || method == 3){
			realParams.putAll(params);
		}
		// 添加公共参数
		CommonParams.addCommonParams(applicationContext, realParams);

		//对新的参数进行签名
		if (!realParams.containsKey("app_sign")) {
			// The sign is computed over realParams after the common params are added; for POST and
			// PUT it never sees the caller's params.
			realParams.put("app_sign", CommonUtils.getAppSign(realParams));
		}
		if (!baseUrl.contains("?")) {
			baseUrl += "?";
		} else if (!baseUrl.endsWith("?")){
			// Same test as endsWith("&"): a URL already ending in "?" or "&" gets no extra
			// separator.
			if (baseUrl.lastIndexOf("&") != baseUrl.length() - 1) {
				baseUrl += "&";
			}
		}
		baseUrl += buildQuery(realParams);

		// Logging comes before the method is checked, so an unknown code logs nothing (logRequest
		// ignores it) and then throws.
		logRequest(method, baseUrl);

		int m = 0;
		// m ends up equal to method for 0 to 3. Any other code throws a RuntimeException after the
		// URL is built but before anything is queued. Every method except GET forces isForm to
		// false, so those always send Cache-Control.
		switch (method){
			case 0:            // 查
				m = 0;
				break;
			case 1:            // 增
				m = 1;
				isForm = false;
				break;
			case 2:            // 改
				m = 2;
				isForm = false;
				break;
			case 3:            // 删
				m = 3;
				isForm = false;
				break;
			default:
				throw new RuntimeException("Http Method Error! ");
		}

		HashMap<String,String> headers = new HashMap<>();
		headers.put("User-Agent", getUserAgent(applicationContext));
		if(!isForm) {
			headers.put("Cache-Control", "no-cache");
		}

		JsonRequest<T> request = new JsonRequest<>(m, headers, baseUrl, t, params, new Response.Listener<T>() {
			@Override
			public void onResponse(T response) {
				if(callback != null){
					callback.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(callback != null){
					callback.onError(error);
				}
			}
		}, new JsonRequest.CacheListener<T>() {
			@Override
			public void onCache(T json) {
				if(callback != null) {
					callback.onCache(json);
				}
			}
		});
		if (!TextUtils.isEmpty(tagName)) {
			request.setTag(tagName);
		}
		// Unlike the other JSON variants, this request may be stored in Volley's cache.
		request.setShouldCache(true);
		request.setForm(isForm);
		request.setRetryPolicy(createRetryPolicy());
		RequestQueues.getInstance(applicationContext).getRequestQueue().add(request);
		return request;
	}

	/**
	 * Like request, but the body string goes through BodyRequest as given. For every method, the
	 * whole params map, with the common params added, goes into the query. The common params and
	 * app_sign are written into the caller's own map.
	 */
	public static <T extends ApiResponse> Request<T> requestWithBody(String tagName, Context context, int method, String baseUrl, HashMap<String,String> params, String body, boolean isForm, Class<T> t, final JsonCallback<T> callback) {
		final Context applicationContext = context.getApplicationContext();
		if (!CommonParams.isNetworkAvailable(applicationContext)) {
			if (callback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onError(new VolleyError("No NetWork"));
					}
				});
			}
			return null;
		}

		if (params == null) {
			params = new HashMap<>();
		}

		// 添加公共参数
		CommonParams.addCommonParams(applicationContext, params);

		//对新的参数进行签名
		if (!params.containsKey("app_sign")) {
			params.put("app_sign", CommonUtils.getAppSign(params));
		}
		if (!baseUrl.contains("?")) {
			baseUrl += "?";
		} else if (!baseUrl.endsWith("?")){
			if (baseUrl.lastIndexOf("&") != baseUrl.length() - 1) {
				baseUrl += "&";
			}
		}
		baseUrl += buildQuery(params);

		logRequest(method, baseUrl);

		int m = 0;
		switch (method){
			case 0:            // 查
				m = 0;
				break;
			case 1:            // 增
				m = 1;
				isForm = false;
				break;
			case 2:            // 改
				m = 2;
				isForm = false;
				break;
			case 3:            // 删
				m = 3;
				isForm = false;
				break;
			default:
				throw new RuntimeException("Http Method Error! ");
		}

		HashMap<String,String> headers = new HashMap<>();
		headers.put("User-Agent", getUserAgent(applicationContext));
		if(!isForm) {
			headers.put("Cache-Control", "no-cache");
		}

		BodyRequest<T> request = new BodyRequest<>(m, headers, baseUrl, t, body, new Response.Listener<T>() {
			@Override
			public void onResponse(T response) {
				if(callback != null){
					callback.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(callback != null){
					callback.onError(error);
				}
			}
		}, new BodyRequest.CacheListener<T>() {
			@Override
			public void onCache(T json) {
				if(callback != null) {
					callback.onCache(json);
				}
			}
		});
		if (!TextUtils.isEmpty(tagName)) {
			request.setTag(tagName);
		}
		// With no setShouldCache call, the request keeps Volley's default, which is to cache.
		request.setForm(isForm);
		request.setRetryPolicy(createRetryPolicy());
		RequestQueues.getInstance(applicationContext).getRequestQueue().add(request);
		return request;
	}

	/**
	 * Logs the final URL with the HTTP verb for codes 0 to 3; any other code logs nothing.
	 */
	private static void logRequest(int method, String baseUrl){
		switch (method){
			case 0:
				MLog.i("API GET request_url：" + baseUrl);
				break;
			case 1:
				MLog.i("API POST request_url：" + baseUrl);
				break;
			case 2:
				MLog.i("API PUT request_url：" + baseUrl);
				break;
			case 3:
				MLog.i("API DEL request_url：" + baseUrl);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Cancels every queued or running Volley request added with this tag. An empty tag does
	 * nothing, matching requests that were never tagged. The debug asset stubs are not Volley
	 * requests and cannot be cancelled this way.
	 */
	public static void cancelRequest(String tagName, Context context) {
		if (!TextUtils.isEmpty(tagName)) {
			RequestQueues.getInstance(context.getApplicationContext()).getRequestQueue().cancelAll(tagName);
		}
	}

	/**
	 * Turns each entry into key=value&, URL-encoding only the value as UTF-8; for example, {q: "a
	 * b"} gives "q=a+b&". A non-empty map always yields a string ending in "&", an empty map
	 * yields an empty string, and entry order follows the HashMap.
	 */
	private static String buildQuery(HashMap<String,String> params){
		Iterator<String> iterator = params.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		try {
			while (iterator.hasNext()) {
                String key = iterator.next();
                sb.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8")).append("&");
            }
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run. If it did, only the entries appended so far would be returned.
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Reads assets/<fileName>.json. A missing file throws IOException, which the stub callers turn
	 * into onError.
	 */
	private static String readAssetJson(Context context, String fileName) throws IOException {
		return MLog.convertStreamToString(context.getAssets().open(fileName + ".json"));
	}

	/**
	 * True only for a non-null result whose status is 1004.
	 */
	private static <T extends ApiResponse> boolean isSessionExpired(T result) {
		if(result != null && result.status == 1004) {
			return true;
		}
		return false;
	}

	/**
	 * Built once. The first call with an empty cache reads the stored user agent, which stays
	 * empty if that read throws, and appends the shared suffix. Later calls return the cached
	 * string even if the settings change. The suffix comes from ApplicationManager.sContext, not
	 * from the context passed in.
	 */
	private static String getUserAgent(Context context){
		if(TextUtils.isEmpty(userAgent)) {
			String ua = "";
			try {
				ua = UserSettings.getInstance(context).getUserAgent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			userAgent = ua + CommonParams.getUserAgentSuffix(ApplicationManager.sContext,false, true);
		}
		return userAgent;
	}

}
