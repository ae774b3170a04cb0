/*
 * Starts a separate Java process running stubs/Phone.java on a port and reads the UID and
 * identifier it prints first. All later output is collected so tests can count lines, and close
 * ends the process. Tests hold one per test, either in try-with-resources or in set-up methods.
 */
package com.dralevel.reader;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone stand-in, stubs/Phone.java, run at a slot of the stand-in reader for one test.
 */
public final class PhoneProcess implements AutoCloseable {
   /**
    * Tests pair each port with the reader whose constant shares its prefix.
    */
   public static final String EMITTING_READER = "Sigur PICC 00 00";
   public static final String REFUSED_READER = "Contact Reader 00 00";
   public static final int EMITTING_PORT = 35963;
   public static final int REFUSED_PORT = 35965;

   public final byte[] uid;
   public final byte[] identifier;
   private final Process process;
   private final List<String> lines = new CopyOnWriteArrayList<>();

   public PhoneProcess(final int port, final String... options) throws IOException {
      // Uses the java launcher of the running JDK, so the child runs on the same runtime.
      final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/Phone.java", "--port", String.valueOf(port)));
      command.addAll(List.of(options));
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // Blocks until the first two lines arrive; if output ends earlier, readLine returns null and
      // the constructor fails.
      uid = Common.hexStringToBytes(reader.readLine().substring("UID ".length()));
      identifier = Common.hexStringToBytes(reader.readLine().substring("identifier ".length()));
      // The daemon thread keeps draining output without keeping the JVM alive; the list is
      // copy-on-write because printed reads it while this thread appends.
      final Thread thread = new Thread(() -> reader.lines().forEach(lines::add));
      thread.setDaemon(true);
      thread.start();
   }

   public static SpnxCardTerminal terminal(final String name) throws SpnxCardException {
      return SpnxCardTerminal.list().stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow();
   }

   /**
    * How many lines the phone printed that start with the prefix, once its output has settled.
    */
   public long printed(final String prefix) throws InterruptedException {
      Thread.sleep(200);
      return lines.stream().filter(l -> l.startsWith(prefix)).count();
   }

   @Override
   public void close() throws InterruptedException {
      process.destroy();
      process.waitFor();
   }
}
