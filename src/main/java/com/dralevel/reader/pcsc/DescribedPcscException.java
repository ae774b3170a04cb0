package com.dralevel.reader.pcsc;

import java.util.Arrays;

public class DescribedPcscException extends PcscException {
   private final String key;

   /**
    * The key names the error, the args fill it; the message shows both.
    */
   public DescribedPcscException(final String key, final Object... args) {
      super(args.length == 0 ? key : key + " " + Arrays.toString(args));
      this.key = key;
   }

   public String getKey() {
      return key;
   }
}
