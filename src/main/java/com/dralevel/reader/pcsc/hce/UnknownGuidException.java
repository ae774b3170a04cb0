/*
 * Signals that the card does not recognise the server GUID used to authenticate.
 */
package com.dralevel.reader.pcsc.hce;

import com.dralevel.reader.pcsc.DescribedPcscException;

public class UnknownGuidException extends DescribedPcscException {
   public UnknownGuidException() {
      super("Mifare.HCE.Error.UnknownGuid");
   }
}
