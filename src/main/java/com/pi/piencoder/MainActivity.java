/*
 * Runs encoder tests on a background thread from a screen with start and stop buttons. Start sets
 * the shared volatile running flag and launches a new thread whose run method drives the audio
 * test. Stop only clears the flag, so a test loop ends at its next check rather than in the middle
 * of a call. The audio test feeds a fixed 2048-byte buffer to an encoder, pulls encoded output and
 * logs it as a hex array literal until it reaches a frame count. The video test first checks
 * device capabilities, then repeatedly draws a solid frame onto the encoder's input surface and
 * pulls encoded output.
 */
package com.pi.piencoder;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity implements Runnable
{
    private String TAG = "test_encoder";
    private TextView textView;
    private Button startButton;
    private Button stopButton;
    /**
     * Written on the UI thread and read on the encode thread, so it is volatile; both test loops
     * read it once per iteration.
     */
    private volatile boolean bIsRunning = false;
    private Thread encodeThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textView = findViewById(R.id.textView);

        startButton = findViewById(R.id.start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle("encoder start");
                // The flag must be set before the thread starts, or the loop could read false and
                // return at once.
                bIsRunning = true;
                encodeThread = new Thread(MainActivity.this);
                encodeThread.start();
            }
        });

        stopButton = findViewById(R.id.stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitle("encoder stop");
                bIsRunning = false;
            }
        });

    }

    @Override
    public void run()
    {
        Log.i(TAG, "encoding thread is running");
        // The test stops after three encoded frames, or earlier if stop is pressed.
        TestAudioEncoder(3);
        Log.i(TAG, "encoding thread is exit");
    }

    private void TestAudioEncoder(int nMaxCount)
    {
        // 音频输入参数配置
        String codecID = EncoderID.ENCODER_ID_AAC;
        int samplerate = 44100;
        int channels = 2;
        int bitsPerSample = 16;
        int bitrate = 128000;
        // 初始化音频编码器
        IAudioEncoder encoder = AudioEncoderFactory.createAudioEncoder(codecID, null);
        int ret = encoder.open(samplerate, channels, bitsPerSample, bitrate);
        if (ret < 0) {
            Log.e(TAG, "open audio encoder failed");
            return;
        }
        // 填充假的音频数据做编码
        byte[] buffer = new byte[2048];
        // 2 channels * 44100 Hz * 16 bits / 8 = 176400 bytes, one second of input-format PCM, used
        // as the output capacity.
        int outBufferSize = channels * samplerate * bitsPerSample/8;
        byte[] outBuffer = new byte[outBufferSize];
        long pts = 0;
        int nEncodedCount = 0;
        // Iterations whose getOutput returns nothing do not count, so more encode calls than
        // nMaxCount can happen; an encode error breaks out instead.
        while (bIsRunning && (nEncodedCount < nMaxCount)) {
            // pts starts at 1 and goes up by one per submitted buffer.
            pts++;
            // 送去编码
            ret = encoder.encode(buffer, buffer.length, pts);
            if (ret < 0) {
                Log.e(TAG, "encode audio error");
                break;
            }
            // 获取编码后的音频数据
            IAudioEncoder.AudioPts outPts = new IAudioEncoder.AudioPts();
            int length = encoder.getOutput(outBuffer, outPts);
            if (length > 0) {
                nEncodedCount++;
                Log.i(TAG, "has encoded " + nEncodedCount + " audio frame, size:" + length);
                // 把编码后的音频数据打印出来
                printArray(outBuffer, length);
            }
        }
        // Reached after every loop exit, including the error break, but not after a failed open.
        encoder.close();
    }

    /**
     * Builds a Java array literal with a line break every 20 bytes; bytes of 0x80 and above get a
     * "(byte)" cast so the literal compiles, e.g. -1 becomes "(byte)0xff, ". Hex digits are not
     * zero-padded, so 5 prints as "0x5".
     */
    private void printArray(byte[] data, int length)
    {
        Log.i(TAG, "print array data[" + length + "]");
        String str = "byte[] buffer = { \n";
        for (int i = 0; i < length; i++) {
            if (i % 20 == 0) {
                str += "\n";
            }
            // Masking turns the signed byte into 0..255 so toHexString prints "ff" rather than
            // "ffffffff".
            int temp = data[i]&0xFF;
            if ((temp&0x80) == 0x80) {
                str += "(byte)";
            }
            str += "0x"+Integer.toHexString(temp)+", ";
        }
        str += "\n" + "};";
        Log.i(TAG, str);
        Log.i(TAG, "print array data end");
    }

    private void TestVideoEncoder(int nMaxCount)
    {
        // 视频输入参数配置
        int width = 3840;
        int height = 2160;
        double fps = 25;
        int bitrate = 10000000;
        String codecID = EncoderID.ENCODER_ID_H264;
        // 初始化视频编码器
        IVideoEncoder encoder = VideoEncoderFactory.createVideoEncoder(codecID);
        // Runs before open, so an unsupported size, rate or bitrate returns without opening the
        // encoder.
        if (!VideoEncodeCapabilities.isSupportVideoConfiguration(codecID, width, height, fps, bitrate)) {
            Log.e(TAG, "can't support the video configure encoding");
            return;
        }
        int ret = encoder.open(width, height, fps, bitrate);
        if (ret != 0) {
            Log.e(TAG, "open encoder failed "+codecID);
            return;
        }
        MediaFormat format = encoder.getOutputFormat();
        if (null == format) {
            Log.e(TAG, "get output format failed");
            return;
        }
        Log.d(TAG, "format:"+format);
        // 需要先绘制一张图到surface上
        Surface videoSurface = encoder.getInputSurface();
        Rect rect = new Rect(0, 0, width, height);
        // One solid red frame is posted to the input surface before the extradata is read; a null
        // canvas skips the drawing.
        Canvas canvas = videoSurface.lockCanvas(rect);
        if (canvas != null) {
            canvas.drawARGB(255, 255, 0, 0);
            videoSurface.unlockCanvasAndPost(canvas);
        }
        // 3840 * 2160 * 3 / 2 = 12441600 bytes, the size of one uncompressed 4:2:0 frame, used as
        // the output capacity.
        byte[] outData = new byte[width * height * 3 / 2];
        // 获取编码需要的参数集
        byte[] sps_pps_buf = encoder.getExtradata();
        if (sps_pps_buf != null) {
            Log.i(TAG, "print sps_pps_buf");
            printArray(sps_pps_buf, sps_pps_buf.length);
        } else {
            Log.i(TAG, "sps_pps_buf is null");
        }
        long pts = 0;
        int nEncodedCount = 0;
        // Each iteration redraws the frame, submits the surface, then polls once for output; only
        // a positive length counts toward nMaxCount.
        while (bIsRunning && (nEncodedCount < nMaxCount)) {
            // 重新绘制一帧
            canvas = videoSurface.lockCanvas(rect);
            if (canvas != null) {
                canvas.drawARGB(255, 255, 0, 0);
                videoSurface.unlockCanvasAndPost(canvas);
            }
            // 送去编码
            encoder.encode(videoSurface, pts);
            // 获取编码后的数据
            IVideoEncoder.DataInfo outInfo = new IVideoEncoder.DataInfo();
            int outDataLength = encoder.getOutput(outData, outInfo);
            if (outDataLength > 0) {
                nEncodedCount++;
                Log.i(TAG, "has encoded "+nEncodedCount+" video frame, h264 type:"+Integer.toHexString(outData[4])+" len:"+outDataLength);
            }
            // 暂时休眠一下
            try {
                // Pauses 10 ms between iterations; an interrupt is only logged and the loop
                // continues.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        encoder.close();
    }
}
