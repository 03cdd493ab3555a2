/*
 * Part of the map server stand-in: the sign-in service, a plain stand-in. It takes the form the
 * parts post (user as "user" or "Email", password as "password" or "Passwd") and answers with
 * "Key=Value" lines. A user's first sign-in sets the password; a later one with another password
 * is refused with "Error=BadAuthentication", as is a form without user or password. The token is
 * made from the user and the time; it opens nothing else.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SignIn implements HttpHandler {

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    /** The user each token given out was made for, so the map server knows who is signed in. */
    private static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();

    /** The user the token was given to, or null. */
    static String userOf(String token) {
        return token == null ? null : USERS.get(token);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(Proto.utf8(MapServer.readAll(exchange.getRequestBody())));
        String user = first(form, "user", "Email");
        String password = first(form, "password", "Passwd");
        String known = user == null ? null : passwords.putIfAbsent(user, password == null ? "" : password);
        boolean ok = user != null && user.length() > 0 && password != null && password.length() > 0
                && (known == null || known.equals(password));
        String token = ok ? Long.toHexString((user.hashCode() * 31L) ^ System.nanoTime()) : null;
        if (token != null) {
            USERS.put(token, user);
        }
        String reply = ok ? "Auth=" + token + "\n" : "Error=BadAuthentication\n";
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(ok ? 200 : 403, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String first(Map<String, String> form, String name, String other) {
        return form.containsKey(name) ? form.get(name) : form.get(other);
    }

    static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
