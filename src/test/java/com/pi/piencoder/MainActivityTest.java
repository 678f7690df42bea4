/*
 * Drives MainActivity under Robolectric and checks its encoding run through the lines it writes to
 * ShadowLog. The encoding runs on its own thread, so the tests poll the log with waitForLog before
 * counting lines with countLogs. addAacEncoder is shared with AudioEncoderTest and registers the
 * AAC codec that each test needs before the activity starts.
 */
package com.pi.piencoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The device's AAC encoder, stood in for by Robolectric's codec with 2048-byte buffers: the
     * given codec turns each queued input buffer into an output buffer.
     */
    static void addAacEncoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodec.addEncoder(EncoderID.ENCODER_ID_AAC, new ShadowMediaCodec.CodecConfig(2048, 2048, codec));
    }

    /** Waits up to ten seconds for a log line of the tag that starts with the text. */
    static boolean waitForLog(String tag, String text) throws InterruptedException {
        // Polls because the encoding thread writes the log on its own schedule; 1000 tries 10 ms
        // apart make up the ten seconds.
        for (int i = 0; i < 1000; i++) {
            if (countLogs(tag, text) > 0) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static int countLogs(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Matches by prefix, so callers pass enough text to tell lines apart, such as the size
            // suffix on the frame lines.
            if (item.msg.startsWith(text)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void launchShowsTextViewAndButtons() {
        // setup() takes the activity through create, start and resume, so its layout is in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Start", ((Button) activity.findViewById(R.id.start)).getText().toString());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.stop)).getText().toString());
        assertTrue(activity.findViewById(R.id.textView) instanceof TextView);
    }

    @Test
    public void startEncodesThreeFramesAndExits() throws Exception {
        // With a pass-through codec, each 2048-byte input comes out whole, so the thread must
        // report exactly three frames of size 2048, dump each buffer once, exit on its own and
        // close the encoder once.
        addAacEncoder((in, out) -> out.put(in));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start).performClick();
        assertEquals("encoder start", activity.getTitle().toString());

        assertTrue(waitForLog("test_encoder", "encoding thread is exit"));
        for (int n = 1; n <= 3; n++) {
            assertEquals(1, countLogs("test_encoder", "has encoded " + n + " audio frame, size:2048"));
        }
        assertEquals(0, countLogs("test_encoder", "has encoded 4"));
        assertEquals(3, countLogs("test_encoder", "byte[] buffer = {"));
        assertEquals(1, countLogs("AACEncoder", "close aac encoder"));
    }

    @Test
    public void stopEndsTheEncodingLoop() throws Exception {
        // This codec writes nothing, so every output is empty: no frame is ever reported and only
        // the Stop button can end the loop.
        addAacEncoder((in, out) -> { });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start).performClick();
        // the loop has begun once the encoder's first output arrives
        assertTrue(waitForLog("AACEncoder", "encoder's output format has changed"));
        // The thread must still be running before Stop is pressed; otherwise the test would not
        // show that Stop is what ended it.
        assertFalse(countLogs("test_encoder", "encoding thread is exit") > 0);

        activity.findViewById(R.id.stop).performClick();
        assertEquals("encoder stop", activity.getTitle().toString());
        assertTrue(waitForLog("test_encoder", "encoding thread is exit"));
        assertEquals(0, countLogs("test_encoder", "has encoded"));
    }
}
