/*
 * Stand-in for the map server that the three parts post their requests to. The real server
 * can't be had here, and maps, search and routing would outgrow all their callers, so this is a
 * plain local HTTP server: it reads each request of a batch and answers it in the form the
 * program's own reader expects, with a reply built from that request.
 *
 * Framing (the same in all three parts' dispatchers):
 *   request body:  short 23; long session id (-1 when none); UTF platform id; UTF app version;
 *                  UTF distribution channel; then per request: byte type; int length; payload.
 *   reply body:    short 23; then one element per request, in order: byte type; int length;
 *                  payload (what the request's reader reads).
 *
 * Start: mvn -q -pl stubs exec:java   (listens on 127.0.0.1:8765, or the port given as argument)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class MapServer implements HttpHandler {

    static final int PROTOCOL_VERSION = 23;

    private final Replies replies = new Replies();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new MapServer());
        SignIn signIn = new SignIn();
        server.createContext("/login", signIn);
        server.createContext("/accounts/ClientLogin", signIn);
        server.createContext("/accounts/Captcha", new SignIn.Captcha());
        server.start();
        return server;
    }

    /** The answer of a captcha token the sign-in service gave out, or null (for tests). */
    public static String captchaAnswer(String token) {
        return SignIn.Captcha.answer(token);
    }

    /** Where the stand-in puts a cell (mcc, mnc, lac, cell id), in micro-degrees (for tests). */
    public static int[] cellPoint(long mcc, long mnc, long lac, long cell) {
        return Accounts.cellPoint(mcc, mnc, lac, cell);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("map server stand-in on http://127.0.0.1:" + port + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            reply = answer(readAll(exchange.getRequestBody()));
        } catch (IOException e) {
            reply = ("bad request: " + e.getMessage()).getBytes("UTF-8");
            status = 400;
        } catch (RuntimeException e) {
            // A payload not in the form its type's reader writes.
            reply = ("bad request: " + e).getBytes("UTF-8");
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/binary");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Reads one batch and builds the reply batch. */
    public byte[] answer(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int version = in.readShort();
        if (version != PROTOCOL_VERSION) {
            throw new IOException("protocol version " + version);
        }
        Session session = new Session(in.readLong(), in.readUTF(), in.readUTF(), in.readUTF());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(PROTOCOL_VERSION);
        while (in.available() > 0) {
            int type = in.readUnsignedByte();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            byte[] reply = replies.answer(type, payload, session);
            out.writeByte(type);
            out.writeInt(reply.length);
            out.write(reply);
        }
        out.flush();
        return bytes.toByteArray();
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** What the batch header says of the client. */
    static final class Session {
        final long id;
        final String platform;
        final String version;
        final String channel;
        /** The signed-in user, from the "Auth" session parameter (type 25), or null. */
        String user;

        Session(long id, String platform, String version, String channel) {
            this.id = id;
            this.platform = platform;
            this.version = version;
            this.channel = channel;
        }
    }
}
