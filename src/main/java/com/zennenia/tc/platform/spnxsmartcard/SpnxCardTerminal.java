/*
 * Names the readers known to the native smart card layer and lets callers wait for a card on one
 * and connect to it. list must come first, since the constructor is private and list creates the
 * context that each terminal then uses for its status and connect calls. The protocol and sharing
 * enums translate to the native constants that connect passes on.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import com.dralevel.reader.Tracer;

import java.util.ArrayList;
import java.util.List;

public class SpnxCardTerminal {

    public enum SpnxCardProtocol {
        T0(SpnxSCard.SCARD_PROTOCOL_T0),
        T1(SpnxSCard.SCARD_PROTOCOL_T1);

        private final int nativeProtocol;

        SpnxCardProtocol(int nativeProtocol) {
            this.nativeProtocol = nativeProtocol;
        }

        int getNativeProtocol() {
            return nativeProtocol;
        }
    }

    public enum SpnxCardSharing {
        EXCLUSIVE(SpnxSCard.SCARD_SHARE_EXCLUSIVE),
        SHARED(SpnxSCard.SCARD_SHARE_SHARED),
        DIRECT(SpnxSCard.SCARD_SHARE_DIRECT);

        private final int nativeSharing;

        SpnxCardSharing(int nativeSharing) {
            this.nativeSharing = nativeSharing;
        }

        int getNativeSharing() {
            return nativeSharing;
        }
    }

    // Parameters:
    //    no parameters;
    //
    // Description:
    //    lists the readers of the resource manager; they share one new context;
    //
    // On return:
    //    one SpnxCardTerminal per reader;
    //
    public static List<SpnxCardTerminal> list() throws SpnxCardException {
        Tracer.trace("called");
        // Checked before any native call, so a missing library surfaces as SpnxCardFatalException.
        if (!SpnxSCard.libraryLoaded) throw new SpnxCardFatalException("library spnxscard is not loaded");

        // One context per list call, shared by all the terminals it returns.
        long context = SpnxSCard.SCardEstablishContext(SpnxSCard.SCARD_SCOPE_SYSTEM);
        List<SpnxCardTerminal> terminals = new ArrayList<>();
        for (String name : SpnxSCard.SCardListReaders(context)) terminals.add(new SpnxCardTerminal(context, name));
        Tracer.trace("found " + terminals.size() + " readers");
        return terminals;
    }

    private SpnxCardTerminal(long context, String name) {
        this.context = context;
        this.name = name;
    }

    public String name() {
        return name;
    }

    // Parameters:
    //    timeout - time to wait for a card (in milliseconds);
    //
    // On return:
    //    true, if a card is present;
    //
    public boolean waitForCardPresent(long timeout) throws SpnxCardException {
        Tracer.trace("called. name=[" + name + "]. timeout=" + timeout);
        String[] names = {name};
        // A zero timeout with the unaware state only reads the current state, without waiting.
        int[] state = SpnxSCard.SCardGetStatusChange(context, 0, new int[]{SpnxSCard.SCARD_STATE_UNAWARE}, names);
        if ((state[0] & SpnxSCard.SCARD_STATE_PRESENT) == 0) {
            Tracer.trace("going to wait for a card");
            // Waits up to timeout starting from the state just read, so any change ends the wait;
            // the present bit is tested again afterwards, so a change other than a card arriving
            // gives false.
            state = SpnxSCard.SCardGetStatusChange(context, timeout, state, names);
        }
        return (state[0] & SpnxSCard.SCARD_STATE_PRESENT) != 0;
    }

    // Parameters:
    //    protocol - the only protocol to connect with;
    //    sharing - sharing mode;
    //
    // On return:
    //    connected smart card;
    //
    public SpnxCard connect(SpnxCardProtocol protocol, SpnxCardSharing sharing) throws SpnxCardException {
        Tracer.trace("called. name=[" + name + "]. protocol=[" + protocol.name() + "]. sharing=[" + sharing.name() + "]");
        // The one-element array is an output this method never reads.
        long handle = SpnxSCard.SCardConnect(context, name, sharing.getNativeSharing(), protocol.getNativeProtocol(), new int[1]);
        SpnxCard card = new SpnxCard(handle, protocol, sharing);
        card.dumpAttributes();
        return card;
    }

    /**
     * Set once by list; every native call of this terminal goes through it.
     */
    private final long context;
    private final String name;
}
