/*
 * Captures microphone audio with AudioRecord on a dedicated thread and hands fixed-size chunks to
 * a RecordDataListener. The constructor builds the AudioRecord once from the default
 * voice-communication config. start launches the read thread, and stop interrupts it and halts
 * capture. release also frees the AudioRecord, after which start does nothing because no new one
 * is built.
 */
package com.cydedex.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

@SuppressLint("InlinedApi")
public class AudioRecorder {
	
	public interface RecordDataListener {
		public void onRecordData(byte[] data, int len);
	}
	
	protected boolean recording = false;
	protected Runnable readRunnable;
	protected Thread recordThread;
	
	protected AudioRecord audioRecord;
	protected AudioConfig config;
	protected int bufferSize;
	
	protected RecordDataListener callback;
	
	public AudioRecorder(RecordDataListener cb) {
		setConfig(new AudioConfig(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioFormat.CHANNEL_CONFIGURATION_MONO));
		setCallback(cb);
	}
	
	private void setCallback(RecordDataListener cb) {
		callback = cb;
		
		readRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Raises the read thread one step above default priority.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
					recordLoop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		createAudioRecord();
	}
	
	public void setConfig(AudioConfig cfg) {
		// Only recordLoop reads config after construction, so a later call changes the chunk size
		// but not the AudioRecord already built.
		config = cfg;
	}
	
	@SuppressLint("InlinedApi") 
	private void createAudioRecord() {
		try {
			bufferSize = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
			if (audioRecord == null) {
				audioRecord = new AudioRecord(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, bufferSize);
			}
			
			// An AudioRecord that failed to initialize is dropped, leaving audioRecord null so
			// start does nothing.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void release(){
		recording = false;
		if (recordThread != null){
			recordThread.interrupt();
			recordThread = null;
		}
		
		if (audioRecord != null) {
			audioRecord.stop();
			synchronized (audioRecord) {
				audioRecord.release();
			}
			audioRecord = null;
		}
	}
	
	public void start() {
		try {
			// Any previous read thread is interrupted and forgotten before a new one is started.
			if (recordThread != null) {
				recordThread.interrupt();
				recordThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (audioRecord != null) {
				audioRecord.startRecording();
				recordThread = new Thread(readRunnable, "record");
				recordThread.start();
				recording = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			// Acts only while a read thread is running; the AudioRecord is kept, so start can
			// resume capture.
			if (recordThread != null && recording) {
				recordThread.interrupt();
				recordThread = null;
				recording = false;
				
				if (audioRecord != null) {
					audioRecord.stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void recordLoop() {
		// The chunk size comes from config.bufferSize, 320 bytes by default, not from the platform
		// minimum computed in createAudioRecord.
		int len = config.bufferSize;
    	
        try {
        	while (!Thread.currentThread().isInterrupted())
        	{
				if (audioRecord != null && audioRecord.getState()==AudioRecord.STATE_INITIALIZED)
	            {
					byte[] data = new byte[len];
	                // Partial reads are accumulated, so reads of 200 and then 120 bytes fill 320;
	                // a zero or negative read, or recording turning false, ends the fill early.
	                for(int i=0;i!=len && recording;) {  
	                    int read = audioRecord.read(data, i,len-i);
	                    if(read <= 0) {
	                    	break;
	                    }
	                    i += read;              
	                }
	
	                if (callback != null) {
	                	// Always reports the full chunk length, so after an early exit the
	                	// unfilled tail is zero bytes.
	                	callback.onRecordData(data, data.length);
	                }
	            } 
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
	        // Clears an AudioRecord that has become uninitialized so that later calls treat it as
	        // absent.
	        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
	        	audioRecord = null;
	        	recording = false;
	        }
        }
	}
}
