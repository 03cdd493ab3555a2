package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The HTML engine's helper, in roles picked by the constructor.
 * <ul>
 * <li>LineLayout(): a pull tokenizer for loosely formed HTML. nextToken steps through start tags
 * (2), end tags (3), text (4), CDATA (5) and comments (9); 1 ends the document. The content of
 * script, style, xmp and textarea comes as one text token.</li>
 * <li>LineLayout(boolean): a page's style sheets, the built-in one first, and the rule matching
 * that gives an element its styles.</li>
 * <li>LineLayout(width, style, parent, left, top): the flow of one box's content: lines of
 * inline boxes and text segments, and floats that narrow the lines beside them.</li>
 * <li>LineLayout(fieldOfView): the extent of the street-view panorama view.</li>
 * </ul>
 */
public final class LineLayout {

    public static final int END_DOCUMENT = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    public static final int TEXT = 4;
    public static final int CDSECT = 5;
    public static final int IGNORABLE = 10;
    public static final int COMMENT = 9;

    /** The built-in style sheet, applied before the page's own. */
    private static final String DEFAULT_SHEET =
        "html,body,div,p,h1,h2,h3,h4,h5,h6,ul,ol,dl,dd,dt,center,form,pre,xmp,blockquote,"
        + "address,menu,dir,marquee,hr{display:block}"
        + "head,script,style,title,meta,link,base,param{display:none}"
        + "li{display:list-item}table{display:table}tr{display:table-row}"
        + "td,th{display:table-cell;padding:1px}img{display:inline-block}"
        + "body{margin:2px}p{margin:4px 0}h1,h2,h3,h4,h5,h6{font-weight:bold;margin:4px 0}"
        + "h1,h2{font-size:large}b,strong,th{font-weight:bold}i,em,cite{font-style:italic}"
        + "a{color:#0000cc;text-decoration:underline}u{text-decoration:underline}"
        + "small{font-size:small}big{font-size:large}pre,xmp{white-space:pre}"
        + "center{text-align:center}th{text-align:center}ul,ol,menu,dir{padding-left:16px}"
        + "ol{list-style-type:decimal}ul{list-style-type:disc}dd{margin-left:16px}"
        + "hr{border-top:1px solid #808080;margin:2px 0}";

    // ---- tokenizer ----------------------------------------------------------------------

    /** Offset in the document where the current token starts. */
    public int position;
    public int tokenType;
    public String tokenName;
    public int attributeCount;
    private String source = "";
    private int offset;
    private String tokenText;
    private String[] attributeNames = new String[8];
    private String[] attributeValues = new String[8];
    private boolean relaxed;
    private Hashtable entities;
    /** Tag whose raw content is read next, or null. */
    private String rawTag;
    /** Name of the end tag to report after a self-closed start tag, or null. */
    private String pendingEnd;

    // ---- style sheets -------------------------------------------------------------------

    private Vector defaultRules;
    private Vector sheetKeys;
    private Hashtable sheets;

    // ---- line flow ----------------------------------------------------------------------

    /** Height of the line being filled so far. */
    public int pendingHeight;
    /** Top of the line being filled, within the content area. */
    public int contentTop;
    /** Left of the box or segment added last. */
    public int contentLeft;
    /** Top of the box added last (a float may sit lower than the line). */
    public int blockEnd;
    /** Left of the text segment added last. */
    public int startX;
    /** Height of the current line, shared with text that joins it. */
    public int lineSpan;
    private int width;
    private int cursor;
    private Style style;
    private LineLayout parent;
    /** Floats as {side, x, y, width, height}. */
    private Vector floats;

    // ---- street-view view extent -----------------------------------------------------------

    /** Number of panorama detail levels below the finest one. */
    private static final int MAX_DETAIL = 3;

    /** Half the field of view across and down, in 1/65536 turns (the unit of headings). */
    public int totalWidth;
    public int totalHeight;

    /**
     * The street-view extent for a horizontal field of view in degrees. The view is square, so
     * it reaches as far down as across.
     */
    public LineLayout(int fieldOfView) {
        this.totalWidth = (fieldOfView << 16) / 720;
        this.totalHeight = this.totalWidth;
    }

