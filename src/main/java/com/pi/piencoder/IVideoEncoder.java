/*
 * Contract for surface-fed video encoders. Frames are drawn into getInputSurface, and getOutput
 * copies each encoded frame into a caller buffer while DataInfo carries its timestamp and
 * key-frame flag.
 */
package com.pi.piencoder;

import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

public interface IVideoEncoder {
	class DataInfo {
		public boolean isKeyFrame;
		public long pts;
	}

	int open(int width, int height, double fps, int bitrate);
	MediaFormat getOutputFormat();
	Surface getInputSurface();

	/*
	 * codec configuration data for the decoder
	*/
	byte[] getExtradata();


	int encode(Surface videoSurface, long pts);
	int getOutput(byte[] dst, DataInfo info);

	void setParameters(Bundle params);
	int stop();
	int close();
}
