/*
 * Stand-in for the device SDK (com.draralia): the G.711 A-law codec behind ClientCore.PCM2G711 and
 * ClientCore.G7112PCM. PCM is 16-bit little-endian, one G.711 byte per sample.
 */
package com.draralia;

final class G711 {

    private G711() {
    }

    /**
     * @return the number of samples encoded
     */
    static int encode(byte[] pcm, byte[] alaw) {
        if (pcm == null || alaw == null) {
            return 0;
        }
        int n = Math.min(pcm.length / 2, alaw.length);
        for (int i = 0; i < n; i++) {
            int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            alaw[i] = linearToAlaw(sample);
        }
        return n;
    }

    /**
     * @return the number of samples decoded
     */
    static int decode(byte[] alaw, byte[] pcm) {
        if (pcm == null || alaw == null) {
            return 0;
        }
        int n = Math.min(alaw.length, pcm.length / 2);
        for (int i = 0; i < n; i++) {
            int sample = alawToLinear(alaw[i]);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return n;
    }

    static byte linearToAlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > 32635) {
            sample = 32635;
        }
        int encoded;
        if (sample >= 256) {
            int exponent = 7;
            for (int mask = 0x4000; (sample & mask) == 0 && exponent > 1; mask >>= 1) {
                exponent--;
            }
            int mantissa = (sample >> (exponent + 3)) & 0x0F;
            encoded = (exponent << 4) | mantissa;
        } else {
            encoded = sample >> 4;
        }
        return (byte) ((encoded | (sign ^ 0x80)) ^ 0x55);
    }

    static int alawToLinear(byte code) {
        int value = (code ^ 0x55) & 0xFF;
        int sign = value & 0x80;
        int exponent = (value >> 4) & 0x07;
        int mantissa = value & 0x0F;
        int sample;
        if (exponent == 0) {
            sample = (mantissa << 4) + 8;
        } else {
            sample = ((mantissa << 4) + 0x108) << (exponent - 1);
        }
        return sign != 0 ? sample : -sample;
    }
}
