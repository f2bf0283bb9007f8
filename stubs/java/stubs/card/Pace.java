// Stand-in for the eID card (a device): the card side of PACE (id-PACE-ECDH-GM-AES-CBC-CMAC-128 with
// the standardized domain parameters 13, brainpoolP256r1; BSI TR-03110-2 / ICAO 9303-11) and of chip
// authentication version 2 (id-CA-ECDH-AES-CBC-CMAC-256, key 8 on the same curve).
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Answers the card's half of PACE one GENERAL AUTHENTICATE at a time. next handles the encrypted
 * nonce, mapping and key agreement steps, keeping the nonce, mapped generator, both public keys
 * and the shared secret between calls. finish then checks the terminal's token over the card's key
 * and derives the session keys. step only counts up, so an instance serves a single run.
 * chipAuthentication is separate and keeps no state: it takes the card's private key and the
 * terminal's point.
 */
final class Pace {

    static final String PACE_OID = "0.4.0.127.0.7.2.2.4.2.2";
    static final int PARAMETER_ID = 13;
    static final String CA_OID = "0.4.0.127.0.7.2.2.3.2.4";
    static final int CA_KEY_ID = 8;
    static final X9ECParameters CURVE = ECNamedCurveTable.getByName("brainpoolP256r1");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Session keys and the answer of a finished protocol. */
    static final class Result {
        final byte[] response;
        final byte[] encKey;
        final byte[] macKey;

        Result(byte[] response, byte[] encKey, byte[] macKey) {
            this.response = response;
            this.encKey = encKey;
            this.macKey = macKey;
        }
    }

    /** PACE key reference of the password: 2 CAN, 3 PIN (BOK), 4 PUK. */
    final int keyRef;
    private final String password;
    /** Number of GENERAL AUTHENTICATE steps done: 0 to 3; step 4 ends the run. */
    int step;
    private BigInteger nonce;
    private ECPoint generator;
    private ECPoint pcdPublic;
    private ECPoint piccPublic;
    private byte[] sharedSecret;

    Pace(int keyRef, String password) {
        this.keyRef = keyRef;
        this.password = password;
    }

    /**
     * Steps 1 to 3 (encrypted nonce, mapping, key agreement): the dynamic authentication data
     * (7C) to answer, or null when the command's data does not fit the step.
     */
    byte[] next(byte[] data) {
        byte[] in = Tlv.find(data, 0x7C);
        if (in == null) {
            return null;
        }
        switch (step++) {
            case 0: {
                if (in.length != 0) {
                    return null;
                }
                byte[] s = random(16);
                nonce = new BigInteger(1, s);
                byte[] passwordKey = kdf(password.getBytes(StandardCharsets.US_ASCII), null, 3, 16);
                return Tlv.of(0x7C, Tlv.of(0x80, aesCbc(passwordKey, s)));
            }
            case 1: {
                ECPoint pcdMapping = point(Tlv.find(in, 0x81));
                if (pcdMapping == null) {
                    return null;
                }
                BigInteger mappingKey = scalar();
                ECPoint h = pcdMapping.multiply(mappingKey).normalize();
                if (h.isInfinity()) {
                    return null;
                }
                generator = CURVE.getG().multiply(nonce).add(h).normalize();
                return Tlv.of(0x7C, Tlv.of(0x82, CURVE.getG().multiply(mappingKey).normalize().getEncoded(false)));
            }
            case 2: {
                pcdPublic = point(Tlv.find(in, 0x83));
                if (pcdPublic == null) {
                    return null;
                }
                BigInteger ephemeralKey = scalar();
                piccPublic = generator.multiply(ephemeralKey).normalize();
                if (piccPublic.equals(pcdPublic)) {
                    return null;
                }
                sharedSecret = pcdPublic.multiply(ephemeralKey).normalize().getAffineXCoord().getEncoded();
                return Tlv.of(0x7C, Tlv.of(0x84, piccPublic.getEncoded(false)));
            }
            default:
                return null;
        }
    }

    /**
     * Step 4 (mutual authentication): the card's token and the session keys, or null when the
     * terminal's token is wrong, that is, when the terminal used another password.
     */
    Result finish(byte[] data) {
        byte[] in = Tlv.find(data, 0x7C);
        byte[] token = in == null ? null : Tlv.find(in, 0x85);
        if (step != 3 || token == null) {
            return null;
        }
        step++;
        byte[] encKey = kdf(sharedSecret, null, 1, 16);
        byte[] macKey = kdf(sharedSecret, null, 2, 16);
        if (!Arrays.equals(token, SecureMessaging.cmac(macKey, publicKeyObject(PACE_OID, piccPublic)))) {
            return null;
        }
        byte[] piccToken = SecureMessaging.cmac(macKey, publicKeyObject(PACE_OID, pcdPublic));
        return new Result(Tlv.of(0x7C, Tlv.of(0x86, piccToken)), encKey, macKey);
    }

    /** Chip authentication with the terminal's ephemeral key (04 X Y); null for a point off the curve. */
    static Result chipAuthentication(BigInteger caPrivateKey, byte[] terminalKey) {
        ECPoint terminal = point(terminalKey);
        if (terminal == null) {
            return null;
        }
        byte[] secret = terminal.multiply(caPrivateKey).normalize().getAffineXCoord().getEncoded();
        byte[] r = random(8);
        byte[] encKey = kdf(secret, r, 1, 32);
        byte[] macKey = kdf(secret, r, 2, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Tlv.write(out, 0x81, r);
        Tlv.write(out, 0x82, SecureMessaging.cmac(macKey, publicKeyObject(CA_OID, terminal)));
        return new Result(Tlv.of(0x7C, out.toByteArray()), encKey, macKey);
    }

    static BigInteger scalar() {
        BigInteger n = CURVE.getN();
        return new BigInteger(n.bitLength() + 64, RANDOM).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE);
    }

    /** KDF of TR-03110-3 A.2.3: H(secret || nonce || counter), SHA-1 for 128-bit keys, else SHA-256. */
    static byte[] kdf(byte[] secret, byte[] nonce, int counter, int keyLength) {
        try {
            MessageDigest digest = MessageDigest.getInstance(keyLength == 16 ? "SHA-1" : "SHA-256");
            digest.update(secret);
            if (nonce != null) {
                digest.update(nonce);
            }
            digest.update(new byte[] {0, 0, 0, (byte) counter});
            return Arrays.copyOf(digest.digest(), keyLength);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key data object 7F49 {06 OID, 86 point} the authentication tokens are taken over. */
    private static byte[] publicKeyObject(String oid, ECPoint point) {
        try {
            byte[] encodedOid = new ASN1ObjectIdentifier(oid).getEncoded();
            return Tlv.of(0x7F49, SecureMessaging.concat(encodedOid, Tlv.of(0x86, point.getEncoded(false))));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ECPoint point(byte[] encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            ECPoint point = CURVE.getCurve().decodePoint(encoded).normalize();
            return point.isInfinity() || !point.isValid() ? null : point;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] aesCbc(byte[] key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }
}
