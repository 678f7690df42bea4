/*
 * Declares an audio extension contract: configure the sample format, process byte buffers, then
 * release.
 */
package com.pi.piencoder.ext;

public interface IAudioEncoderExt {
    void config(int samplerate, int channels, int bits);
    void release();
    int decodeProcess(byte[] inBuf, int inLen, byte[] outBuf);
}
