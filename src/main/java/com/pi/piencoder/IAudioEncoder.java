/*
 * Contract for audio encoders fed raw sample buffers; AudioPts is a mutable holder through which
 * getOutput reports each packet's timestamp.
 */
package com.pi.piencoder;

import android.media.MediaFormat;

public interface IAudioEncoder {
	class AudioPts {
		public long pts;
	}

	int open(int samplerate, int channels, int bitsPerSample, int bitrate);
	MediaFormat getOutputFormat();

	byte[] getExtradata();

	int encode(byte[] buffer, int size, long pts);
	int getOutput(byte[] dst, AudioPts pts);
	int close();
}
