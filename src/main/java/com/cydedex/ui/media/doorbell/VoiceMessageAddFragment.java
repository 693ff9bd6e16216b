/*
 * Records microphone audio to a temporary file, plays it back and uploads it with a user-entered
 * name for the device passed in the arguments. Each button click starts or stops a RecordTask or
 * PlaybackTask. Each task runs its audio loop on a background thread and exits when its stop()
 * moves its state out of the running value. The record task's onPreExecute starts a 40 ms
 * TimerScheduler that updates the time label and progress ring and stops recording at 60 seconds.
 * Both tasks' onPostExecute re-enable the buttons and clear the task field, which lets a new task
 * start. An upload requested during recording is deferred through uploadAfterRecording until
 * RecordTask.onPostExecute runs.
 */
package com.cydedex.ui.media.doorbell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draralia.ClientCore;
import com.cydedex.R;
import com.cydedex.data.VoiceMessage;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.api.VoiceMessageRequest;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.TimerScheduler;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.CircleProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

/**
 * Screen with record, play and upload buttons that share one recorded file and allow only one
 * audio task at a time.
 */
@SuppressLint("ValidFragment")
public class VoiceMessageAddFragment extends CustomToolbarFragment implements View.OnClickListener {
    // Task states: finished, created, stop requested, running
    private static final int STAT_IDLE = 0;
    private static final int STAT_READY = 1;
    private static final int STAT_STOP = 2;
    private static final int STAT_PLAY = 3;
    private static final int STAT_REC = 3;

    private EditText nameEdit;
    private TextView timeView;
    private Button playButton, recordButton, uploadButton;
    private CircleProgressBar progressBar;

    /**
     * Temporary file of the most recent recording; it is replaced by each new recording and is
     * null until the first one starts.
     */
    private File recordFile = null;
    /**
     * Non-null while playback runs; it is cleared only in PlaybackTask.onPostExecute, so
     * startPlaying ignores clicks until the previous task has finished.
     */
    private PlaybackTask playTask = null;
    /**
     * Non-null from startRecording until RecordTask.onPostExecute, including the time after stop()
     * while the background loop winds down.
     */
    private RecordTask recordTask = null;
    /**
     * Set when upload is pressed while a recording is still finishing, so that onPostExecute can
     * retry the upload once the file is closed.
     */
    private boolean uploadAfterRecording = false;
    private TimerScheduler timer = null;
    private DeviceItem deviceItem = null;

    /**
     * Puts the device into the arguments bundle under "device_item", which onCreate reads back
     * into deviceItem for the upload request.
     */
    public static VoiceMessageAddFragment newInstance(DeviceItem item) {
        VoiceMessageAddFragment fragment = new VoiceMessageAddFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) getSerializableArg("device_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_set_msg_add, null);
    }

    @Override
    protected void initViews() {
        nameEdit = (EditText) findView(R.id.edit_name);
        timeView = (TextView) findView(R.id.tv_time);
        progressBar = (CircleProgressBar) findView(R.id.cpb_progress);
        playButton = (Button) findView(R.id.btn_play);
        recordButton = (Button) findView(R.id.btn_record);
        uploadButton = (Button) findView(R.id.btn_upload);

        playButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);

        nameEdit.setOnEditorActionListener(new ResourceHelper.EditorDoneListener());
        // Asks for the permissions under flag 16 up front; startRecording checks again and
        // requests them if they are still missing.
        if (!PermissionUtils.hasPermissions(getContext(), 16)) {
            PermissionUtils.requestFragmentPermissionsForFlags(this, 16, 0);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_device_set_voice_msg);

        timeView.setText(MediaFormatUtils.formatDuration(0));
        progressBar.setProgress(0);

