package net.quatenex.util;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Makes the 16-byte message ids and prints them as hex.
 */
public class UUIDGenerator
{
  /**
   * A new random 16-byte id.
   */
  public static byte[] generateBytes() {
    UUID uuid = UUID.randomUUID();
    return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
  }

  /**
   * Two lower-case hex digits a byte, no separators: 7f 00 00 01 gives "7f000001".
   */
  public static String toHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(Character.forDigit(b >> 4 & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return sb.toString();
  }
}
