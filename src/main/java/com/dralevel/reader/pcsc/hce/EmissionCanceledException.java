package com.dralevel.reader.pcsc.hce;

import com.dralevel.reader.pcsc.DescribedPcscException;

public class EmissionCanceledException extends DescribedPcscException {
   /**
    * Thrown when the user gives up, for example from requestPin; the emission task then tells the
    * phone to drop the pending invitation.
    */
   public EmissionCanceledException() {
      super("Mifare.HCE.Error.EmissionCanceled");
   }
}
