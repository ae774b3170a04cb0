/*
 * Stand-in for a phone that emulates a card (HCE) with the access invitation application, and for
 * the reader's own commands, behind a slot of the vsmartcard-vpcd reader driver.
 *
 * java stubs/Phone.java [--port N] [--pin NNNN] [--decline]
 *   --port     the vpcd slot's TCP port on localhost (default 35963)
 *   --pin      the phone shows this PIN and uses a random salt instead of the preshared one
 *   --decline  the phone's user declines to save an invitation
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Connects to the vpcd slot on localhost, retrying every 200 ms until the port opens, then answers
 * each length-prefixed message in turn. One-byte messages are controls: code 4 returns the ATR,
 * and every other code clears the session key. Longer messages are APDUs. Class 0x80 commands have
 * to come in order. First, 0x10 picks a known server and returns a phone challenge with an HMAC.
 * Next, 0x11 checks the reader's proof and derives the session key. After that, MAC-checked
 * commands can read the salt, decrypt an invitation into pending, read the identifier, or save
 * pending. All state is held in static fields, so one process acts as one card, and saved
 * invitations last only while it runs.
 */
public class Phone {
    static final HexFormat HEX = HexFormat.of().withUpperCase();
    static final byte[] ATR = HEX.parseHex("3B80800101");
    static final byte[] AID = HEX.parseHex("F0484345494E56");
    static final String BASE_SERVER_GUID = "5D2A3B4C6E7F40818293A4B5C6D7E8F9";
    static final byte[] BASE_SERVER_KEY = HEX.parseHex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
    static final byte[] PRESHARED_SALT = HEX.parseHex("A1B2C3D4E5F60718293A4B5C6D7E8F90");
    static final int OK = 0x9000, UNKNOWN_GUID = 0x6A88, AUTH_FAILED = 0x6982, WRONG_PASSWORD = 0x6300,
            DECLINED = 0x6985, UNKNOWN_COMMAND = 0x6D00, UNKNOWN_APPLICATION = 0x6A82;
    static final int MAC_LENGTH = 16;
    static final SecureRandom RANDOM = new SecureRandom();

    /** A server that the phone knows; identifier null stands for the phone's own. */
    record Server(String guid, byte[] key, byte[] identifier) { }

    static final byte[] uid = random(4), ownIdentifier = random(8);
    static final Map<String, Server> saved = new HashMap<>();
    static String pin;
    static boolean decline;
    static byte[] salt = PRESHARED_SALT;
    static Server pending, candidate, authenticated;
    static byte[] challenges, sessionKey;

