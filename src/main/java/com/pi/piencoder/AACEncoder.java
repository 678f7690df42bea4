/*
 * Wraps an Android MediaCodec AAC encoder. open builds and starts the codec, encode copies one
 * caller buffer into an input slot, and getOutput drains one compressed packet per call into a
 * caller array. The first packet the codec emits is also kept as config data, which getExtradata
 * obtains by pushing zero-filled buffers through encode and getOutput. An optional
 * IAudioEncoderExt is configured on open, handed each input buffer before queueing, and released
 * on close.
 */
package com.pi.piencoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.pi.piencoder.ext.IAudioEncoderExt;

import java.nio.ByteBuffer;

public class AACEncoder implements IAudioEncoder {
	private final String TAG = "AACEncoder";
	private final String mEncoderType = EncoderID.ENCODER_ID_AAC;
	private MediaCodec mEncoder = null;
	/**
	 * Stays null until the first output packet is captured; getOutput uses it to tell that first
	 * packet from later ones.
	 */
	private byte[] mConfigBuf = null;
	/**
	 * Wait for both input and output dequeues: 10000 µs, i.e. 10 ms, so callers poll rather than
	 * block.
	 */
	private int mTimeoutUs = 10000;
	private long mFirstPts = -1;
	private int pkdIndex = 0;
	private IAudioEncoderExt mAudioEncoderExt;
	
	private static final boolean SYSTEM_PTS = false;
	private static final boolean TEST_PTS = false;


	public AACEncoder() {
	}

	public AACEncoder(IAudioEncoderExt audioEncoderExt) {
		this();
		mAudioEncoderExt = audioEncoderExt;
	}

	@Override
	public int open(int samplerate, int channels, int bitsPerSample, int bitrate) {
		if (null != mAudioEncoderExt) {
			mAudioEncoderExt.config(samplerate, channels, bitsPerSample);
		}

		try {
			mEncoder = MediaCodec.createEncoderByType(mEncoderType);
			MediaFormat mediaFormat = MediaFormat.createAudioFormat(mEncoderType, samplerate, channels);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			mEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mEncoder.start();

		} catch (Exception e) {
			// Releasing and nulling mEncoder makes later calls report "not created" instead of
			// using a half-configured codec.
			Log.e(TAG, "create aac encoder failed");
			e.printStackTrace();
			if (mEncoder != null) {
				mEncoder.release();
				mEncoder = null;
			}
			return -1;
		}

		return 0;
	}

	@Override
	public byte[] getExtradata() {
		byte[] buf = new byte[2048];
		int ret = 0;
		AudioPts pts;
		// feed silence until the encoder emits its codec config data
		while(mConfigBuf == null && ret >= 0) {
			for(int i=0; i < buf.length; i++) {
				buf[i] = 0;
			}
			// encode's result is overwritten by getOutput, so only a negative getOutput code can
			// end the loop without config data. For example, with no encoder getOutput returns -1
			// and null is returned. buf has 2048 bytes, so the config packet must fit in it.
			ret = encode(buf, buf.length, 0);
			pts = new AudioPts();
			ret = getOutput(buf, pts);
		}
		return mConfigBuf;
	}

	@Override
	public MediaFormat getOutputFormat() {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call getOutputFormat(), aac encoder is not created");
			return null;
		}
		return mEncoder.getOutputFormat();
	}

	@Override
	public int encode(byte[] buffer, int size, long pts) {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call encode(), aac encoder is not created");
			return -1;
		}

		int inputBufferIndex = mEncoder.dequeueInputBuffer(mTimeoutUs);
		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
			inputBuffer.clear();
			if (buffer != null) {
				if (null != mAudioEncoderExt) {
					// The same array is passed as input and output, so whatever the extension
					// writes back is what gets copied into the codec.
					mAudioEncoderExt.decodeProcess(buffer, size, buffer);
				}
				// size must not exceed the input slot's capacity, or ByteBuffer.put throws
				// BufferOverflowException.
				inputBuffer.put(buffer, 0, size);
			}
			mEncoder.queueInputBuffer(inputBufferIndex, 0, size, pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
			return 0;
		} else if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			Log.i(TAG, "wait for encoding audio timeout, it cost more than " + mTimeoutUs + " us");
		}
		return 1;
	}
	private long lastPts = 0;
	@Override
	public int getOutput(byte[] dst, AudioPts pts) {
		if (mEncoder == null) {
			Log.e(TAG, "unexpected call getOutput(), aac encoder is not created");
			return -1;
		}

		int nDataLength = 0;
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex = mEncoder.dequeueOutputBuffer(bufferInfo, mTimeoutUs);
		if (outputBufferIndex >= 0) {
			ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);
			if (mConfigBuf != null) {
                outputBuffer.get(dst, 0, bufferInfo.size);
                nDataLength = bufferInfo.size;
			} else {
				// first output holds the codec config data
				nDataLength = bufferInfo.size;
				outputBuffer.get(dst, 0, nDataLength);
				mConfigBuf = new byte[nDataLength];
				// The copy keeps the config bytes after dst is reused; this first packet is still
				// returned to the caller as ordinary output, and its flags are not checked.
				System.arraycopy(dst, 0, mConfigBuf, 0, nDataLength);
			}
            pts.pts = bufferInfo.presentationTimeUs;

            // keep timestamps strictly increasing
            if (lastPts == pts.pts) {
				Log.w(TAG, "-------lastPts == info.pts: " + lastPts + " == " + pts.pts);
				// lastPts starts at 0, so a first packet stamped 0 is reported as 1000; two
				// packets both at 40000 come out as 40000 and 41000.
				pts.pts += 1000;
			}
			lastPts = pts.pts;
			mEncoder.releaseOutputBuffer(outputBufferIndex, false);
		} else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no data available yet
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
			Log.w(TAG, "encoder's output format has changed:" + mEncoder.getOutputFormat());
		} else {
			nDataLength = outputBufferIndex;
			Log.e(TAG, "encode error occur:" + nDataLength);
		}

		return nDataLength;
	}

	@Override
	public int close() {
		// A repeat call skips codec teardown because mEncoder is null, but the extension's release
		// runs each time.
		Log.i(TAG, "close aac encoder");
		if (null != mAudioEncoderExt) {
			mAudioEncoderExt.release();
		}
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
		}
		return 0;
	}
}
