/*
 * Holds the audio parameters used by AudioPlayer and AudioRecorder; the defaults of 8000 Hz and
 * 16-bit PCM make a 320-byte chunk 160 mono samples, or 20 ms.
 */
package com.cydedex.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;

@SuppressLint("InlinedApi")
public class AudioConfig {
	// 采样率
	public int sampleRate = 8000;
	// 声道
	public int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	// 采样格式
	public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	// 每次读取的字节数
	public int bufferSize = 320;
	// audio source
	public int audioSource;
	
	public AudioConfig(int audioSource, int channelConfig) {
		this.audioSource = audioSource;
		this.channelConfig = channelConfig;
		
	}
}
