package com.dralevel.reader.pcsc.hce;

import com.dralevel.accessinvitation.Invitation;
import com.dralevel.reader.Common;
import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.DescribedPcscException;
import com.dralevel.reader.pcsc.PcscCard;
import com.dralevel.reader.pcsc.PcscException;
import com.dralevel.reader.pcsc.mobile.Mobile;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A phone at the reader whose access invitation application answered its selection: the reader's
 * side of the application's protocol.
 */
public class HCECard extends PcscCard {
   /**
    * The base credentials that every phone of the application accepts.
    */
   public static final byte[] BASE_SERVER_GUID = Common.hexStringToBytes("5D2A3B4C6E7F40818293A4B5C6D7E8F9");
   public static final byte[] BASE_SERVER_KEY = Common.hexStringToBytes("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
   /**
    * The salt of a phone that needs no PIN.
    */
   public static final byte[] PRESHARED_SALT = Common.hexStringToBytes("A1B2C3D4E5F60718293A4B5C6D7E8F90");

   private static final byte[] AID = Common.hexStringToBytes("F0484345494E56");
   private static final int CLA = 0x80;
   private static final int INS_AUTHENTICATE = 0x10;
   private static final int INS_PROVE = 0x11;
   private static final int INS_PREPARE = 0x20;
   private static final int INS_INVITATION = 0x21;
   private static final int INS_IDENTIFIER = 0x30;
   private static final int INS_SAVE = 0x40;
   private static final int INS_INTERRUPTED = 0x41;
   private static final int INS_RSSI_THRESHOLD = 0x52;
   private static final int SW_OK = 0x9000;
   private static final int SW_UNKNOWN_GUID = 0x6A88;
   private static final int SW_AUTH_FAILED = 0x6982;
   private static final int SW_WRONG_PASSWORD = 0x6300;
   private static final int SW_DECLINED = 0x6985;
   // Labels of the HMACs over both challenges
   private static final int PHONE_PROOF = 1;
   private static final int READER_PROOF = 2;
   private static final int SESSION_KEY = 3;
   private static final int CHALLENGE_LENGTH = 16;
   private static final int MAC_LENGTH = 16;
   private static final int IV_LENGTH = 12;

   private final SecureRandom random = new SecureRandom();

   public HCECard(final SpnxCardTerminal terminal, final SpnxCard card) {
      super(terminal, card);
   }

   /**
    * Selects the phone application; true when it answers.
    */
   public boolean select() throws PcscException {
      Tracer.trace("called");
      return transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, AID)).getSW() == SW_OK;
   }

   /**
    * Mutual challenge-response: the phone proves that it holds the server key, then the reader
    * does; the key never travels. The session key is derived from the key and both challenges.
    */
   public HCESession authenticate(final byte[] guid, final byte[] key, final Mobile.Policy policy, final boolean flag)
         throws PcscException, GeneralSecurityException {
      Tracer.trace("called. policy=" + policy + ". flag=" + flag);
      final byte[] readerChallenge = new byte[CHALLENGE_LENGTH];
      random.nextBytes(readerChallenge);
      final byte[] answer = check(transmit(new CommandAPDU(CLA, INS_AUTHENTICATE, policy.ordinal(), flag ? 1 : 0,
            concat(guid, readerChallenge))));
      final byte[] challenges = concat(readerChallenge, Arrays.copyOf(answer, CHALLENGE_LENGTH));
      if (!MessageDigest.isEqual(hmac(key, PHONE_PROOF, challenges), Arrays.copyOfRange(answer, CHALLENGE_LENGTH, answer.length))) {
         throw new AuthFailedException();
      }
      check(transmit(new CommandAPDU(CLA, INS_PROVE, 0, 0, hmac(key, READER_PROOF, challenges))));
      Tracer.trace("authenticated");
      return new HCESession(hmac(key, SESSION_KEY, challenges));
   }

   /**
    * Returns the phone's salt: PRESHARED_SALT, or a random one when the phone shows a PIN.
    */
   public byte[] prepareToInvitation(final HCESession session) throws PcscException, GeneralSecurityException {
      return check(transmit(session, INS_PREPARE, new byte[0]));
   }

   /**
    * Sends the invitation encrypted under a key derived from the password and the salt; false
    * when the phone can't decrypt it.
    */
   public boolean sendInvitation(final HCESession session, final String password, final byte[] salt,
         final Invitation invitation) throws PcscException, GeneralSecurityException {
      Tracer.trace("called");
      final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
      final byte[] iv = new byte[IV_LENGTH];
      random.nextBytes(iv);
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      final byte[] identifier = invitation.getIdentifier() == null ? new byte[0] : invitation.getIdentifier();
      final byte[] plain = concat(invitation.getServerGuid().toByteArray(),
            new byte[]{(byte) invitation.getServerKey().length}, invitation.getServerKey(), identifier);
      return accepted(transmit(session, INS_INVITATION, concat(iv, cipher.doFinal(plain))), SW_WRONG_PASSWORD);
   }

   /**
    * The phone's identifier for the authenticated server.
    */
   public byte[] getIdentifier(final HCESession session) throws PcscException, GeneralSecurityException {
      return check(transmit(session, INS_IDENTIFIER, new byte[0]));
   }

   /**
    * True when the phone stores the pending invitation, false when its user declines.
    */
   public boolean saveInvitation(final HCESession session) throws PcscException, GeneralSecurityException {
      return accepted(transmit(session, INS_SAVE, new byte[0]), SW_DECLINED);
   }

   /**
    * The phone drops the pending invitation.
    */
   public void notifyInvitationInterrupted() throws PcscException {
      Tracer.trace("called");
      check(transmit(new CommandAPDU(CLA, INS_INTERRUPTED, 0, 0)));
   }

   /**
    * Asks the reader for an RSSI threshold; returns the one now in force.
    */
   public byte requestRssiThreshold(final byte threshold) throws PcscException {
      final ResponseAPDU response = transmit(new CommandAPDU(0xFF, INS_RSSI_THRESHOLD, 0, 0, new byte[]{threshold}));
      if (response.getSW() == 0x6D00 || response.getSW() == 0x6E00) {
         throw new UnsupportedCommandException();
      }
      return check(response)[0];
   }

   // A session command ends with a MAC under the session key over its instruction and data.
   private ResponseAPDU transmit(final HCESession session, final int ins, final byte[] data)
         throws PcscException, GeneralSecurityException {
      Tracer.trace("called. ins=" + Integer.toHexString(ins));
      return transmit(new CommandAPDU(CLA, ins, 0, 0, concat(data, Arrays.copyOf(hmac(session.key, ins, data), MAC_LENGTH))));
   }

   private static boolean accepted(final ResponseAPDU response, final int refusal) throws PcscException {
      if (response.getSW() == refusal) {
         return false;
      }
      check(response);
      return true;
   }

   private static byte[] check(final ResponseAPDU response) throws PcscException {
      switch (response.getSW()) {
         case SW_OK:
            return response.getData();
         case SW_UNKNOWN_GUID:
            throw new UnknownGuidException();
         case SW_AUTH_FAILED:
            throw new AuthFailedException();
         default:
            throw new DescribedPcscException("Mifare.HCE.Error.UnexpectedStatus", Integer.toHexString(response.getSW()));
      }
   }

   private static byte[] hmac(final byte[] key, final int label, final byte[] data) throws GeneralSecurityException {
      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      mac.update((byte) label);
      return mac.doFinal(data);
   }

   private static byte[] concat(final byte[]... parts) {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (final byte[] part : parts) {
         out.writeBytes(part);
      }
      return out.toByteArray();
   }
}
