package com.dralevel.reader.pcsc.mobile;

public final class Mobile {
   private Mobile() {
   }

   /**
    * Sent to the phone with the authentication, as its ordinal.
    */
   public enum Policy {
      APP_LAUNCHED
   }

   public enum Mode {
   }
}
