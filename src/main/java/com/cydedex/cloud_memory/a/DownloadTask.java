/*
 * Downloads one file in threadCount byte ranges into a preallocated .tmp file. Each range's next
 * write offset is kept in its own .cache file, so a later run can resume where the last one
 * stopped. start sends a plain request to learn the length, then one Range request per part. The
 * network callbacks write bytes and post messages to this Handler, and handleMessage sums progress
 * and merges the per-part finish, pause and cancel messages into single listener events. pause and
 * cancel only set flags that the read loops check between buffers. Failures set state 8 and report
 * through DownloadCallback.
 */
package com.cydedex.cloud_memory.a;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import okhttp3.Response;

import com.cydedex.cloud_memory.CloudMemoryFile;
import com.cydedex.support.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 一个下载任务
 * 
 */
public class DownloadTask extends Handler {
	private final int threadCount = 2;
	private boolean paused;
	private boolean cancelled;
	private boolean running = false;

	private final int MSG_PROGRESS = 1;
	private final int MSG_FINISH = 2;
	private final int MSG_PAUSE = 3;
	private final int MSG_CANCEL = 4;

	private long contentLength;
	private DownloadInfo info;
	private File[] partFiles;
	private File tempFile;
	private HttpClient httpClient;
	/**
	 * Bytes per part counted from the part's range start, so bytes restored from a cache offset
	 * are included.
	 */
	private long downloadedBytes[];
	/**
	 * One message arrives per part, so an event is reported once every threadCount messages. With
	 * 2 parts, the second MSG_FINISH completes the task. The counts start again with each run, and
	 * a part that has finished counts toward a pause or cancel.
	 */
	private int finishCount, pauseCount, cancelCount;

	private TaskListener listener;
	private CloudMemoryFile cloudFile;
	private DownloadCallback callback;

	DownloadTask(DownloadInfo info, CloudMemoryFile cloudFile, TaskListener listener, DownloadCallback callback) {
		// Binds the Handler to the creating thread's Looper, so handleMessage and the listener run
		// on that thread.
		super();
		this.info = info;
		this.cloudFile = cloudFile;
		this.listener = listener;
		this.callback = callback;
		downloadedBytes = new long[threadCount];
		partFiles = new File[threadCount];
		httpClient = HttpClient.getInstance();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (listener == null) {
			return;
		}

		switch (msg.what) {
		case MSG_PROGRESS:
			long totalSize = 0;
			// Sums all parts, e.g. 300 and 200 bytes report 500.
			for (long byteCount : downloadedBytes) {
				totalSize += byteCount;
			}
			listener.onProgress(totalSize);
			break;
		case MSG_FINISH:
			if (++finishCount % threadCount == 0) {
				// The temp file gets its final name only once every part has finished.
				tempFile.renameTo(new File(info.getFilePath(), info.getFileName()));
				reset();

				listener.onFinished();
			}
			break;
		case MSG_PAUSE:
			++pauseCount;
			if ((pauseCount + finishCount) % threadCount == 0) {
				reset();
				listener.onPause();
			}
			break;
		case MSG_CANCEL:
			++cancelCount;
			if ((cancelCount + finishCount) % threadCount == 0) {
				reset();
				// Clears the per-part counts so a later run does not start from the cancelled
				// bytes.
				downloadedBytes = new long[threadCount];
				listener.onCancel();
			}
			break;
		default:
			break;
		}
	}

	public synchronized void start() {
		try {
			if (false) {
				throw (IOException) null;
			}
			Logger.debug("start: " + running + "\t" + info.getUrl());
			// A second start while a run is active only logs.
			if (!running) {
				running = true;
				paused = false;
				finishCount = pauseCount = cancelCount = 0;
				httpClient.download(info.getUrl(), new okhttp3.Callback() {
					@Override
					public void onResponse(okhttp3.Call call, Response response) throws IOException {
						// Any status but 200 marks the file failed before any range is requested.
						if (response.code() != 200) {
							closeQuietly(response.body());
							cloudFile.setState(8);   // failed
							callback.onStateChanged(cloudFile);

							reset();
						} else {
							contentLength = response.body().contentLength();
							// An unknown length (-1) ends the attempt quietly, with the state left
							// unchanged.
							if (contentLength < 0) {
								closeQuietly(response.body());
								reset();
								return;
							}

							// This response is used only for its length and headers; the bytes
							// come from the range requests.
							closeQuietly(response.body());

							String name = baseName(info.getFileName());
							// The temp name drops the extension, e.g. "clip.mp4" becomes
							// "clip.tmp" in the same directory.
							tempFile = new File(info.getFilePath(), name + ".tmp");
							if (!tempFile.getParentFile().exists()) {
								tempFile.getParentFile().mkdirs();
							}

							cloudFile.setMime(response.header("Content-Type"));
							cloudFile.setSize(contentLength);
							// The record's path is the directory, not the file.
							cloudFile.setPath(tempFile.getParent().toString());
							cloudFile.setCreateTime(System.currentTimeMillis() / 1000);
							cloudFile.setHandleTime(System.currentTimeMillis() / 1000);

							RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
							// Preallocating the full length lets each part write at its own
							// offset.
							raf.setLength(contentLength);
							raf.close();

							// With 1001 bytes and two parts, partSize is 500: part 0 gets 0-499
							// and the last part takes the remainder, 500-1000.
							long partSize = contentLength / threadCount;
							for (int i = 0; i < threadCount; i++) {
								long start = i * partSize;
								long end = (i + 1) * partSize - 1;
								if (i == threadCount - 1) {
									end = contentLength - 1;
								}

								downloadRange(start, end, i);
							}
						}
					}

					@Override
					public void onFailure(okhttp3.Call call, IOException e) {
						cloudFile.setState(8);   // failed
						callback.onStateChanged(cloudFile);
						reset();
					}
				});
			}
		} catch (IOException e) {
			e.printStackTrace();
			cloudFile.setState(2);   // paused
			reset();
		}
	}

