/*
 * Part of the map server stand-in: the pages it serves through the resource request, made from
 * the address asked (a short HTML page naming it, a stylesheet, a generated image, the help file).
 */
package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

final class Page {

    final int status;
    final String type;
    final byte[] content;

    private Page(int status, String type, byte[] content) {
        this.status = status;
        this.type = type;
        this.content = content;
    }

    static Page forAddress(String address) throws IOException {
        String path = address;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".css")) {
            return new Page(200, "text/css", utf8("body { margin: 2px; }\n"));
        }
        if (name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".jpg")) {
            return new Page(200, "image/png", Replies.image(0, name.length(), 0, 0, 16));
        }
        if (name.equals(Help.NAME)) {
            return new Page(200, "application/octet-stream", Help.file());
        }
        if (name.endsWith(".dat")) {
            // A data file this stand-in has no content for.
            return new Page(404, null, null);
        }
        String title = name.length() > 0 ? name : address;
        String html = "<html><head><title>" + escape(title) + "</title></head><body>"
                + "<h1>" + escape(title) + "</h1>"
                + "<p>" + escape(address) + "</p>"
                + "</body></html>";
        return new Page(200, "text/html", utf8(html));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] utf8(String text) throws UnsupportedEncodingException {
        return text.getBytes("UTF-8");
    }
}
