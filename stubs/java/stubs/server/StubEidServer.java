// Stand-in for the eID server that commands the card through the app: initEac (GET of the
// tcTokenUrl), then initSession, startEac, execAPDUs and cancelEac (POSTs to one address). Sessions
// live in memory; the APDUs it sends are plain commands the card answers outside secure messaging.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

final class StubEidServer {

    private static final String MODULE = "eID";
    private static final String METHOD = "eac";
    /** Curve of the ephemeral key sent for chip authentication (X and Y of 32 bytes each). */
    private static final String CURVE = "brainpoolP256r1";
    private static final String[] REQUIRED_CHAT = {"DocumentType", "IssuingState", "GivenNames", "FamilyNames", "DateOfBirth"};
    private static final String[] OPTIONAL_CHAT = {"PlaceOfResidence", "Nationality"};
    /** Rounds of plain APDUs: SELECT MF and READ BINARY of EF.CardAccess (SFI 1C), then SELECT MF. */
    private static final String[][] ROUNDS = {
            {"00A4000C023F00", "00B09C0000"},
            {"00A4000C023F00"},
    };

    static final class Session {
        final String id = UUID.randomUUID().toString();
        final StubIdp.Login login;
        String step = "initSession";
        int round;
        /** The APDU exchange ended with step "close". */
        boolean finished;
        /** Finished, failed or cancelled: no further step is accepted. */
        boolean closed;

        Session(StubIdp.Login login) {
            this.login = login;
        }
    }

    private final String tcTokenUrl;
    private final String serverAddress;
    private final String refreshAddress;
    private final SecureRandom random = new SecureRandom();
    /** Unused tokens, each with its sign-in (null for a tcTokenUrl not tied to one). */
    private final Map<String, StubIdp.Login> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    StubEidServer(String tcTokenUrl, String serverAddress, String refreshAddress) {
        this.tcTokenUrl = tcTokenUrl;
        this.serverAddress = serverAddress;
        this.refreshAddress = refreshAddress;
    }

    synchronized String newTcTokenUrl(StubIdp.Login login) {
        String token = HexFormat.of().formatHex(randomBytes(16));
        tokens.put(token, login);
        // The SDK checks "security" against its vendor's key, which this stand-in does not hold.
        return tcTokenUrl + "?token=" + token + "&security=" + HexFormat.of().formatHex(randomBytes(256));
    }

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** initEac: GET <tcTokenUrl>&client=ea with a Bearer JWT; null when the token is missing. */
    synchronized String initEac(Map<String, String> query, String authorization) {
        if (!hasClaims(authorization)) {
            return null;
        }
        String token = query.get("token");
        if (!"ea".equals(query.get("client")) || token == null || !tokens.containsKey(token)) {
            JsonObject response = reply("", "initEac", "failed", "eac.init.failed:Used/unknown tokenId");
            response.add("input", new JsonObject());
            return response.toString();
        }
        Session session = new Session(tokens.remove(token));
        sessions.put(session.id, session);
        JsonObject input = new JsonObject();
        input.addProperty("minClientVersion", "1");
        input.addProperty("protocolVersion", "1.0");
        input.addProperty("refreshAddress", refreshAddress);
        input.addProperty("serverAddress", serverAddress);
        return ok(session, input);
    }

    /** initSession, startEac, execAPDUs and cancelEac; null for a body that is not JSON. */
    synchronized String post(String body) {
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        Session session = session(string(request, "sessionId"));
        if ("failed".equals(string(object(request, "status"), "code"))) {
            if (session == null) {
                return failed(null, "eac.cancel.failed:Unknown session");
            }
            session.closed = true;
            JsonObject response = reply(session.id, "cancel", "ok", "Cancelled");
            response.add("input", new JsonObject());
            return response.toString();
        }
        if (session == null) {
            return failed(null, "eac.failed:Unknown session");
        }
        if (session.closed) {
            return failed(session, "eac.failed:Session closed");
        }
        if (!session.step.equals(string(request, "step"))) {
            return failed(session, "eac.failed:Unexpected step " + string(request, "step"));
        }
        JsonObject output = object(request, "output");
        switch (session.step) {
            case "initSession":
                return initSession(session, output);
            case "startEac":
                return startEac(session, output);
            default:
                return execApdus(session, output);
        }
    }

