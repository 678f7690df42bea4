/*
 * Exercises the AAC audio encoder made by AudioEncoderFactory against Robolectric's shadow codec.
 * The tests use an extension that adds one to each byte, so its effect shows in the output. A
 * pass-through codec is registered before each test, so whatever the encoder feeds the codec comes
 * back unchanged, and any change in the output bytes comes from the extension. Each test opens an
 * encoder, feeds PCM with a pts, polls for output, checks the bytes and the pts, and then closes
 * the encoder.
 */
package com.pi.piencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.pi.piencoder.ext.IAudioEncoderExt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {
    /** Adds one to every byte in place and records its configuration and release. */
    static class AddOneExt implements IAudioEncoderExt {
        /**
         * Stays null until config is called, then holds the rate, channels and bits joined by
         * slashes, as in 48000/1/16.
         */
        String config;
        boolean released;

        @Override
        public void config(int samplerate, int channels, int bits) {
            config = samplerate + "/" + channels + "/" + bits;
        }

        @Override
        public void release() {
            released = true;
        }

        @Override
        public int decodeProcess(byte[] inBuf, int inLen, byte[] outBuf) {
            for (int i = 0; i < inLen; i++) {
                // Byte arithmetic wraps, so 127 would come out as -128; the tests feed only small
                // values.
                outBuf[i] = (byte) (inBuf[i] + 1);
            }
            return inLen;
        }
    }

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh extension, a 2048-byte
     * output buffer that matches the codec's buffer size, and a pts holder that getOutput fills.
     */
    private final AddOneExt ext = new AddOneExt();
    private final byte[] dst = new byte[2048];
    private final IAudioEncoder.AudioPts pts = new IAudioEncoder.AudioPts();

    @Before
    public void addPassThroughAacEncoder() {
        // The codec copies each input buffer straight to its output.
        MainActivityTest.addAacEncoder((in, out) -> out.put(in));
    }

    private int nextOutput(IAudioEncoder encoder) {
        int length = 0;
        // Tries at most five times while getOutput returns 0; a negative result also ends the loop
        // and is returned as it is.
        for (int i = 0; i < 5 && length == 0; i++) {
            length = encoder.getOutput(dst, pts);
        }
        return length;
    }

    @Test
    public void factoryGivesAacEncoderThatRunsTheExtension() {
        // The type is given in upper case and must still yield an AACEncoder, while a video id
        // gives null.
        IAudioEncoder encoder = AudioEncoderFactory.createAudioEncoder("AUDIO/MP4A-LATM", ext);
        assertTrue(encoder instanceof AACEncoder);
        assertNull(AudioEncoderFactory.createAudioEncoder(EncoderID.ENCODER_ID_H264, ext));

        // open must hand the rate, channels and bits on to the extension's config.
        assertEquals(0, encoder.open(48000, 1, 16, 64000));
        assertEquals("48000/1/16", ext.config);
        MediaFormat format = encoder.getOutputFormat();
        assertEquals(48000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(64000, format.getInteger(MediaFormat.KEY_BIT_RATE));

        // Round 2 fills 1024 bytes with 2; the extension makes them 3 and the codec copies them,
        // so every output byte is 3 and the pts comes back as 2000, which shows the extension ran
        // exactly once per buffer.
        for (int round = 1; round <= 3; round++) {
            byte[] pcm = new byte[1024];
            Arrays.fill(pcm, (byte) round);
            assertEquals(0, encoder.encode(pcm, pcm.length, round * 1000L));
            assertEquals(1024, nextOutput(encoder));
            assertEquals(round + 1, dst[0]);
            assertEquals(round + 1, dst[1023]);
            assertEquals(round * 1000L, pts.pts);
        }
        // close must release the extension, and any encode after it fails with -1.
        assertEquals(0, encoder.close());
        assertTrue(ext.released);
        assertEquals(-1, encoder.encode(new byte[16], 16, 0));
    }

    @Test
    public void callsBeforeOpenFail() {
        // A null extension is accepted; before open, encode and getOutput must return -1 and the
        // format must be null.
        IAudioEncoder encoder = AudioEncoderFactory.createAudioEncoder(EncoderID.ENCODER_ID_AAC, null);
        assertEquals(-1, encoder.encode(new byte[16], 16, 0));
        assertEquals(-1, encoder.getOutput(dst, pts));
        assertNull(encoder.getOutputFormat());
    }

    @Test
    public void extradataIsTheFirstOutputOfSilence() {
        IAudioEncoder encoder = AudioEncoderFactory.createAudioEncoder(EncoderID.ENCODER_ID_AAC, ext);
        encoder.open(44100, 2, 16, 128000);
        // 2048 zero bytes passed through the add-one extension and the copying codec come out as
        // 2048 ones, which the extradata must equal; the second call must give the same bytes.
        byte[] expected = new byte[2048];
        Arrays.fill(expected, (byte) 1);
        assertArrayEquals(expected, encoder.getExtradata());
        assertArrayEquals(expected, encoder.getExtradata());
        encoder.close();
    }

    @Test
    public void repeatedPtsIsMovedOn() {
        IAudioEncoder encoder = AudioEncoderFactory.createAudioEncoder(EncoderID.ENCODER_ID_AAC, null);
        encoder.open(44100, 2, 16, 128000);
        // Both buffers carry pts 5000 and there is no extension, so only the pts is checked: the
        // first output keeps 5000 and the second must be moved on to 6000.
        encoder.encode(new byte[16], 16, 5000);
        encoder.encode(new byte[16], 16, 5000);
        nextOutput(encoder);
        assertEquals(5000, pts.pts);
        nextOutput(encoder);
        assertEquals(6000, pts.pts);
        encoder.close();
    }
}
