// Stand-in for the eID card (a device): a simulated CardOS eID card (historical bytes CB01) that
// computes its answer to every APDU the SDK sends: SELECT of the master file and the eID,
// certificates, QES and ES applications, READ BINARY (by FID or SFI) of EF.CardAccess, EF.CardSecurity,
// the trust points and the certificates, READ RECORD of the activation record, GET DATA, the
// password status reads, the card side of PACE with CAN, BOK or PUK and secure messaging after it,
// chip authentication, VERIFY, CHANGE REFERENCE DATA and RESET RETRY COUNTER of its passwords,
// and PSO signing and deciphering with its own RSA-2048 keys.
package stubs.card;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import net.sf.scuba.util.Hex;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;

public final class EidCard {

    public static final String DEFAULT_CAN = "123456";
    public static final String DEFAULT_BOK = "111111";
    public static final String DEFAULT_KEP = "222222";
    public static final String DEFAULT_PUK = "12345678";

    /** Password references: PACE key references 2 (CAN), 3 (BOK), 4 (PUK); VERIFY reference 87 (KEP). */
    public static final int REF_CAN = 0x02;
    public static final int REF_BOK = 0x03;
    public static final int REF_PUK = 0x04;
    public static final int REF_KEP = 0x87;
    /** Retry counter of BOK, PUK and KEP when unused: 1 means suspended, 0 blocked. */
    public static final int MAX_RETRIES = 3;

    private static final byte[] HISTORICAL_BYTES = {(byte) 0xCB, 0x01};
    private static final String CARD_TYPE_URL = "http://www.minv.sk/cif/cif-sk-eid-v4-cardos.xml";
    private static final String TRUST_POINT = "SKCVCASTUB00001";
    private static final byte[] MASTER_FILE = {0x3F, 0x00};
    private static final byte[] PACE_OID = oid(Pace.PACE_OID);
    private static final byte[] CA_OID = oid(Pace.CA_OID);

    private enum Df {
        MF(null), EID("E80704007F00070302"), CERTIFICATES("D703000011000024"), QES("D27600006601"),
        ES("D703000011000021");

        final byte[] aid;

        Df(String aid) {
            this.aid = aid == null ? null : Hex.hexStringToBytes(aid);
        }
    }

    private static final class Password {
        String value;
        int retries = MAX_RETRIES;
        boolean activated = true;

        Password(String value) {
            this.value = value;
        }
    }

    private static final class Response {
        final byte[] data;
        final int sw;

        Response(byte[] data, int sw) {
            this.data = data;
            this.sw = sw;
        }
    }

    /** Keys, certificates and security files shared by the cards of one JVM run. */
    private static final class Material {
        static final KeyPair[] KEYS = new KeyPair[4];
        static final X509Certificate[] CERTIFICATES = new X509Certificate[4];
        static final BigInteger CA_KEY = Pace.scalar();
        static final byte[] CARD_ACCESS;
        static final byte[] CARD_SECURITY;

