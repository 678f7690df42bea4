/*
 * Wraps a MediaCodec H.264 encoder whose frames come from an input surface. open configures the
 * codec for surface input and starts it. getExtradata polls getOutput until the first output
 * packet, taken as SPS/PPS, is captured; each later getOutput call copies one frame and prefixes
 * SPS/PPS to IDR frames. stop only sets a flag that ends that polling, while close ends input and
 * releases the codec and surface.
 */
package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class H264Encoder implements IVideoEncoder {
	private final String TAG = "H264Encoder";
	private final String mEncoderType = EncoderID.ENCODER_ID_H264;
	private MediaCodec mEncoder = null;
	private Surface mInputSurface = null;
	private byte[] mSpsPpsBuffer = null;
	/**
	 * Output dequeue wait of 100 ms; getExtradata lowers it to 10 ms while polling and then
	 * restores it.
	 */
	private int mTimeoutUs = 100000;
	private long mFirstPts = -1;
	private int pkdIndex = 0;

	private static final boolean TEST_PTS = false;
	/**
	 * Set by stop and cleared by a successful open; only getExtradata's polling loop reads it.
	 */
	private boolean mIsStopped = false;

	
	public H264Encoder() {
	}

	@Override
	public int open(int width, int height, double fps, int bitrate) {
		try {
			String encoderID = EncoderID.ENCODER_ID_H264;
			Log.i(TAG, "init h264 encoder:" + encoderID + ", width=" + width + ", height=" + height + ", fps="+fps+", bitrate="+bitrate);
			mEncoder = MediaCodec.createEncoderByType(encoderID);
			mEncoder.stop();
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(encoderID, width, height);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
			// The int cast truncates, so 29.97 fps is configured as 29.
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int)fps);
			// Surface color format means frames come only through the surface from
			// createInputSurface, which MediaCodec requires between configure and start.
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			// One key frame per second, roughly every 30 frames at 30 fps.
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			Log.d(TAG, "config video encoder:" + mediaFormat);
			mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);	
			mInputSurface = mEncoder.createInputSurface();
			Log.d(TAG, "encoder.start()");
			mEncoder.start();
		} catch (Exception e) {
			Log.e(TAG, "create h264 encoder failed:" + e.getMessage());
			e.printStackTrace();
			// The surface is released before the codec, and both fields are nulled so the other
			// methods treat the encoder as not created.
			if (mInputSurface != null) {
				mInputSurface.release();
				mInputSurface = null;
			}
			if (mEncoder != null) {
				mEncoder.release();
				mEncoder = null;
			}
			return -1;
		}
		mIsStopped = false;
		return 0;
	}

	@Override
	public Surface getInputSurface() {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call getInputSurface(), h264 encoder is not create");
			return null;
		}
		
		return mInputSurface;
	}

	@Override
	public MediaFormat getOutputFormat() {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call getOutputFormat(), h264 encoder is not create");
			return null;
		}

		return mEncoder.getOutputFormat();
	}

	@Override
	public int encode(Surface videoSurface, long pts) {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call encode(), h264 encoder is not create");
			return -1;
		}
		return 0;
	}

	@Override
	public int stop() {
		Log.i(TAG, "stop h264 encoder");
		mIsStopped = true;
		return 0;
	}

	@Override
	public byte[] getExtradata() {
		Log.i(TAG, "get extradata start");
		// 2000 polls at a 10 ms wait bound the search to about 20 s if the codec emits nothing;
		// null is returned if the polls run out or stop was called first.
		int nCount = 2000;
		mTimeoutUs = 10000;// shorter timeout while polling for extradata
		while(!mIsStopped &&  nCount > 0 && mSpsPpsBuffer == null) {
			DataInfo info = new DataInfo();
			// A null dst works here because getOutput writes dst only after SPS/PPS is stored, and
			// the loop exits as soon as it is.
			getOutput(null, info);
			nCount--;
		}
		mTimeoutUs = 100000;
		Log.i(TAG, "get extradata finish");
		return mSpsPpsBuffer;
	}
	private long lastPts = 0;

	@Override
	public int getOutput(byte[] dst, DataInfo info) {
		int nDataLength = 0;
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call getOutput(), h264 encoder is not create");
			return -1;
		}

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, mTimeoutUs);
		if (outputBufferIndex >= 0) {
			ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);
			if (mSpsPpsBuffer != null) {
				int offset = 0;
				// NAL header follows the 4-byte start code; prepend SPS/PPS to IDR frames
				byte type = outputBuffer.get(4);
				if((type&0x1F) == 0x05) {
					System.arraycopy(mSpsPpsBuffer, 0, dst, 0, mSpsPpsBuffer.length);
					offset += mSpsPpsBuffer.length;
				}
				outputBuffer.get(dst, offset, bufferInfo.size);
				// Example: 30 bytes of SPS/PPS before a 5000-byte IDR frame gives 5030, so dst
				// must be large enough for both.
				nDataLength = offset + bufferInfo.size;
				info.pts = bufferInfo.presentationTimeUs;
				// keep timestamps strictly increasing
				if (lastPts == info.pts) {
					Log.w(TAG, "-------lastPts == info.pts: " + lastPts + " == " + info.pts);
					// Only an exact repeat is bumped, by 1000 µs; lastPts then holds the bumped
					// value for the next comparison.
					info.pts += 1000;
				}
				lastPts = info.pts;
				// Any nonzero flag sets isKeyFrame.
				info.isKeyFrame = bufferInfo.flags > 0;
				mEncoder.releaseOutputBuffer(outputBufferIndex, false);
			} else {
				// first output holds SPS/PPS
				mSpsPpsBuffer = new byte[bufferInfo.size];
				// The whole first packet is kept as SPS/PPS without checking its flags, and
				// nothing is copied to dst.
				outputBuffer.get(mSpsPpsBuffer);
				mEncoder.releaseOutputBuffer(outputBufferIndex, false);
			}
		} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no data available yet
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.w(TAG, "encoding output format has changed:" + mEncoder.getOutputFormat());
		} else {
			Log.e(TAG, "encode error occur:" + outputBufferIndex);
			return outputBufferIndex;
		}

		return nDataLength;
	}

	@Override
	public void setParameters(Bundle params) {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call changeBitrate(), h264 encoder is not create");
			return;
		}
		mEncoder.setParameters(params);
	}

	@Override
	public int close() {
		Log.i(TAG, "close h264 encoder");
		if (mEncoder != null) {
			// Signalling end of input comes before stop, and the surface is released only after
			// the codec.
			mEncoder.signalEndOfInputStream();
			mEncoder.stop();

			mEncoder.release();
			mEncoder = null;
		}
		if (mInputSurface != null) {
			mInputSurface.release();
			mInputSurface = null;
		}
		return 0;
	}
}
