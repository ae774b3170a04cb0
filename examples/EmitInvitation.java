/*
 * Command-line tool that finds the reader named by the first argument, waits up to 60 seconds for
 * a phone there and runs the inherited emission task on it, answering its callbacks from standard
 * input. The invitation comes from the remaining arguments, while the PIN and the go-ahead come
 * from typed lines. A DescribedPcscException ends the run with its key printed, and other failures
 * propagate out of main.
 */
import com.dralevel.accessinvitation.Guid;
import com.dralevel.accessinvitation.Invitation;
import com.dralevel.reader.Common;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.hce.EmissionCanceledException;
import com.dralevel.reader.pcsc.hce.HCECard;
import com.dralevel.reader.pcsc.hce.HceEmissionTask;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Writes an access invitation onto the phone at a reader:
 * EmitInvitation READER SERVER_GUID SERVER_KEY_HEX [IDENTIFIER_HEX]
 */
public class EmitInvitation extends HceEmissionTask {
   private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
   private final String[] args;

   private EmitInvitation(final String[] args) {
      this.args = args;
   }

   public static void main(final String[] args) throws Exception {
      // The name must match exactly, case included; orElseThrow raises NoSuchElementException when
      // no reader has that name.
      final SpnxCardTerminal terminal = SpnxCardTerminal.list().stream().filter(t -> t.name().equals(args[0]))
            .findFirst().orElseThrow();
      System.out.println("Hold the phone at " + terminal.name());
      try {
         new EmitInvitation(args).start(terminal, 60000);
      } catch (final DescribedPcscException e) {
         System.out.println("Error: " + e.getKey());
      }
   }

   private String ask(final String question) throws EmissionCanceledException {
      System.out.print(question);
      try {
         final String line = input.readLine();
         if (line != null) {
            return line.trim();
         }
      } catch (final IOException ignore) {
      }
      // End of input, where readLine returned null, or a read error cancels the emission instead
      // of returning an answer.
      throw new EmissionCanceledException();
   }

   @Override
   protected Invitation makeInvitation(final HCECard card) {
      // A malformed UUID or malformed hex text throws IllegalArgumentException; without a fourth
      // argument the identifier stays null.
      return new Invitation(new Guid(UUID.fromString(args[1])), Common.hexStringToBytes(args[2]),
            args.length > 3 ? Common.hexStringToBytes(args[3]) : null);
   }

   @Override
   protected String requestPin(final HCECard card) throws EmissionCanceledException {
      return ask("PIN shown on the phone: ");
   }

   @Override
   protected boolean validateIdentifier(final HCECard card, final byte[] identifier) throws EmissionCanceledException {
      // Only an exact y after trimming goes on: Y or yes returns false.
      return ask("Identifier " + Common.bytesToHexString(identifier) + ". Go on? [y/n] ").equals("y");
   }

   @Override
   protected void onEmissionDone(final HCECard card, final byte[] identifier) {
      System.out.println("Invitation emitted for identifier " + Common.bytesToHexString(identifier));
   }
}
