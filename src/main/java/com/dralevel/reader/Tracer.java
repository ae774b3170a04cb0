package com.dralevel.reader;

/**
 * Writes trace lines to standard error, each prefixed with the calling class and method.
 */
public final class Tracer {
   private Tracer() {
   }

   public static void trace(final String message) {
      System.err.println(caller() + message);
   }

   public static void trace(final Throwable throwable) {
      System.err.print(caller());
      throwable.printStackTrace();
   }

   private static String caller() {
      // 0 is this method, 1 is trace, 2 is trace's caller
      final StackTraceElement element = new Throwable().getStackTrace()[2];
      return element.getClassName() + "." + element.getMethodName() + ": ";
   }
}