    /** How far panorama coordinates are shifted down at a detail level. */
    public static int computeShift(int detail) {
        return Math.max(0, MAX_DETAIL - detail);
    }

    /** A tokenizer; see setInput. */
    public LineLayout() {
        entities = new Hashtable();
        String[] basic = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'"};
        for (int i = 0; i < basic.length; i += 2) {
            entities.put(basic[i], basic[i + 1]);
        }
    }

    /** A page's style sheets, starting with the built-in one. */
    public LineLayout(boolean withDefaults) {
        sheetKeys = new Vector();
        sheets = new Hashtable();
        defaultRules = new Vector();
        if (withDefaults) {
            parseRules(null, DEFAULT_SHEET, defaultRules);
        }
    }

    /**
     * The flow of a box's content, width wide. A box inside a parent flow moves the parent down
     * by its top edge (top); its content is added with setMaxWidth and its bottom edge with
     * advance.
     */
    public LineLayout(int width, Style style, LineLayout parent, int left, int top) {
        this.width = width;
        this.style = style;
        this.parent = parent;
        this.floats = new Vector();
        if (parent != null) {
            parent.advance(top);
        }
    }

    /**
     * Entity names and replacement texts, in pairs, that pages may use beyond the XML five;
     * each pair is handed to setProperty.
     */
    public static String[] getDefaultFeatures() {
        return new String[] {"nbsp", "\u00a0", "copy", "\u00a9", "reg", "\u00ae", "middot",
            "\u00b7", "laquo", "\u00ab", "raquo", "\u00bb", "mdash", "\u2014", "ndash", "\u2013",
            "hellip", "\u2026", "euro", "\u20ac", "deg", "\u00b0", "times", "\u00d7", "bull",
            "\u2022", "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201c", "rdquo", "\u201d"};
    }

