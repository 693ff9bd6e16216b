package com.cydedex.cloud_memory.a;

import c.u;
import c.x;

import java.util.concurrent.TimeUnit;

/**
 * Shared client. Every request runs asynchronously and reports to the given callback.
 */
public class HttpClient {

	private u client;
	private static HttpClient instance;
	
	public HttpClient() {
		client = new u.a_2()
				.do__2(60, TimeUnit.SECONDS)
				.for_(60, TimeUnit.SECONDS)
				.if__2(60, TimeUnit.SECONDS)
				.do__4();
	}
	
	/**
	 * Both ends are inclusive, so start 0 and end 499 request 500 bytes.
	 */
	public void downloadRange(String url, long start, long end, c.f callback) {
		x request = new x.a_2()
		.do__3(url)
		.do__4("RANGE", "bytes=" + start + "-" + end)
		.do__8();
		
		execute(request, callback);
	}
	
	public void download(String url, c.f callback) {
		x request = new x.a_2()
		.do__3(url)
		.do__8();

		execute(request, callback);
	}
	
	private void execute(x request, c.f callback) {
		client.do__4(request).do__2(callback);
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
