/*
 * Raised when the card does not support a command, carrying the message key for a failed RSSI
 * threshold change.
 */
package com.dralevel.reader.pcsc.hce;

import com.dralevel.reader.pcsc.DescribedPcscException;

public class UnsupportedCommandException extends DescribedPcscException {
   public UnsupportedCommandException() {
      super("Mifare.HCE.Error.RssiThreshold.FailedSetThreshold");
   }
}