    private String initSession(Session session, JsonObject output) {
        String cardType = string(output, "cardType");
        if (cardType == null || cardType.isEmpty()) {
            return failed(session, "eac.initSession.failed:Missing cardType");
        }
        X9ECParameters curve = ECNamedCurveTable.getByName(CURVE);
        // The secret is discarded once the point is made, so nothing can be derived from this key
        // later, unlike a real EAC terminal, which keeps its ephemeral secret for chip
        // authentication.
        BigInteger secret = new BigInteger(curve.getN().bitLength() - 1, random).add(BigInteger.ONE);
        ECPoint point = curve.getG().multiply(secret).normalize();
        JsonArray ephemeralKey = new JsonArray();
        ephemeralKey.add(base64(point.getAffineXCoord().getEncoded()));
        ephemeralKey.add(base64(point.getAffineYCoord().getEncoded()));

        JsonObject input = new JsonObject();
        input.addProperty("car", "SKCVCASTUB00001");
        // No card-verifiable certificates are sent, where a real EAC terminal sends its chain for
        // terminal authentication.
        input.add("certificates", new JsonArray());
        input.addProperty("description", base64(description()));
        input.add("ephemeralPubKey", ephemeralKey);
        input.add("optionalCHAT", array(OPTIONAL_CHAT));
        input.add("requiredCHAT", array(REQUIRED_CHAT));
        input.addProperty("userVerification", false);
        session.step = "startEac";
        return ok(session, input);
    }

    private String startEac(Session session, JsonObject output) {
        JsonArray finalChat = array(output, "finalCHAT");
        for (String chat : REQUIRED_CHAT) {
            if (finalChat == null || !finalChat.contains(new JsonPrimitive(chat))) {
                return failed(session, "eac.startEac.failed:Required CHAT missing " + chat);
            }
        }
        // EF.CardSecurity only has to decode to some bytes, and trustpoints and idPicc only have
        // to be present; nothing here checks the signature on the card's security data as a real
        // eID server does.
        byte[] cardSecurity = decode(string(output, "efCardSecurity"));
        if (cardSecurity == null || cardSecurity.length == 0) {
            return failed(session, "eac.startEac.failed:Missing efCardSecurity");
        }
        if (array(output, "trustpoints") == null || string(output, "idPicc") == null) {
            return failed(session, "eac.startEac.failed:Missing trustpoints or idPicc");
        }
        session.step = "execAPDUs";
        session.round = 0;
        return commands(session, ROUNDS[0]);
    }

    private String execApdus(Session session, JsonObject output) {
        JsonArray responses = array(output, "responses");
        String[] sent = ROUNDS[session.round];
        if (responses == null || responses.size() != sent.length) {
            return failed(session, "eac.apdu.failed:Expected " + sent.length + " responses");
        }
        for (int i = 0; i < sent.length; i++) {
            JsonElement element = responses.get(i);
            byte[] response = element.isJsonPrimitive() ? decode(element.getAsString()) : null;
            int sw = response == null || response.length < 2 ? -1
                    : ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
            // 6282: end of file reached before Le bytes (READ BINARY with Le 00 of a short file)
            if (sw != 0x9000 && sw != 0x6282) {
                return failed(session, "eac.apdu.failed:Response " + (i + 1) + " to " + sent[i] + " has status " + Integer.toHexString(sw));
            }
        }
        session.round++;
        if (session.round < ROUNDS.length) {
            return commands(session, ROUNDS[session.round]);
        }
        session.step = "close";
        session.finished = true;
        session.closed = true;
        return commands(session, new String[0]);
    }

    private String commands(Session session, String[] apdus) {
        JsonArray commands = new JsonArray();
        for (String apdu : apdus) {
            commands.add(base64(HexFormat.of().parseHex(apdu)));
        }
        JsonObject input = new JsonObject();
        input.add("commands", commands);
        return ok(session, input);
    }

    /** Terminal certificate description: sequence with tagged fields [1]..[5] (3 name, 4 URL, 5 terms). */
    private static byte[] description() {
        ASN1Encodable[] fields = {
                new ASN1ObjectIdentifier("0.4.0.127.0.7.3.1.3.1.1"),
                new DERTaggedObject(true, 1, new DERUTF8String("Stand-in eID server")),
                new DERTaggedObject(true, 2, new DERPrintableString("http://127.0.0.1/")),
                new DERTaggedObject(true, 3, new DERUTF8String("Stand-in service provider")),
                new DERTaggedObject(true, 4, new DERPrintableString("http://127.0.0.1/provider")),
                new DERTaggedObject(true, 5, new DERUTF8String("Test sign-in with the eID card.")),
        };
        try {
            return new DERSequence(fields).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String ok(Session session, JsonObject input) {
        JsonObject response = reply(session.id, session.step, "ok", "");
        response.add("input", input);
        return response.toString();
    }

    private String failed(Session session, String text) {
        if (session != null) {
            session.closed = true;
        }
        JsonObject response = reply(session == null ? "" : session.id, session == null ? "" : session.step, "failed", text);
        response.add("input", new JsonObject());
        return response.toString();
    }

    private static JsonObject reply(String sessionId, String step, String code, String text) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("text", text);
        JsonObject response = new JsonObject();
        response.addProperty("sessionId", sessionId);
        response.addProperty("module", MODULE);
        response.addProperty("method", METHOD);
        response.addProperty("step", step);
        response.add("status", status);
        return response;
    }

    /** The Bearer JWT of initEac carries the nonce and client_id claims. */
    private static boolean hasClaims(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            JsonObject payload = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return string(payload, "nonce") != null && string(payload, "client_id") != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        try {
            return text == null ? null : Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonArray array(String[] values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String string(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