    /** Reads the whole document in the given encoding; tokens start from its beginning. */
    public void setInput(InputStream in, String encoding) throws IOException {
        InputStreamReader reader = encoding != null ? new InputStreamReader(in, encoding)
                : new InputStreamReader(in);
        StringBuffer text = new StringBuffer();
        char[] buffer = new char[512];
        int n;
        while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
            text.append(buffer, 0, n);
        }
        source = text.toString();
        offset = 0;
        position = 0;
        tokenType = 0;
    }

    /** Only the relaxed feature is known: it lets malformed markup through as text. */
    public void setFeature(String name, boolean value) {
        if (name.endsWith("#relaxed")) {
            relaxed = value;
        }
    }

    /** Defines an entity: name without '&' and ';', and its replacement text. */
    public void setProperty(String name, String value) {
        entities.put(name, value);
    }

    public String getAttributeName(int index) {
        return attributeNames[index];
    }

    public String getAttributeValue(int index) {
        return attributeValues[index];
    }

    /** Text of the current text, CDATA or comment token, with entities replaced. */
    public String getTokenText() {
        return tokenText;
    }

    public void nextToken() throws ParseException {
        attributeCount = 0;
        tokenName = null;
        tokenText = null;
        position = offset;
        if (pendingEnd != null) {
            tokenType = END_TAG;
            tokenName = pendingEnd;
            pendingEnd = null;
            return;
        }
        int length = source.length();
        if (offset >= length) {
            tokenType = END_DOCUMENT;
            return;
        }
        if (rawTag != null) {
            String tag = rawTag;
            rawTag = null;
            int end = source.toLowerCase().indexOf("</" + tag, offset);
            if (end < 0) {
                end = length;
            }
            if (end > offset) {
                tokenType = TEXT;
                tokenText = source.substring(offset, end);
                offset = end;
                return;
            }
        }
        if (source.charAt(offset) != '<' || offset + 1 >= length) {
            readText();
            return;
        }
        char next = source.charAt(offset + 1);
        if (source.startsWith("<!--", offset)) {
            tokenType = COMMENT;
            tokenText = readUntil("-->", offset + 4);
        } else if (source.startsWith("<![CDATA[", offset)) {
            tokenType = CDSECT;
            tokenText = readUntil("]]>", offset + 9);
        } else if (next == '!' || next == '?') {
            tokenType = IGNORABLE;
            readUntil(">", offset + 2);
        } else if (next == '/') {
            tokenType = END_TAG;
            String body = readUntil(">", offset + 2);
            tokenName = readName(body, 0);
        } else if (isNameStart(next)) {
            readStartTag();
        } else {
            readText();
        }
    }

    /** Text up to the next '<' that may open markup. */
    private void readText() {
        int length = source.length();
        int end = offset + 1;
        while (end < length) {
            if (source.charAt(end) == '<' && end + 1 < length) {
                char c = source.charAt(end + 1);
                if (isNameStart(c) || c == '/' || c == '!' || c == '?') {
                    break;
                }
            }
            end++;
        }
        tokenType = TEXT;
        tokenText = decodeEntities(source.substring(offset, end));
        offset = end;
    }

    /** Returns the text from start up to the terminator and moves past it. */
    private String readUntil(String terminator, int start) throws ParseException {
        int end = source.indexOf(terminator, start);
        if (end < 0) {
            if (!relaxed) {
                throw new ParseException("unterminated markup at " + position);
            }
            end = source.length();
            offset = end;
        } else {
            offset = end + terminator.length();
        }
        return source.substring(Math.min(start, end), end);
    }

    private void readStartTag() throws ParseException {
        int length = source.length();
        int i = offset + 1;
        String name = readName(source, i);
        i += name.length();
        boolean selfClosed = false;
        while (true) {
            while (i < length && source.charAt(i) <= ' ') {
                i++;
            }
            if (i >= length) {
                if (!relaxed) {
                    throw new ParseException("unterminated tag " + name);
                }
                break;
            }
            char c = source.charAt(i);
            if (c == '>') {
                i++;
                break;
            }
            if (c == '/') {
                selfClosed = i + 1 < length && source.charAt(i + 1) == '>';
                i++;
                continue;
            }
            String attribute = readName(source, i);
            if (attribute.length() == 0) {
                // Not a name: skip the character, as a relaxed parser does.
                i++;
                continue;
            }
            i += attribute.length();
            while (i < length && source.charAt(i) <= ' ') {
                i++;
            }
            String value = attribute;
            if (i < length && source.charAt(i) == '=') {
                i++;
                while (i < length && source.charAt(i) <= ' ') {
                    i++;
                }
                int start = i;
                if (i < length && (source.charAt(i) == '"' || source.charAt(i) == '\'')) {
                    char quote = source.charAt(i);
                    int end = source.indexOf(quote, i + 1);
                    if (end < 0) {
                        end = length;
                    }
                    value = source.substring(i + 1, end);
                    i = Math.min(length, end + 1);
                } else {
                    while (i < length && source.charAt(i) > ' ' && source.charAt(i) != '>') {
                        i++;
                    }
                    value = source.substring(start, i);
                }
                value = decodeEntities(value);
            }
            addAttribute(attribute, value);
        }
        offset = i;
        tokenType = START_TAG;
        tokenName = name;
        String lower = name.toLowerCase();
        if (selfClosed) {
            pendingEnd = name;
        } else if (lower.equals("script") || lower.equals("style") || lower.equals("xmp")
                || lower.equals("textarea")) {
            rawTag = lower;
        }
    }

    private void addAttribute(String name, String value) {
        if (attributeCount == attributeNames.length) {
            String[] names = new String[attributeCount * 2];
            String[] values = new String[attributeCount * 2];
            System.arraycopy(attributeNames, 0, names, 0, attributeCount);
            System.arraycopy(attributeValues, 0, values, 0, attributeCount);
            attributeNames = names;
            attributeValues = values;
        }
        attributeNames[attributeCount] = name;
        attributeValues[attributeCount] = value;
        attributeCount++;
    }

    private static boolean isNameStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static String readName(String text, int start) {
        int end = start;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (!(isNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == ':'
                    || c == '.')) {
                break;
            }
            end++;
        }
        return text.substring(start, end);
    }

    /** Replaces &name;, &#n; and &#xh; references; unknown ones stay as they are. */
    private String decodeEntities(String text) {
        int amp = text.indexOf('&');
        if (amp < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (amp >= 0) {
            out.append(text.substring(i, amp));
            int semi = text.indexOf(';', amp);
            String replacement = null;
            if (semi > amp + 1 && semi - amp <= 10) {
                String name = text.substring(amp + 1, semi);
                if (name.charAt(0) == '#') {
                    try {
                        int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                                ? Integer.parseInt(name.substring(2), 16)
                                : Integer.parseInt(name.substring(1));
                        replacement = code > 0xFFFF
                                ? new String(new char[] {(char) (0xD7C0 + (code >> 10)),
                                    (char) (0xDC00 + (code & 0x3FF))})
                                : String.valueOf((char) code);
                    } catch (NumberFormatException e) {
                        replacement = null;
                    }
                } else {
                    replacement = (String) entities.get(name);
                }
            }
            if (replacement != null) {
                out.append(replacement);
                i = semi + 1;
            } else {
                out.append('&');
                i = amp + 1;
            }
            amp = text.indexOf('&', i);
        }
        out.append(text.substring(i));
        return out.toString();
    }

    // ---- style sheets -------------------------------------------------------------------

    /** A string value bound to a page key is a style sheet loaded for that key. */
    public void bindInput(HtmlPage page, String key, String value) {
        addStyleSheet(page, key, value);
    }

    /** Adds the sheet under key, or replaces the sheet that key had. */
    public void addStyleSheet(HtmlPage page, String key, String text) {
        Vector rules = new Vector();
        parseRules(page, text, rules);
        if (sheets.get(key) == null) {
            sheetKeys.addElement(key);
        }
        sheets.put(key, rules);
    }

    /**
     * Puts the styles of the rules matching element into styles, least specific first, the
     * built-in sheet before the page's sheets at equal specificity.
     */
    public void collectStyles(HtmlElement element, Vector styles) {
        Vector matched = new Vector();
        collectFrom(defaultRules, element, matched);
        for (int i = 0; i < sheetKeys.size(); i++) {
            collectFrom((Vector) sheets.get(sheetKeys.elementAt(i)), element, matched);
        }
        for (int i = 0; i < matched.size(); i++) {
            styles.addElement(((Object[]) matched.elementAt(i))[1]);
        }
    }

    /** Rules are {selector parts, Style, specificity}; matches are kept sorted and stable. */
    private static void collectFrom(Vector rules, HtmlElement element, Vector matched) {
        for (int i = 0; i < rules.size(); i++) {
            Object[] rule = (Object[]) rules.elementAt(i);
            if (matches((String[]) rule[0], element)) {
                int specificity = ((Integer) rule[2]).intValue();
                int at = matched.size();
                while (at > 0 && ((Integer) ((Object[]) matched.elementAt(at - 1))[2]).intValue() > specificity) {
                    at--;
                }
                matched.insertElementAt(rule, at);
            }
        }
    }

    private void parseRules(HtmlPage page, String text, Vector rules) {
        text = stripComments(text);
        int i = 0;
        int length = text.length();
        while (i < length) {
            int open = text.indexOf('{', i);
            if (open < 0) {
                break;
            }
            int close = text.indexOf('}', open);
            if (close < 0) {
                close = length;
            }
            String selectors = text.substring(i, open).trim();
            if (selectors.startsWith("@")) {
                // At-rules: a block of rules such as @media is skipped as a whole.
                int depth = 0;
                int j = open;
                for (; j < length; j++) {
                    char c = text.charAt(j);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        break;
                    }
                }
                i = j + 1;
                continue;
            }
            Style declared = new Style();
            declared.parseDeclarations(page, text.substring(open + 1, close));
            String[] list = TextUtil.split(selectors, ',');
            for (int k = 0; k < list.length; k++) {
                String[] parts = splitSelector(list[k]);
                if (parts.length > 0) {
                    rules.addElement(new Object[] {parts, declared,
                        new Integer(specificity(parts))});
                }
            }
            i = close + 1;
        }
    }

    private static String stripComments(String text) {
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("/*", i);
            if (start < 0) {
                out.append(text.substring(i));
                break;
            }
            out.append(text.substring(i, start));
            int end = text.indexOf("*/", start + 2);
            i = end < 0 ? text.length() : end + 2;
        }
        String result = out.toString();
        // Sheets inside <style> are often wrapped in an HTML comment.
        StringBuffer clean = new StringBuffer(result);
        TextUtil.replaceAll("<!--", " ", clean);
        TextUtil.replaceAll("-->", " ", clean);
        return clean.toString();
    }

    /** Simple selectors from outermost to innermost, pseudo-classes dropped, lower case. */
    private static String[] splitSelector(String selector) {
        Vector parts = new Vector();
        String[] words = TextUtil.split(selector.trim().toLowerCase(), ' ');
        for (int i = 0; i < words.length; i++) {
            String word = words[i].trim();
            int colon = word.indexOf(':');
            if (colon >= 0) {
                word = word.substring(0, colon);
            }
            if (word.length() > 0 && !word.equals(">")) {
                parts.addElement(word);
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** 100 per id, 10 per class, 1 per tag name. */
    private static int specificity(String[] parts) {
        int total = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() > 0 && part.charAt(0) != '.' && part.charAt(0) != '#'
                    && part.charAt(0) != '*') {
                total++;
            }
            for (int j = 0; j < part.length(); j++) {
                if (part.charAt(j) == '#') {
                    total += 100;
                } else if (part.charAt(j) == '.') {
                    total += 10;
                }
            }
        }
        return total;
    }

    /** The last part must match the element and the others its ancestors, in order. */
    private static boolean matches(String[] parts, HtmlElement element) {
        if (!matchesSimple(parts[parts.length - 1], element)) {
            return false;
        }
        HtmlElement ancestor = element.parent;
        for (int i = parts.length - 2; i >= 0; i--) {
            while (ancestor != null && !matchesSimple(parts[i], ancestor)) {
                ancestor = ancestor.parent;
            }
            if (ancestor == null) {
                return false;
            }
            ancestor = ancestor.parent;
        }
        return true;
    }

    /** A compound selector such as "p", ".note", "#top" or "a.ext#go". */
    private static boolean matchesSimple(String simple, HtmlElement element) {
        int i = 0;
        int length = simple.length();
        while (i < length) {
            char kind = simple.charAt(i);
            int start = kind == '.' || kind == '#' ? i + 1 : i;
            int end = start;
            while (end < length && simple.charAt(end) != '.' && simple.charAt(end) != '#') {
                end++;
            }
            String name = simple.substring(start, end);
            if (kind == '.') {
                String classes = element.getAttribute("class");
                if (classes == null || !hasWord(classes.toLowerCase(), name)) {
                    return false;
                }
            } else if (kind == '#') {
                String id = element.getAttribute("id");
                if (id == null || !id.toLowerCase().equals(name)) {
                    return false;
                }
            } else if (!name.equals("*") && !name.equals(element.tagName)) {
                return false;
            }
            i = end;
        }
        return true;
    }

    private static boolean hasWord(String words, String word) {
        String[] list = TextUtil.split(words, ' ');
        for (int i = 0; i < list.length; i++) {
            if (list[i].trim().equals(word)) {
                return true;
            }
        }
        return false;
    }

    // ---- line flow ----------------------------------------------------------------------

    /** Room left on the current line for something height high. */
    public int measureRun(int height) {
        return rightEdge(contentTop, Math.max(height, 1)) - cursor;
    }

    public int getLineCapacity(int height) {
        return measureRun(height);
    }

    /** Shift of a line's content for the text-align of the box, given the room left over. */
    public int getAlignOffset(int space) {
        if (space <= 0 || style == null) {
            return 0;
        }
        int align = style.getInt(Style.TEXT_ALIGN);
        return align == Style.CENTER ? space / 2 : align == Style.RIGHT ? space : 0;
    }

    public int getStartOffset(int space) {
        return getAlignOffset(space);
    }

    /** Where in a line something sits that leaves space below it: at the bottom, as text does. */
    public int getVerticalOffset(int space) {
        if (space <= 0) {
            return 0;
        }
        int align = style != null ? style.getInt(Style.VERTICAL_ALIGN) : 0;
        return align == Style.TOP ? 0 : align == Style.MIDDLE ? space / 2 : space;
    }

    /** The part of extra line height that goes above the text. */
    public int distributeSpace(int extra) {
        return getVerticalOffset(extra);
    }

    /** Adds a text segment width wide to the current line; startX is where it starts. */
    public void setSegment(int segmentWidth, int height, int span, int unused) {
        startX = cursor;
        contentLeft = cursor;
        blockEnd = contentTop;
        cursor += segmentWidth;
        pendingHeight = Math.max(pendingHeight, Math.max(height, span));
        lineSpan = pendingHeight;
    }

    /** Closes the current line, at least span high, and starts the next one. */
    public void endLine(int span) {
        advance(Math.max(span, pendingHeight));
    }

    /**
     * Moves down by dy and starts a new line. A zero move keeps the current line, so a box that
     * was just placed on it stays where it is.
     */
    public void advance(int dy) {
        if (dy == 0) {
            return;
        }
        contentTop += dy;
        pendingHeight = 0;
        lineSpan = 0;
        cursor = leftEdge(contentTop, 1);
        startX = cursor;
    }

    /** A nested block's content height, taken into this flow. */
    public void setMaxWidth(int contentHeight) {
        advance(contentHeight);
    }

    /** A nested table's whole height, taken into this flow. */
    public void setHeight(int height) {
        advance(height);
    }

    /**
     * Places a box. Side 0 puts it on the current line at the cursor. Side LEFT or RIGHT floats
     * it to that edge at the current line, below floats it must clear. contentLeft and blockEnd
     * give where it went.
     */
    public void addBox(int boxWidth, int boxHeight, int side, int clear) {
        if (side != Style.LEFT && side != Style.RIGHT) {
            contentLeft = cursor;
            blockEnd = contentTop;
            startX = cursor;
            cursor += boxWidth;
            pendingHeight = Math.max(pendingHeight, boxHeight);
            lineSpan = pendingHeight;
            return;
        }
        int y = Math.max(contentTop, clearance(clear));
        // Lower the float until it fits beside the floats already there.
        while (rightEdge(y, boxHeight) - leftEdge(y, boxHeight) < boxWidth) {
            int next = nextFloatBottom(y);
            if (next <= y) {
                break;
            }
            y = next;
        }
        int x = side == Style.LEFT ? leftEdge(y, boxHeight) : rightEdge(y, boxHeight) - boxWidth;
        floats.addElement(new int[] {side, x, y, boxWidth, boxHeight});
        contentLeft = x;
        blockEnd = y;
        if (y == contentTop && side == Style.LEFT && cursor < x + boxWidth) {
            cursor = x + boxWidth;
        }
    }

    /** Moves below the floats of the given side (LEFT, RIGHT or BOTH); true when it moved. */
    public boolean tryBreak(int clear) {
        int y = clearance(clear);
        if (y > contentTop) {
            advance(y - contentTop);
            return true;
        }
        return false;
    }

    private int clearance(int clear) {
        int y = 0;
        for (int i = 0; i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            if (clear == Style.BOTH || clear == f[0]) {
                y = Math.max(y, f[2] + f[4]);
            }
        }
        return y;
    }

    private int nextFloatBottom(int y) {
        int next = Integer.MAX_VALUE;
        for (int i = 0; i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            int bottom = f[2] + f[4];
            if (bottom > y && bottom < next) {
                next = bottom;
            }
        }
        return next == Integer.MAX_VALUE ? y : next;
    }

    private int leftEdge(int y, int height) {
        int edge = 0;
        for (int i = 0; floats != null && i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            if (f[0] == Style.LEFT && f[2] < y + height && f[2] + f[4] > y) {
                edge = Math.max(edge, f[1] + f[3]);
            }
        }
        return edge;
    }

    private int rightEdge(int y, int height) {
        int edge = width;
        for (int i = 0; floats != null && i < floats.size(); i++) {
            int[] f = (int[]) floats.elementAt(i);
            if (f[0] == Style.RIGHT && f[2] < y + height && f[2] + f[4] > y) {
                edge = Math.min(edge, f[1]);
            }
        }
        return edge;
    }

    // ---- text helpers ---------------------------------------------------------------------

    /** Appends text after separator, unless text is empty; nothing precedes the first line. */
    public static void appendLine(StringBuffer buffer, String separator, String text) {
        if (!TextUtil.isEmpty(text)) {
            if (buffer.length() > 0) {
                buffer.append(separator);
            }
            buffer.append(text);
        }
    }

    /**
     * Text prepared for Japanese handset fonts: the wave dash and minus sign, which those fonts
     * lack, become their full-width forms.
     */
    public static String toKey(String text) {
        return text.replace('\u301c', '\uff5e').replace('\u2212', '\uff0d');
    }
}
