/*
 * Registry of DownloadTask objects keyed by download URL. The bulk methods take any number of URLs
 * and skip those with no task. addTask replaces any task already stored under the same URL without
 * stopping it. Tasks are never removed from the map.
 */
package com.cydedex.cloud_memory.a;

import android.text.TextUtils;

import com.cydedex.cloud_memory.CloudMemoryFile;
import com.cydedex.support.util.FileCacheHelper;

import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
	private Map<String, DownloadTask> tasks;
	private static DownloadManager instance;

	public static DownloadManager getInstance() {
		if (instance == null) {
			synchronized (DownloadManager.class) {
				if (instance == null) {
					instance = new DownloadManager();
				}
			}
		}

		return instance;
	}

	public DownloadManager() {
		tasks = new HashMap<String, DownloadTask>();
	}

	public void pauseTasks(String... urls) {
		for (String url : urls) {
			if (tasks.containsKey(url)) {
				tasks.get(url).pause();
			}
		}
	}
	
	public void pauseAll() {
		for (Map.Entry<String, DownloadTask> e : tasks.entrySet()) {
			e.getValue().pause();
		}
	}

	public void cancelTasks(String... urls) {
		for (String url : urls) {
			if (tasks.containsKey(url)) {
				tasks.get(url).cancel();
			}
		}
	}

	public boolean hasTask(String url) {
		// Uses the URL as the key, as every method here does.
		return tasks.get(url) != null;
	}
	
	public boolean isRunning(String... urls) {
		boolean ret = false;
		// The result reflects only the last known URL in the list; an empty list or unknown URLs
		// give false.
		for (String url : urls) {
			if (tasks.containsKey(url)) {
				ret = tasks.get(url).isRunning();
			}
		}
		
		return ret;
	}

	/**
	 *
	 * @param url url地址
	 * @param path 文件存储地址， null则表示存储在app的缓存中
	 * @param filename 文件名字
	 * @param callback 任务回调监听
	 */
	public void addTask(String url, String path, String filename, CloudMemoryFile cloudFile, TaskListener callback, DownloadCallback dCallback) {
		// A null or empty path falls back to the app's cloud-memory cache directory.
		path = TextUtils.isEmpty(path) ? FileCacheHelper.getDirPath("/examplecam/cloudMemory/") : path;
		DownloadTask task = new DownloadTask(new DownloadInfo(url, path, filename), cloudFile, callback, dCallback);
		tasks.put(url, task);
	}

	public void startTasks(String... urls) {
		for (String url : urls) {
			if (tasks.containsKey(url)) {
				tasks.get(url).start();
			}
		}
	}
}
