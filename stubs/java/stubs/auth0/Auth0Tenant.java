// Stand-in for the Auth0 tenant (a sign-in service): HTTPS on loopback with a
// self-signed certificate, serving just what auth0-android's WebAuthProvider login and logout
// call: /authorize, /oauth/token, /.well-known/jwks.json and /v2/logout.
package stubs.auth0;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;
import stubs.keystore.SelfSignedCertificate;

public final class Auth0Tenant {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final long TOKEN_LIFETIME_S = 24 * 60 * 60L;

    private final String clientId;
    /** Email of each SSO user, keyed by connection name: who signs in through which connection. */
    private final Map<String, List<String>> connections;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final KeyPair signingKeys;
    private final String keyId;
    private final KeyPair tlsKeys;
    private X509Certificate certificate;
    private HttpsServer server;
    private Path trustStore;

    private record Grant(String email, String connection, String redirectUri, String challenge,
                         String nonce, String scope, long expiresAt) {}

    public Auth0Tenant(String clientId, Map<String, List<String>> connections) throws GeneralSecurityException {
        this.clientId = clientId;
        this.connections = connections;
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        rsa.initialize(2048);
        signingKeys = rsa.generateKeyPair();
        tlsKeys = rsa.generateKeyPair();
        keyId = Long.toHexString(random.nextLong());
    }

