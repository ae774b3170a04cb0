package com.dralevel.reader.pcsc;

/**
 * The error of every card reader task.
 */
public class PcscException extends Exception {
   public PcscException(final String message) {
      super(message);
   }

   public PcscException(final Throwable cause) {
      super(cause.getMessage(), cause);
   }
}
