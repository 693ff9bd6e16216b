/*
 * Sends HttpRequest objects asynchronously and hands the parsed JSON to a ResultCallback. Both
 * static entry points wrap the request in a RequestTask and submit it. The task's parse runs
 * performHttp, trying further hosts after failures, and builds a JSONObject from the reply or from
 * toResultJson. When the reply's result is 1002, parse parks the request in pendingQueue without
 * its tokenid and broadcasts a token-invalid intent, and onResult skips the callback for such
 * replies unless the URL is the logout path. flushPending later adds the current tokenid and
 * resends every parked request, while clearPending discards them.
 */
package com.cydedex.result;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * http请求对象，异步发送请求
 * 
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class HttpRequestManager extends AsyncRequest
{

	/**
	 *  异步方式发送请求
	 * @return 是否提交成功
	 */
	public static boolean sendRequest(HttpRequest request, ResultCallback callback)
	{
		return getInstance().postRequest(request, callback);
	}

	/**
	 * 发送请求，结果通过回调返回
	 * @return 请求是否提交成功
	 */
	public static boolean executeRequest(HttpRequest request, ResultCallback callback)
	{
		return getInstance().executeWithCallback(request, callback);
	}

	// Works like postRequest, except the task goes through acquireWorker rather than findWorker.
	// Returns false for a null request or when no handle comes back.
	public boolean executeWithCallback(HttpRequest request, ResultCallback callback)
	{
		TaskHandle handle = null;
		if (request != null) {
			final RequestTask task = new RequestTask(request, callback);
			handle = acquireWorker().send(0, request, task);
		}

		return handle != null;
	}

	// Holds requests parked by enqueuePending from RequestTask.parse, which drainPending resends
	// or clearQueue discards.
	private final LinkedBlockingDeque<PendingRequest> pendingQueue = new LinkedBlockingDeque<PendingRequest>();

	public static interface ResultCallback
	{
		void onHttpResult(int status, JSONObject json);
	}

	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * 校验主机名，交由平台默认的主机名校验器处理
	 */
	public static final HostnameVerifier TRUST_ALL_HOSTS = new HostnameVerifier()
	{
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			// Passes every check to the platform default verifier captured at class load, so each
			// hostname still goes through the default check whatever the field's name.
			return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
		}
	};

	protected static HttpRequestManager instance;

	protected static HttpRequestManager getInstance()
	{
		if (instance == null) {
			synchronized (HttpRequestManager.class) {
				if (instance == null) {
					instance = new HttpRequestManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 释放资源
	 */
	public static void release()
	{
		// Stops the workers and drops the instance, so later flushPending and clearPending calls
		// do nothing until getInstance runs again.
		if (instance != null) {
			instance.stop();
			instance = null;
		}
	}

	protected void enqueuePending(HttpRequest request, ResultCallback callback)
	{
		if (pendingQueue != null) {
			// tokenid is removed before parking so that drainPending can add the current one. The
			// same request object is stored, so later changes to it show up on replay.
			request.removeParam("tokenid");
			PendingRequest task = new PendingRequest(request, callback);
			pendingQueue.add(task);
		}
	}

	public static void flushPending()
	{
		if (instance != null) {
			instance.drainPending();
		}
	}

	protected void drainPending()
	{
		if (pendingQueue != null) {
			try {
				// Looping on size() > 0 means take() runs only while the queue holds entries. Each
				// replayed request goes back through postRequest and can be parked again if its
				// reply is still 1002.
				while (pendingQueue.size() > 0) {
					PendingRequest task = pendingQueue.take();
					task.request.addParam("tokenid", AccountManager2.getTokenId());
					postRequest(task.request, task.callback);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 清空队列。
	 */
	public static void clearPending()
	{
		if (instance != null) {
			instance.clearQueue();
		}
	}

	protected void clearQueue()
	{
		if (pendingQueue != null) {
			pendingQueue.clear();
		}
	}

	protected boolean postRequest(HttpRequest request, ResultCallback callback)
	{
		TaskHandle handle = null;
		if (request != null) {
			final RequestTask task = new RequestTask(request, callback);
			handle = findWorker().send(0, request, task);
		}

		return handle != null;
	}

	class RequestTask implements ResponseListener
	{
		private HttpRequest request;
		private ResultCallback callback;
		private boolean needRetry = false;
		private int retryCount = 1;

		public RequestTask(HttpRequest request, ResultCallback callback)
		{
			this.request = request;
			this.callback = callback;
		}

		/**
		 * 执行请求,并解析请求结果
		 */
		@Override
		public Object parse(int taskId, Object param)
		{
			HttpRequest request = (HttpRequest) param;
			String resultJson = null;
			JSONObject resultObj = null;

			Logger.debug(String.format("start web request: is old platform = %b, url = %s", request.oldHost,
					request.buildUrl()));
			try {
				// The number of attempts equals the host count for the request's host type.
				// performHttp clears needRetry on each call and checkRetry sets it after a
				// failure. With 3 hosts, a 500 on the first attempt and a 200 on the second stops
				// after two tries, and only the last reply is kept. With a count of 0 the loop
				// never runs, resultJson stays null, and parse returns null.
				retryCount = HostConfig.getHostCount(request.getHostType());
				for (int i = 0; i < retryCount; i++) {
					resultJson = performHttp(request);
					Logger.debug(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", retryCount, needRetry));
					if (needRetry == false)
						break;
				}
				// If any attempt or the JSON parsing throws, parse returns null and onResult
				// receives null.
				resultObj = new JSONObject(resultJson);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			try {
				// ErrorCodes.isSuccess is true only for result 1002. Such a reply parks the
				// request for replay and broadcasts an invalid-token action chosen by oldHost.
				if (ErrorCodes.isSuccess(resultObj) && callback != null) {
					if (request.oldHost == false) {
						String url = request.buildUrl();
						// Requests to the logout path are not parked or broadcast here, so
						// onResult can still deliver their 1002 reply.
						if (!TextUtil.isStringEmpty(url) && !url.contains(HostConfig.logoutPath)) {
							enqueuePending(request, callback);
							Intent intent = new Intent(BrandConfig.tokenInvalidAction);
							CydedexApp.getInstance().sendBroadcast(intent);
						}
					} else {
						Logger.logWithTag("robin", "old token invalid");
						Intent intent = new Intent(BrandConfig.oldTokenInvalidAction);
						CydedexApp.getInstance().sendBroadcast(intent);
						enqueuePending(request, callback);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return resultObj;
		}

		@Override
		public void onResult(Object resultObj)
		{
			try {
				if (callback != null) {
					final JSONObject jsonObject = (JSONObject) resultObj;
					if (ErrorCodes.isSuccess(jsonObject)) {
						// For a 1002 reply, only the logout path reaches the callback. Other 1002
						// requests wait in pendingQueue instead.
						if (request != null && request.buildUrl() != null && request.buildUrl().contains(HostConfig.logoutPath)) {
							callback.onHttpResult(ErrorCodes.getResultCode(jsonObject), jsonObject);
						}

					} else {
						// A null resultObj from a failed parse also lands here, as isSuccess(null)
						// is false, so the callback gets -3 and a null JSON.
						callback.onHttpResult(ErrorCodes.getResultCode(jsonObject), jsonObject);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		private void checkRetry(HostConfig.HostType hostType, int status)
		{
			// Old host types and the null type never retry. Other types retry on a negative local
			// code or on any HTTP status of 400 or above, after rotateHost moves to the next host.
			// A 301, for instance, leaves needRetry false.
			if (hostType == HostConfig.HostType.HOST_TYPE_OLD_MISC || hostType == HostConfig.HostType.HOST_TYPE_OLD_APP
					|| hostType == HostConfig.HostType.HOST_TYPE_OLD_UPGRADE || hostType == HostConfig.HostType.HOST_TYPE_NULL) {
				needRetry = false;
			} else {
				if (status < 0 || status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					HostConfig.rotateHost(hostType);
					needRetry = true;
				}
			}
		}

		/**
		 * 使用http协议进行网络访问
		 */
		private String performHttp(HttpRequest request)
		{
			String resultJson = null;

			InputStream result = null;
			HttpRequest.HttpMethod method;
			URL url;
			HttpURLConnection conn;
			int status;
			needRetry = false;
			long startTime = System.currentTimeMillis();
			// With no network, no connection is opened and checkRetry is not called, so the loop
			// stops after this attempt with a reply built from -6.
			if (TextUtil.isNetworkAvailable(CydedexApp.currentContext())) {
				try {
					method = request.getMethod();
					url = new URL(request.buildUrl());
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(method.readsResponse);
					conn.setDoOutput(method.hasBody);
					conn.setUseCaches(method.queryInUrl);
					conn.setRequestMethod(method.name);
					conn.setReadTimeout(request.readTimeout);
					conn.setConnectTimeout(request.connectTimeout);

					if (url.getProtocol().equalsIgnoreCase("https")) {
						Logger.debug("----version name--length:"+CydedexApp.getVersionName().length());
						// applySslPolicy runs only for https URLs and only while the version name
						// is shorter than 10 characters.
						if(CydedexApp.getVersionName().length()<10){
							applySslPolicy((HttpsURLConnection)conn, HostConfig.hostLists.get(request.getHostType()));
						}
					}
					if (method.hasBody) {
						writeRequestBody(conn, request);
					}

					conn.connect();

					status = conn.getResponseCode();
					// A non-200 status is turned into the reply itself through toResultJson, so
					// the HTTP code ends up as the result code the callback sees.
					if (status != HttpURLConnection.HTTP_OK) {
						checkRetry(request.getHostType(), status);
						resultJson = toResultJson(status);
					} else {
						result = conn.getInputStream();
						resultJson = readToString(result);
					}

				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					resultJson = toResultJson(-2);
					checkRetry(request.getHostType(), -2);
				} catch (Exception e) {
					e.printStackTrace();
					resultJson = toResultJson(-3);
					checkRetry(request.getHostType(), -3);
				} finally {
					closeQuietly(result);
				}
			} else {
				resultJson = toResultJson(-6);
			}

			// Debug output only. For non-GET requests the logged URL has the form body appended,
			// so it is not the URL that was actually sent.
			if (Logger.isDebug) {
				String showUrl = "";
				if (request.isGet()) {
					showUrl = request.buildUrl();
					Logger.debug(String.format("url = %s", showUrl));
				} else {
					showUrl = request.buildUrl() + "?" + request.buildQueryString();
					Logger.debug(String.format("url = %s", showUrl));
				}

				Logger.debug(String.format("params = %s", request.buildQueryString()));
				System.out.print(String.format("params = %s", request.buildQueryString()));
				Logger.debug(String.format("request time = %s ms", System.currentTimeMillis() - startTime));
				Logger.debug(String.format("result = %s", resultJson));

			}
			return resultJson;
		}
	}

	/**
	 * 保存请求数据的内部类
	 * 
	 */
	private class PendingRequest
	{

		public PendingRequest(HttpRequest request, ResultCallback callback)
		{
			this.request = request;
			this.callback = callback;
		}

		public HttpRequest request;

		public ResultCallback callback;
	}

	/**
	 * 将请求数据写入Http输出流
	 */
	static void writeRequestBody(HttpURLConnection conn, HttpRequest request)
	{
		String body = request.buildQueryString();
		// An empty body writes nothing and sets no content headers.
		if (TextUtil.isStringEmpty(body)) {
			return;
		}

		OutputStream out = null;
		try {
			// Content-Length is the UTF-8 byte count, not the character count. For example, "a=é"
			// is 3 characters but 4 bytes.
			byte[] binaryData = body.getBytes("UTF-8");
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(binaryData.length));

			out = conn.getOutputStream();
			out.write(binaryData);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}
}