    public static void main(String[] args) throws Exception {
        int port = 35963;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--pin" -> { pin = args[++i]; salt = random(16); }
                case "--decline" -> decline = true;
                default -> throw new IllegalArgumentException(args[i]);
            }
        }
        System.out.println("UID " + HEX.formatHex(uid));
        System.out.println("identifier " + HEX.formatHex(ownIdentifier));
        if (pin != null) System.out.println("PIN " + pin);
        Socket socket = null;
        while (socket == null) {
            try {
                socket = new Socket("localhost", port);
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        System.out.println("at the reader on port " + port);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // vpcd sends each message as a two-byte length and the bytes; a one-byte message is a control
        while (true) {
            byte[] message = in.readNBytes(in.readUnsignedShort());
            byte[] answer = message.length == 1 ? control(message[0]) : apdu(message);
            if (answer != null) {
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        }
    }

    static byte[] control(byte code) {
        switch (code) {
            case 0 -> System.out.println("power off");
            case 1 -> System.out.println("power on");
            case 2 -> System.out.println("reset");
            case 4 -> { return ATR; }
            default -> System.out.println("unknown control " + code);
        }
        sessionKey = null;
        return null;
    }

    static byte[] apdu(byte[] command) throws GeneralSecurityException {
        int cla = command[0] & 0xFF, ins = command[1] & 0xFF;
        byte[] data = command.length > 5 ? Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF)) : new byte[0];
        if (cla == 0xFF && ins == 0xCA) return concat(uid, status(OK));
        if (cla == 0xFF && ins == 0x52) {
            System.out.println("RSSI threshold " + data[0]);
            return concat(new byte[]{data[0]}, status(OK));
        }
        if (cla == 0x00 && ins == 0xA4) {
            System.out.println("select " + HEX.formatHex(data));
            return status(Arrays.equals(data, AID) ? OK : UNKNOWN_APPLICATION);
        }
        if (cla != 0x80) return status(UNKNOWN_COMMAND);
        switch (ins) {
            case 0x10: return authenticate(command[2], command[3], data);
            case 0x11: return prove(data);
            case 0x20, 0x21, 0x30, 0x40: return session(ins, data);
            case 0x41:
                System.out.println("pending invitation dropped");
                pending = null;
                return status(OK);
        }
        return status(UNKNOWN_COMMAND);
    }

    /** A session's command: its last bytes are a MAC under the session key. */
    static byte[] session(int ins, byte[] data) throws GeneralSecurityException {
        byte[] body = Arrays.copyOf(data, Math.max(0, data.length - MAC_LENGTH));
        if (sessionKey == null || !MessageDigest.isEqual(Arrays.copyOf(hmac(sessionKey, ins, body), MAC_LENGTH),
                Arrays.copyOfRange(data, body.length, data.length))) {
            System.out.println("command " + Integer.toHexString(ins) + " refused: no session");
            return status(AUTH_FAILED);
        }
        switch (ins) {
            case 0x20:
                System.out.println("salt " + HEX.formatHex(salt));
                return concat(salt, status(OK));
            case 0x21: return invitation(body);
            case 0x30:
                byte[] identifier = authenticated.identifier() != null ? authenticated.identifier() : ownIdentifier;
                System.out.println("identifier " + HEX.formatHex(identifier));
                return concat(identifier, status(OK));
            default:
                if (decline || pending == null) {
                    System.out.println("invitation not saved: declined");
                    pending = null;
                    return status(DECLINED);
                }
                saved.put(pending.guid(), pending);
                System.out.println("invitation saved for " + pending.guid());
                pending = null;
                return status(OK);
        }
    }

    static byte[] authenticate(byte policy, byte flag, byte[] data) throws GeneralSecurityException {
        String guid = HEX.formatHex(data, 0, 16);
        System.out.println("authenticate " + guid + " policy " + policy + " flag " + flag);
        sessionKey = null;
        candidate = pending != null && pending.guid().equals(guid) ? pending
                : guid.equals(BASE_SERVER_GUID) ? new Server(guid, BASE_SERVER_KEY, null) : saved.get(guid);
        if (candidate == null) {
            System.out.println("unknown GUID");
            return status(UNKNOWN_GUID);
        }
        byte[] phoneChallenge = random(16);
        challenges = concat(Arrays.copyOfRange(data, 16, data.length), phoneChallenge);
        return concat(phoneChallenge, hmac(candidate.key(), 1, challenges), status(OK));
    }

    static byte[] prove(byte[] proof) throws GeneralSecurityException {
        if (candidate == null || !MessageDigest.isEqual(proof, hmac(candidate.key(), 2, challenges))) {
            System.out.println("authentication failed");
            return status(AUTH_FAILED);
        }
        sessionKey = hmac(candidate.key(), 3, challenges);
        authenticated = candidate;
        candidate = null;
        System.out.println("authenticated");
        return status(OK);
    }

    static byte[] invitation(byte[] body) throws GeneralSecurityException {
        String password = pin != null ? pin : Base64.getEncoder().encodeToString(uid);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, body, 0, 12));
        ByteBuffer plain;
        try {
            plain = ByteBuffer.wrap(cipher.doFinal(body, 12, body.length - 12));
        } catch (AEADBadTagException e) {
            System.out.println("invitation not decrypted: wrong password");
            return status(WRONG_PASSWORD);
        }
        byte[] guid = new byte[16], serverKey;
        plain.get(guid).get(serverKey = new byte[plain.get() & 0xFF]);
        byte[] identifier = new byte[plain.remaining()];
        plain.get(identifier);
        pending = new Server(HEX.formatHex(guid), serverKey, identifier.length == 0 ? null : identifier);
        System.out.println("invitation pending for " + pending.guid());
        return status(OK);
    }

    static byte[] hmac(byte[] key, int label, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update((byte) label);
        return mac.doFinal(data);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) buffer.put(part);
        return buffer.array();
    }
}
