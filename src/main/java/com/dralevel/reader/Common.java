/*
 * Converts byte arrays to and from uppercase hex text, so bytes 0x0A, 0xFF format as 0AFF.
 */
package com.dralevel.reader;

import java.util.HexFormat;

public final class Common {
   private static final HexFormat HEX = HexFormat.of().withUpperCase();

   private Common() {
   }

   public static String bytesToHexString(final byte[] bytes) {
      return HEX.formatHex(bytes);
   }

   public static byte[] hexStringToBytes(final String hex) {
      // Text of odd length or with non-hex characters throws IllegalArgumentException.
      return HEX.parseHex(hex);
   }
}
