package ru.pelraro.mrgservice.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the MyGames sign-in server, which can't be had here: a JDK HttpsServer on
 * 127.0.0.1:443, put behind o2-ac.my.games and account.my.games by the hosts file and the key
 * store in stubs/ (the javax.net.ssl.trustStore setting). It knows the clients and users it is
 * told of. signIn is the page's part: a user signing in on the authorize URL gets a one-time code.
 * POST /token exchanges a code or refreshes a refresh token for the client in the Basic header;
 * POST /check names the user of an access token. Anything else gets {"error": ...}, or 401 for a
 * client whose secret is wrong. A proxy's page may be put in front of a path.
 */
public class MyGamesSignInServer {
    private record Grant(String clientId, int userId) {
    }

    private final HttpsServer server;
    private final Map<String, String[]> clients = new HashMap<>();
    private final Map<Integer, String> users = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private int expiresIn = 3600;

    private MyGamesSignInServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static MyGamesSignInServer start() throws Exception {
        return new MyGamesSignInServer();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addClient(String id, String secret, String redirectUri) {
        clients.put(id, new String[]{secret, redirectUri});
    }

    public synchronized void addUser(int id, String name) {
        users.put(id, name);
    }

    /**
     * The lifetime in seconds given with every token from now on.
     */
    public synchronized void setExpiresIn(int seconds) {
        expiresIn = seconds;
    }

    /**
     * Puts a proxy in front of a path: from now on a request there gets status 200 and the proxy's
     * HTML page, not the server's answer.
     */
    public void putProxyPageAt(String path) {
        server.createContext(path, exchange -> {
            byte[] bytes = "<html><body>Proxy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * The page's part: the user signs in on the authorize URL that the login web view loaded, and
     * the page redirects to the client's redirect URI with a fresh one-time code and the state.
     */
    public synchronized String signIn(String authorizeUrl, int userId) {
        Map<String, String> query = parse(URI.create(authorizeUrl).getRawQuery());
        String clientId = query.get("client_id");
        String[] client = clients.get(clientId);
        if (client == null || !client[1].equals(query.get("redirect_uri")) || !users.containsKey(userId)) {
            throw new IllegalArgumentException("Unknown client, redirect_uri or user: " + authorizeUrl);
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(clientId, userId));
        return client[1] + "?code=" + code + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String clientId = authorizedClient(exchange.getRequestHeaders().getFirst("Authorization"));
            if (clientId == null) {
                send(exchange, 401, new JSONObject().put("error", "invalid_client"));
                return;
            }
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("POST /token")) {
                Grant grant = null;
                String refreshToken = query.get("refresh_token");
                if ("authorization_code".equals(query.get("grant_type"))) {
                    grant = codes.remove(query.get("code"));
                    refreshToken = UUID.randomUUID().toString();
                } else if ("refresh_token".equals(query.get("grant_type"))) {
                    grant = refreshTokens.get(refreshToken);
                }
                if (grant == null || !grant.clientId().equals(clientId)) {
                    send(exchange, 200, new JSONObject().put("error", "invalid_grant"));
                    return;
                }
                refreshTokens.put(refreshToken, grant);
                String accessToken = UUID.randomUUID().toString();
                accessTokens.put(accessToken, grant);
                send(exchange, 200, new JSONObject().put("access_token", accessToken)
                        .put("refresh_token", refreshToken).put("expires_in", expiresIn));
            } else if (route.equals("POST /check")) {
                Grant grant = accessTokens.get(query.get("access_token"));
                if (grant == null || !grant.clientId().equals(clientId)) {
                    send(exchange, 200, new JSONObject().put("error", "invalid_token"));
                    return;
                }
                send(exchange, 200, new JSONObject().put("user_id", grant.userId()).put("username", users.get(grant.userId())));
            } else {
                send(exchange, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The client id of a Basic header whose secret matches, else null.
     */
    private String authorizedClient(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] idAndSecret = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        String[] client = clients.get(idAndSecret[0]);
        return client != null && idAndSecret.length == 2 && client[0].equals(idAndSecret[1]) ? idAndSecret[0] : null;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length == 2 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
