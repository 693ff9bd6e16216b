/*
 * Plays PCM audio by queuing written chunks and draining them on a background PlayThread into a
 * streaming AudioTrack. Callers write frames, call play to start the track and call stop to
 * release it. state is 0 before any track exists, 1 when a track exists but is not playing, and 2
 * while playing. The listener sees each frame just before it reaches the track.
 */
package com.cydedex.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingDeque;

public class AudioPlayer {
	
	public interface PlayDataListener {
		public void onPlayData(byte[] data, int len);
	}
	
	protected AudioTrack track;
	protected boolean initialized = false;
	
	protected boolean threadStarted = false;
	protected boolean enabled = true;
	protected int state = 0; 
	protected Thread writerThread = null;
	
	protected AudioConfig config;
	protected PlayDataListener listener = null;
	
	final LinkedBlockingDeque<AudioFrame> queue = new LinkedBlockingDeque<AudioFrame>();

    public AudioPlayer() {
    	setConfig(new AudioConfig(AudioManager.STREAM_MUSIC, AudioFormat.CHANNEL_OUT_MONO));
    }
    
    public void setListener(PlayDataListener listener) {
    	this.listener = listener;
    }
    
    public void play() {
    	initTrack();
    	// After stop the track is rebuilt by initTrack, so play can follow stop; it does nothing
    	// while already playing, since state is then 2.
    	if (!initialized || state != 1 || track == null) {
			return;			
		}
		track.play();
		state = 2;
	}
	
	public void stop() {
		if (!initialized || state != 2) {
			return;			
		}
		
		track.stop();
		track.release();
		initialized = false;
		state = 1;
		
		// Unplayed frames are discarded so a later play does not replay stale audio.
		queue.clear();
	}
    
    public void setConfig(AudioConfig config) {
    	this.config = config;
    	initTrack();
	}
    
    public void write(byte[] data, int len) {
    	// Caps the backlog at 50 frames, about one second at the 20 ms default chunk size; extra
    	// frames are dropped rather than waited on.
    	if (enabled && queue.size() < 50)
    	{
	    	AudioFrame frame = new AudioFrame(data, len);
	    	queue.addLast(frame);
    	}
    	
    	if (!threadStarted && writerThread == null)
    	{
    		threadStarted = true;
    		writerThread = new PlayThread();
        	writerThread.start();
    	}
    	else if (!writerThread.isAlive() || writerThread.getState() == Thread.State.TERMINATED) {
    			writerThread = null;
    			writerThread = new PlayThread();
				writerThread.start();
		}
    }
    
    public void setEnabled(boolean ena) {
    	enabled = ena;
    	if (!enabled)
    	{
    		queue.clear();
    	}
    
    }
    
    public void clear() {
    	queue.clear();
    }
    
    class PlayThread extends Thread {
    	public void run() {
    		do {
    			AudioFrame frame;
				try {
					// Blocks until a frame arrives, so the loop condition is checked only after
					// each frame.
					frame = queue.take();
					if (enabled && frame != null)
	    			{
	    				if (listener != null) {
	    					listener.onPlayData(frame.data, frame.len);
	    				}
	    				
	    				track.write(frame.data, 0, frame.len);
	    			}
				} catch (Exception e) {
					e.printStackTrace();
				}
    			
    		} while (state == 2 && !Thread.currentThread().isInterrupted());
    	}
    }
    
    private void initTrack() {
    	if (!initialized) {
			int minBuf = AudioTrack.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat);
	        // The buffer is the platform minimum for this config, and MODE_STREAM lets PlayThread
	        // push data piece by piece.
	        track = new AudioTrack(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, minBuf, AudioTrack.MODE_STREAM);
	        initialized = true;
	        state = 1;
    	}
	}
}
