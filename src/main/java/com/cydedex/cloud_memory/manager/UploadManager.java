/*
 * Uploads a local file as a multipart/form-data POST through one lazily created UploadManager.
 * upload() wraps the file key, resume offset, prior duration and callback in an UploadTask and
 * sends it with the request to a worker. The task's parse() calls doRequest() once per configured
 * host, rotating hosts after a retryable failure. doRequest() writes the form parameters, the file
 * part header, the file bytes from the offset and the closing boundary, then returns a JSON
 * string. onResult() parses that string and passes the code, file key and JSON to the callback,
 * while the stop and cancel flags are checked between steps.
 */
package com.cydedex.cloud_memory.manager;

import com.cydedex.result.AsyncRequest;
import com.cydedex.result.FileTaskListener;
import com.cydedex.result.HostConfig;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.HttpRequest;
import com.cydedex.result.Stoppable;
import com.cydedex.result.TaskHandle;
import com.cydedex.result.UploadRequest;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.Logger;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager extends AsyncRequest
{
	protected static UploadManager instance;
	
	/**
	 * Created once when the class loads and shared by every request, so each part separator and
	 * the closing marker use the same value.
	 */
	private final static String	boundary = UUID.randomUUID().toString();

	/**
	 * @return null if {@code request} is null
	 */
	public static TaskHandle upload(UploadRequest request, String fileKey,long offset,long duration, ProgressListener callback)
	{
		// A ProgressListener is also a ResultCallback, so it passes through here unchanged and
		// UploadTask detects the progress support.
		return getInstance().startUpload(request, fileKey,offset, duration, callback);
	}
	protected static UploadManager getInstance()
	{
		// Double-checked: the second test inside the lock stops two threads that both saw null
		// from each creating an instance.
		if (instance == null)
		{
			synchronized (UploadManager.class)
			{
				if (instance == null)
				{
					instance = new UploadManager();
				}
			}
		}
		return instance;
	}
	/**
	 * @return null if {@code request} is null
	 */
	private TaskHandle startUpload(UploadRequest request, String fileKey, long offset,long duration, ResultCallback callback)
	{
		if(request != null)
		{
			// The task carries the resume offset, the earlier duration and the callback; 0 is
			// passed as the request id.
			return findWorker().send(0, request, new UploadTask(fileKey, offset,duration, callback));
		}
		return null;
	}

	private UploadManager()
	{
	}

	class UploadTask extends CancelableTask
	{
		final String fileKey;
		final ResultCallback callback;

		final ProgressListener progressListener;
		final boolean hasProgressListener;

		public UploadTask(String fileKey, long offset,long duration, ResultCallback callback)
		{
			this.fileKey = fileKey;
			this.offset = offset;
			this.baseDuration = duration;
			this.callback = callback;

			// Progress is reported only when the callback also implements ProgressListener; a
			// plain ResultCallback gets only the final result.
			progressListener = (callback instanceof ProgressListener) ? (ProgressListener)callback : null;
			hasProgressListener = (progressListener != null);
		}
		// 文件总大小
		protected long fileLength = -1;
		//上次上传的文件偏移量
		protected long offset = 0;
		// 基准时长
		protected long baseDuration = 0;
		// 开始时间戳
		protected long startTime = 0;

		public long getDuration() {
			// Gives seconds. Example: baseDuration 30 and startTime 1000, read at second 1012,
			// gives 42. doRequest resets startTime, so each retry restarts the added part.
			return startTime == 0 ? baseDuration : (baseDuration + (System.currentTimeMillis() / 1000L - startTime));
		}
		@Override
		public Object parse(int nRequestId, Object request)
		{
			UploadRequest uploadRequest = (UploadRequest)request;
			Logger.log(String.format("start web request: is old platform = %b, url = %s", uploadRequest.oldHost, uploadRequest.getUrl()));
			String result = null;
			// One attempt per host of this type; with zero hosts no request is made and null is
			// returned.
			maxRetryTimes=com.cydedex.result.HostConfig.getHostCount(uploadRequest.getHostType());

			for(int i=0;i<maxRetryTimes;i++){
				// Reset before each attempt, because only updateRetryState sets it, and only on a
				// retryable failure.
				needRequestAgain = false;
				result = doRequest(uploadRequest);
				Logger.log(String.format("requestAgainTimes =  %d -- needRequestAgain = %b", maxRetryTimes, needRequestAgain));
				if(!needRequestAgain)
					break;
			}

			return result;
		}

		@Override
		public void onResult(Object result)
		{
			if(callback != null)
			{
				try
				{
					// A result that is not JSON is logged and reported as -3 with a null response.
					JSONObject object = new JSONObject((String)result);
					callback.onResult(ErrorCodes.getResultCode(object), fileKey, object);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					callback.onResult(-3, fileKey, null);
				}
			}
		}
		private int maxRetryTimes = 1;
		private boolean needRequestAgain = false;
		private void updateRetryState(HostConfig.HostType hostType, int code)
		{
			// Old-platform and null host types never retry. Other types retry after rotating the
			// host when the code is a negative local error or an HTTP status of 400 or more.
			// Example: 503 rotates and retries, while 302 matches neither branch, so the loop
			// stops.
			if(hostType == HostConfig.HostType.HOST_TYPE_OLD_MISC || hostType == HostConfig.HostType.HOST_TYPE_OLD_APP|| hostType == HostConfig.HostType.HOST_TYPE_OLD_UPGRADE|| hostType == HostConfig.HostType.HOST_TYPE_NULL)
			{
				needRequestAgain = false;
			}
			else if(code < 0 || code >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				HostConfig.rotateHost(hostType);
				needRequestAgain = true;
			}
		}
		private String doRequest(UploadRequest uploadRequest)
		{
			HttpURLConnection conn = null;
			DataOutputStream dos = null;

			// The local value is in milliseconds and used for the log; the field is in seconds and
			// used by getDuration.
			long startTime = System.currentTimeMillis();
			this.startTime = startTime/1000;
			// -5 is what every early exit returns: stop or cancel at any check, or no bytes read
			// past the offset.
			String result = toResultJson(-5);

			if(isStopped() || isCancelled())
			{
				return result;
			}
			InputStream is = null;
			RandomAccessFile raf = null;
			try
			{
				conn = (HttpURLConnection)new URL(uploadRequest.getUrl()).openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("connection", "keep-alive");

				conn.setReadTimeout(uploadRequest.getReadTimeout());
				conn.setConnectTimeout(uploadRequest.getConnectTimeout());

				conn.setRequestProperty("Range","byte="+offset+"-"+uploadRequest.getLocalFile().length());
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
				dos = new DataOutputStream(conn.getOutputStream());

				if(isStopped() || isCancelled() || dos == null)
				{
					return result;
				}
				writeParams(dos, uploadRequest);
				File file = uploadRequest.getLocalFile();
				raf = new RandomAccessFile(file, "rw");
				// Seeking skips the bytes sent before, but the parameters and file header are
				// written again.
				raf.seek(offset);

				if(isStopped() || isCancelled() || file == null)
				{
					return result;
				}
				writeFileHeader(dos, uploadRequest.getFileKey(), file, uploadRequest.getFileType(), uploadRequest.getContentType());
				if(hasProgressListener)
				{
					// Without a listener fileLength stays -1.
					fileLength = file.length();
				}
				// Starts at the offset so progress shows the absolute position. Example: offset
				// 4096 and a 10000-byte file give 6144 after the first 2048-byte chunk.
				long totalReadCount = offset;
				int bytesRead = -1;
				byte[] buffer = new byte[2048];
				while(!isStopped() && !isCancelled() && ((bytesRead = raf.read(buffer)) != -1))
				{
					dos.write(buffer, 0, bytesRead);
					totalReadCount += bytesRead;
					notifyProgress(totalReadCount);
				}
				// An offset at or past the end of the file reads nothing and exits before any
				// response code is read.
				if (isStopped() || isCancelled() || totalReadCount <= offset)
				{

					return result;
				}
				// A CRLF ends the file part, and the boundary with a trailing "--" ends the body.
				dos.write("\r\n".getBytes());
				dos.write(("--" + boundary + "--\r\n").getBytes());
				dos.flush();
				// Blocks until the server answers; a read timeout raises SocketTimeoutException,
				// handled below as -2.
				final int code = conn.getResponseCode();
				if (isStopped() || isCancelled())
				{
					return result;
				}
				if (code == HttpURLConnection.HTTP_OK)
				{
					// Sends a last progress report with the full length when the loop ended short
					// of it; with fileLength -1 this never runs.
					if(totalReadCount < fileLength)
					{
						notifyProgress(fileLength);
					}
					is = conn.getInputStream();

					result = readToString(is);
				}
				else
				{
					updateRetryState(uploadRequest.getHostType(),code);
					// A status other than 200 becomes the result code itself.
					result = AsyncRequest.toResultJson(code);
				}



			}catch (SocketTimeoutException e){
				try
				{
					// network timeout
					result = AsyncRequest.toResultJson(-2);
					updateRetryState(uploadRequest.getHostType(),-2);

				} finally
				{
					closeQuietly(raf);
					closeQuietly(dos);
					closeQuietly(is);
				}
			}catch (Exception e){
				try
				{
					// I/O or other failure
					result = AsyncRequest.toResultJson(-3);
					updateRetryState(uploadRequest.getHostType(),-3);

				} finally
				{
					closeQuietly(raf);
					closeQuietly(dos);
					closeQuietly(is);
				}
			}finally
			{
				closeQuietly(raf);
				closeQuietly(dos);
				closeQuietly(is);
			}

			// Logged after the streams are closed, for every attempt, including retries.
			Logger.log("==============================================");
			Logger.log("url = " + uploadRequest.getUrl());
			Logger.log("params = " + uploadRequest.getParamString());
			Logger.log("request time = " + (System.currentTimeMillis() - startTime));
			Logger.log("result = " + result);

			return result;
		}

		private void notifyProgress(long currentLength)
		{
			if(progressListener != null)
			{
				progressListener.onProgress(fileKey, fileLength, currentLength);
			}
		}
		private void writeParams(DataOutputStream dos, HttpRequest uploadRequest)
		{
			List<HttpRequest.Param> parameters = uploadRequest.getParams();
			// Each parameter becomes its own part: boundary line, Content-Disposition with the
			// name, a blank line, the value and a CRLF. A failed write is printed and the rest are
			// still written.
			if(!TextUtil.isListEmpty(parameters))
			{
				for(HttpRequest.Param parameter : parameters)
				{
					try
					{
						StringBuffer paramSb = new StringBuffer();
						paramSb.append("--").append(boundary).append("\r\n")
								.append("Content-Disposition: form-data; name=\"")
								.append(parameter.name).append("\"").append("\r\n").append("\r\n")
								.append(parameter.value)
								.append("\r\n");
						dos.write(paramSb.toString().getBytes());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		private void writeFileHeader(DataOutputStream dos, String fileParameter, File file, int fileType, String contentType)
		{
			String fileName = file.getName();
			String mimeType;
			// An explicit content type wins and leaves the file name as it is. Otherwise types 3
			// and 0 get a default type, and an extension is added only when the name has no dot.
			// Example: "photo" with type 3 becomes "photo.jpg" as image/jpeg, while "a.png" keeps
			// its name but is still sent as image/jpeg.
			if(contentType != null)
			{
				mimeType = contentType;
			}
			else
			{
				// 3: image file
				if(fileType == 3)
				{
					if(!fileName.contains("."))
					{
						fileName += ".jpg";
					}
					mimeType = "image/jpeg";
				}
				else
					// 0: audio file
					if(fileType == 0)
					{
						if(!fileName.contains("."))
						{
							fileName += ".wav";
						}
						mimeType = "audio/wav";
					}
					else
					{
						mimeType = "application/octet-stream";
					}
			}
			try
			{
				StringBuffer fileSb = new StringBuffer();
				fileSb.append("--").append(boundary).append("\r\n");
				fileSb.append("Content-Disposition:form-data; name=\""+ fileParameter +"\"; filename=\""+ fileName+"\""+"\r\n");
				fileSb.append("Content-Type:"+ mimeType+"\r\n");
				// The blank line ends the part header; doRequest writes the file bytes right after
				// it.
				fileSb.append("\r\n");
				dos.write(fileSb.toString().getBytes());

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both flags start false and only cancel() or stop() set them; doRequest checks them between
	 * steps and before each chunk, and both methods always return true.
	 */
	abstract class CancelableTask implements FileTaskListener, TaskHandle
	{
		boolean cancelled = false;
		boolean stopped = false;
		@Override
		public boolean cancel()
		{
			cancelled = true;
			return true;
		}
		public boolean isCancelled()
		{
			return cancelled;
		}
		// Marks the task as stopped.
		@Override
		public boolean stop()
		{
			stopped = true;
			return true;
		}
		/**
		 * Loops poll this getter, because stop() itself sets the flag.
		 */
		public boolean isStopped()
		{
			return stopped;
		}
	}

	public static interface ResultCallback
	{
		/**
		 * json is null when the response could not be parsed.
		 */
		public void onResult(int result, String fileKey, JSONObject json);
	}

	public static interface ProgressListener extends ResultCallback
	{
		/**
		 * current is the absolute byte position, offset included, and total is the file length
		 * read before streaming.
		 */
		public void onProgress(String fileKey, long total, long current);
	}
}
