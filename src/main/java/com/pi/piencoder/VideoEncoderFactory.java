/*
 * Maps a codec ID, ignoring case, to an H264Encoder or H265Encoder; any other ID returns null, so
 * callers must check.
 */
package com.pi.piencoder;

public class VideoEncoderFactory
{
    public static IVideoEncoder createVideoEncoder(String codecID)
    {
        IVideoEncoder encoder = null;

        if (codecID.equalsIgnoreCase(EncoderID.ENCODER_ID_H264)) {
            // 视频编码 H264
            encoder = new H264Encoder();
        } else if (codecID.equalsIgnoreCase(EncoderID.ENCODER_ID_H265)) {
            // 视频编码 H265
            encoder = new H265Encoder();
        }

        return encoder;
    }
}
