package com.dralevel.reader.pcsc.hce;

import com.dralevel.reader.pcsc.DescribedPcscException;

public class AuthFailedException extends DescribedPcscException {
   /**
    * Either side found that the other does not hold the server key.
    */
   public AuthFailedException() {
      super("Mifare.HCE.Error.AuthFailed");
   }
}
