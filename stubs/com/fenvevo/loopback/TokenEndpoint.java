// Stand-in for an OAuth 2.0 authorization server's token endpoint, on a loopback port. It answers the
// grants from the form it receives: authorization_code (codes it issued, PKCE S256 checked),
// refresh_token and RFC 8693 token exchange (the actor must be a live access token it issued), with
// RFC 6749 error answers (invalid_request, invalid_grant, unsupported_grant_type). The user's sign-in
// in a browser, which gives the code, is issueAuthorizationCode().
package com.fenvevo.loopback;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.openid.appauth.connectivity.ConnectionBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TokenEndpoint implements AutoCloseable {

    public static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    public static final String ACCESS_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";
    private static final long LIFETIME_SECONDS = 3600;

    /**
     * AppAuth opens only https connections by default; this one opens plain http, to loopback only.
     */
    public static final ConnectionBuilder LOOPBACK_CONNECTIONS = uri -> {
        if (!"127.0.0.1".equals(uri.getHost())) throw new IOException("not a loopback address: " + uri);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    };

    /** What a code or token was issued for. */
    private record Grant(String clientId, String subject, String codeChallenge, long expiresAtMillis) {
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    public TokenEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::handle);
        server.start();
    }

    public Uri tokenUri() {
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/token");
    }

    /**
     * Nothing is served at this path, so a browser that opens it gets a 404 and no sign-in page,
     * unlike a real authorization server; codes come only from issueAuthorizationCode.
     */
    public Uri authorizationUri() {
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/authorize");
    }

    /** A one-time code for {@code user} signed in to {@code clientId}, bound to a PKCE S256 challenge. */
    public String issueAuthorizationCode(String clientId, String user, String codeChallenge) {
        String code = newToken("code");
        codes.put(code, new Grant(clientId, user, codeChallenge, 0));
        return code;
    }

    /** The subject an access token was issued for, or null for a token this endpoint does not know. */
    public String subjectOf(String accessToken) {
        Grant grant = accessTokens.get(accessToken);
        return grant == null ? null : grant.subject();
    }

    /** Revokes an access or refresh token. */
    public void revoke(String token) {
        accessTokens.remove(token);
        refreshTokens.remove(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, HttpURLConnection.HTTP_BAD_METHOD, error("invalid_request", "POST only"));
                return;
            }
            String clientId = form.get("client_id");
            String grantType = form.getOrDefault("grant_type", "");
            JsonObject answer;
            if (clientId == null) {
                answer = error("invalid_request", "client_id missing");
            } else if ("authorization_code".equals(grantType)) {
                Grant grant = codes.remove(form.getOrDefault("code", ""));
                // The form's code_challenge_method is never read, and the verifier is always
                // hashed as S256. RFC 7636 also lets a server accept the plain method, which
                // compares the verifier with the challenge directly.
                answer = grant == null || !grant.clientId().equals(clientId)
                        || !grant.codeChallenge().equals(s256(form.getOrDefault("code_verifier", "")))
                        ? error("invalid_grant", "unknown code or verifier")
                        : issue(clientId, grant.subject(), null);
            } else if ("refresh_token".equals(grantType)) {
                String refreshToken = form.getOrDefault("refresh_token", "");
                Grant grant = refreshTokens.get(refreshToken);
                answer = grant == null || !grant.clientId().equals(clientId)
                        ? error("invalid_grant", "unknown refresh token")
                        : issue(clientId, grant.subject(), refreshToken);
            } else if (TOKEN_EXCHANGE.equals(grantType)) {
                answer = exchange(clientId, form);
            } else {
                answer = error("unsupported_grant_type", grantType);
            }
            send(exchange, answer.has("error") ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_OK, answer);
        } finally {
            exchange.close();
        }
    }

    private JsonObject exchange(String clientId, Map<String, String> form) {
        String subjectToken = form.get("subject_token");
        String actorToken = form.get("actor_token");
        // RFC 8693 makes actor_token optional. Here a request without an actor of the access-token
        // type is refused with invalid_request.
        if (subjectToken == null || subjectToken.isEmpty() || form.get("subject_token_type") == null
                || actorToken == null || !ACCESS_TOKEN_TYPE.equals(form.get("actor_token_type"))) {
            return error("invalid_request", "subject_token, subject_token_type and an access-token actor are required");
        }
        Grant actor = accessTokens.get(actorToken);
        if (actor == null || actor.expiresAtMillis() < System.currentTimeMillis() || !actor.clientId().equals(clientId)) {
            return error("invalid_grant", "actor token is not a live access token of this client");
        }
        // The subject_token is not looked up or validated; its text becomes the subject of the new
        // token as it stands.
        JsonObject answer = issue(clientId, subjectToken, null);
        answer.addProperty("issued_token_type", ACCESS_TOKEN_TYPE);
        return answer;
    }

    private JsonObject issue(String clientId, String subject, String keptRefreshToken) {
        Grant grant = new Grant(clientId, subject, null, System.currentTimeMillis() + LIFETIME_SECONDS * 1000);
        String accessToken = newToken("at");
        String refreshToken = keptRefreshToken != null ? keptRefreshToken : newToken("rt");
        accessTokens.put(accessToken, grant);
        refreshTokens.put(refreshToken, grant);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", LIFETIME_SECONDS);
        answer.addProperty("refresh_token", refreshToken);
        return answer;
    }

    private String newToken(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return prefix + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject error(String code, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", code);
        answer.addProperty("error_description", description);
        return answer;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
