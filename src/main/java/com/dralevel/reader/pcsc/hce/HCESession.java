package com.dralevel.reader.pcsc.hce;

/**
 * An authenticated session with the phone application; its key protects the session's commands.
 */
public class HCESession {
   final byte[] key;

   HCESession(final byte[] key) {
      this.key = key;
   }
}