        // Starts with only the record button enabled, because there is no file yet to play or
        // upload.
        updateButtonState(R.id.btn_record, false);
    }

    @Override
    public void onDestroyView() {
        // Stops both tasks so their loops end and release the AudioRecord or AudioTrack; their
        // onPostExecute then skips view updates once isStateActive() is false.
        stopRecording();
        stopPlaying();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play: {
                // The selected state marks a running task, so the same button toggles between
                // start and stop.
                if (view.isSelected()) {
                    stopPlaying();
                } else {
                    if (recordFile != null) {
                        startPlaying();
                    }
                }
                break;
            }
            case R.id.btn_record: {
                if (view.isSelected()) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            }
            case R.id.btn_upload: {
                uploadRecording();
                break;
            }
        }
    }

    /**
     * Stops any running recording first; the upload then waits until the recording has finished
     * and its file is closed. It checks the name before the file, so only one toast is shown.
     */
    public void uploadRecording() {
        stopRecording();
        // A task that is still running stays non-null even after stop(), so the upload is left for
        // onPostExecute to trigger again.
        if (recordTask != null) {
            uploadAfterRecording = true;
            return;
        }

        String fileName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(fileName)) {
            ResourceHelper.showShortToastRes(R.string.txt_voice_msg_record_name_empty);
        } else if (recordFile == null) {
            ResourceHelper.showShortToastRes(R.string.txt_voice_msg_record_file_empty);
        } else {
            uploadMessage(fileName);
        }
    }

    private void uploadMessage(final String name) {
        // The loading dialog stays open until the callback runs; if the fragment is no longer
        // active by then, the dialog is not dismissed here.
        final Dialog dialog = DialogUtils.showLoadingDialog(activity);
        VoiceMessageRequest.uploadVoiceMessage(deviceItem, name, recordFile.getAbsolutePath(), new HttpCallbacks.ModelCallback<VoiceMessage>() {
            @Override
            public void onResult(int code, VoiceMessage message) {
                // Skips all UI work when the response arrives after the fragment has left its
                // active state.
                if (isStateActive()) {
                    dialog.dismiss();
                    if (ErrorCodes.isSuccessCode(code)) {
                        ResourceHelper.showShortToastRes(R.string.tip_upload_success);
                        Intent intent = new Intent();
                        intent.putExtra("result", message);

                        setResultWithIntent(Activity.RESULT_OK, intent);
                        goBack();
                    } else {
                        ResourceHelper.showShortToastRes(R.string.tip_upload_failed);
                    }
                }
            }
        });
    }

    /**
     * Enables only the button given by id and disables the other two; select applies only to the
     * play or record button, and the upload case clears both selections.
     */
    private void updateButtonState(int id, boolean select) {
        switch (id) {
            case R.id.btn_play:
                playButton.setEnabled(true);
                recordButton.setEnabled(false);
                uploadButton.setEnabled(false);
                playButton.setSelected(select);
                recordButton.setSelected(false);
                break;
            case R.id.btn_record:
                playButton.setEnabled(false);
                recordButton.setEnabled(true);
                uploadButton.setEnabled(false);
                playButton.setSelected(false);
                recordButton.setSelected(select);
                break;
            case R.id.btn_upload:
                playButton.setEnabled(false);
                recordButton.setEnabled(false);
                uploadButton.setEnabled(true);
                playButton.setSelected(false);
                recordButton.setSelected(false);
                break;
        }
    }

    private void startRecording() {
        if (!PermissionUtils.hasPermissions(getContext(), 16)) {
            PermissionUtils.requestFragmentPermissionsForFlags(this, 16, 0);
        } else {
            // Ignores repeated clicks while a recording task exists; each task gets its own cached
            // thread pool.
            if (recordTask == null) {
                recordTask = new RecordTask();
                recordTask.executeOnExecutor(Executors.newCachedThreadPool());
                // The record button stays disabled until the first timer tick re-enables it, so a
                // stop cannot be sent before recording has started.
                recordButton.setEnabled(false);
            }
        }
    }

    private void stopRecording() {
        if (recordTask != null) {
            recordTask.stop();
            if (timer != null) {
                timer.cancelAll();
            }
            // Disabled again until RecordTask.onPostExecute, so a new recording cannot start while
            // the old loop is still closing the file.
            recordButton.setEnabled(false);
        }
    }

    private void startPlaying() {
        if (playTask == null) {
            playTask = new PlaybackTask();
            playTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    private void stopPlaying() {
        if (playTask != null) {
            playTask.stop();
        }
    }

    /**
     * Runs once per 40 ms tick scheduled in RecordTask.onPreExecute.
     */
    TimerScheduler.TimerListener timerListener = new TimerScheduler.TimerListener() {
        @Override
        public void onTimer(int counterInMilis) {
            recordButton.setEnabled(true);
            // The tick counter is turned into elapsed time in 40 ms steps: counter 0 gives 40 ms
            // and counter 749 gives 30000 ms.
            int milis = (counterInMilis + 1) * 40;
            timeView.setText(MediaFormatUtils.formatDuration(milis));
            // Maps elapsed time onto 0 to 100 over a 60-second limit; 30000 ms gives
            // 30000*100/60000 = 50.
            progressBar.setProgress(milis * 100 / 60000);
            // At counter 1499 the time reaches 60000 ms and recording is stopped, which caps a
            // message at one minute.
            if (60000 <= milis) {
                stopRecording();
            }
        }
    };

    private class PlaybackTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts at STAT_READY so doInBackground does nothing unless onPreExecute has set
         * STAT_PLAY on the main thread first.
         */
        private int state = STAT_READY;

        @Override
        protected Void doInBackground(Void... params) {
            DataInputStream input = null;
            AudioTrack player = null;
            try {
                if (state == STAT_PLAY) {
                    input = new DataInputStream(new BufferedInputStream(new FileInputStream(recordFile)));
                    int minBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    player = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);

                    // At 8000 Hz, 16-bit mono, 320 PCM bytes are 160 samples (20 ms), decoded from
                    // one 160-byte block of the file.
                    byte[] pcmBuffer = new byte[320];
                    byte[] g711Buffer = new byte[160];

                    player.play();

                    // Ends when stop() changes the state or the file has no bytes left; each pass
                    // reads one 160-byte block, converts it with ClientCore.G7112PCM and writes
                    // 320 bytes to the track.
                    while (state == STAT_PLAY && 0 < input.available()) {
                        input.read(g711Buffer, 0, g711Buffer.length);
                        ClientCore.G7112PCM(g711Buffer, pcmBuffer);
                        player.write(pcmBuffer, 0, pcmBuffer.length);
                    }

                    player.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (player != null) {
                        player.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public void stop() {
            this.state = STAT_STOP;
        }

        @Override
        protected void onPreExecute() {
            playButton.setSelected(true);
            recordButton.setEnabled(false);
            uploadButton.setEnabled(false);
            // Set on the main thread before the background loop starts reading the state.
            this.state = STAT_PLAY;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (isStateActive()) {
                playButton.setSelected(false);
                recordButton.setEnabled(true);
                uploadButton.setEnabled(true);
            }
            // Clearing playTask lets the next play click create a new task.
            this.state = STAT_IDLE;
            playTask = null;
        }
    }

    private class RecordTask extends AsyncTask<Void, Void, Void> {
        private int state = STAT_READY;

        @Override
        protected Void doInBackground(Void... params) {
            DataOutputStream output = null;
            AudioRecord recorder = null;
            try {
                // Runs only when onPreExecute has set the running state before the background
                // thread started.
                if (state == STAT_REC) {
                    // Deletes the previous recording before creating a new temporary file in the
                    // media directory.
                    if (recordFile != null && recordFile.exists()) {
                        recordFile.delete();
                    }
                    try {
                        recordFile = File.createTempFile("recording", ".wav", new File(MediaFormatUtils.getVideoPath()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A stop requested while the file was being created ends the task here; the
                    // finally block still runs, with nothing open yet.
                    if (state != STAT_REC) {
                        return null;
                    }

                    // The file gets only the G.711 blocks written by the loop below, 160 bytes per
                    // 20 ms of audio.
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordFile)));
                    int minBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, minBufSize);

                    byte[] pcmBuffer = new byte[320];
                    byte[] g711Buffer = new byte[160];
                    recorder.startRecording();

                    while (state == STAT_REC) {
                        // Fills the whole 320-byte PCM buffer across several reads when needed,
                        // leaving early on a stop or a read that returns zero or an error code.
                        for (int i = 0, n; i < pcmBuffer.length && state == STAT_REC;) {
                            n = recorder.read(pcmBuffer, i, pcmBuffer.length - i);
                            if (n <= 0) {
                                break;
                            }
                            i += n;
                        }

                        // Each full PCM buffer of 160 samples becomes 160 G.711 bytes in the file,
                        // so one second of audio takes 8000 bytes.
                        ClientCore.PCM2G711(pcmBuffer, g711Buffer);
                        output.write(g711Buffer, 0, g711Buffer.length);
                    }

                    recorder.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (recorder != null) {
                        recorder.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        public void stop() {
            this.state = STAT_STOP;
        }

        @Override
        protected void onPreExecute() {
            // Selects the record button and disables play and upload for the duration of the
            // recording.
            updateButtonState(R.id.btn_record, true);
            this.state = STAT_REC;

            if (timer == null) {
                timer = new TimerScheduler();
            }
            timer.cancelAll();
            // Cancels any earlier schedule before starting a new 40 ms repeat, so only one
            // listener drives the time display.
            timer.scheduleRepeating(timerListener, 40L);
            timeView.setText(MediaFormatUtils.formatDuration(0));
            progressBar.setProgress(0);
        }

        @Override
        protected void onPostExecute(Void v) {
            // Stops the timer on every exit path, including a stop caused by the 60-second limit
            // or an audio error.
            if (timer != null) {
                timer.cancelAll();
            }
            if (isStateActive()) {
                recordButton.setSelected(false);
                recordButton.setEnabled(true);
                playButton.setEnabled(true);
                uploadButton.setEnabled(true);
            }
            this.state = STAT_IDLE;
            // Clearing recordTask first matters: the deferred uploadRecording call below checks
            // this field and would defer itself again if it were still set.
            recordTask = null;
            if (uploadAfterRecording) {
                uploadAfterRecording = false;
                if (isStateActive()) {
                    uploadRecording();
                }
            }
        }
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // The toolbar's right action uploads in the same way as the upload button.
        uploadRecording();
    }
}
