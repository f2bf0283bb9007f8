// Stand-in for the certificate verification server: checks the posted X.509 certificate's
// signature against the stand-in CA of the eID card (stubs.card.StubCa) and its validity dates.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import stubs.card.StubCa;

final class StubCertificateServer {

    private static final Duration EXPIRES_SOON = Duration.ofDays(30);

    /** POST {"certificate": "<Base64 DER>"}; null (HTTP 400) when the body holds no certificate. */
    String verify(String body) {
        X509Certificate certificate;
        try {
            byte[] der = Base64.getMimeDecoder().decode(
                    JsonParser.parseString(body).getAsJsonObject().get("certificate").getAsString());
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (RuntimeException | CertificateException e) {
            return null;
        }

        Instant now = Instant.now();
        String verification;
        try {
            certificate.verify(StubCa.caCertificate().getPublicKey());
            verification = now.isBefore(certificate.getNotBefore().toInstant()) ? "UNABLE_TO_VERIFY" : "GOOD";
        } catch (GeneralSecurityException e) {
            verification = "CHAIN_FAILED";
        }
        Instant notAfter = certificate.getNotAfter().toInstant();
        String expiration = now.isAfter(notAfter) ? "EXPIRED"
                : now.plus(EXPIRES_SOON).isAfter(notAfter) ? "EXPIRES_SOON" : "VALID";

        JsonObject result = new JsonObject();
        result.addProperty("verification", verification);
        result.addProperty("expiration", expiration);
        JsonObject response = new JsonObject();
        response.addProperty("timestamp", now.toString());
        response.add("result", result);
        return response.toString();
    }
}
