// Stand-in for Ubiquiti's SSO and cloud services that Account calls (SsoRestfulApi, CloudRestfulApi): HTTPS on
// 127.0.0.1:8443 with a self-signed certificate; its own table of accounts; the cloud's paths under /cloud.
package com.alvavia.stubs.sso;

import com.alvavia.stubs.controller.ControllerStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsoStandIn {
    private static final String ADDRESS = "127.0.0.1:8443";
    /** A 1x1 PNG, every account's picture. **/
    private static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** An account of the table; token is the 2FA token it asks for, or null. **/
    public static class Account {
        public final String username;
        public final String password;
        public final String token;
        public final String firstName;
        public final String lastName;

        public Account(String username, String password, String token, String firstName, String lastName) {
            this.username = username;
            this.password = password;
            this.token = token;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    /** session cookie -> account; cloud session token -> account **/
    private final Map<String, Account> mSessions = new ConcurrentHashMap<>();
    private final Map<String, Account> mCloudSessions = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private HttpsServer mServer;

    public SsoStandIn(Account... accounts) {
        for (Account account : accounts) {
            mAccounts.put(account.username, account);
        }
    }

    /** Every request the app sent, as "METHOD /path user" (user: the account it was for, or "-"), with the answer code. **/
    public List<String> getRequests() {
        return mRequests;
    }

    public synchronized SsoStandIn start() throws IOException, GeneralSecurityException {
        String[] address = ADDRESS.split(":");
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address[0]), Integer.parseInt(address[1])), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ControllerStandIn.selfSignedContext()));
        mServer.createContext("/", exchange -> {
            try {
                answer(exchange);
            } catch (JSONException | RuntimeException e) {
                send(exchange, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}", null);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
        return this;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Account account = cookie == null ? null : mSessions.get(cookie);
        switch (request) {
            case "POST /api/sso/v1/login": {
                JSONObject body = new JSONObject(ControllerStandIn.read(exchange.getRequestBody()));
                account = mAccounts.get(body.optString("user"));
                String[] password = body.optString("password").split("\\|", 2);
                if (account == null || !account.password.equals(password[0])) {
                    answered(request, null, send(exchange, 401, "{\"message\":\"Invalid username or password\"}", null));
                } else if (account.token != null && (password.length < 2 || !account.token.equals(password[1]))) {
                    answered(request, account, send(exchange, 499, "{\"message\":\"2fa token required\"}", null));
                } else {
                    String session = "UBIC_AUTH=" + UUID.randomUUID();
                    mSessions.put(session, account);
                    answered(request, account, send(exchange, 200, user(account), session + "; Max-Age=2592000; Path=/; Secure"));
                }
                break;
            }
            case "GET /api/sso/v1/user/self":
                answered(request, account, account == null ? send(exchange, 401, "{\"message\":\"Unauthorized\"}", null)
                        : send(exchange, 200, user(account), null));
                break;
            case "POST /cloud/create-credentials": {
                String sessionToken = UUID.randomUUID().toString();
                if (account != null) {
                    mCloudSessions.put(sessionToken, account);
                }
                // The access key and secret are the same on every call, and the one-hour
                // expiration is only reported: a session token stays valid for as long as this
                // stub runs.
                answered(request, account, account == null ? send(exchange, 401, "{\"message\":\"Unauthorized\"}", null)
                        : send(exchange, 200, new JSONObject().put("accessKeyId", "AKIASTANDIN")
                        .put("secretKey", "stand-in-secret").put("sessionToken", sessionToken)
                        .put("region", "us-east-1").put("expiration", System.currentTimeMillis() / 1000 + 3600).toString(), null));
                break;
            }
            case "GET /cloud/list":
            case "POST /cloud/forget": {
                // the account's controllers: none in this table
                String sessionToken = exchange.getRequestHeaders().getFirst("x-amz-security-token");
                // Only the x-amz-security-token header is looked up. AWS instead checks each
                // request's Signature Version 4 signature and rejects expired credentials; this
                // stub accepts any request carrying a token it issued.
                account = sessionToken == null ? null : mCloudSessions.get(sessionToken);
                answered(request, account, account == null ? send(exchange, 403, "{\"message\":\"Forbidden\"}", null)
                        : send(exchange, 200, request.startsWith("GET") ? "[]" : "{}", null));
                break;
            }
            default:
                if (exchange.getRequestURI().getPath().startsWith("/picture/")) {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, PICTURE.length);
                    exchange.getResponseBody().write(PICTURE);
                    answered(request, null, 200);
                } else {
                    answered(request, null, send(exchange, 404, "{\"message\":\"not found\"}", null));
                }
        }
    }

    private void answered(String request, Account account, int code) {
        mRequests.add(request + " " + (account == null ? "-" : account.username) + " " + code);
    }

    private static String user(Account account) throws JSONException {
        return new JSONObject().put("uuid", UUID.nameUUIDFromBytes(account.username.getBytes(StandardCharsets.UTF_8)))
                .put("username", account.username).put("email", account.username + "@example.com")
                .put("first_name", account.firstName).put("last_name", account.lastName)
                .put("picture", "https://" + ADDRESS + "/picture/" + account.username + ".png")
                .put("twofa_enabled", account.token != null).toString();
    }

    private static int send(HttpExchange exchange, int code, String json, String setCookie) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (setCookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        return code;
    }
}
