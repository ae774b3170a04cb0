/*
 * Exercises the smart card wrapper directly against a phone process at the emitting reader:
 * listing, ATR, UID, raw transmit and reconnect, plus the private ATR check reached by reflection.
 * Each test gets a fresh phone and a card connected with T1 in shared mode.
 */
package com.zennenia.tc.platform.spnxsmartcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.reader.Common;
import com.dralevel.reader.PhoneProcess;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpnxCardTest {
    private PhoneProcess phone;
    private SpnxCard card;

    @BeforeEach
    void connect() throws Exception {
        phone = new PhoneProcess(PhoneProcess.EMITTING_PORT);
        SpnxCardTerminal terminal = PhoneProcess.terminal(PhoneProcess.EMITTING_READER);
        // Set-up fails if no card appears within 10 seconds.
        assertTrue(terminal.waitForCardPresent(10000));
        card = terminal.connect(SpnxCardTerminal.SpnxCardProtocol.T1, SpnxCardTerminal.SpnxCardSharing.SHARED);
    }

    @AfterEach
    void disconnect() throws Exception {
        phone.close();
        card.disconnect(SpnxCard.SpnxCardDisposition.LEAVE_CARD);
    }

    @Test
    void listsReadersAndConnects() throws Exception {
        List<String> names = SpnxCardTerminal.list().stream().map(SpnxCardTerminal::name).collect(Collectors.toList());
        assertTrue(names.containsAll(List.of(PhoneProcess.EMITTING_READER, PhoneProcess.REFUSED_READER)), names.toString());
        // The connected card's ATR is the same value that checkAtrRules accepts first.
        assertArrayEquals(Common.hexStringToBytes("3B80800101"), card.getAtr());
    }

    @Test
    void getUidGivesPhoneUid() throws Exception {
        assertArrayEquals(phone.uid, card.getUid());
    }

    @Test
    void unknownCommandGives6D00() throws Exception {
        // The raw byte overload returns the response as bytes, here only the status word 6D00.
        assertArrayEquals(Common.hexStringToBytes("6D00"), card.transmit(Common.hexStringToBytes("80EE0000")));
    }

    @Test
    void reconnectResetsCard() throws Exception {
        card.reconnect(SpnxCard.SpnxCardDisposition.RESET_CARD, SpnxCardTerminal.SpnxCardSharing.SHARED, 1000);
        // A reset reaches the phone once, and the UID survives the reconnect.
        assertEquals(1, phone.printed("reset"));
        assertArrayEquals(phone.uid, card.getUid());
    }

    @Test
    void reconnectFailsOncePhoneHasGone() throws Exception {
        // With the phone gone, reconnect must throw instead of succeeding.
        phone.close();
        assertThrows(SpnxCardException.class,
            () -> card.reconnect(SpnxCard.SpnxCardDisposition.RESET_CARD, SpnxCardTerminal.SpnxCardSharing.SHARED, 1000));
    }

    @Test
    void checkAtrRules() throws Exception {
        assertDoesNotThrow(() -> checkAtr("3B80800101"));
        assertDoesNotThrow(() -> checkAtr("3B8180018080"));
        assertAtrRejected(null, "ATR is NULL");
        // Each rejected five-byte value changes one byte of 3B80800101, and the expected message
        // names the check that fails.
        assertAtrRejected("3B8080", "invalid ATR length (less than 5)");
        assertAtrRejected("3F80800101", "invalid initial header");
        assertAtrRejected("3B90800101", "invalid T0 header");
        assertAtrRejected("3B81800101", "invalid ATR length (must be 6)");
        assertAtrRejected("3B80810101", "invalid TD1 header");
        assertAtrRejected("3B80800201", "invalid TD2 header");
        assertAtrRejected("3B80800100", "invalid TCK header");
    }

    private static void assertAtrRejected(String atr, String message) {
        // The message must match exactly, not just the exception type.
        assertEquals(message, assertThrows(SpnxCardException.class, () -> checkAtr(atr)).getMessage());
    }

    private static void checkAtr(String atr) throws Throwable {
        Method checkAtr = SpnxCard.class.getDeclaredMethod("checkAtr", byte[].class);
        checkAtr.setAccessible(true);
        try {
            // The null receiver calls the static method; the Object cast makes the array, or null,
            // a single argument, where a bare null would be taken as no arguments.
            checkAtr.invoke(null, (Object) (atr == null ? null : Common.hexStringToBytes(atr)));
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper, so callers see the SpnxCardException itself and its
            // message.
            throw e.getCause();
        }
    }
}
