/*
 * Wraps a connected card together with its terminal, and turns each SpnxCardException from the
 * card into a PcscException.
 */
package com.dralevel.reader.pcsc;

import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A card connected on a reader.
 */
public class PcscCard {
   private final SpnxCardTerminal terminal;
   private final SpnxCard card;

   public PcscCard(final SpnxCardTerminal terminal, final SpnxCard card) {
      this.terminal = terminal;
      this.card = card;
   }

   public SpnxCardTerminal getTerminal() {
      return terminal;
   }

   public byte[] getUid() throws PcscException {
      try {
         return card.getUid();
      } catch (final SpnxCardException e) {
         // The PcscException keeps the original message and cause.
         throw new PcscException(e);
      }
   }

   /**
    * Protected, so only subclasses and this package send commands; status words come back inside
    * the response for the caller to check.
    */
   protected ResponseAPDU transmit(final CommandAPDU command) throws PcscException {
      try {
         return card.transmit(command);
      } catch (final SpnxCardException e) {
         throw new PcscException(e);
      }
   }
}
