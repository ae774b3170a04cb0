/*
 * Provisions an access invitation onto an HCE card through a PC/SC terminal. Subclasses supply the
 * invitation, the PIN, the identifier check and the completion hook. executeImpl rejects other
 * card types and unsuitable terminals. It sets the card's RSSI threshold to Byte.MIN_VALUE for the
 * run and back to Byte.MAX_VALUE in finally. It first authenticates with the invitation's own GUID
 * and key; only if that fails does it use the base credentials, send the invitation and
 * re-authenticate. The card identifier is then matched and validated, a newly sent invitation is
 * saved, and onEmissionDone is called.
 */
package com.dralevel.reader.pcsc.hce;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;
import com.dralevel.accessinvitation.Invitation;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscCardReaderTask;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public abstract class HceEmissionTask extends PcscCardReaderTask {
   @Override
   public boolean treatMfPlusSl1AsOther() {
      return false;
   }

   /**
    * Upper-cases the terminal name with the root locale and splits it on whitespace. It needs one
    * word exactly equal to SIGUR and any word containing PICC, so "Sigur Reader PICC 0" passes but
    * "Sigur-Reader PICC" does not.
    */
   public static boolean checkEmissionPossible(final SpnxCardTerminal terminal) {
      final String tName = terminal.name();

      final List<String> nameElements = Arrays.asList(tName.toUpperCase(Locale.ROOT).split("\\s+"));
      return nameElements.contains("SIGUR") &&
          nameElements.stream().anyMatch(e -> e.contains("PICC"));
   }

   protected abstract Invitation makeInvitation(final HCECard card) throws PcscException, InterruptedException;

   protected abstract String requestPin(final HCECard card)
       throws PcscException, InterruptedException;

   /**
    * Returning false cancels the emission through EmissionCanceledException, which executeImpl
    * catches without rethrowing.
    */
   protected abstract boolean validateIdentifier(HCECard card, final byte[] identifier)
       throws PcscException, InterruptedException;

   protected abstract void onEmissionDone(HCECard card, final byte[] identifier);

   @Override
   protected void executeImpl(final PcscCard card) throws PcscException, InterruptedException {
      Tracer.trace("called");
      if (!(card instanceof HCECard)) {
         throw new DescribedPcscException("Mifare.HCE.Error.InvalidCard");
      }

      final HCECard hceCard = (HCECard) card;
      final SpnxCardTerminal cardTerminal = hceCard.getTerminal();

      if (!checkEmissionPossible(cardTerminal)) {
         throw new DescribedPcscException("Mifare.HCE.Error.EmissionNotSupported");
      }

      // Cards that do not support the threshold command still go on with emission.
      try {
         final byte rssi = hceCard.requestRssiThreshold(Byte.MIN_VALUE);
         Tracer.trace("RSSI threshold set to " + rssi);
      } catch(UnsupportedCommandException ignore) { }
      try {
         final Invitation invitation = makeInvitation(hceCard);
         if (invitation == null) {
            throw new DescribedPcscException("Mifare.HCE.Error.InvitationFailed");
         }

         HCESession session = null;
         // Unknown GUID or failed authentication leaves session null, which routes to sending the
         // invitation below.
         try {
            session = hceCard.authenticate(
                  invitation.getServerGuid().toByteArray(),
                  invitation.getServerKey(),
                  Mobile.Policy.APP_LAUNCHED,
                  false
            );
         } catch (UnknownGuidException|AuthFailedException ignore) {
         }

         boolean invitationWasSent = false;
         if (session == null) {
            // The base credentials open a session only for delivering the invitation; the later
            // authenticate call replaces it with one under the invitation's own GUID and key.
            session = hceCard.authenticate(
                HCECard.BASE_SERVER_GUID,
                HCECard.BASE_SERVER_KEY,
                Mobile.Policy.APP_LAUNCHED,
                false
            );

            final byte[] salt = hceCard.prepareToInvitation(session);
            if (Arrays.equals(salt, HCECard.PRESHARED_SALT)) {
               final byte[] uid = hceCard.getUid();
               // With the preshared salt the password is derived from the card UID
               final String password = Base64.getEncoder().encodeToString(uid);

               if (!hceCard.sendInvitation(session, password, salt, invitation)) {
                  throw new DescribedPcscException("Mifare.HCE.Error.CannotDecodeInvitation");
               }
            } else {
               // Ask for the PIN until the invitation is accepted
               String userInput;
               // Repeats with no retry limit until the card accepts the PIN, unless requestPin
               // throws.
               do {
                  userInput = requestPin(hceCard);
               } while (!hceCard.sendInvitation(session, userInput, salt, invitation));
            }

            // Only this path saves the invitation, after the identifier checks below.
            invitationWasSent = true;
            session = hceCard.authenticate(invitation.getServerGuid().toByteArray(), invitation.getServerKey(), Mobile.Policy.APP_LAUNCHED, false);
         }

         final byte[] identifier = hceCard.getIdentifier(session);
         final byte[] invitedIdentifier = invitation.getIdentifier();
         // A null invited identifier accepts any identifier the card reports.
         if (invitedIdentifier != null && !Arrays.equals(invitedIdentifier, identifier)) {
            throw new DescribedPcscException("Mifare.HCE.Error.IdentifierMismatch");
         }

         final boolean needUpdate = validateIdentifier(hceCard, identifier);
         if (!needUpdate) {
            throw new EmissionCanceledException();
         }

         if (invitationWasSent && !hceCard.saveInvitation(session)) {
            throw new DescribedPcscException("Mifare.HCE.Error.InvitationDeclined");
         }

         onEmissionDone(hceCard, identifier);
      } catch (final EmissionCanceledException e) {
         Tracer.trace(e);
         hceCard.notifyInvitationInterrupted();
      } catch (final GeneralSecurityException e) {
         Tracer.trace(e);
         throw new DescribedPcscException("Mifare.HCE.Error.UnknownGeneralSecurityException");
      } finally {
         try {
            // Errors here are swallowed so they cannot replace an exception already leaving the
            // try block.
            final byte rssi = hceCard.requestRssiThreshold(Byte.MAX_VALUE);
            Tracer.trace("RSSI threshold set to " + rssi);
         } catch (final PcscException e) {
         }
      }
   }
}
