/*
 * Builds an audio encoder from a codec identifier. Only the AAC MIME type, matched ignoring case,
 * yields an AACEncoder; anything else gives null.
 */
package com.pi.piencoder;

import com.pi.piencoder.ext.IAudioEncoderExt;

public class AudioEncoderFactory {
    public static IAudioEncoder createAudioEncoder(String codecID, IAudioEncoderExt audioEncoderExt) {
        IAudioEncoder encoder = null;
        if (codecID.equalsIgnoreCase(EncoderID.ENCODER_ID_AAC)) {
            encoder = new AACEncoder(audioEncoderExt);
        }
        return encoder;
    }
}
