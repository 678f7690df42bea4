/*
 * Checks VideoEncodeCapabilities.isSupportVideoConfiguration against codecs added to Robolectric's
 * codec list. codecInfo and ranges build a MediaCodecInfo whose capabilities take their size,
 * frame-rate and bitrate limits from string keys of a MediaFormat. VideoEncoderTest reuses both to
 * register an HEVC encoder. The tests pin down which listed codec is consulted and show that each
 * limit is inclusive at both ends.
 */
package com.pi.piencoder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoEncodeCapabilitiesTest {
    /** A device's codec for the format's type, with the ranges that the format gives. */
    static MediaCodecInfo codecInfo(String name, boolean isEncoder, MediaFormat format) {
        CodecProfileLevel level = new CodecProfileLevel();
        // The profile and level follow the type: AVC High at level 5.2 for H.264, otherwise HEVC
        // Main at Main tier level 6.2; surface input is the only colour format offered.
        boolean avc = EncoderID.ENCODER_ID_H264.equals(format.getString(MediaFormat.KEY_MIME));
        level.profile = avc ? CodecProfileLevel.AVCProfileHigh : CodecProfileLevel.HEVCProfileMain;
        level.level = avc ? CodecProfileLevel.AVCLevel52 : CodecProfileLevel.HEVCMainTierLevel62;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(isEncoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(isEncoder)
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    /**
     * Sizes are written as minWxminH-maxWxmaxH, and frame rates and bitrates as min-max.
     */
    static MediaFormat ranges(String type, String sizes, String frameRates, String bitrates) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, type);
        format.setString("size-range", sizes);
        format.setString("frame-rate-range", frameRates);
        format.setString("bitrate-range", bitrates);
        return format;
    }

    @Test
    public void configurationIsCheckedAgainstTheFirstEncodersRanges() {
        String avc = EncoderID.ENCODER_ID_H264;
        // A decoder with wider ranges is listed first and a second, wider encoder last; the checks
        // below show that only the first encoder's limits count.
        ShadowMediaCodecList.addCodec(codecInfo("avc.decoder", false, ranges(avc, "64x64-4096x2304", "1-240", "1-100000000")));
        ShadowMediaCodecList.addCodec(codecInfo("avc.encoder", true, ranges(avc, "64x64-1920x1088", "1-60", "1000-20000000")));
        ShadowMediaCodecList.addCodec(codecInfo("avc.encoder2", true, ranges(avc, "64x64-4096x2304", "1-240", "1-100000000")));

        // Both edges of every range pass: 1920x1088 at 60 fps and 20000000 bps, and 64x64 at 1 fps
        // and 1000 bps.
        assertTrue(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 1920, 1088, 60, 20000000));
        assertTrue(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 64, 64, 1, 1000));
        // Width 1936 fits the decoder and avc.encoder2 but not avc.encoder, so it must fail; each
        // later case breaks one limit by a little: width 48, height 1104, 60.5 fps, one bit per
        // second over and one under.
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 1936, 1088, 60, 20000000));
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 48, 64, 1, 1000));
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 1920, 1104, 60, 20000000));
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 1920, 1088, 60.5, 20000000));
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 1920, 1088, 60, 20000001));
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 64, 64, 1, 999));
    }

    @Test
    public void eachTypeIsLookedUpApart() {
        String avc = EncoderID.ENCODER_ID_H264;
        String hevc = EncoderID.ENCODER_ID_H265;
        ShadowMediaCodecList.addCodec(codecInfo("avc.encoder", true, ranges(avc, "64x64-1920x1088", "1-60", "1000-20000000")));
        ShadowMediaCodecList.addCodec(codecInfo("hevc.encoder", true, ranges(hevc, "64x64-4096x2176", "1-60", "1000-40000000")));

        // 3840x2160 exceeds the AVC encoder's 1920x1088 but fits the HEVC encoder's 4096x2176, so
        // the lookup must use the codec of the requested type; a type with no codec gives false.
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration(avc, 3840, 2160, 30, 30000000));
        assertTrue(VideoEncodeCapabilities.isSupportVideoConfiguration(hevc, 3840, 2160, 30, 30000000));
        assertFalse(VideoEncodeCapabilities.isSupportVideoConfiguration("video/x-vnd.on2.vp8", 640, 480, 30, 1000000));
    }
}
