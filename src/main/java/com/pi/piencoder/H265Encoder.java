/*
 * Wraps a MediaCodec HEVC encoder fed through an input surface, with the same open, extradata,
 * output and close sequence as the H.264 wrapper. Here the VPS/SPS/PPS are captured only from an
 * output flagged as codec config, and key frames are recognised by the key-frame flag.
 * getExtradata polls getOutput up to 200 times. Each later getOutput call copies one frame into
 * the caller's array, prefixing the parameter sets to key frames.
 */
package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class H265Encoder implements IVideoEncoder {
	private final String TAG = "H265Encoder";
	private final String mEncoderType = EncoderID.ENCODER_ID_H265;
	private MediaCodec mEncoder = null;
	private Surface mInputSurface = null;
	private byte[] mVpsSpsPpsBuffer = null;
	/**
	 * Output dequeue wait of 100 ms, also used unchanged during extradata polling.
	 */
	private int mTimeoutUs = 100000;
	private long mFirstPts = -1;
	/**
	 * Cleared by a successful open and set by stop; it ends getExtradata's loop early.
	 */
	private boolean mIsStopped = false;
	private int mFps = 30;

	public H265Encoder() {
	}

	@Override
	public int open(int width, int height, double fps, int bitrate) {
		try {
			String encoderID = EncoderID.ENCODER_ID_H265;
			Log.i(TAG, "init h265 encoder:" + encoderID + ", width=" + width + ", height=" + height + ", fps="+fps+", bitrate="+bitrate);
			// The cast truncates fractional rates: 29.97 becomes 29, as does the KEY_FRAME_RATE
			// value below.
			mFps = (int)fps;
			mEncoder = MediaCodec.createEncoderByType(encoderID);
			mEncoder.stop();

			MediaFormat mediaFormat = MediaFormat.createVideoFormat(encoderID, width, height);
	        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
	        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
	        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int)fps);
	        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
	        // Key frames come about once a second, which is when getOutput prepends the parameter
	        // sets.
	        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
	        mEncoder.getCodecInfo().getCapabilitiesForType(encoderID);

			Log.d(TAG, "config video encoder:" + mediaFormat);
			mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);	
			// createInputSurface must come after configure and before start, per MediaCodec's
			// surface-input rules.
			mInputSurface = mEncoder.createInputSurface();
			Log.d(TAG, "encoder.start()");
			mEncoder.start();
		} catch (Exception e) {
			Log.e(TAG, "create h265 encoder failed:" + e.getMessage());
			e.printStackTrace();
			// Releasing and nulling both fields makes every later call report that the encoder was
			// not created.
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
			Log.e(TAG, "unexpected call getInputSurface(), h265 encoder is not create");
			return null;
		}
		
		return mInputSurface;
	}

	@Override
	public MediaFormat getOutputFormat() {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call getOutputFormat(), h265 encoder is not create");
			return null;
		}
		
        return mEncoder.getOutputFormat();
	}

	@Override
	public int encode(Surface videoSurface, long pts) {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call encode(), h265 encoder is not create");
			return -1;
		}
		return 0;
	}

	@Override
	public int stop() {
		mIsStopped = true;
		return 0;
	}

	@Override
	public byte[] getExtradata() {
		// 200 polls at the 100 ms wait give up after about 20 s; null is returned if no config
		// packet arrived or stop was called.
		int nCount = 200;
		while(!mIsStopped &&  nCount > 0 && mVpsSpsPpsBuffer == null) {
			DataInfo info = new DataInfo();
			// A null dst works only because getOutput touches dst after the parameter sets are
			// stored, and the loop stops then.
			getOutput(null, info);
			Log.d(TAG, "try get vps sps pps info[" + nCount + "]");
			nCount--;
		}
		return mVpsSpsPpsBuffer;
	}
	private long lastPts = 0;
	
	/**
	 * Logs the first length bytes as a Java byte-array literal, 20 per row. Bytes of 0x80 and
	 * above get a (byte) cast since they exceed byte's range, e.g. -1 prints as (byte)0xff.
	 */
	private void printArray(byte[] data, int length) {
		Log.i(TAG, "print array data[" + length + "]");
		String str = "byte[] buffer = { \n";
		for (int i=0; i<length; i++) {
			if(i%20==0) {
				str+="\n";
			}
			int temp = data[i]&0xFF;
			if((temp&0x80) == 0x80) {
				str+="(byte)";
			}
			str += "0x"+Integer.toHexString(temp)+", ";
		}
		str+="\n};";
		Log.i(TAG, str);
		Log.i(TAG, "print array data end");
	}

	@Override
	public int getOutput(byte[] dst, DataInfo info) {
		int nDataLength = 0;
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call getOutput(), h265 encoder is not create");
			return -1;
		}

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, mTimeoutUs);
		if (outputBufferIndex >= 0) {
			ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);
			char nalType = (char)((outputBuffer.getChar(4)&0x7E)>>1);
			if (mVpsSpsPpsBuffer != null) {
				int offset = 0;
				// prepend VPS/SPS/PPS to key frames
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
					System.arraycopy(mVpsSpsPpsBuffer, 0, dst, 0, mVpsSpsPpsBuffer.length);
					offset += mVpsSpsPpsBuffer.length;
				}
				
				// dst must hold the parameter sets plus the frame: 80 bytes of VPS/SPS/PPS before
				// a 6000-byte key frame yields 6080.
				outputBuffer.get(dst, offset, bufferInfo.size);
				nDataLength = offset + bufferInfo.size;
				info.pts = bufferInfo.presentationTimeUs;

				// keep timestamps strictly increasing
				if (lastPts == info.pts) {
					Log.w(TAG, "-------lastPts == info.pts: " + lastPts + " == " + info.pts);
					// Only an exact repeat is moved, by 1000 µs; a first pts of 0 matches the
					// initial lastPts and becomes 1000.
					info.pts += 1000;
				}
				lastPts = info.pts;
				// Any nonzero flag sets isKeyFrame.
				info.isKeyFrame = bufferInfo.flags > 0;
				mEncoder.releaseOutputBuffer(outputBufferIndex, false);

			} else {

				// codec config output holds VPS/SPS/PPS
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
					mVpsSpsPpsBuffer = new byte[bufferInfo.size];
					outputBuffer.get(mVpsSpsPpsBuffer);
				}
				// Outputs before the codec-config packet are released and dropped, and the call
				// returns 0.
				mEncoder.releaseOutputBuffer(outputBufferIndex, false);
			}
		} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no data available yet
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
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
			Log.e(TAG, "unexpected call changeBitrate(), h265 encoder is not create");
			return;
		}
		mEncoder.setParameters(params);
	}

	@Override
	public int close() {
		Log.i(TAG, "close h265 encoder");
		if (mEncoder != null) {
			// End of input is signalled before stop, and the surface is released after the codec.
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
