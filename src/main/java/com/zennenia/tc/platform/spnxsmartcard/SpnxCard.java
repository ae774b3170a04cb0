package com.zennenia.tc.platform.spnxsmartcard;

import com.dralevel.reader.Common;
import com.dralevel.reader.Tracer;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SpnxCard {

    public enum SpnxCardDisposition {
        LEAVE_CARD {
            @Override
            int getNativeDisposition() {
                return SpnxSCard.SCARD_LEAVE_CARD;
            }

            @Override
            public String toString() {
                return "leave card";
            }
        },

        RESET_CARD {
            @Override
            int getNativeDisposition() {
                return SpnxSCard.SCARD_RESET_CARD;
            }

            @Override
            public String toString() {
                return "reset card";
            }
        },

        UNPOWER_CARD {
            @Override
            int getNativeDisposition() {
                return SpnxSCard.SCARD_UNPOWER_CARD;
            }

            @Override
            public String toString() {
                return "unpower card";
            }
        };

        /**
         * Every constant must override both methods; toString is declared abstract so that no
         * constant falls back to its plain name.
         */
        abstract int getNativeDisposition();
        @Override
        public abstract String toString();
    }

    // Parameters:
    //    atr - ATR which must be checked;
    //
    // On return:
    //    exception will be thrown, if ATR is not in the expected format;
    //
    private static void checkAtr(byte[] atr) throws SpnxCardException {
        if (atr == null) throw new SpnxCardException("ATR is NULL");

        // Guarantees that indexes 0 to 4 exist before any byte is read below.
        if (atr.length < 5) throw new SpnxCardException("invalid ATR length (less than 5)");
        if (atr[0] != 0x3B) throw new SpnxCardException("invalid initial header");
        if ((atr[1] & 0xF0) != 0x80) throw new SpnxCardException("invalid T0 header");
        // The low nibble of T0 is the historical byte count K. The ATR must be exactly TS, T0,
        // TD1, TD2, K historical bytes and TCK, for example T0 = 0x8A gives K = 10 and a required
        // length of 15.
        if (atr.length != 5 + (atr[1] & 0x0F)) throw new SpnxCardException("invalid ATR length (must be " + (5 + (atr[1] & 0x0F)) + ")");
        // 0x80 needs the byte cast because it does not fit a signed byte.
        if (atr[2] != (byte) 0x80) throw new SpnxCardException("invalid TD1 header");
        if (atr[3] != 1) throw new SpnxCardException("invalid TD2 header");

        byte xor = 0;
        // TCK must equal the XOR of every byte from T0 up to the byte before TCK; TS at index 0 is
        // left out.
        for(int i = 1; i < atr.length - 1; i++) xor = (byte)(xor ^ atr[i]);
        if (atr[atr.length - 1] != xor) throw new SpnxCardException("invalid TCK header");
    }

    private static String terminalScreened(String str) {
        char[] chars = str.toCharArray();
        // Anything outside printable ASCII 0x20..0x7E becomes '.', so control and non-ASCII
        // characters cannot break trace lines; the length is unchanged.
        for(int i = 0; i < chars.length; i++) if (chars[i] < 0x20 || chars[i] > 0x7E) chars[i] = '.';
        return new String(chars);
    }

    void dumpAttributes() {
        // Every declared field of SpnxSCard whose name starts with SCARD_ATTR_ is queried, so each
        // such field must be a static int. getDeclaredFields returns fields in no particular
        // order, so the dump order may differ from declaration order.
        Field[] fields = SpnxSCard.class.getDeclaredFields();

        for(Field field : fields) {
            String fieldName = field.getName();
            if (fieldName.startsWith("SCARD_ATTR_") == false) continue;
            try {
                // getInt(null) works because the fields are static. A failing attribute is traced
                // and the loop goes on with the next one.
                byte[] data = SpnxSCard.SCardGetAttr(handle, field.getInt(null));
                String dataHex = data == null ? "null" : Common.bytesToHexString(data);
                String s;
                if (data != null) {
                    // Names ending in _NAME_W are decoded as UTF-16LE and all others as US-ASCII.
                    // The text is only shown next to the hex.
                    Charset charset = fieldName.endsWith("_NAME_W") ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
                    s = String.format((Locale) null, "%35s: %s | %s", fieldName, dataHex, terminalScreened(new String(data, charset)));
                } else {
                    s = String.format((Locale) null, "%35s: %s", fieldName, dataHex);
                }
                Tracer.trace(s);
            } catch (SpnxCardException | IllegalAccessException e) {
                Tracer.trace(e);
            }
        }
    }

    // Parameters:
    //    handle - smart card handle;
    //    protocol - MANDATORY smart card protocol (will be used to transmit APDUs);
    //    sharing - current smart card sharing mode;
    //
    // Description:
    //    this class is intended to be used by SpnxCardTerminal class to manage smart card connection;
    //
    // On return:
    //    no return value;
    //
    SpnxCard(long handle, SpnxCardTerminal.SpnxCardProtocol protocol, SpnxCardTerminal.SpnxCardSharing sharing) {
        // handle, protocol and sharing stay fixed for the life of the object. protocol and sharing
        // must not be null, since their names are traced here.
        Tracer.trace("called. handle=" + handle + ". protocol=[" + protocol.name() + "]. sharing=[" + sharing.name() + "]");

        this.handle = handle;
        this.protocol = protocol;
        this.sharing = sharing;
    }

    public String getVendorName() throws SpnxCardException {
        byte[] data = SpnxSCard.SCardGetAttr(handle, SpnxSCard.SCARD_ATTR_VENDOR_NAME);
        // A null from SCardGetAttr is returned as null; bytes are decoded as UTF-8.
        if (data == null) return null;
        return new String(data, StandardCharsets.UTF_8);
    }

    public String getVendorDeviceType() throws SpnxCardException {
        byte[] data = SpnxSCard.SCardGetAttr(handle, SpnxSCard.SCARD_ATTR_VENDOR_IFD_TYPE);
        if (data == null) return null;
        return new String(data, StandardCharsets.UTF_8);
    }

    public String getVendorDeviceSerialNumber() throws SpnxCardException {
        byte[] data = SpnxSCard.SCardGetAttr(handle, SpnxSCard.SCARD_ATTR_VENDOR_IFD_SERIAL_NO);
        if (data == null) return null;
        return new String(data, StandardCharsets.UTF_8);
    }

    // Parameters:
    //    no parameters;
    //
    // On return:
    //    array[0] - major version number;
    //    array[1] - minor version number;
    //    array[2] - build number;
    //
    // Note:
    //    if firmware does not support this function, NULL will be returned;
    //
    public int[] getVendorDeviceVersion() throws SpnxCardException {
        byte[] data = SpnxSCard.SCardGetAttr(handle, SpnxSCard.SCARD_ATTR_VENDOR_IFD_VERSION);
        if (data == null) return null;

        // Needs at least four bytes, or ArrayIndexOutOfBoundsException is thrown. The build number
        // is big-endian in bytes 2 and 3, so 01 02 03 E8 gives {1, 2, 1000}.
        int majorVersion = (data[0] & 0xFF);
        int minorVersion = (data[1] & 0xFF);
        int buildNumber = (data[2] & 0xFF)*256 + (data[3] & 0xFF);

        return new int[]{majorVersion, minorVersion, buildNumber};
    }

    // Parameters:
    //    no parameters;
    //
    // Description:
    //    this function is intended to be used to request smart card's ATR;
    //
    // On return:
    //    smart card's ATR (for example it may be used by SpnxCardTerminal class
    //                      to determine supported smart card type);
    //
    public byte[] getAtr() throws SpnxCardException {
        Tracer.trace("called");

        try {
            Tracer.trace("going to request ATR");
            // SCardStatus requires a state array, but only the returned ATR is used here.
            int[] state = new int[1];
            byte[] atr = SpnxSCard.SCardStatus(handle, state);
            Tracer.trace("ATR=[" + Common.bytesToHexString(atr) + "]");

            Tracer.trace("going to check ATR");
            checkAtr(atr);

            return atr;
        } catch (SpnxCardException ex) {
            Tracer.trace(ex);
            // Format errors from checkAtr and native failures both leave with this prefix; the
            // original stack trace goes only to the trace.
            throw new SpnxCardException("ATR request failed: " + ex.getMessage());
        }
    }

    // Parameters:
    //    no parameters;
    //
    // Description:
    //    this function is intended to be used to request smart card's UID;
    //    requested UID may be used as a debug information;
    //
    // On return:
    //    smart card's UID;
    //
    public byte[] getUid() throws SpnxCardException {
        Tracer.trace("called");

        try {
            Tracer.trace("going to request UID");
            byte[] command = Common.hexStringToBytes("FFCA000000");
            byte[] response = transmit(command);

            // The last two bytes are the status word SW1 SW2, so a shorter response cannot hold
            // one.
            if (response.length < 2) {
                Tracer.trace("going to throw exception due to invalid response length (less than 2)");
                throw new SpnxCardException("UID request failed: invalid response length (less than 2)");
            }

            byte[] status = Arrays.copyOfRange(response, response.length - 2, response.length);

            // 6A 81 gives null instead of an exception; every status except 90 00 throws. 0x90
            // needs the byte cast because it does not fit a signed byte, while 0x6A and 0x00 do.
            if (status[0] == 0x6A && status[1] == (byte) 0x81) {
                Tracer.trace("going to return NULL due to function not supported");
                return null;
            } else {
                if (status[0] != (byte) 0x90 || status[1] != 0x00) {
                    Tracer.trace("going to throw exception due to request failed with code " + Common.bytesToHexString(status));
                    throw new SpnxCardException("UID request failed with code = [" + Common.bytesToHexString(status) + "]");
                }
            }

            // The UID is the response minus the two status bytes. It is empty when the card
            // answers with only 90 00.
            byte[] uid = Arrays.copyOfRange(response, 0, response.length - 2);

            Tracer.trace("UID=[" + Common.bytesToHexString(uid) + "]");

            return uid;

        } catch (SpnxCardException ex) {
            Tracer.trace(ex);
            throw new SpnxCardException("UID request failed: " + ex.getMessage());
        }
    }

    // Parameters:
    //    command - APDU command which must be transmitted to smart card;
    //
    // Description:
    //    this function transmits APDU and receives APDU response;
    //
    // On return:
    //    APDU response;
    //
    public byte[] transmit(byte[] command) throws SpnxCardException {
        Tracer.trace("called. command=[" + Common.bytesToHexString(command) + "]");
        byte[] response = SpnxSCard.SCardTransmit(handle, protocol.getNativeProtocol(), command);
        Tracer.trace("command=[" + Common.bytesToHexString(command) + "]. response=[" + Common.bytesToHexString(response) + "]");
        return response;
    }

    public ResponseAPDU transmit(CommandAPDU command) throws SpnxCardException {
        byte[] response = transmit(command.getBytes());
        // A null response passes through as null. ResponseAPDU rejects fewer than two bytes with
        // IllegalArgumentException.
        if (response == null) return null;
        return new ResponseAPDU(response);
    }

    // Parameters:
    //    disposition - smart card disposition;
    //
    // Description:
    //    disconnect SpnxCard from SpnxCardTerminal;
    //
    public void disconnect(SpnxCardDisposition disposition) throws SpnxCardException {
        Tracer.trace("called. disposition=[" + disposition.name() + "]");
        SpnxSCard.SCardDisconnect(handle, disposition.getNativeDisposition());
    }

    // Parameters:
    //    disposition - smart card disposition;
    //    sharing - smart card sharing;
    //    timeout - time to keep retrying (in milliseconds) while the card is still present;
    //
    // On return:
    //    exception will be thrown if there is no smart card present, or reconnection failed;
    //
    public void reconnect(SpnxCardDisposition disposition, SpnxCardTerminal.SpnxCardSharing sharing, long timeout) throws SpnxCardException, InterruptedException {
        Tracer.trace("called. disposition=[" + disposition.name() + "]. sharing=[" + sharing.name() + "]. timeout=" + timeout);

        // The deadline is measured on the wall clock from entry and covers all retries. A timeout
        // near Long.MAX_VALUE overflows now + timeout, so the first failure is rethrown at once.
        long now = System.currentTimeMillis();

        while (true) {
            try {
                int[] activeProtocol = new int[1];
                // The disposition is passed again on every try, not only the first.
                SpnxSCard.SCardReconnect(handle, sharing.getNativeSharing(), protocol.getNativeProtocol(), disposition.getNativeDisposition(), activeProtocol);
                Tracer.trace("reconnected. actual protocol = " + activeProtocol[0]);
                // A different protocol counts as a failed try and is retried like any other error,
                // so transmit can keep using the fixed protocol.
                if (protocol.getNativeProtocol() != activeProtocol[0])
                    throw new SpnxCardException("Expected protocol " + protocol.getNativeProtocol() + ". Got " + activeProtocol[0]);
                break;
            } catch (SpnxCardException e) {
                Tracer.trace(e);

                int[] newStatus = new int[1];
                // Only the state flags are used; the returned ATR is ignored. If this call throws,
                // its exception propagates in place of e.
                SpnxSCard.SCardStatus(handle, newStatus);

                // With no card present the error is rethrown at once. Otherwise tries repeat every
                // 25 ms until the deadline passes; a timeout of 0 retries only within the same
                // millisecond, and a negative one never retries.
                if ((newStatus[0] & SpnxSCard.SCARD_STATE_PRESENT) != 0) {
                    if (System.currentTimeMillis() <= (now + timeout)) {
                        Tracer.trace("going to perform one more try");
                        Thread.sleep(25);
                    } else {
                        Tracer.trace("going to throw exception");
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "protocol=[" + protocol.toString() + "]. sharing=[" + sharing.toString() + "]";
    }

    private final long handle;
    private final SpnxCardTerminal.SpnxCardProtocol protocol;
    private final SpnxCardTerminal.SpnxCardSharing sharing;
}
