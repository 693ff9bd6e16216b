package com.cydedex.cloud_memory.a;

/**
 * Where one download comes from and where its file goes.
 */
public class DownloadInfo {
	private final String url;
	private final String filePath;
	private final String fileName;

	public DownloadInfo(String url, String filePath, String fileName) {
		this.url = url;
		this.filePath = filePath;
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}
}
