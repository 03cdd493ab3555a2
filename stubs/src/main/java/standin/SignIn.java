/*
 * Part of the map server stand-in: the sign-in service, a plain stand-in. It takes the form the
 * parts post (user as "user" or "Email", password as "password" or "Passwd") and answers with
 * "Key=Value" lines. A user's first sign-in sets the password; a later one with another password
 * is refused with "Error=BadAuthentication", as is a form without user or password. The token is
 * made from the user and the time; it opens nothing else.
 *
 * After two refused passwords in a row for a user, the service asks for a captcha: the reply
 * "Error=CaptchaRequired" with "CaptchaToken=<token>", a new random token. From then on a try for
 * that user is taken only with that token ("captchatoken") and its answer ("captcha") besides the
 * right password; any refused try gets a new token, and a taken one resets the count. The answer
 * of a token is a random 5-letter lowercase word, served drawn on a PNG at
 * /accounts/Captcha?ctoken=<token> (SignIn.Captcha; an unknown token gets 404). The challenge comes
 * with status 200, not an error status: the emulator's HTTP connection gives the program no body
 * for an error status (it throws instead), and the program reads the challenge from the lines.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class SignIn implements HttpHandler {

    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    /** The user each token given out was made for, so the map server knows who is signed in. */
    private static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();

    /** The user the token was given to, or null. */
    static String userOf(String token) {
        return token == null ? null : USERS.get(token);
    }

    /** The users the service gave a token to, by name. */
    static java.util.SortedSet<String> users() {
        return new java.util.TreeSet<String>(USERS.values());
    }

    /** Refused passwords in a row, by user. */
    private final Map<String, Integer> refused = new HashMap<String, Integer>();
    /** The captcha token a user's next try must carry, by user. */
    private final Map<String, String> captchaOf = new HashMap<String, String>();

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(Proto.utf8(MapServer.readAll(exchange.getRequestBody())));
        String user = first(form, "user", "Email");
        String password = first(form, "password", "Passwd");
        boolean given = user != null && user.length() > 0 && password != null && password.length() > 0;
        String known = given ? passwords.putIfAbsent(user, password) : null;
        String asked = given ? captchaOf.get(user) : null;
        boolean solved = asked == null || (asked.equals(form.get("captchatoken"))
                && Captcha.answer(asked).equals(form.get("captcha")));
        boolean ok = given && (known == null || known.equals(password)) && solved;
        String token = ok ? Long.toHexString((user.hashCode() * 31L) ^ System.nanoTime()) : null;
        String captcha = null;
        if (token != null) {
            USERS.put(token, user);
            refused.remove(user);
            captchaOf.remove(user);
        } else if (given) {
            int count = refused.containsKey(user) ? refused.get(user) + 1 : 1;
            refused.put(user, count);
            if (asked != null || count >= 2) {
                Captcha.forget(asked);
                captcha = Captcha.make();
                captchaOf.put(user, captcha);
            }
        }
        String reply = ok ? "Auth=" + token + "\n" : captcha != null
                ? "Error=CaptchaRequired\nCaptchaToken=" + captcha + "\n" : "Error=BadAuthentication\n";
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(ok || captcha != null ? 200 : 403, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The captcha tokens given out and their answers; the image of each, drawn on request. */
    static final class Captcha implements HttpHandler {

        static final int WIDTH = 120;
        static final int HEIGHT = 40;
        private static final Map<String, String> ANSWERS = new ConcurrentHashMap<String, String>();
        private static final SecureRandom RANDOM = new SecureRandom();

        /** A new token, with a random 5-letter lowercase word as its answer. */
        static String make() {
            char[] word = new char[5];
            for (int i = 0; i < word.length; i++) {
                word[i] = (char) ('a' + RANDOM.nextInt(26));
            }
            String token = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            ANSWERS.put(token, new String(word));
            return token;
        }

        /** The answer of the token, or null when the token is unknown. */
        static String answer(String token) {
            return token == null ? null : ANSWERS.get(token);
        }

        static void forget(String token) {
            if (token != null) {
                ANSWERS.remove(token);
            }
        }

        /** GET ?ctoken=<token>: the answer drawn on a plain background, as a PNG. */
        public void handle(HttpExchange exchange) throws IOException {
            MapServer.readAll(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            String answer = answer(parse(query == null ? "" : query).get("ctoken"));
            byte[] bytes;
            if (answer == null) {
                bytes = "unknown captcha token\n".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(404, bytes.length);
            } else {
                BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0xF0F0E0));
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
                g.drawString(answer, 16, 28);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                bytes = png.toByteArray();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, bytes.length);
            }
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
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
