/*
 * Queues video clips for download one at a time, driven by start intents that carry a clip file
 * name. Each request registers a status listener on the shared DownloadManager. On a successful
 * status, the listener finds the named clip in the manager's clip list and appends a copy to
 * clipQueue. Messages on the handler then drain the queue from the front, requesting each clip and
 * starting its download.
 */
package com.cydedex.ui.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cydedex.manager.DownloadManager;
import com.cydedex.data.VideoClipItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.request.ClipRequest;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;

public class DownloadService extends Service {
    /** 操作队列*/
    private ArrayList<VideoClipItem> clipQueue;
    /** 下载管理*/
    private DownloadManager downloadManager;
    /** what == 1: start the first queued clip; what == 2: download the clip id in obj */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reposting what == 1 from startFirstTask drains the queue one clip per message.
            if (msg.what == 1) {
                startFirstTask();
            } else if (msg.what == 2) {
                downloadManager.startDownload((Long) msg.obj, null);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.trace();
        // A sticky restart can deliver a null intent, so the name extra is only read when an
        // intent is present.
        if (intent != null) {
            if (intent.hasExtra("extra_clip_file_name")) {
                queueClip(intent.getStringExtra("extra_clip_file_name"));
            }
        }

        return START_STICKY;
    }

    private void startFirstTask() {
        // Requires a non-empty queue; the only senders of what == 1 check size or emptiness first.
        VideoClipItem task = clipQueue.remove(0);
        Logger.debug("task.clip_name = " + task.clip_name + " -- task.clip_id = " + task.clip_id);
        ClipRequest.requestClip(task.clip_id);

        Message msg = new Message();
        msg.what = 2;
        msg.obj = task.clip_id;
        handler.sendMessage(msg);
        // Re-arm only while clips remain, so an empty queue is never popped.
        if (!clipQueue.isEmpty()) {
            handler.sendEmptyMessage(1);
        }
    }

    private void queueClip(final String clipName) {
        Logger.debug("name = " + clipName);
        // The manager is fetched lazily on the first queued name and reused afterwards.
        if (downloadManager == null) {
            downloadManager = DownloadManager.getInstance();
        }
        downloadManager.setListener(new DownloadManager.DownloadListener() {

            @Override
            public void onStatusChanged(int status, int progress) {
                if (ErrorCodes.isSuccess(status)) {
                    for (VideoClipItem clipItem : downloadManager.getClipList()) {
                        Logger.debug(clipItem.clip_name);
                        if (clipItem.clip_name.equals(clipName)) {
                            if (clipQueue == null) clipQueue = new ArrayList<>();
                            clipQueue.add((VideoClipItem) clipItem.copy());
                            // Size 1 means the queue was idle, so this starts the drain; a longer
                            // queue is already being drained by the chain from startFirstTask.
                            if (clipQueue.size() == 1) {
                                handler.sendEmptyMessage(1);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

}