    /** Starts on a free loopback port; returns the tenant's URL, https://127.0.0.1:port. */
    public synchronized String start() throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Date now = new Date();
        certificate = SelfSignedCertificate.create(tlsKeys, new X500Principal("CN=127.0.0.1"),
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60_000L),
                new Date(now.getTime() + 365L * 24 * 3600 * 1000), loopback.getAddress());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), STORE_PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", this::handle);
        server.start();
        return "https://" + domain();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The Auth0 domain as the app stores it: host:port, to which the SDK prefixes https://. */
    public String domain() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String clientId() {
        return clientId;
    }

    /** The self-signed certificate the tenant serves; only the test run trusts it. */
    public X509Certificate certificate() {
        return certificate;
    }

    /** A trust manager that trusts this tenant's certificate alone. */
    public X509TrustManager trustManager() throws GeneralSecurityException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStoreKeyStore());
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    public SSLContext sslContext() throws GeneralSecurityException, IOException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new javax.net.ssl.TrustManager[]{trustManager()}, null);
        return context;
    }

    /** A PKCS12 trust store file holding the certificate; password trustStorePassword(). */
    public synchronized Path trustStorePath() throws GeneralSecurityException, IOException {
        if (trustStore == null) {
            trustStore = Files.createTempFile("auth0-stub-truststore", ".p12");
            trustStore.toFile().deleteOnExit();
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trustStoreKeyStore().store(out, STORE_PASSWORD);
            }
        }
        return trustStore;
    }

    public String trustStorePassword() {
        return new String(STORE_PASSWORD);
    }

    /**
     * Makes this JVM's default trust store the tenant's, so clients built afterwards with the
     * platform's trust (such as the Auth0 SDK's own OkHttp client) accept it. For test runs only.
     */
    public void trustInThisJvm() throws GeneralSecurityException, IOException {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private KeyStore trustStoreKeyStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("auth0-stub", certificate);
        return store;
    }

    /** The email of the user an unexpired access token of this tenant was issued to, else null. */
    public String emailForAccessToken(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        return grant == null || grant.expiresAt() < System.currentTimeMillis() ? null : grant.email();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // Only these four routes are served; any other path, such as /userinfo, gets a 404
            // here, while Auth0 serves further endpoints.
            if (method.equals("GET") && path.equals("/authorize")) {
                authorize(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else if (method.equals("POST") && path.equals("/oauth/token")) {
                // The token request body is read only as JSON. Auth0's /oauth/token also accepts
                // application/x-www-form-urlencoded bodies; such a body here fails parsing and
                // gets a 400 with invalid_request.
                token(exchange, JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject());
            } else if (method.equals("GET") && path.equals("/.well-known/jwks.json")) {
                send(exchange, 200, "application/json", jwks().toString());
            } else if (method.equals("GET") && path.equals("/v2/logout")) {
                logout(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            send(exchange, 400, "application/json", oauthError("invalid_request", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /**
     * Signs in through the requested connection the user named by login_hint, or else that
     * connection's first user (as an identity provider with a live session would), and sends the
     * browser back to redirect_uri with a code and the state.
     */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (!clientId.equals(params.get("client_id")) || !isAllowedCallback(redirectUri)) {
            send(exchange, 400, "text/html", "<html><body><h1>Callback URL mismatch</h1>"
                    + "<p>Unknown client or redirect_uri not allowed.</p></body></html>");
            return;
        }
        String state = params.get("state");
        List<String> users = connections.get(params.get("connection"));
        String hint = params.get("login_hint");
        String error = null;
        if (!"code".equals(params.get("response_type"))) {
            error = "unsupported_response_type";
        } else if (params.get("code_challenge") == null || !"S256".equals(params.get("code_challenge_method"))) {
            error = "invalid_request";
        } else if (users == null || users.isEmpty() || (hint != null && !users.contains(hint.toLowerCase()))) {
            error = "access_denied";
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        if (error != null) {
            location.append("error=").append(error).append("&error_description=")
                    .append(encode("The sign-in request was refused (" + error + ")"));
        } else {
            String code = randomToken();
            codes.put(code, new Grant(hint != null ? hint.toLowerCase() : users.get(0), params.get("connection"),
                    redirectUri, params.get("code_challenge"), params.get("nonce"),
                    params.getOrDefault("scope", "openid profile email"), System.currentTimeMillis() + CODE_LIFETIME_MS));
            location.append("code=").append(code);
        }
        if (state != null) {
            location.append("&state=").append(encode(state));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        send(exchange, 302, "text/plain", "");
    }

    /** The PKCE authorization-code exchange. */
    private void token(HttpExchange exchange, JsonObject body) throws IOException, GeneralSecurityException {
        String code = string(body, "code");
        Grant grant = code == null ? null : codes.remove(code);
        String verifier = string(body, "code_verifier");
        // Only the authorization_code grant is accepted. A refresh_token or client_credentials
        // request gets a 403 with unauthorized_client here, while Auth0 supports those grants for
        // applications configured for them.
        if (!"authorization_code".equals(string(body, "grant_type")) || !clientId.equals(string(body, "client_id"))) {
            send(exchange, 403, "application/json", oauthError("unauthorized_client", "Unknown client or grant type"));
            return;
        }
        if (grant == null || grant.expiresAt() < System.currentTimeMillis() || verifier == null
                || !grant.redirectUri().equals(string(body, "redirect_uri"))
                || !grant.challenge().equals(base64Url(MessageDigest.getInstance("SHA-256")
                        .digest(verifier.getBytes(StandardCharsets.US_ASCII))))) {
            send(exchange, 403, "application/json", oauthError("invalid_grant", "Invalid authorization code"));
            return;
        }
        String accessToken = randomToken();
        long now = System.currentTimeMillis();
        accessTokens.put(accessToken, new Grant(grant.email(), grant.connection(), grant.redirectUri(), null,
                null, grant.scope(), now + TOKEN_LIFETIME_S * 1000));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("id_token", idToken(grant, now / 1000));
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", TOKEN_LIFETIME_S);
        reply.addProperty("scope", grant.scope());
        send(exchange, 200, "application/json", reply.toString());
    }

    private String idToken(Grant grant, long issuedAt) throws GeneralSecurityException {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        header.addProperty("typ", "JWT");
        header.addProperty("kid", keyId);
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "https://" + domain() + "/");
        claims.addProperty("sub", grant.connection() + "|" + grant.email());
        claims.addProperty("aud", clientId);
        claims.addProperty("iat", issuedAt);
        claims.addProperty("exp", issuedAt + TOKEN_LIFETIME_S);
        claims.addProperty("email", grant.email());
        if (grant.nonce() != null) {
            claims.addProperty("nonce", grant.nonce());
        }
        String signed = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signature.initSign(signingKeys.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + base64Url(signature.sign());
    }

    private JsonObject jwks() {
        RSAPublicKey key = (RSAPublicKey) signingKeys.getPublic();
        JsonObject jwk = new JsonObject();
        jwk.addProperty("kty", "RSA");
        jwk.addProperty("use", "sig");
        jwk.addProperty("alg", "RS256");
        jwk.addProperty("kid", keyId);
        jwk.addProperty("n", base64Url(unsigned(key.getModulus())));
        jwk.addProperty("e", base64Url(unsigned(key.getPublicExponent())));
        JsonArray keys = new JsonArray();
        keys.add(jwk);
        JsonObject set = new JsonObject();
        set.add("keys", keys);
        return set;
    }

    private void logout(HttpExchange exchange, Map<String, String> params) throws IOException {
        String returnTo = params.get("returnTo");
        // The stub keeps no session, so there is none to end; it only answers or redirects.
        // Auth0's /v2/logout ends the user's Auth0 session before returning.
        if (returnTo == null) {
            send(exchange, 200, "text/html", "<html><body><p>You are signed out.</p></body></html>");
        } else if ((params.get("client_id") != null && !clientId.equals(params.get("client_id"))) || !isAllowedCallback(returnTo)) {
            send(exchange, 400, "text/html", "<html><body><p>returnTo URL not allowed.</p></body></html>");
        } else {
            exchange.getResponseHeaders().set("Location", returnTo);
            send(exchange, 302, "text/plain", "");
        }
    }

    /** The app's callbacks are cfp://<this domain>/android/<package>/callback. */
    private boolean isAllowedCallback(String uri) {
        // Callbacks are checked against a fixed pattern built from this tenant's own domain, not
        // against a configured list of allowed callback and logout URLs as Auth0 does for each
        // application.
        return uri != null && uri.startsWith("cfp://" + domain() + "/android/") && uri.endsWith("/callback");
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String oauthError(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return body.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
