/*
 * Declares the constants and native entry points that SpnxCard uses to reach the smart card layer.
 * The class initializer tries once to load the native library and records the outcome in a flag.
 * Handles returned by SCardConnect are passed back into SCardStatus, SCardTransmit,
 * SCardReconnect, SCardGetAttr and SCardDisconnect. Attribute identifiers are built by packing a
 * class number and a tag into one int. SpnxCard.dumpAttributes finds every static field whose name
 * starts with SCARD_ATTR_ through reflection and reads it with getInt(null), so these names and
 * their int type determine what gets dumped.
 */
package com.zennenia.tc.platform.spnxsmartcard;

/**
 * Has only static members and is package-private, so only code in this package calls the natives
 * directly.
 */
class SpnxSCard {
    /**
     * Written once by the static initializer and never changed afterwards; false means any native
     * call below will throw UnsatisfiedLinkError instead of reaching the card layer.
     */
    static boolean libraryLoaded;

    static {
        // Runs on first use of the class, before any constant or native method is touched, so the
        // library is bound before the first native call.
        try {
            System.loadLibrary("spnxscard");
            libraryLoaded = true;
        } catch(UnsatisfiedLinkError ignore) {
            libraryLoaded = false;
        }
    }

    /**
     * Scope value passed to SCardEstablishContext to choose the context a resource manager session
     * runs in.
     */
    static final int SCARD_SCOPE_USER = 0x0000;
    static final int SCARD_SCOPE_TERMINAL = 0x0001;
    static final int SCARD_SCOPE_SYSTEM = 0x0002;

    /**
     * Share modes passed as shareMode to SCardConnect and SCardReconnect;
     * SpnxCardTerminal.SpnxCardSharing maps onto these through getNativeSharing.
     */
    static final int SCARD_SHARE_EXCLUSIVE = 0x0001;
    static final int SCARD_SHARE_SHARED = 0x0002;
    static final int SCARD_SHARE_DIRECT = 0x0003;

    /**
     * Protocols are bit values; SpnxCard.reconnect requires the active protocol returned by the
     * native layer to equal its own protocol exactly, so a value of 0x0001 | 0x0002 would fail
     * that check.
     */
    static final int SCARD_PROTOCOL_UNDEFINED = 0x0000;
    static final int SCARD_PROTOCOL_T0 = 0x0001;
    static final int SCARD_PROTOCOL_T1 = 0x0002;
    static final int SCARD_PROTOCOL_RAW = 0x10000;

    /**
     * State bits are tested with masks, not equality; a status of 0x0120 (INUSE | PRESENT) still
     * passes the (state & SCARD_STATE_PRESENT) != 0 test in SpnxCard.reconnect and allows another
     * retry.
     */
    static final int SCARD_STATE_UNAWARE = 0x0000;
    static final int SCARD_STATE_IGNORE = 0x0001;
    static final int SCARD_STATE_CHANGED = 0x0002;
    static final int SCARD_STATE_UNKNOWN = 0x0004;
    static final int SCARD_STATE_UNAVAILABLE = 0x0008;
    static final int SCARD_STATE_EMPTY = 0x0010;
    static final int SCARD_STATE_PRESENT = 0x0020;
    static final int SCARD_STATE_ATRMATCH = 0x0040;
    static final int SCARD_STATE_EXCLUSIVE = 0x0080;
    static final int SCARD_STATE_INUSE = 0x0100;
    static final int SCARD_STATE_MUTE = 0x0200;
    static final int SCARD_STATE_UNPOWERED = 0x0400;

    /**
     * Declared as long so it equals 4294967295 rather than -1, which matches the long timeOut
     * parameter of SCardGetStatusChange.
     */
    static final long SCARD_TIMEOUT_INFINITE = 0xFFFFFFFFL;

    /**
     * Disposition codes returned by SpnxCard.SpnxCardDisposition.getNativeDisposition and passed
     * to SCardDisconnect, SCardReconnect and SCardEndTransaction.
     */
    static final int SCARD_LEAVE_CARD = 0x0000;
    static final int SCARD_RESET_CARD = 0x0001;
    static final int SCARD_UNPOWER_CARD = 0x0002;
    static final int SCARD_EJECT_CARD = 0x0003;

    /**
     * Attribute class numbers that go into the upper 16 bits of an attribute id; their names start
     * with SCARD_CLASS_, so the reflective dump skips them.
     */
    private static final int SCARD_CLASS_VENDOR_INFO = 1;
    private static final int SCARD_CLASS_COMMUNICATIONS = 2;
    private static final int SCARD_CLASS_PROTOCOL = 3;
    private static final int SCARD_CLASS_POWER_MGMT = 4;
    private static final int SCARD_CLASS_SECURITY = 5;
    private static final int SCARD_CLASS_MECHANICAL = 6;
    private static final int SCARD_CLASS_VENDOR_DEFINED = 7;
    private static final int SCARD_CLASS_IFD_PROTOCOL = 8;
    private static final int SCARD_CLASS_ICC_STATE = 9;
    private static final int SCARD_CLASS_SYSTEM = 0x7FFF;

