// Stand-in for the eID card (a device): the card side of one AES secure messaging session
// (ICAO 9303-11 / BSI TR-03110): send sequence counter, DO'87 / DO'97 / DO'8E in commands,
// DO'87 / DO'99 / DO'8E in responses, AES-CBC with IV = E(K_enc, SSC), CMAC cut to 8 bytes.
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Holds one session's keys and send sequence counter. unwrap checks and decrypts a protected
 * command and wrap builds the protected answer, and each first raises ssc by one, so the calls
 * must alternate to stay in step with the terminal's counter. The current ssc gives both the
 * counter block at the head of every MAC input and, encrypted, the CBC IV.
 */
final class SecureMessaging {

    private final SecretKeySpec encKey;
    private final byte[] macKey;
    long ssc;

    SecureMessaging(byte[] encKey, byte[] macKey, long ssc) {
        this.encKey = new SecretKeySpec(encKey, "AES");
        this.macKey = macKey.clone();
        this.ssc = ssc;
    }

    /** The plain command inside a protected one, or null when its data objects or MAC are wrong. */
    Apdu unwrap(Apdu command) {
        ssc++;
        byte[] cryptogram = null;
        boolean paddingIndicator = false;
        byte[] le = null;
        byte[] mac = null;
        int macStart = -1;
        Tlv tlv = new Tlv(command.data, 0, command.data.length);
        while (tlv.next()) {
            switch (tlv.tag) {
                case 0x87:
                    paddingIndicator = true;
                    // fall through
                case 0x85:
                    cryptogram = tlv.value();
                    break;
                case 0x97:
                    le = tlv.value();
                    break;
                case 0x8E:
                    mac = tlv.value();
                    macStart = tlv.start;
                    break;
                default:
                    return null;
            }
        }
        if (!tlv.complete || mac == null || macStart + 10 != command.data.length) {
            return null;
        }
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.writeBytes(counter());
        macInput.writeBytes(pad(new byte[] {(byte) command.cla, (byte) command.ins, (byte) command.p1,
                (byte) command.p2}));
        macInput.write(command.data, 0, macStart);
        if (!Arrays.equals(mac, mac(pad(macInput.toByteArray())))) {
            return null;
        }
        byte[] data = new byte[0];
        if (cryptogram != null) {
            if (paddingIndicator && (cryptogram.length == 0 || cryptogram[0] != 0x01)) {
                return null;
            }
            byte[] plain = crypt(Cipher.DECRYPT_MODE, paddingIndicator
                    ? Arrays.copyOfRange(cryptogram, 1, cryptogram.length) : cryptogram);
            data = plain == null ? null : unpad(plain);
            if (data == null) {
                return null;
            }
        }
        int ne = 0;
        if (le != null) {
            int value = 0;
            for (byte b : le) {
                value = value << 8 | b & 0xFF;
            }
            ne = value != 0 ? value : le.length == 1 ? 256 : 65536;
        }
        return new Apdu(command.cla & ~0x0C, command.ins, command.p1, command.p2, data, ne);
    }

    /** The protected response: DO'87 (when there is data), DO'99 and DO'8E, then the status word. */
    byte[] wrap(byte[] data, int sw) {
        ssc++;
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        if (data.length > 0) {
            byte[] cryptogram = crypt(Cipher.ENCRYPT_MODE, pad(data));
            Tlv.write(objects, 0x87, concat(new byte[] {0x01}, cryptogram));
        }
        Tlv.write(objects, 0x99, new byte[] {(byte) (sw >> 8), (byte) sw});
        byte[] mac = mac(pad(concat(counter(), objects.toByteArray())));
        Tlv.write(objects, 0x8E, mac);
        objects.write(sw >> 8);
        objects.write(sw);
        return objects.toByteArray();
    }

    private byte[] counter() {
        byte[] block = new byte[16];
        for (int i = 0; i < 8; i++) {
            block[15 - i] = (byte) (ssc >>> (8 * i));
        }
        return block;
    }

    private byte[] crypt(int mode, byte[] input) {
        if (input.length % 16 != 0) {
            return null;
        }
        try {
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, encKey);
            Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
            cbc.init(mode, encKey, new IvParameterSpec(ecb.doFinal(counter())));
            return cbc.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] mac(byte[] input) {
        return cmac(macKey, input);
    }

    /** AES-CMAC cut to 8 bytes. */
    static byte[] cmac(byte[] key, byte[] input) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        cmac.update(input, 0, input.length);
        byte[] out = new byte[cmac.getMacSize()];
        cmac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }

    /** ISO/IEC 9797-1 method 2 padding to the AES block. */
    static byte[] pad(byte[] input) {
        byte[] out = Arrays.copyOf(input, (input.length / 16 + 1) * 16);
        out[input.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(byte[] input) {
        int i = input.length - 1;
        while (i >= 0 && input[i] == 0) {
            i--;
        }
        return i >= 0 && input[i] == (byte) 0x80 ? Arrays.copyOf(input, i) : null;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