        static {
            X500Name holder = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.SERIALNUMBER, "PNOSK-9001011234")
                    .addRDN(BCStyle.C, "SK")
                    .addRDN(BCStyle.L, "Bratislava")
                    .addRDN(BCStyle.STREET, "Hlavna 1")
                    .addRDN(BCStyle.SURNAME, "Testovacia")
                    .addRDN(BCStyle.GIVENNAME, "Jana")
                    .addRDN(BCStyle.CN, "Jana Testovacia")
                    .build();
            int[] usage = {0, KeyUsage.nonRepudiation, KeyUsage.digitalSignature,
                    KeyUsage.keyEncipherment | KeyUsage.dataEncipherment};
            for (int i = 1; i <= 3; i++) {
                KEYS[i] = StubCa.rsaKeyPair();
                CERTIFICATES[i] = StubCa.issue(holder, KEYS[i].getPublic(), usage[i]);
            }
            SecurityInfo paceInfo = new PACEInfo(Pace.PACE_OID, 2, Pace.PARAMETER_ID);
            CARD_ACCESS = new CardAccessFile(List.of(paceInfo)).getEncoded();
            try {
                PublicKey caPublicKey = KeyFactory.getInstance("EC", new BouncyCastleProvider())
                        .generatePublic(new ECPublicKeySpec(Pace.CURVE.getG().multiply(CA_KEY).normalize(),
                                ECNamedCurveTable.getParameterSpec("brainpoolP256r1")));
                BigInteger keyId = BigInteger.valueOf(Pace.CA_KEY_ID);
                CARD_SECURITY = new CardSecurityFile("SHA-256", "SHA256withRSA", List.of(paceInfo,
                        new ChipAuthenticationInfo(Pace.CA_OID, 2, keyId),
                        new ChipAuthenticationPublicKeyInfo(caPublicKey, keyId)),
                        StubCa.privateKey(), StubCa.caCertificate()).getEncoded();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Map<Integer, Password> passwords = new HashMap<>();
    private final byte[][] certificateFiles = new byte[4][];
    private final byte[] trustPoints = Tlv.of(0x42, TRUST_POINT.getBytes(StandardCharsets.US_ASCII));
    private final byte[] cardId = Pace.random(8);

    // Volatile state, lost when the card leaves the field (reset).
    private Df df;
    private int currentFid;
    private int securityEnvironment;
    private boolean kepVerified;
    private boolean canVerified;
    /**
     * Key references whose suspension the card has reported (at MSE:Set AT, or in the answer of the
     * failed PACE that suspended it) in this CAN session, or before the CAN.
     */
    private final Set<Integer> warned = new HashSet<>();
    private Pace pace;
    private boolean chipAuthenticationSet;
    private SecureMessaging session;
    /** PACE key reference of the password that opened the secure messaging session; 0 without one. */
    private int sessionRef;
    private Pace.Result established;
    private int establishedRef;

    public EidCard() {
        this(DEFAULT_CAN, DEFAULT_BOK, DEFAULT_KEP, DEFAULT_PUK);
    }

    public EidCard(String can, String bok, String kep, String puk) {
        passwords.put(REF_CAN, new Password(can));
        passwords.put(REF_BOK, new Password(bok));
        passwords.put(REF_KEP, new Password(kep));
        passwords.put(REF_PUK, new Password(puk));
        for (int i = 1; i <= 3; i++) {
            certificateFiles[i] = encoded(Material.CERTIFICATES[i]);
        }
        reset();
    }

    /** ISO-DEP historical bytes, which scuba's IsoDepCardService.getATR() returns for an NFC-A tag. */
    public byte[] historicalBytes() {
        return HISTORICAL_BYTES.clone();
    }

    /** Certificate of slot 1 (QES), 2 (ES) or 3 (ENC). */
    public X509Certificate certificate(int index) {
        return Material.CERTIFICATES[index];
    }

    /** Empties the slot's certificate file (all zero bytes), as on a card without that certificate. */
    public synchronized void clearCertificate(int index) {
        certificateFiles[index] = new byte[certificateFiles[index].length];
    }

    public synchronized String secret(int ref) {
        return passwords.get(ref).value;
    }

    public synchronized int retries(int ref) {
        return passwords.get(ref).retries;
    }

    /** Sets the retry counter of BOK, PUK or KEP: 1 suspends BOK and PUK, 0 blocks. */
    public synchronized void setRetries(int ref, int retries) {
        passwords.get(ref).retries = retries;
    }

    /** A BOK, PUK or KEP that is not activated answers 6984, and the activation record reads 0. */
    public synchronized void setActivated(int ref, boolean activated) {
        passwords.get(ref).activated = activated;
    }

    /** The card leaves the field: the selection, secure messaging and verified passwords are lost. */
    public synchronized void reset() {
        df = Df.MF;
        currentFid = 0;
        securityEnvironment = 0;
        kepVerified = false;
        canVerified = false;
        warned.clear();
        pace = null;
        chipAuthenticationSet = false;
        session = null;
        sessionRef = 0;
        established = null;
    }

    /**
     * Answers one command APDU. Commands with CLA bits 0C set are unwrapped with the open secure
     * messaging session and answered wrapped; plain commands are answered plainly and leave the
     * session open.
     */
    public synchronized byte[] transceive(byte[] apdu) {
        Apdu command = Apdu.parse(apdu);
        if (command == null) {
            return status(0x6700);
        }
        SecureMessaging sm = null;
        if ((command.cla & 0x0C) == 0x0C) {
            sm = session;
            command = sm == null ? null : sm.unwrap(command);
            if (command == null) {
                session = null;
                sessionRef = 0;
                pace = null;
                return status(0x6988);
            }
        }
        Response response = process(command, sm != null);
        byte[] out;
        if (sm != null) {
            out = sm.wrap(response.data, response.sw);
        } else {
            out = Arrays.copyOf(response.data, response.data.length + 2);
            out[out.length - 2] = (byte) (response.sw >> 8);
            out[out.length - 1] = (byte) response.sw;
        }
        if (established != null) {
            // PACE run inside a session goes on with its counter, as jmrtd's PACE does; chip
            // authentication starts at zero.
            long ssc = sm != null && establishedRef != 0 ? sm.ssc : 0;
            session = new SecureMessaging(established.encKey, established.macKey, ssc);
            if (establishedRef != 0) {
                sessionRef = establishedRef;
                kepVerified = false;
                securityEnvironment = 0;
            }
            established = null;
        }
        return out;
    }

    private Response process(Apdu c, boolean secure) {
        Pace run = pace;
        boolean chipAuthentication = chipAuthenticationSet;
        pace = null;
        chipAuthenticationSet = false;
        if ((c.cla & ~0x10) != 0) {
            return sw(0x6E00);
        }
        switch (c.ins) {
            case 0xA4:
                return select(c);
            case 0xB0:
                return readBinary(c);
            case 0xB2:
                return readRecord(c);
            case 0xCA:
                return getData(c);
            case 0x22:
                return manageSecurityEnvironment(c);
            case 0x86:
                return generalAuthenticate(c, secure, run, chipAuthentication);
            case 0x20:
                return verify(c, secure);
            case 0x24:
                return changeReferenceData(c, secure);
            case 0x2C:
                return resetRetryCounter(c, secure);
            case 0x2A:
                return performSecurityOperation(c, secure);
            default:
                return sw(0x6D00);
        }
    }

    private Response select(Apdu c) {
        if (c.p1 == 0x00 && Arrays.equals(c.data, MASTER_FILE)) {
            selectDf(Df.MF);
            return sw(0x9000);
        }
        if (c.p1 == 0x04) {
            for (Df candidate : Df.values()) {
                if (candidate.aid != null && Arrays.equals(candidate.aid, c.data)) {
                    selectDf(candidate);
                    return sw(0x9000);
                }
            }
            return sw(0x6A82);
        }
        if (c.p1 == 0x02 && c.data.length == 2) {
            int fid = (c.data[0] & 0xFF) << 8 | c.data[1] & 0xFF;
            if (file(fid) == null) {
                return sw(0x6A82);
            }
            currentFid = fid;
            return sw(0x9000);
        }
        return c.p1 == 0x00 || c.p1 == 0x02 ? sw(0x6A82) : sw(0x6A86);
    }

    private void selectDf(Df selected) {
        df = selected;
        currentFid = 0;
        securityEnvironment = 0;
        kepVerified = false;
    }

    /** The EF with this FID seen from the current DF: the master file's EFs are seen from every DF. */
    private byte[] file(int fid) {
        switch (fid) {
            case 0x011C:
                return Material.CARD_ACCESS;
            case 0x011D:
                return Material.CARD_SECURITY;
            case 0x011A:
                return trustPoints;
            case 0x0101:
            case 0x0102:
            case 0x0103:
                return df == Df.CERTIFICATES ? certificateFiles[fid - 0x0100] : null;
            default:
                return null;
        }
    }

    private Response readBinary(Apdu c) {
        int offset;
        if ((c.p1 & 0x80) != 0) {
            // SFI 01 to 03 are the certificates, 1A the trust points, 1C and 1D the security files.
            int fid = 0x0100 + (c.p1 & 0x1F);
            if ((c.p1 & 0x60) != 0 || file(fid) == null) {
                return sw(0x6A82);
            }
            currentFid = fid;
            offset = c.p2;
        } else {
            offset = c.p1 << 8 | c.p2;
        }
        byte[] content = currentFid == 0 ? null : file(currentFid);
        if (content == null) {
            return sw(0x6986);
        }
        if (offset >= content.length) {
            return sw(0x6B00);
        }
        int length = Math.min(c.ne, content.length - offset);
        return ok(Arrays.copyOfRange(content, offset, offset + length));
    }

    private Response readRecord(Apdu c) {
        if (df != Df.EID || c.p2 >> 3 != 0x1E) {
            return sw(0x6A82);
        }
        return ok(new byte[] {(byte) (passwords.get(REF_BOK).activated ? 1 : 0)});
    }

    private Response getData(Apdu c) {
        int tag = c.p1 << 8 | c.p2;
        if (tag == 0x7F62) {
            return ok(Tlv.of(0x7F62, Tlv.of(0x80, CARD_TYPE_URL.getBytes(StandardCharsets.US_ASCII))));
        }
        if (tag == 0x0182) {
            return ok(cardId.clone());
        }
        return sw(0x6A88);
    }

    private Response manageSecurityEnvironment(Apdu c) {
        if (c.p1 == 0xF3) {
            if (c.p2 != 0x25 && c.p2 != 0x31) {
                return sw(0x6A88);
            }
            securityEnvironment = c.p2;
            return sw(0x9000);
        }
        byte[] oid = Tlv.find(c.data, 0x80);
        if (c.p1 == 0x41 && c.p2 == 0xA4) {
            byte[] keyId = Tlv.find(c.data, 0x84);
            if (!Arrays.equals(oid, CA_OID) || keyId == null) {
                return sw(0x6A80);
            }
            if (keyId.length != 1 || keyId[0] != Pace.CA_KEY_ID) {
                return sw(0x6A88);
            }
            chipAuthenticationSet = true;
            return sw(0x9000);
        }
        if (c.p1 != 0xC1 || c.p2 != 0xA4) {
            return sw(0x6A86);
        }
        // Set AT for PACE; the SDK sends the same command to read a password's state.
        byte[] ref = Tlv.find(c.data, 0x83);
        byte[] parameterId = Tlv.find(c.data, 0x84);
        if (!Arrays.equals(oid, PACE_OID) || ref == null || ref.length != 1 || parameterId != null
                && (parameterId.length != 1 || parameterId[0] != Pace.PARAMETER_ID)) {
            return sw(0x6A80);
        }
        int keyRef = ref[0];
        Password password = keyRef == REF_CAN || keyRef == REF_BOK || keyRef == REF_PUK
                ? passwords.get(keyRef) : null;
        if (password == null) {
            return sw(0x6A88);
        }
        if (keyRef != REF_CAN && !password.activated) {
            return sw(0x6984);
        }
        pace = new Pace(keyRef, password.value);
        // A counter short of its maximum is not reported here: jmrtd's PACE stops on any status
        // but 9000, so the status of a usable password has to be 9000. A suspension is reported
        // while the CAN isn't verified, and after each PACE with the CAN once unless it was reported
        // (here, or by the failed PACE that suspended it) before the first one (PIN management reads
        // the states after the CAN, the other screens before it); a PACE with the password then
        // resumes it.
        if (keyRef != REF_CAN && password.retries == 0) {
            return sw(0x63C0);
        }
        if (keyRef != REF_CAN && password.retries == 1 && (warned.add(keyRef) || !canVerified)) {
            return sw(0x63C1);
        }
        return sw(0x9000);
    }

    private Response generalAuthenticate(Apdu c, boolean secure, Pace run, boolean chipAuthentication) {
        if (run != null) {
            Password password = passwords.get(run.keyRef);
            if (run.step == 0 && run.keyRef != REF_CAN) {
                if (password.retries == 0) {
                    return sw(0x6983);
                }
                if (password.retries == 1 && !canVerified) {
                    return sw(0x63C1);
                }
            }
            if (run.step < 3) {
                byte[] out = run.next(c.data);
                if (out == null) {
                    return sw(0x6A80);
                }
                pace = run;
                return ok(out);
            }
            Pace.Result result = run.finish(c.data);
            if (result == null) {
                if (run.keyRef == REF_CAN) {
                    return sw(0x6300);
                }
                password.retries = Math.max(0, password.retries - 1);
                if (password.retries == 1) {
                    warned.add(run.keyRef); // this answer reports the suspension
                }
                return sw(0x63C0 | password.retries);
            }
            if (run.keyRef == REF_CAN) {
                if (canVerified) {
                    warned.clear();
                }
                canVerified = true;
            } else {
                password.retries = MAX_RETRIES;
                warned.remove(run.keyRef);
            }
            established = result;
            establishedRef = run.keyRef;
            return ok(result.response);
        }
        if (chipAuthentication) {
            byte[] in = Tlv.find(c.data, 0x7C);
            byte[] key = in == null ? null : Tlv.find(in, 0x80);
            Pace.Result result = key == null ? null : Pace.chipAuthentication(Material.CA_KEY, key);
            if (result == null) {
                return sw(0x6A80);
            }
            if (secure) {
                established = result;
                establishedRef = 0;
            }
            return ok(result.response);
        }
        return sw(0x6985);
    }

    private Response verify(Apdu c, boolean secure) {
        Password password = c.p1 == 0x00 && (c.p2 == REF_BOK || c.p2 == REF_PUK || c.p2 == REF_KEP)
                ? passwords.get(c.p2) : null;
        if (password == null) {
            return sw(0x6A86);
        }
        if (!password.activated) {
            return sw(0x6984);
        }
        if (password.retries == 0) {
            return sw(0x6983);
        }
        if (c.data.length == 0) {
            return c.p2 == REF_KEP && kepVerified ? sw(0x9000) : sw(0x63C0 | password.retries);
        }
        if (!secure) {
            return sw(0x6982);
        }
        boolean right = password.value.equals(new String(c.data, StandardCharsets.US_ASCII));
        password.retries = right ? MAX_RETRIES : password.retries - 1;
        if (c.p2 == REF_KEP) {
            kepVerified = right;
        }
        return right ? sw(0x9000) : sw(0x63C0 | password.retries);
    }

    private Response changeReferenceData(Apdu c, boolean secure) {
        Password password = c.p2 == REF_BOK || c.p2 == REF_PUK || c.p2 == REF_KEP ? passwords.get(c.p2) : null;
        if (c.p1 != 0x01 || password == null) {
            return sw(0x6A86);
        }
        if (!secure || (c.p2 == REF_KEP ? !kepVerified : sessionRef != c.p2)) {
            return sw(0x6982);
        }
        return setValue(password, c.data);
    }

    private Response resetRetryCounter(Apdu c, boolean secure) {
        Password password = c.p2 == REF_BOK || c.p2 == REF_KEP ? passwords.get(c.p2) : null;
        if (password == null || c.p1 != 0x02 && c.p1 != 0x03) {
            return sw(0x6A86);
        }
        if (!secure || sessionRef != REF_PUK) {
            return sw(0x6982);
        }
        if (c.p1 == 0x02) {
            return setValue(password, c.data);
        }
        if (c.data.length != 0) {
            return sw(0x6A80);
        }
        password.retries = MAX_RETRIES;
        return sw(0x9000);
    }

    private static Response setValue(Password password, byte[] data) {
        String value = new String(data, StandardCharsets.US_ASCII);
        if (value.length() != password.value.length() || !value.chars().allMatch(Character::isDigit)) {
            return sw(0x6A80);
        }
        password.value = value;
        password.retries = MAX_RETRIES;
        return sw(0x9000);
    }

    private Response performSecurityOperation(Apdu c, boolean secure) {
        int p1p2 = c.p1 << 8 | c.p2;
        if (p1p2 != 0x9E9A && p1p2 != 0x8086) {
            return sw(0x6A86);
        }
        if (!secure || sessionRef != REF_BOK) {
            return sw(0x6982);
        }
        try {
            if (p1p2 == 0x9E9A) {
                int slot = securityEnvironment != 0x25 ? 0 : df == Df.QES ? 1 : df == Df.ES ? 2 : 0;
                if (slot == 0) {
                    return sw(0x6985);
                }
                if (slot == 1 && !kepVerified) {
                    return sw(0x6982);
                }
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(Material.KEYS[slot].getPrivate());
                signature.update(c.data);
                byte[] out = signature.sign();
                // A QES needs the KEP again for every signature.
                kepVerified = false;
                return ok(out);
            }
            if (df != Df.ES || securityEnvironment != 0x31) {
                return sw(0x6985);
            }
            if (c.data.length < 2 || c.data[0] != (byte) 0x81) {
                return sw(0x6A80);
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, Material.KEYS[3].getPrivate());
            return ok(cipher.doFinal(c.data, 1, c.data.length - 1));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return sw(0x6A80);
        }
    }

    private static Response ok(byte[] data) {
        return new Response(data, 0x9000);
    }

    private static Response sw(int sw) {
        return new Response(new byte[0], sw);
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] oid(String oid) {
        try {
            byte[] encoded = new ASN1ObjectIdentifier(oid).getEncoded();
            return Arrays.copyOfRange(encoded, 2, encoded.length);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] encoded(X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
