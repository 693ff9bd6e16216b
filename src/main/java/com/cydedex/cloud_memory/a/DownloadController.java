/*
 * Drives cloud-memory downloads. It keeps an in-memory map of CloudMemoryFile records keyed by
 * file id, persists each record through CloudMemoryDao, and hands transfers to DownloadManager,
 * which keys tasks by download URL. init must run first because it sets cloudDao and
 * downloadManager, reloads saved download rows and registers their tasks. resumeDownload either
 * reuses a verified local file or queues a new task. A single downloading flag lets startNext run
 * one waiting task at a time. Finish, pause and cancel events, and failed state changes, clear
 * that flag and start the next waiting record.
 */
package com.cydedex.cloud_memory.a;

import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.cydedex.cloud_memory.CloudMemoryDao;
import com.cydedex.cloud_memory.CloudMemoryFile;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.DaoCache;
import com.cydedex.result.HostConfig;
import com.cydedex.support.prefs.GlobalPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DigestCipher;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadController implements DownloadCallback {
	private CloudMemoryDao cloudDao;

	private DownloadManager downloadManager;
	/**
	 * Iteration order is HashMap order, so startNext picks any waiting record, not necessarily the
	 * oldest.
	 */
	private HashMap<String, CloudMemoryFile> records;   //下载记录集合
	/**
	 * Prefix plus file id forms the GlobalPrefs key that holds the accumulated download duration
	 * in seconds.
	 */
	private final String keyPrefix = "cloudMemory_download_";
	/**
	 * True while one task has been started and has not yet reported finish, pause, cancel or
	 * failure.
	 */
	private boolean downloading = false;

	public static DownloadController instance;
	public static DownloadController getInstance() {
		if (instance == null) {
			synchronized (DownloadController.class) {
				if (instance == null) {
					instance = new DownloadController();
				}
			}
		}

		return instance;
	}

	public DownloadController() {
		records = new HashMap<>();
	}

	public void init() {
		downloading = false;

		downloadManager = DownloadManager.getInstance();
		cloudDao = CloudMemoryDao.getInstance();
		cloudDao.loadAll(new DaoCache.ListResultListener<CloudMemoryFile>() {
			@Override
			public void onResult(List<CloudMemoryFile> datas) {
				for (CloudMemoryFile data : datas) {
					// Only rows flagged as downloads are restored; upload rows in the same table
					// are skipped.
					if (data.isIsDownload()) {
						//进度恢复时，下载任务也中断
						if (data.getState() == 1 || data.getState() == 0) {
							// Waiting (0) or downloading (1) rows become paused (2) on reload, so
							// startNext, which looks only for state 0, does not restart them
							// automatically.
							data.setState(2);
						}

						String key = data.getId();
						records.put(key, data);

						// The task is registered under its saved URL but not started here.
						downloadManager.addTask(data.getDownloadUrl(), data.getPath(), data.getName(), data, new TaskCallbackImpl(key), DownloadController.this);
					}
				}
			}
		});
	}

	public void resumeDownload(final String id, String record) {
		// The JSON must supply at least name, size and hash, which are read below.
		final DownloadRecord rc = new Gson().fromJson(record, DownloadRecord.class);

		final String path = FileCacheHelper.getDirPath("/examplecam/cloudMemory/");
		File file = new File(path, rc.getName());
		// Rejects names that resolve outside the cache directory, such as "../x".
		if (!isInsideDir(new File(path), file)) {
			Logger.debug("invalid download file name: " + rc.getName());
			return;
		}

		if (file.exists()) {
			// An existing file always leads to a fresh name, e.g. "clip.mp4" present gives
			// "clip(1).mp4", so the existing file is never overwritten.
			String newName = uniqueFileName(path, rc.getName(), 1);

			//文件大小/md值对比,不一致则说明还未下载完成
			boolean needDownload = false;
			// A length equal to the recorded size plus a matching uppercase MD5 counts as
			// complete. Any other result downloads again under the new name.
			if (file.length() == Integer.parseInt(rc.getSize())) {
				String md5 = DigestCipher.fileMd5(file.getAbsolutePath()).toUpperCase();
				if (!md5.equals(rc.getHash())) {
					needDownload = true;
				}
			} else {
				needDownload = true;
			}

			if (needDownload) {
				startDownload(path, newName, id);
			} else {
				// A complete file is copied, not downloaded.
				completeDownload(id, newName, file);
			}
		} else {
			startDownload(path, rc.getName(), id);
		}
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// Comparing canonical paths with a trailing separator keeps "/x/cloudMemory2/f" from
			// passing as inside "/x/cloudMemory". Any IOException counts as outside.
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Inserts "(idx)" before the last dot, so "clip.mp4" becomes "clip(1).mp4", then
	 * "clip(2).mp4", and so on until the name is free. A name without a dot gets it at the end.
	 */
	private String uniqueFileName(String path, String name, int idx) {
		String newName;
		StringBuffer sb = new StringBuffer(name);
		int dot = name.lastIndexOf(".");
		sb.insert(dot < 0 ? name.length() : dot, "(" + idx + ")");
		newName = sb.toString();

		File file = new File(path, newName);
		if (file.exists()) {
			// Restarts from the original name with the next index, so suffixes do not stack into
			// "clip(1)(2)".
			return uniqueFileName(path, name, ++idx);
		}

		return newName;
	}

	private void completeDownload(String id, String name, File file) {
		// Copies the verified file to the new name beside it, then describes the copy as a
		// finished record.
		File newFile = new File(file.getParentFile().getAbsoluteFile(), name);
		String newPath = newFile.getAbsolutePath();
		TextUtil.copyFile(file.getAbsolutePath(), newPath);

		CloudMemoryFile cloudFile = new CloudMemoryFile();
		cloudFile.setId(id);
		cloudFile.setName(name);
		// The MIME type comes from the extension only, e.g. "mp4" gives the type Android maps it
		// to.
		String extension = MimeTypeMap.getFileExtensionFromUrl(newPath);
		cloudFile.setMime(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		cloudFile.setSize(newFile.length());
		cloudFile.setState(3);   // finished
		// This hash is not uppercased, unlike the one compared in resumeDownload.
		cloudFile.setHash(DigestCipher.fileMd5(newPath));
		cloudFile.setIsDownload(true);
		cloudFile.setPath(newPath);
		// lastModified is in milliseconds, so dividing by 1000 stores seconds, matching the other
		// timestamps.
		cloudFile.setCreateTime(newFile.lastModified() / 1000);
		records.put(id, cloudFile);

		saveRecord(id, cloudFile);
	}

	private void saveRecord(final String id, final CloudMemoryFile cf) {
		// Doubling single quotes keeps the id inside the SQL literal, e.g. a'b becomes 'a''b'. A
		// null id turns into the text null.
		String safeId = id == null ? null : id.replace("'", "''");
		String sql = "select * from cloud_memory where id='" + safeId + "'";
		cloudDao.queryBySql(sql, new DaoCache.ListResultListener<CloudMemoryFile>() {
			@Override
			public void onResult(List<CloudMemoryFile> datas) {
				// No existing row means insert; otherwise update. Both run without a callback, so
				// failures go unreported.
				if (datas == null || datas.size() <= 0) {
					cloudDao.insertItem(cf, null);
				} else {
					cloudDao.updateItem(cf, null);
				}
			}
		});
	}

	/**
	 * 下载云相册中的内容
	 *
	 * @param name 文件名字
	 */
	private void startDownload(String path, String name, String id) {
		// Time spent in earlier paused runs is carried into duration so onPause can keep adding to
		// it.
		long handleTime = GlobalPrefs.getLong(keyPrefix + id, 0);
		String url = buildDownloadUrl(id);

		CloudMemoryFile cf = new CloudMemoryFile();
		cf.setId(id);
		cf.setName(name);
		cf.setState(0);   // waiting
		cf.setIsDownload(true);
		cf.setDuration(handleTime);
		cf.setDownloadUrl(url);
		// The record is stored in state 0 before the task is added, so startNext can find it at
		// once.
		records.put(id, cf);
		saveRecord(id, cf);

		downloadManager.addTask(url, path, name, cf, new TaskCallbackImpl(id), this);
		// Starts this task only if no other task is running; otherwise it waits for the next free
		// slot.
		startNext();
	}

	public void pauseAll() {
		downloadManager.pauseAll();
	}

	public void startNext() {
		if (!downloading) {
			for (Map.Entry<String, CloudMemoryFile> e : records.entrySet()) {
				CloudMemoryFile r = e.getValue();

				//下载等待状态的任务
				if (r.getState() == 0) {
					// Tasks are keyed by URL, and the URL includes the current token, so a record
					// restored with an older URL still matches its own task.
					downloadManager.startTasks(r.getDownloadUrl());
					downloading = true;

					// Only one task is started per call.
					break;
				}
			}
		}
	}

	/**
	 * The key is a download URL, not a file id.
	 */
	public boolean isTaskActive(String key) {
		return downloadManager.hasTask(key);
	}

	/**
	 * Takes a URL, as DownloadManager does.
	 */
	public void cancel(String url) {
		downloadManager.cancelTasks(url);
	}

	public void pause(String url) {
		downloadManager.pauseTasks(url);
	}

	public CloudMemoryFile getRecord(String id) {
		return records.get(id);
	}

	/**
	 * The id must already have a record.
	 */
	public String getUrl(String id) {
		CloudMemoryFile record = getRecord(id);

		return record.getDownloadUrl();
	}

	public boolean isRunning(String url) {
		return downloadManager.isRunning(url) ;
	}

	public boolean hasRecord(String id) {
		return records.get(id) != null;
	}

	public List<CloudMemoryFile> getAllRecords() {
		List<CloudMemoryFile> list = new ArrayList<>();

		for(Map.Entry<String, CloudMemoryFile> e : records.entrySet()) {
			list.add(e.getValue());
		}

		return list;
	}

	/**
	 * Translates a task's events back into changes on the record with that file id.
	 */
	private class TaskCallbackImpl implements TaskListener {
		private String taskId;

        public TaskCallbackImpl(String taskId) {
            this.taskId = taskId;
        }

        @Override
		public void onFinished() {
			Logger.debug("dddddddddddddddd?onFinished>" + taskId);

			CloudMemoryFile record = getRecord(taskId);
			// A record removed while its task ran is gone; the slot is freed all the same.
			if (record != null) {
				record.setState(3);   // finished
				cloudDao.updateItem(record, null);
			}

			resetAndStartNext();
		}

		@Override
		public void onProgress(long size) {
			Logger.debug("dddddddddddddddd?onProgress>" + size  + "    >" + taskId);

			CloudMemoryFile record = getRecord(taskId);
			if (record != null) {
				// The size is cast to int before it is stored.
				record.setTrans((int)size);
			}
		}

		@Override
		public void onPause() {
			Logger.debug("dddddddddddddddd?onPause>" + taskId);

            CloudMemoryFile r = getRecord(taskId);
			// Only waiting or downloading records react, so a repeated pause message changes
			// nothing and does not free the slot again.
			if (r != null && (r.getState() == 0 || r.getState() == 1)) {
                r.setState(2);   // paused

                r.setHandleTime(System.currentTimeMillis() / 1000);
                // Adds this run's time to earlier runs, e.g. created at 1000 s, paused at 1060 s,
                // previous 30 s gives 90 s, stored again in prefs.
                long duration = r.getHandleTime() - r.getCreateTime();
                duration += r.getDuration();
                r.setDuration(duration);
                cloudDao.updateItem(r, null);

				GlobalPrefs.putLong(keyPrefix + taskId, duration);

				resetAndStartNext();
            }
		}

		@Override
		public void onCancel() {
			Logger.debug("dddddddddddddddd?onCancel>" + taskId);

			CloudMemoryFile r = records.get(taskId);
			if (r != null) {
				r = getRecord(taskId);
                // The cancelled record stays in the map in state 9 until remove is called.
                r.setState(9);   // deleted
                cloudDao.updateItem(r, null);

                resetAndStartNext();
			}
		}
	}

	private void resetAndStartNext() {
		downloading = false;
		startNext();
	}

	public void remove(final String id) {
		CloudMemoryFile cfr = records.get(id);
		// The map entry is dropped only after the row delete succeeds, while the stored duration
		// is removed right away.
		cloudDao.deleteItem(cfr, new DaoCache.BoolCallback() {
			@Override
			public void onBoolResult(boolean result) {
				records.remove(id);
			}
		});

		GlobalPrefs.remove(keyPrefix + id);
	}

	public String buildDownloadUrl(String id) {
		// The file id and token are appended without URL encoding.
		String url = HostConfig.getHost(HostConfig.HostType.HOST_TYPE_CLOUD_DISK) + "/clouddisk/download?file_id=" + id +"&tokenid=" + AccountManager2.getTokenId();
		// the token is kept out of the log
		Logger.debug("rrrrrrrrrrrrr>" + url.substring(0, url.indexOf("&tokenid=")));

		return url;
	}

	@Override
	public void onStateChanged(CloudMemoryFile file) {
		// Every reported state change is persisted. Only failure (8) needs to free the slot here.
		cloudDao.updateItem(file, null);

		// A failed (8) task frees the slot, as the task events do.
		if (file.getState() == 8) {
			resetAndStartNext();
		}
	}
}