	public void downloadRange(final long start, long end, final int index) throws IOException {
		String name = baseName(info.getFileName());
		// Each part keeps its own cache, e.g. "thread0_clip.cache".
		final File cacheFile = new File(info.getFilePath(), "thread" + index + "_" + name + ".cache");
		partFiles[index] = cacheFile;
		// Opening in rwd mode creates the file when it is missing, so a new cache reads a null
		// line and the part starts at start.
		final RandomAccessFile cacheRaf = new RandomAccessFile(cacheFile, "rwd");

		long startOffset = start;
		if (cacheFile.exists()) {
			String startOffsetStr = cacheRaf.readLine();
			try {
				if (!TextUtils.isEmpty(startOffsetStr)) {
					// The cache holds the absolute file offset as text; text that does not parse
					// leaves start in place.
					startOffset = Integer.parseInt(startOffsetStr);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		final long startOffsetFinal = startOffset;

		httpClient.downloadRange(info.getUrl(), startOffset, end, new okhttp3.Callback() {
			@Override
			public void onResponse(okhttp3.Call call, Response response) throws IOException {
				// Only 206 Partial Content is accepted, since the range is required.
				if (response.code() != 206) {
					reset();

					cloudFile.setState(8);   // failed
					callback.onStateChanged(cloudFile);

					return;
				}

				cloudFile.setState(1);   // downloading
				InputStream is = response.body().byteStream();
				RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
				try {
				raf.seek(startOffsetFinal);

				byte[] buffer = new byte[1024 << 2];
				int readTotal = 0;
				int length = -1;
				while ((length = is.read(buffer)) > 0) {
					// The flags are checked after each read and before writing, so the last buffer
					// read is discarded. Cancel deletes this part's cache, while pause keeps it
					// for resuming.
					if (cancelled) {
						closeQuietly(cacheRaf, is, response.body());
						deleteFiles(cacheFile);
						raf.close();
						sendEmptyMessage(MSG_CANCEL);
						return;
					}

					if (paused) {
						closeQuietly(cacheRaf, is, response.body());
						raf.close();
						sendEmptyMessage(MSG_PAUSE);
						return;
					}

					raf.write(buffer, 0, length);
					readTotal += length;

					// Records the absolute offset after each write, e.g. resume at 500 plus 4096
					// bytes read gives 4596.
					long currentOffset = startOffsetFinal + readTotal;
					cacheRaf.seek(0);
					cacheRaf.write((currentOffset + "").getBytes("UTF-8"));

					// Measured from the range start, not the resume offset, so progress includes
					// earlier runs.
					downloadedBytes[index] = currentOffset - start;
					sendEmptyMessage(MSG_PROGRESS);
				}
				raf.close();

				closeQuietly(cacheRaf, is, response.body());
				// A fully read range no longer needs its resume offset.
				deleteFiles(cacheFile);
				sendEmptyMessage(MSG_FINISH);
				} catch (IOException e) {
					closeQuietly(raf, cacheRaf, is, response.body());
					// On a read or write error no message is posted, so the counters do not
					// advance.
					running = false;
					cloudFile.setState(8);   // failed
					callback.onStateChanged(cloudFile);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(okhttp3.Call call, IOException e) {
				running = false;
				cloudFile.setState(8);   // failed
				callback.onStateChanged(cloudFile);

				e.printStackTrace();
			}
		});
	}

	private void deleteFiles(File... files) {
		for (File file : files) {
			if (file != null) {
				file.delete();
			}
		}
	}

	private void closeQuietly(Closeable... closeables) {
		// Closes the arguments in order and stops at the first IOException. Only the varargs array
		// slots are nulled.
		int i = 0, len = closeables.length;
		try {
			for (; i < len; i++) {
				if (closeables[i] != null) {
					closeables[i].close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			for (int j = 0; j < len; j++) {
				closeables[j] = null;
			}
		}
	}

	private String baseName(String fileName) {
		int dot = fileName.lastIndexOf(".");
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/**
	 * Clears the flags only; the event counters are reset by start.
	 */
	private void reset() {
		paused = false;
		cancelled = false;
		running = false;
	}

	public void pause() {
		paused = true;
	}

	public void cancel() {
		cancelled = true;
		// The temp file is deleted at once, even while parts are still writing.
		deleteFiles(tempFile);

		// With no run active, no read loop will post MSG_CANCEL, so the part caches are removed
		// and onCancel is reported directly.
		if (!running) {
			if (listener != null) {
				deleteFiles(partFiles);
				reset();
				listener.onCancel();
			}
		}
	}

	public boolean isRunning() {
		return running;
	}
}
