/*
 * Copies one audio chunk into its own fixed 320-byte buffer, together with its length.
 */
package com.cydedex.audio;

public class AudioFrame {
	public byte[] data = new byte[320];
	public int len = 0;
	
	public AudioFrame(byte[] data, int len) {
		// len must not exceed 320 or data.length, or arraycopy throws.
		System.arraycopy(data, 0, this.data, 0, len);
		this.len = len;
	}
}
