package com.cydedex.result;

import android.text.TextUtils;

import com.cydedex.result.HostConfig.HostType;

import java.io.File;

/**
 * Carries one local file plus form fields, which are posted as a multipart upload.
 */
public class UploadRequest extends HttpRequest {
	/** 请求中的上传文件类型编号 */
	protected int fileType = 0;

	/** 上传文件的字段名 */
	protected String fileKey = null;

	/** 请求中的上传的文件 */
	protected File localFile = null;

	/** 请求中的上传的文件路径 */
	protected String filePath = null;

	/** 请求中的上传文件类型 */
	protected String contentType = null;

	public UploadRequest(HostType type,String path) {
		super(type,path, 80000);
	}

	/**
	 * set upload file info.
	 * 
	 * @param id
	 *            file key
	 * @param filePath
	 *            file path
	 * @param fileType
	 *            file type code
	 */
	public void setFileInfo(String id, String filePath, int fileType) {
		// fileType is the file type code that writeFilePart reads.
		this.fileKey = id;
		this.filePath = filePath;
		this.fileType = fileType;
	}

	/**
	 * set upload file info.
	 * @param id file key
	 * @param filePath file path
	 * @param contentType file upload content type
	 */
	public void setUploadInfo(String id, String filePath, String contentType) {
		this.fileKey = id;
		this.filePath = filePath;
		this.contentType = contentType;
	}

	/**
	 * getter
	 * @return fileType
	 */
	public int getFileType() {
		return this.fileType;
	}

	/**
	 * getter
	 * @return content type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * getter
	 * @return file key
	 */
	public String getFileKey() {
		return fileKey;
	}

	/**
	 * getter
	 * @return local file
	 */
	public File getLocalFile() {
		// The File is built from filePath on first call and then kept, so a later change to
		// filePath does not update it; an empty path returns null.
		if (null == localFile && !TextUtils.isEmpty(filePath)) {
			localFile = new File(filePath);
		}
		return localFile;
	}

}
