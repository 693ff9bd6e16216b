/*
 * Events a DownloadTask reports: progress, finish, cancel and pause.
 */
package com.cydedex.cloud_memory.a;

public interface TaskListener {
	public void onFinished();
	public void onProgress(long size);
	public void onCancel();
	public void onPause();
}
