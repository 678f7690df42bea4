/*
 * Checks H264Encoder and H265Encoder, made by VideoEncoderFactory, through Robolectric's codec.
 * Instead of feeding frames, the tests reach into the encoder's MediaCodec and queue NAL-unit byte
 * arrays with chosen pts and flags, which come back as the codec's output. The encoder must keep
 * the codec-config output as extradata, put it before each key frame, and move a repeated pts on.
 * Tests open the encoder, emit outputs, read the extradata and then the outputs in that order, and
 * close.
 */
package com.pi.piencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
    /**
     * Short byte arrays used as codec outputs; the tests only compare them byte for byte.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xce};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, 0x10};
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x20};
    private static final byte[] VPS_SPS_PPS = {0, 0, 0, 1, 0x40, 0x01, 0, 0, 0, 1, 0x42, 0x01};
    private static final byte[] HEVC_IDR = {0, 0, 0, 1, 0x26, 0x01, (byte) 0xaf};
    private static final byte[] HEVC_SLICE = {0, 0, 0, 1, 0x02, 0x01, (byte) 0xd0};

    /**
     * Large enough for the longest output, which is the config joined with a key frame.
     */
    private final byte[] dst = new byte[1024];
    private final IVideoEncoder.DataInfo info = new IVideoEncoder.DataInfo();

    /** Plays the device's hardware encoder: hands the NAL units to the encoder's own codec as its output. */
    private static void emit(IVideoEncoder encoder, byte[] nal, long pts, int flags) {
        // Reads the encoder's private codec by reflection; the tests call emit only after open.
        MediaCodec codec = ReflectionHelpers.getField(encoder, "mEncoder");
        // Takes an input buffer without waiting; the test relies on the codec passing each queued
        // buffer, with its pts and flags, through to its output.
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(nal);
        codec.queueInputBuffer(index, 0, nal.length, pts, flags);
    }

    private byte[] nextOutput(IVideoEncoder encoder) {
        int length = 0;
        // Polls up to five times for a non-empty output; a result of -1 would make Arrays.copyOf
        // throw, which fails the test.
        for (int i = 0; i < 5 && length == 0; i++) {
            length = encoder.getOutput(dst, info);
        }
        return Arrays.copyOf(dst, length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * The device puts out the parameter sets, a key frame and a frame with the same pts: the
     * parameter sets are the extradata and come again before the key frame alone.
     */
    private void assertConfigComesBeforeKeyFramesOnly(IVideoEncoder encoder, byte[] config, byte[] key, byte[] frame) {
        // The key frame and the frame share pts 40000: the first keeps it, and the second must
        // come out 1000 later, at 41000.
        emit(encoder, config, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        emit(encoder, key, 40000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        emit(encoder, frame, 40000, 0);
        // The extradata is read before any output and must equal the config bytes; the config
        // never comes out as a frame of its own, only joined ahead of the key frame.
        assertArrayEquals(config, encoder.getExtradata());
        assertArrayEquals(concat(config, key), nextOutput(encoder));
        assertEquals(40000, info.pts);
        assertTrue(info.isKeyFrame);
        assertArrayEquals(frame, nextOutput(encoder));
        assertEquals(41000, info.pts);
        assertFalse(info.isKeyFrame);
        assertEquals(0, encoder.close());
    }

    @Test
    public void h264EncoderPrependsSpsPpsToIdrSlices() {
        // The id is given in upper case and must still match.
        IVideoEncoder encoder = VideoEncoderFactory.createVideoEncoder("VIDEO/AVC");
        assertTrue(encoder instanceof H264Encoder);
        assertEquals(0, encoder.open(1280, 720, 29.97, 4000000));
        MediaFormat format = encoder.getOutputFormat();
        assertEquals(4000000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        // 29.97 fps is expected as 29 in the format, so the fraction is cut off rather than
        // rounded up to 30.
        assertEquals(29, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        assertConfigComesBeforeKeyFramesOnly(encoder, SPS_PPS, IDR, SLICE);
        // After close, getOutput must fail with -1.
        assertEquals(-1, encoder.getOutput(dst, info));
    }

    @Test
    public void stopEndsTheWaitForExtradata() {
        IVideoEncoder encoder = VideoEncoderFactory.createVideoEncoder(EncoderID.ENCODER_ID_H264);
        encoder.open(640, 480, 25, 1000000);
        // Nothing is emitted, so no config ever arrives; after stop, getExtradata must return null
        // within a second rather than keep waiting.
        encoder.stop();
        long start = System.currentTimeMillis();
        assertNull(encoder.getExtradata());
        assertTrue(System.currentTimeMillis() - start < 1000);
        encoder.close();
    }

    @Test
    public void callsBeforeOpenFail() {
        for (String id : new String[] {EncoderID.ENCODER_ID_H264, EncoderID.ENCODER_ID_H265}) {
            IVideoEncoder encoder = VideoEncoderFactory.createVideoEncoder(id);
            assertEquals(-1, encoder.getOutput(dst, info));
            // Before open every call fails: encode and getOutput return -1, and the format and
            // input surface are null; an unsupported type gives no encoder at all.
            assertEquals(-1, encoder.encode(null, 0));
            assertNull(encoder.getOutputFormat());
            assertNull(encoder.getInputSurface());
        }
        assertNull(VideoEncoderFactory.createVideoEncoder("video/x-vnd.on2.vp8"));
    }

    @Test
    public void h265EncoderKeepsCodecConfigAndPrependsItToKeyFrames() {
        // H265Encoder.open reads the codec's info from the device's codec list
        ShadowMediaCodecList.addCodec(VideoEncodeCapabilitiesTest.codecInfo("hevc.encoder", true,
                VideoEncodeCapabilitiesTest.ranges(EncoderID.ENCODER_ID_H265, "64x64-4096x2176", "1-60", "1000-40000000")));
        IVideoEncoder encoder = VideoEncoderFactory.createVideoEncoder("Video/HEVC");
        assertTrue(encoder instanceof H265Encoder);
        assertEquals(0, encoder.open(1920, 1080, 30, 8000000));

        // an output before the one flagged as codec config is dropped
        emit(encoder, HEVC_SLICE, 0, 0);
        // The dropped slice must not show up, because the first output checked is the config
        // joined with the key frame.
        assertConfigComesBeforeKeyFramesOnly(encoder, VPS_SPS_PPS, HEVC_IDR, HEVC_SLICE);
    }
}
