// Stand-in for the eID card (a device): the certificate authority that issued the stand-in card's
// QES, ES and ENC certificates and signs its EF.CardSecurity. One RSA-2048 key per JVM run.
package stubs.card;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class StubCa {

    private static final X500Name NAME = new X500Name("CN=Stand-in eID CA, O=Stand-in, C=SK");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final KeyPair KEY_PAIR = rsaKeyPair();
    private static final X509Certificate CERTIFICATE = build(NAME, KEY_PAIR.getPublic(), true,
            KeyUsage.keyCertSign | KeyUsage.cRLSign, 10);

    private StubCa() {
    }

    /** The self-signed CA certificate every certificate on the stand-in card chains to. */
    public static X509Certificate caCertificate() {
        return CERTIFICATE;
    }

    static PrivateKey privateKey() {
        return KEY_PAIR.getPrivate();
    }

    /** An end-entity certificate for the key, valid from yesterday for five years. */
    static X509Certificate issue(X500Name subject, PublicKey key, int keyUsage) {
        return build(subject, key, false, keyUsage, 5);
    }

    static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate build(X500Name subject, PublicKey key, boolean ca, int keyUsage,
            int years) {
        Instant now = Instant.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(NAME,
                new BigInteger(63, RANDOM).add(BigInteger.ONE), Date.from(now.minus(Duration.ofDays(1))),
                Date.from(now.plus(Duration.ofDays(365L * years))), subject, key);
        try {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(KEY_PAIR.getPrivate())));
        } catch (CertIOException | OperatorCreationException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