    /**
     * Shifts the class into the upper half and ORs in the tag, for example class 1 with tag 0x0100
     * gives 0x00010100. A class of 0x7FFF still gives a positive int (0x7FFF0001 for tag 1), while
     * 0x8000 or above would set the sign bit. A tag wider than 16 bits would overlap the class
     * bits.
     */
    private static int SCARD_ATTR_VALUE(int Class, int Tag) {
        return (Class << 16) | Tag;
    }

    // On success, new resource manager context will be returned;
    static native long SCardEstablishContext(int scope) throws SpnxCardException, SpnxCardFatalException;
    // context = context which will be released;
    static native long SCardReleaseContext(long context) throws SpnxCardException, SpnxCardFatalException;
    // context = context for this request;
    static native String[] SCardListReaders(long context) throws SpnxCardException, SpnxCardFatalException;
    // context = context for this request;
    // name = smart card reader name;
    // shareMode = sharing mode;
    // preferredProtocols = MANDATORY preferred protocol for connection;
    // On return, active protocol (which belongs to Card object) will be copied to activeProtocol[0];
    static native long SCardConnect(long context, String name,
                                                  int shareMode, int preferredProtocols,
                                                  int[] activeProtocol) throws SpnxCardException, SpnxCardFatalException;
    // context = context for this request;
    // currentState[] defines current smart card's state;
    // readerNames are values returned by SCardListReaders();
    static native int[] SCardGetStatusChange(long context, long timeOut, int[] currentState,
                                                      String[] readerNames) throws SpnxCardException, SpnxCardFatalException;
    // handle = smart card handle;
    // states - old scardStates which will be filled with new values;
    // On return, atr will be returned;
    static native byte[] SCardStatus(long handle, int[] states) throws SpnxCardException, SpnxCardFatalException;
    // handle = smart card handle;
    static native void SCardBeginTransaction(long handle) throws SpnxCardException, SpnxCardFatalException;
    // handle = smart card handle;
    static native void SCardEndTransaction(long handle, int disposition) throws SpnxCardException, SpnxCardFatalException;
    // handle = smart card handle;
    static native byte[] SCardTransmit(long handle, int activeProtocol, byte[] sendData) throws SpnxCardException, SpnxCardFatalException;
    // handle = smart card handle;           /* (from SCardConnect ) */
    static native void SCardDisconnect(long handle, int disposition) throws SpnxCardException, SpnxCardFatalException;
    // handle = smart card handle;
    static native void SCardReconnect(long handle, int shareMode, int preferredProtocol,
                                                  int initialization, int[] activeProtocol) throws SpnxCardException, SpnxCardFatalException;
    // Parameters:
    //    handle - smart card handle;
    //    attrId - attribute identifier;
    //
    // On return:
    //    byte array which contains requested data;
    //
    static native byte[] SCardGetAttr(long handle, int attrId) throws SpnxCardException, SpnxCardFatalException;

