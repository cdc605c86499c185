package io.proton.core.ipc.codec;

import io.proton.shaded.io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * Cuts the inbound bytes into frames of a 4-byte length followed by that many payload bytes, and
 * passes on the payload alone.
 */
public class LengthBasedDecoder extends LengthFieldBasedFrameDecoder {
  /** The largest payload accepted; a longer frame fails the channel. */
  public static final int MAX_FRAME_LENGTH = 128 * 1024 * 1024;

  public LengthBasedDecoder() {
    this(MAX_FRAME_LENGTH);
  }

  public LengthBasedDecoder(int maxFrameLength) {
    // Length field at offset 0, 4 bytes long, no adjustment, and 4 bytes stripped: the length
    // counts the payload only, matching LengthBasedEncoder.
    super(maxFrameLength, 0, LengthBasedEncoder.LENGTH_FIELD_BYTES, 0,
        LengthBasedEncoder.LENGTH_FIELD_BYTES);
  }
}
