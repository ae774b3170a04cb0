package com.dralevel.reader.pcsc;

import com.dralevel.reader.Tracer;
import com.dralevel.reader.pcsc.hce.HCECard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCard;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardException;
import com.zennenia.tc.platform.spnxsmartcard.SpnxCardTerminal;

/**
 * A task that runs on the card presented at a reader.
 */
public abstract class PcscCardReaderTask {
   protected abstract void executeImpl(final PcscCard card) throws PcscException, InterruptedException;

   public boolean treatMfPlusSl1AsOther() {
      return true;
   }

   /**
    * Waits up to timeout milliseconds for a card on the terminal, connects and runs the task on
    * it: on an HCECard where the phone application answers its selection, else on a plain
    * PcscCard. The card is disconnected whatever happens.
    */
   public void start(final SpnxCardTerminal terminal, final long timeout) throws PcscException, InterruptedException {
      Tracer.trace("called. terminal=[" + terminal.name() + "]");
      final SpnxCard card;
      try {
         if (!terminal.waitForCardPresent(timeout)) {
            throw new DescribedPcscException("Pcsc.Error.NoCard");
         }
         card = terminal.connect(SpnxCardTerminal.SpnxCardProtocol.T1, SpnxCardTerminal.SpnxCardSharing.SHARED);
      } catch (final SpnxCardException e) {
         throw new PcscException(e);
      }
      try {
         final HCECard hceCard = new HCECard(terminal, card);
         executeImpl(hceCard.select() ? hceCard : new PcscCard(terminal, card));
      } finally {
         try {
            card.disconnect(SpnxCard.SpnxCardDisposition.LEAVE_CARD);
         } catch (final SpnxCardException e) {
            Tracer.trace(e);
         }
      }
   }
}
