/*
 * Decides whether a video encoder on the device can handle a requested width, height, frame rate
 * and bitrate. Whenever bInited is false, it finds the first system encoder that lists the
 * requested type and stores that encoder's supported ranges in static fields. It then checks each
 * requested value against those ranges, with both bounds inclusive. A missing encoder yields false
 * before any range is read.
 */
package com.pi.piencoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Range;

public final class VideoEncodeCapabilities
{
    /**
     * While false, each call looks up the codec again and overwrites the range fields.
     */
    private static boolean bInited = false;

    /**
     * Shared across calls; the bounds check reads whatever the last lookup stored.
     */
    private static Range<Integer> widthRange;
    private static Range<Integer> heightRange;
    private static Range<Integer> framerateRange;
    private static Range<Integer> bitrateRange;

    private static final String VIDEO_AVC_TYPE = "video/avc";
    private static final String TAG = "VideoEncodeCapabilities";

    public static boolean isSupportVideoConfiguration(String encoderID, int width, int height, double fps, int bitrate)
    {
        if (!bInited) {
            // Only the H264 and H265 IDs are mapped; any other ID keeps this placeholder, which
            // selectCodec matches only if some encoder lists it.
            String videoType = "unknown_codec";
            if (encoderID.equals(EncoderID.ENCODER_ID_H264)) {
                videoType = EncoderID.ENCODER_ID_H264;
            } else if (encoderID.equals(EncoderID.ENCODER_ID_H265)) {
                videoType = EncoderID.ENCODER_ID_H265;
            }
            MediaCodecInfo codecInfo = selectCodec(videoType);
            if (null == codecInfo) {
                Log.e(TAG, "can't find codec: "+videoType);
                return false;
            }
            MediaCodecInfo.CodecCapabilities codecCap = codecInfo.getCapabilitiesForType(videoType);
            MediaCodecInfo.VideoCapabilities videoCap = codecCap.getVideoCapabilities();
            widthRange = videoCap.getSupportedWidths();
            heightRange = videoCap.getSupportedHeights();
            framerateRange = videoCap.getSupportedFrameRates();
            bitrateRange = videoCap.getBitrateRange();

            Log.i(TAG, "support video config range: "+ "widthRange="+widthRange+
                    ", heightRange="+heightRange+
                    ", framerateRange="+framerateRange+
                    ",bitrateRange="+bitrateRange);
        }

        boolean bSupported = false;
        // Bounds are inclusive and fps is compared as a double, so with a frame-rate range of [1,
        // 60] both 25 and 29.97 pass, while 60.5 fails.
        if ((width<widthRange.getLower() || width>widthRange.getUpper()) ||
                (height<heightRange.getLower() || height>heightRange.getUpper()) ||
                (fps<framerateRange.getLower() || fps>framerateRange.getUpper()) ||
                (bitrate<bitrateRange.getLower() || bitrate>bitrateRange.getUpper())
            ) {
            bSupported = false;
        } else {
            bSupported = true;
        }

        // On failure the log shows both the request and the accepted ranges, for comparison.
        if (!bSupported) {
            Log.e(TAG, "can't support video config: width=" + width + ", height=" + height + ", framerate=" + fps + ", bitrate=" + bitrate);
            Log.i(TAG, "only support video config range: "+ "widthRange="+widthRange+
                    ", heightRange="+heightRange+
                    ", framerateRange="+framerateRange+
                    ",bitrateRange="+bitrateRange);
        }

        return bSupported;
    }


    /**
     * Walks every codec from the ALL_CODECS list and skips decoders. It logs each encoder's
     * supported types and returns the first encoder with a case-insensitive type match, or null if
     * none matches. The order of getCodecInfos decides which of several matching encoders wins.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        MediaCodecInfo codecInfo = null;
        // 遍历判断是否是支持该类型的编码器
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfos = codecList.getCodecInfos();
        for (int i = 0; i < mediaCodecInfos.length; ++i) {
            MediaCodecInfo codecInfoTmp = mediaCodecInfos[i];
            if (codecInfoTmp.isEncoder() == false) {
                continue;
            }
            // 查询所有支持的多媒体类型
            String[] mediaType = codecInfoTmp.getSupportedTypes();
            for (int j = 0; j < mediaType.length; j++) {
                Log.i(TAG, "supported types:"+mediaType[j]);
            }
            for (int j = 0; j < mediaType.length; j++) {
                if (mediaType[j].equalsIgnoreCase(mimeType)) {
                    codecInfo = codecInfoTmp;
                    break;
                }
            }
            // The inner break only leaves the type loop, so this stops the outer scan at the first
            // match.
            if (codecInfo != null) {
                break;
            }
        }

        return codecInfo;
    }
}
