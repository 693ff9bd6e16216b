/*
 * Serializable holder that pairs a list of upload files with a list of download files.
 */
package com.cydedex.cloud_memory.a;

import com.cydedex.cloud_memory.CloudMemoryFile;

import java.io.Serializable;
import java.util.List;

public class CloudMemoryList implements Serializable {
	private static final long serialVersionUID = 8648579914315976271L;

	/**
	 * Both lists stay null until a setter runs, and the getters return the stored list itself.
	 */
	private List<CloudMemoryFile> upload = null;
	private List<CloudMemoryFile> download = null;

	public List<CloudMemoryFile> getUpload() {
		return upload;
	}

	public void setUpload(List<CloudMemoryFile> upload) {
		this.upload = upload;
	}

	public List<CloudMemoryFile> getDownload() {
		return download;
	}

	public void setDownload(List<CloudMemoryFile> download) {
		this.download = download;
	}
}
