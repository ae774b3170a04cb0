/*
 * Runs the emission task end to end against a phone process at a reader, with one scenario per
 * test: preshared salt, PIN retry, refused identifier, declined invitation and a reader without
 * emission. Emission scripts the callbacks and records what comes back, and assertFails expects a
 * DescribedPcscException with a given key.
 */
package com.dralevel.reader.pcsc.hce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralevel.accessinvitation.Guid;
import com.dralevel.accessinvitation.Invitation;
import com.dralevel.reader.Common;
import com.dralevel.reader.PhoneProcess;
import com.dralevel.reader.pcsc.DescribedPcscException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HceEmissionTaskTest {
   /**
    * A random GUID shared by every test in a run; the key is a fixed 16 bytes.
    */
   private static final Guid SERVER_GUID = new Guid(UUID.randomUUID());
   private static final byte[] SERVER_KEY = Common.hexStringToBytes("00112233445566778899AABBCCDDEEFF");

   /**
    * The library's caller: gives the invitation, the PINs in turn and the answer to
    * validateIdentifier, and keeps what the task hands back.
    */
   private static final class Emission extends HceEmissionTask {
      private final Invitation invitation;
      private final Deque<String> pins;
      private final boolean validate;
      /**
       * Counts requestPin calls; emitted stays null unless onEmissionDone runs.
       */
      private int pinRequests;
      private byte[] emitted;

      Emission(final byte[] identifier, final boolean validate, final String... pins) {
         this.invitation = new Invitation(SERVER_GUID, SERVER_KEY, identifier);
         this.validate = validate;
         this.pins = new ArrayDeque<>(List.of(pins));
      }

      Emission(final String... pins) {
         // No identifier in the invitation, and identifier validation approved.
         this(null, true, pins);
      }

      Emission run(final String reader) throws Exception {
         start(PhoneProcess.terminal(reader), 10000);
         return this;
      }

      @Override
      protected Invitation makeInvitation(final HCECard card) {
         return invitation;
      }

      @Override
      protected String requestPin(final HCECard card) {
         pinRequests++;
         // remove throws NoSuchElementException once the supplied PINs run out, so an extra PIN
         // request fails the test.
         return pins.remove();
      }

      @Override
      protected boolean validateIdentifier(final HCECard card, final byte[] identifier) {
         return validate;
      }

      @Override
      protected void onEmissionDone(final HCECard card, final byte[] identifier) {
         emitted = identifier;
      }
   }

   private static void assertFails(final String key, final Emission emission, final String reader) {
      // A subclass such as EmissionCanceledException also satisfies assertThrows; only the key
      // tells the cases apart.
      assertEquals(key, assertThrows(DescribedPcscException.class, () -> emission.run(reader)).getKey());
   }

   @Test
   void emitsWithPresharedSaltThenAuthenticatesAtOnce() throws Exception {
      try (PhoneProcess phone = new PhoneProcess(PhoneProcess.EMITTING_PORT)) {
         // Two runs against the same phone; both must hand back the identifier the phone printed
         // at start.
         assertArrayEquals(phone.identifier, new Emission().run(PhoneProcess.EMITTING_READER).emitted);
         assertArrayEquals(phone.identifier, new Emission().run(PhoneProcess.EMITTING_READER).emitted);
         // Expects the phone to have printed invitation pending only once across both runs.
         assertEquals(1, phone.printed("invitation pending"));
         // With the explicit identifier 010203, the run must fail with IdentifierMismatch.
         assertFails("Mifare.HCE.Error.IdentifierMismatch", new Emission(new byte[]{1, 2, 3}, true),
               PhoneProcess.EMITTING_READER);
      }
   }

   @Test
   void asksForPinAgainUntilItIsRight() throws Exception {
      try (PhoneProcess phone = new PhoneProcess(PhoneProcess.EMITTING_PORT, "--pin", "1234")) {
         // The first PIN, 0000, is wrong for a phone started with --pin 1234, so the task asks
         // again and the second PIN succeeds.
         final Emission emission = new Emission("0000", "1234").run(PhoneProcess.EMITTING_READER);
         assertEquals(2, emission.pinRequests);
         assertArrayEquals(phone.identifier, emission.emitted);
      }
   }

   @Test
   void identifierNotValidatedCancels() throws Exception {
      try (PhoneProcess phone = new PhoneProcess(PhoneProcess.EMITTING_PORT)) {
         // Refusing the identifier emits nothing, and the phone reports dropping the pending
         // invitation.
         assertNull(new Emission(null, false).run(PhoneProcess.EMITTING_READER).emitted);
         assertEquals(1, phone.printed("pending invitation dropped"));
      }
   }

   @Test
   void declinedInvitationFails() throws Exception {
      try (PhoneProcess phone = new PhoneProcess(PhoneProcess.EMITTING_PORT, "--decline")) {
         assertFails("Mifare.HCE.Error.InvitationDeclined", new Emission(), PhoneProcess.EMITTING_READER);
      }
   }

   @Test
   void readerWithoutEmissionIsRefused() throws Exception {
      try (PhoneProcess phone = new PhoneProcess(PhoneProcess.REFUSED_PORT)) {
         // The refused port and reader pair must reject emission.
         assertFails("Mifare.HCE.Error.EmissionNotSupported", new Emission(), PhoneProcess.REFUSED_READER);
      }
   }
}
