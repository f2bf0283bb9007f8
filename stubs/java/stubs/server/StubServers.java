// Stand-in for the three outside services the SDK talks to: the identity provider (StubIdp), the
// eID server that commands the card through the app (StubEidServer) and the certificate
// verification server (StubCertificateServer). One HTTP server on loopback, on an ephemeral port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubServers implements AutoCloseable {

    static final String AUTHORIZE_PATH = "/idp/authorize";
    static final String REFRESH_PATH = "/idp/refresh";
    static final String TC_TOKEN_PATH = "/eid/tcToken";
    static final String EID_SERVER_PATH = "/eid/server";
    static final String VERIFICATION_PATH = "/certver/verifyCertificate";

    private final HttpServer server;
    private final String baseUrl;
    private final StubEidServer eidServer;
    private final StubIdp idp;
    private final StubCertificateServer certificateServer = new StubCertificateServer();

    private StubServers(HttpServer server) {
        this.server = server;
        InetSocketAddress address = server.getAddress();
        String host = address.getAddress().getHostAddress();
        if (address.getAddress() instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        baseUrl = "http://" + host + ":" + address.getPort();
        eidServer = new StubEidServer(baseUrl + TC_TOKEN_PATH, baseUrl + EID_SERVER_PATH, baseUrl + REFRESH_PATH);
        idp = new StubIdp(eidServer);

        server.createContext(AUTHORIZE_PATH, this::handleIdp);
        server.createContext(REFRESH_PATH, this::handleIdp);
        server.createContext(TC_TOKEN_PATH, this::handleInitEac);
        server.createContext(EID_SERVER_PATH, exchange -> handlePost(exchange, eidServer::post));
        server.createContext(VERIFICATION_PATH, exchange -> handlePost(exchange, certificateServer::verify));
    }

    public static StubServers start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StubServers servers = new StubServers(server);
        server.start();
        return servers;
    }

    /** The identity provider's authorize address (the SDK appends ?response_type=…). */
    public String authorizeUrl() {
        return baseUrl + AUTHORIZE_PATH;
    }

    /** The eID server's address for initSession, startEac, execAPDUs and cancelEac. */
    public String eidServerUrl() {
        return baseUrl + EID_SERVER_PATH;
    }

    /** The certificate verification address (POST {"certificate": "<Base64 DER>"}). */
    public String verificationUrl() {
        return baseUrl + VERIFICATION_PATH;
    }

    /** A fresh tcTokenUrl not tied to a sign-in, for the deep link and QR code jobs. */
    public String newTcTokenUrl() {
        return eidServer.newTcTokenUrl(null);
    }

    /**
     * The Location the identity provider answers for a GET of this URL (authorize or refresh
     * address), or null when it answers with an error instead of a redirect.
     */
    public String redirectFor(String url) {
        return idp.redirectFor(url);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handleIdp(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String location = idp.redirectFor(baseUrl + uri + (query == null ? "" : "?" + query));
        if (location == null) {
            send(exchange, 400, null);
        } else {
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, null);
        }
    }

    private void handleInitEac(HttpExchange exchange) throws IOException {
        String json = eidServer.initEac(
                query(exchange.getRequestURI().getRawQuery()),
                exchange.getRequestHeaders().getFirst("Authorization"));
        send(exchange, json == null ? 401 : 200, json);
    }

    private interface JsonHandler {
        String handle(String body);
    }

    private static void handlePost(HttpExchange exchange, JsonHandler handler) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
            return;
        }
        String json = handler.handle(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        send(exchange, json == null ? 400 : 200, json);
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Query parameters in order; values are percent-decoded, a '+' stays a '+'. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return parameters;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.putIfAbsent(decode(key), decode(value));
        }
        return parameters;
    }

    private static String decode(String text) {
        try {
            // A '+' is escaped first so it stays a plus, where URLDecoder alone would turn it into
            // a space.
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