    /**
     * Attribute ids passed to SCardGetAttr; getVendorName, getVendorDeviceType,
     * getVendorDeviceSerialNumber and getVendorDeviceVersion each read one of these first four.
     */
    static final int SCARD_ATTR_VENDOR_NAME = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_INFO, 0x0100);
    static final int SCARD_ATTR_VENDOR_IFD_TYPE = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_INFO, 0x0101);
    static final int SCARD_ATTR_VENDOR_IFD_VERSION = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_INFO, 0x0102);
    static final int SCARD_ATTR_VENDOR_IFD_SERIAL_NO = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_INFO, 0x0103);
    static final int SCARD_ATTR_CHANNEL_ID = SCARD_ATTR_VALUE(SCARD_CLASS_COMMUNICATIONS, 0x0110);
    static final int SCARD_ATTR_ASYNC_PROTOCOL_TYPES = SCARD_ATTR_VALUE(SCARD_CLASS_PROTOCOL, 0x0120);
    static final int SCARD_ATTR_DEFAULT_CLK = SCARD_ATTR_VALUE(SCARD_CLASS_PROTOCOL, 0x0121);
    static final int SCARD_ATTR_MAX_CLK = SCARD_ATTR_VALUE(SCARD_CLASS_PROTOCOL, 0x0122);
    static final int SCARD_ATTR_DEFAULT_DATA_RATE = SCARD_ATTR_VALUE(SCARD_CLASS_PROTOCOL, 0x0123);
    static final int SCARD_ATTR_MAX_DATA_RATE = SCARD_ATTR_VALUE(SCARD_CLASS_PROTOCOL, 0x0124);
    static final int SCARD_ATTR_MAX_IFSD = SCARD_ATTR_VALUE(SCARD_CLASS_PROTOCOL, 0x0125);
    static final int SCARD_ATTR_SYNC_PROTOCOL_TYPES = SCARD_ATTR_VALUE(SCARD_CLASS_PROTOCOL, 0x0126);
    static final int SCARD_ATTR_POWER_MGMT_SUPPORT = SCARD_ATTR_VALUE(SCARD_CLASS_POWER_MGMT, 0x0131);
    static final int SCARD_ATTR_USER_TO_CARD_AUTH_DEVICE = SCARD_ATTR_VALUE(SCARD_CLASS_SECURITY, 0x0140);
    static final int SCARD_ATTR_USER_AUTH_INPUT_DEVICE = SCARD_ATTR_VALUE(SCARD_CLASS_SECURITY, 0x0142);
    static final int SCARD_ATTR_CHARACTERISTICS = SCARD_ATTR_VALUE(SCARD_CLASS_MECHANICAL, 0x0150);
    static final int SCARD_ATTR_CURRENT_PROTOCOL_TYPE = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0201);
    static final int SCARD_ATTR_CURRENT_CLK = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0202);
    static final int SCARD_ATTR_CURRENT_F = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0203);
    static final int SCARD_ATTR_CURRENT_D = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0204);
    static final int SCARD_ATTR_CURRENT_N = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0205);
    static final int SCARD_ATTR_CURRENT_W = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0206);
    static final int SCARD_ATTR_CURRENT_IFSC = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0207);
    static final int SCARD_ATTR_CURRENT_IFSD = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0208);
    static final int SCARD_ATTR_CURRENT_BWT = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x0209);
    static final int SCARD_ATTR_CURRENT_CWT = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x020A);
    static final int SCARD_ATTR_CURRENT_EBC_ENCODING = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x020B);
    static final int SCARD_ATTR_EXTENDED_BWT = SCARD_ATTR_VALUE(SCARD_CLASS_IFD_PROTOCOL, 0x020C);
    static final int SCARD_ATTR_ICC_PRESENCE = SCARD_ATTR_VALUE(SCARD_CLASS_ICC_STATE, 0x0300);
    static final int SCARD_ATTR_ICC_INTERFACE_STATUS = SCARD_ATTR_VALUE(SCARD_CLASS_ICC_STATE, 0x0301);
    static final int SCARD_ATTR_CURRENT_IO_STATE = SCARD_ATTR_VALUE(SCARD_CLASS_ICC_STATE, 0x0302);
    static final int SCARD_ATTR_ATR_STRING = SCARD_ATTR_VALUE(SCARD_CLASS_ICC_STATE, 0x0303);
    static final int SCARD_ATTR_ICC_TYPE_PER_ATR = SCARD_ATTR_VALUE(SCARD_CLASS_ICC_STATE, 0x0304);
    static final int SCARD_ATTR_ESC_RESET = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_DEFINED, 0xA000);
    static final int SCARD_ATTR_ESC_CANCEL = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_DEFINED, 0xA003);
    static final int SCARD_ATTR_ESC_AUTHREQUEST = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_DEFINED, 0xA005);
    static final int SCARD_ATTR_MAXINPUT = SCARD_ATTR_VALUE(SCARD_CLASS_VENDOR_DEFINED, 0xA007);
    static final int SCARD_ATTR_DEVICE_UNIT = SCARD_ATTR_VALUE(SCARD_CLASS_SYSTEM, 0x0001);
    static final int SCARD_ATTR_DEVICE_IN_USE = SCARD_ATTR_VALUE(SCARD_CLASS_SYSTEM, 0x0002);
    /**
     * Attributes ending in _A are decoded as US-ASCII by dumpAttributes, and those ending in
     * _NAME_W as UTF-16LE, so the suffix decides how the dump prints their bytes.
     */
    static final int SCARD_ATTR_DEVICE_FRIENDLY_NAME_A = SCARD_ATTR_VALUE(SCARD_CLASS_SYSTEM, 0x0003);
    static final int SCARD_ATTR_DEVICE_SYSTEM_NAME_A = SCARD_ATTR_VALUE(SCARD_CLASS_SYSTEM, 0x0004);
    static final int SCARD_ATTR_DEVICE_FRIENDLY_NAME_W = SCARD_ATTR_VALUE(SCARD_CLASS_SYSTEM, 0x0005);
    static final int SCARD_ATTR_DEVICE_SYSTEM_NAME_W = SCARD_ATTR_VALUE(SCARD_CLASS_SYSTEM, 0x0006);
    static final int SCARD_ATTR_SUPRESS_T1_IFS_REQUEST = SCARD_ATTR_VALUE(SCARD_CLASS_SYSTEM, 0x0007);
}
