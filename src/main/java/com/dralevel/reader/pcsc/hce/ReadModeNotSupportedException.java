/*
 * Signals that the card cannot read in the given mobile mode, passing that mode along with its
 * message key.
 */
package com.dralevel.reader.pcsc.hce;

import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.mobile.Mobile;

public class ReadModeNotSupportedException extends DescribedPcscException {
   public ReadModeNotSupportedException(final Mobile.Mode unsupportedMode) {
      super("Mifare.HCE.Error.ReadModeNotSupported", unsupportedMode);
   }
}
