package io.proton.core.ipc.codec;

import io.proton.shaded.io.netty.handler.codec.LengthFieldPrepender;

/**
 * Writes each outbound payload as a frame: its length in 4 bytes, then the payload.
 */
public class LengthBasedEncoder extends LengthFieldPrepender {
  static final int LENGTH_FIELD_BYTES = 4;

  public LengthBasedEncoder() {
    // The prepended length counts only the payload, not its own 4 bytes.
    super(LENGTH_FIELD_BYTES);
  }
}
