package com.cydedex.cloud_memory.a;

/**
 * A cloud file to download again, as the web page passes it: its name, its size in bytes as text
 * and the upper-case MD5 of its content.
 */
public class DownloadRecord {
	private String name;
	private String size;
	private String hash;

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getHash() {
		return hash;
	}
}
