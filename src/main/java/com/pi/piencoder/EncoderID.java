/*
 * MIME type strings passed to MediaCodec to select the encoder for each supported codec.
 */
package com.pi.piencoder;

public class EncoderID {
    public static final String ENCODER_ID_H264 = "video/avc";
    public static final String ENCODER_ID_H265 = "video/hevc";
    public static final String ENCODER_ID_AAC = "audio/mp4a-latm";
}
