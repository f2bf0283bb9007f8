// Stand-in for the identity provider (an OpenID Connect sign-in service): authorize starts an eID
// session on StubEidServer and redirects to the app's auth link; the refresh address redirects to
// the app's authResult link with a code or an id_token once that session finished.
package stubs.server;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class StubIdp {

    /** One authorize request: what the answer at the end of the eID session needs. */
    static final class Login {
        final String responseType;
        final String clientId;
        final String clientSecret;
        final String nonce;
        final String scheme;

        Login(String responseType, String clientId, String clientSecret, String nonce, String scheme) {
            this.responseType = responseType;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.nonce = nonce;
            this.scheme = scheme;
        }
    }

    private final StubEidServer eidServer;
    private final SecureRandom random = new SecureRandom();

    StubIdp(StubEidServer eidServer) {
        this.eidServer = eidServer;
    }

    synchronized String redirectFor(String url) {
        int queryStart = url.indexOf('?');
        String path = queryStart < 0 ? url : url.substring(0, queryStart);
        int hostStart = path.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : path.indexOf('/', hostStart + 3);
        path = pathStart < 0 ? "" : path.substring(pathStart);
        String rawQuery = queryStart < 0 ? "" : url.substring(queryStart + 1);
        int fragment = rawQuery.indexOf('#');
        Map<String, String> query = StubServers.query(fragment < 0 ? rawQuery : rawQuery.substring(0, fragment));

        switch (path) {
            case StubServers.AUTHORIZE_PATH:
                return authorize(query);
            case StubServers.REFRESH_PATH:
                return refresh(query.get("eDoc_session"));
            default:
                return null;
        }
    }

    private String authorize(Map<String, String> query) {
        String responseType = query.get("response_type");
        String clientId = query.get("client_id");
        String redirectUri = query.get("redirect_uri");
        String nonce = query.get("nonce");
        String scope = query.get("scope");
        int schemeEnd = redirectUri == null ? -1 : redirectUri.indexOf("://");
        if (!("code".equals(responseType) || "id_token".equals(responseType))
                || isEmpty(clientId) || isEmpty(nonce) || schemeEnd <= 0
                || scope == null || !scope.contains("openid")) {
            return null;
        }
        Login login = new Login(responseType, clientId, query.get("client_secret"), nonce,
                redirectUri.substring(0, schemeEnd));
        String tcTokenUrl = eidServer.newTcTokenUrl(login);
        return login.scheme + "://auth?tcTokenUrl=" + URLEncoder.encode(tcTokenUrl, StandardCharsets.UTF_8);
    }

    private String refresh(String sessionId) {
        StubEidServer.Session session = eidServer.session(sessionId);
        if (session == null || session.login == null) {
            return null;
        }
        Login login = session.login;
        String result = login.scheme + "://authResult?success=";
        if (!session.finished) {
            return result + "false";
        }
        if ("code".equals(login.responseType)) {
            // The code is random and stored nowhere, where an OpenID Connect provider keeps it to
            // be exchanged at its token endpoint.
            return result + "true&code=" + HexFormat.of().formatHex(randomBytes(16));
        }
        return result + "true#id_token=" + idToken(login);
    }

    private String idToken(Login login) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", "stub-idp");
        payload.addProperty("sub", HexFormat.of().formatHex(randomBytes(8)));
        payload.addProperty("aud", login.clientId);
        payload.addProperty("iat", now);
        payload.addProperty("exp", now + 300);
        payload.addProperty("nonce", login.nonce);
        String data = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        // With no client_secret the clientId becomes the HMAC key; OpenID Connect keys HS256 ID
        // tokens with the client secret.
        String key = isEmpty(login.clientSecret) ? login.clientId : login.clientSecret;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return data + "." + base64Url(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
