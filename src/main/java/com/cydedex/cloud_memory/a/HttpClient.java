/*
 * Shared OkHttp wrapper with 60-second connect, read and write timeouts. Both request kinds are
 * enqueued, so results arrive through the given okhttp3.Callback on OkHttp's worker threads.
 */
package com.cydedex.cloud_memory.a;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

public class HttpClient {

	private OkHttpClient client;
	private static HttpClient instance;
	
	public HttpClient() {
		client = new OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();
	}
	
	public void downloadRange(String url, long start, long end, okhttp3.Callback callback) {
		Request request = new Request.Builder()
		.url(url)
		.header("RANGE", "bytes=" + start + "-" + end)
		.build();
		
		execute(request, callback);
	}
	
	public void download(String url, okhttp3.Callback callback) {
		Request request = new Request.Builder()
		.url(url)
		.build();

		execute(request, callback);
	}
	
	private void execute(Request request, okhttp3.Callback callback) {
		// enqueue returns immediately; the callback gets either onResponse or onFailure.
		client.newCall(request).enqueue(callback);
	}
	
	public static HttpClient getInstance() {
		if (instance == null) {
			synchronized (HttpClient.class) {
				if (instance == null) {
					instance = new HttpClient();
				}
			}
		}
		
		return instance;
	}
}
