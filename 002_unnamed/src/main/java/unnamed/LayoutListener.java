package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Markup helpers, one role per constructor. With no arguments: a lenient, pull-style HTML
 * tokenizer (state holds the current token: 1 end of input, 2 start tag, 3 end tag, 4 text,
 * 8 processing instruction, 9 comment, 10 declaration). With a flag: a style sheet store that finds
 * the rules matching an element. With a width and a style: the line and float bookkeeping while a
 * FormBox lays out its content; cursorY is the top of the current line, pending the height of the
 * line being filled, and cursorX/bottomY the position of what was placed last. The static methods
 * adjust text for locales whose fonts lack some characters.
 */
public final class LayoutListener {


	public static final String FEATURE_RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed";

	/** The style sheet every page starts with. */
	private static final String DEFAULT_STYLES =
		"html,body,div,p,h1,h2,h3,h4,h5,h6,ul,ol,dl,dt,dd,form,center,hr,pre,blockquote,address,"
		+ "xmp,menu,dir{display:block}"
		+ "head,script,style,title,meta,link,base,param{display:none}"
		+ "li{display:list-item}table{display:table}tr{display:table-row}"
		+ "td,th{display:table-cell;padding:1px}img{display:inline-block}"
		+ "b,strong,th{font-weight:bold}i,em{font-style:italic}u{text-decoration:underline}"
		+ "h1,h2{font-size:large;font-weight:bold;margin:4px 0}"
		+ "h3,h4,h5,h6{font-weight:bold;margin:2px 0}p{margin:4px 0}"
		+ "ul,ol,dd,blockquote{margin-left:16px}ul{list-style-type:disc}ol{list-style-type:decimal}"
		+ "center,th{text-align:center}pre,xmp{white-space:pre}"
		+ "a{color:#0000cc;text-decoration:underline}hr{border-top:1px solid #888888;margin:2px 0}";

	/** Characters the "ja" fonts draw only in their full-width form, and those forms. */
	private static final String UNICODE_FORMS = "\u301c\u2016\u2212\u00a2\u00a3\u00ac";
	private static final String FONT_FORMS = "\uff5e\u2225\uff0d\uffe0\uffe1\uffe2";

	// tokenizer
	public int state;
	public String text;
	/** Position in the input where the current token starts. */
	public int index;
	public int attributeCount;
	private String[] attributeNames = new String[8];
	private String[] attributeValues = new String[8];
	private String input;
	private int position;
	private boolean relaxed;
	private Hashtable entities = new Hashtable();
	/** Name of a start tag written as "<x/>", whose end tag is reported next. */
	private String pendingEnd;

	// style sheets
	private final Vector sheetKeys = new Vector();
	/** For each key: rules as {String[] selector parts, int[] {specificity}, Style}. */
	private final Hashtable sheets = new Hashtable();

	public LayoutListener() {
		entities.put("lt", "<");
		entities.put("gt", ">");
		entities.put("amp", "&");
		entities.put("quot", "\"");
		entities.put("apos", "'");
	}

	/**
	 * A style sheet store; with defaults, it holds the built-in sheet for plain HTML.
	 */
	public LayoutListener(boolean defaults) {
		this();
		if (defaults)
			apply(null, "", DEFAULT_STYLES);
	}

	/**
	 * Entity names and their text, as name/value pairs for setProperty.
	 */
	public static String[] defaultFeatures() {
		return new String[] {
			"nbsp", "\u00a0", "copy", "\u00a9", "reg", "\u00ae", "middot", "\u00b7",
			"raquo", "\u00bb", "laquo", "\u00ab", "deg", "\u00b0", "ndash", "\u2013",
			"mdash", "\u2014", "hellip", "\u2026", "bull", "\u2022", "trade", "\u2122",
			"euro", "\u20ac", "pound", "\u00a3", "yen", "\u00a5", "times", "\u00d7"
		};
	}

	public final void setFeature(String name, boolean value) throws PositionedException {
		if (!FEATURE_RELAXED.equals(name))
			throw new PositionedException("unsupported feature " + name, this, null);
		relaxed = value;
	}

	/**
	 * Defines the text that the entity reference "&name;" stands for.
	 */
	public final void setProperty(String name, String value) {
		entities.put(name, value);
	}

	/**
	 * Reads the whole input in the given encoding; tokens are then taken with advance.
	 */
	public final void setInput(InputStream stream, String encoding) throws PositionedException {
		StringBuffer buffer = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(stream, encoding);
			char[] chunk = new char[1024];
			int count;
			while ((count = reader.read(chunk, 0, chunk.length)) != -1)
				buffer.append(chunk, 0, count);
		} catch (UnsupportedEncodingException e) {
			throw new PositionedException("unsupported encoding " + encoding, this, null);
		} catch (IOException e) {
			throw new PositionedException(e.toString(), this, null);
		}
		input = buffer.toString();
		position = 0;
		state = 0;
		text = null;
		attributeCount = 0;
		pendingEnd = null;
	}

	public final String getText() {
		return text;
	}

	public final String getAttributeName(int i) {
		return attributeNames[i];
	}

	public final String getAttributeValue(int i) {
		return attributeValues[i];
	}

	/**
	 * Moves to the next token.
	 */
	public final void advance() throws IOException {
		attributeCount = 0;
		if (pendingEnd != null) {
			state = 3;
			text = pendingEnd;
			pendingEnd = null;
			return;
		}
		// Script and style content is raw text up to its end tag.
		if (state == 2 && ("script".equalsIgnoreCase(text) || "style".equalsIgnoreCase(text))) {
			String close = "</" + text.toLowerCase();
			int end = input.toLowerCase().indexOf(close, position);
			if (end == -1)
				end = input.length();
			if (end > position) {
				index = position;
				state = 4;
				text = input.substring(position, end);
				position = end;
				return;
			}
		}
		index = position;
		int length = input.length();
		if (position >= length) {
			state = 1;
			text = null;
			return;
		}
		if (input.startsWith("<!--", position)) {
			int end = input.indexOf("-->", position + 4);
			if (end == -1)
				end = length;
			state = 9;
			text = input.substring(position + 4, end);
			position = Math.min(length, end + 3);
		} else if (input.startsWith("<!", position) || input.startsWith("<?", position)) {
			int end = input.indexOf('>', position);
			if (end == -1)
				end = length;
			state = input.charAt(position + 1) == '?' ? 8 : 10;
			text = input.substring(position + 2, end);
			position = Math.min(length, end + 1);
		} else if (input.startsWith("</", position)) {
			int end = input.indexOf('>', position);
			if (end == -1)
				end = length;
			state = 3;
			text = input.substring(position + 2, end).trim();
			int space = text.indexOf(' ');
			if (space != -1)
				text = text.substring(0, space);
			position = Math.min(length, end + 1);
		} else if (isTagStart(position)) {
			readStartTag();
		} else {
			int end = position + 1;
			while (end < length && !(input.charAt(end) == '<' && isMarkupStart(end)))
				end++;
			state = 4;
			text = decode(input.substring(position, end));
			position = end;
		}
	}

	private boolean isTagStart(int at) {
		if (input.charAt(at) != '<' || at + 1 >= input.length())
			return false;
		char c = input.charAt(at + 1);
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private boolean isMarkupStart(int at) {
		if (at + 1 >= input.length())
			return false;
		char next = input.charAt(at + 1);
		return next == '/' || next == '!' || next == '?' || isTagStart(at);
	}

	private void readStartTag() throws IOException {
		int length = input.length();
		int at = position + 1;
		int start = at;
		while (at < length && !isSpace(input.charAt(at)) && input.charAt(at) != '>' && input.charAt(at) != '/')
			at++;
		state = 2;
		text = input.substring(start, at);
		while (true) {
			while (at < length && isSpace(input.charAt(at)))
				at++;
			if (at >= length) {
				break;
			}
			char c = input.charAt(at);
			if (c == '>') {
				at++;
				break;
			}
			if (c == '/') {
				if (at + 1 < length && input.charAt(at + 1) == '>') {
					pendingEnd = text;
					at += 2;
					break;
				}
				at++;
				continue;
			}
			int nameStart = at;
			while (at < length && !isSpace(input.charAt(at)) && input.charAt(at) != '='
					&& input.charAt(at) != '>' && !(input.charAt(at) == '/' && at + 1 < length && input.charAt(at + 1) == '>'))
				at++;
			String name = input.substring(nameStart, at);
			while (at < length && isSpace(input.charAt(at)))
				at++;
			// An attribute without a value takes its own name as value, as in <option selected>.
			String value = name;
			if (at < length && input.charAt(at) == '=') {
				at++;
				while (at < length && isSpace(input.charAt(at)))
					at++;
				if (at < length && (input.charAt(at) == '"' || input.charAt(at) == '\'')) {
					char quote = input.charAt(at);
					int end = input.indexOf(quote, at + 1);
					if (end == -1)
						end = length;
					value = input.substring(at + 1, end);
					at = Math.min(length, end + 1);
				} else {
					int valueStart = at;
					while (at < length && !isSpace(input.charAt(at)) && input.charAt(at) != '>')
						at++;
					value = input.substring(valueStart, at);
				}
				value = decode(value);
			}
			addAttribute(name, value);
		}
		position = at;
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

	private static boolean isSpace(char c) {
		return c <= ' ';
	}

	/**
	 * Replaces entity references. An unknown one stays as written in relaxed mode and is an
	 * error otherwise.
	 */
	private String decode(String raw) throws IOException {
		int amp = raw.indexOf('&');
		if (amp == -1)
			return raw;
		StringBuffer buffer = new StringBuffer(raw.length());
		int start = 0;
		while (amp != -1) {
			buffer.append(raw.substring(start, amp));
			int semi = raw.indexOf(';', amp);
			String replacement = null;
			if (semi != -1 && semi - amp < 12) {
				String name = raw.substring(amp + 1, semi);
				if (name.startsWith("#")) {
					try {
						int code = name.startsWith("#x") || name.startsWith("#X")
								? Integer.parseInt(name.substring(2), 16)
								: Integer.parseInt(name.substring(1));
						replacement = code >= 0x10000
								? new String(new char[] { (char) (0xd7c0 + (code >> 10)), (char) (0xdc00 | (code & 0x3ff)) })
								: String.valueOf((char) code);
					} catch (NumberFormatException e) {
						replacement = null;
					}
				} else {
					replacement = (String) entities.get(name);
				}
			}
			if (replacement == null) {
				if (!relaxed)
					throw new IOException("unknown entity at " + (index + amp));
				buffer.append('&');
				start = amp + 1;
			} else {
				buffer.append(replacement);
				start = semi + 1;
			}
			amp = raw.indexOf('&', start);
		}
		buffer.append(raw.substring(start));
		return buffer.toString();
	}

	/**
	 * Stores the style sheet text under key, replacing an earlier sheet with that key. Sheets
	 * apply in the order they were first stored. page resolves image urls and media queries.
	 */
	public final void apply(HtmlPage page, String key, String css) {
		Vector rules = new Vector();
		parseSheet(page, stripComments(css), rules);
		if (sheets.put(key, rules) == null)
			sheetKeys.addElement(key);
	}

	private static String stripComments(String css) {
		StringBuffer buffer = new StringBuffer(css.length());
		int start = 0;
		int open;
		while ((open = css.indexOf("/*", start)) != -1) {
			buffer.append(css.substring(start, open));
			int close = css.indexOf("*/", open + 2);
			start = close == -1 ? css.length() : close + 2;
		}
		buffer.append(css.substring(start));
		String text = buffer.toString();
		// Markup comment markers around a sheet are ignored.
		int marker;
		while ((marker = text.indexOf("<!--")) != -1)
			text = text.substring(0, marker) + text.substring(marker + 4);
		while ((marker = text.indexOf("-->")) != -1)
			text = text.substring(0, marker) + text.substring(marker + 3);
		return text;
	}

	private void parseSheet(HtmlPage page, String css, Vector rules) {
		int at = 0;
		int length = css.length();
		while (at < length) {
			int open = css.indexOf('{', at);
			int semi = css.indexOf(';', at);
			if (open == -1)
				break;
			String selector = css.substring(at, open).trim();
			if (selector.startsWith("@") && semi != -1 && semi < open) {
				// A statement rule such as @import or @charset.
				at = semi + 1;
				continue;
			}
			int close = matchingBrace(css, open);
			String body = css.substring(open + 1, close);
			at = Math.min(length, close + 1);
			if (selector.startsWith("@media")) {
				if (page == null || page.matchesMediaType(selector.substring(6)))
					parseSheet(page, body, rules);
			} else if (!selector.startsWith("@")) {
				Style declarations = new Style();
				declarations.parseStyle(page, body);
				int comma;
				int start = 0;
				do {
					comma = selector.indexOf(',', start);
					String one = (comma == -1 ? selector.substring(start) : selector.substring(start, comma)).trim();
					if (one.length() > 0)
						addRule(rules, one, declarations);
					start = comma + 1;
				} while (comma != -1);
			}
		}
	}

	private static int matchingBrace(String css, int open) {
		int depth = 0;
		for (int i = open; i < css.length(); i++) {
			char c = css.charAt(i);
			if (c == '{')
				depth++;
			else if (c == '}' && --depth == 0)
				return i;
		}
		return css.length();
	}

	/**
	 * Splits a selector into its compound parts (combinators count as descendant) and weighs it:
	 * 100 per id, 10 per class or pseudo-class, 1 per tag.
	 */
	private static void addRule(Vector rules, String selector, Style declarations) {
		Vector parts = new Vector();
		int specificity = 0;
		int start = -1;
		for (int i = 0; i <= selector.length(); i++) {
			char c = i < selector.length() ? selector.charAt(i) : ' ';
			if (c <= ' ' || c == '>' || c == '+' || c == '~') {
				if (start != -1) {
					String part = selector.substring(start, i).toLowerCase();
					parts.addElement(part);
					for (int k = 0; k < part.length(); k++) {
						char p = part.charAt(k);
						if (p == '#')
							specificity += 100;
						else if (p == '.' || p == ':')
							specificity += 10;
					}
					char first = part.charAt(0);
					if (first != '#' && first != '.' && first != ':' && first != '*')
						specificity += 1;
					start = -1;
				}
			} else if (start == -1) {
				start = i;
			}
		}
		if (parts.size() == 0)
			return;
		String[] compound = new String[parts.size()];
		parts.copyInto(compound);
		rules.addElement(new Object[] { compound, new int[] { specificity }, declarations });
	}

	/**
	 * Puts the declarations of every rule matching element into list, lowest specificity first
	 * and in sheet order among equals, so merging them in list order lets the stronger rule win.
	 */
	public final void collectStyles(Element element, Vector list) {
		Vector matched = new Vector();
		for (int s = 0; s < sheetKeys.size(); s++) {
			Vector rules = (Vector) sheets.get(sheetKeys.elementAt(s));
			for (int r = 0; r < rules.size(); r++) {
				Object[] rule = (Object[]) rules.elementAt(r);
				if (matches(element, (String[]) rule[0]))
					matched.addElement(rule);
			}
		}
		// Stable insertion by specificity.
		Vector sorted = new Vector();
		for (int i = 0; i < matched.size(); i++) {
			Object[] rule = (Object[]) matched.elementAt(i);
			int weight = ((int[]) rule[1])[0];
			int at = sorted.size();
			while (at > 0 && ((int[]) ((Object[]) sorted.elementAt(at - 1))[1])[0] > weight)
				at--;
			sorted.insertElementAt(rule, at);
		}
		for (int i = 0; i < sorted.size(); i++)
			list.addElement(((Object[]) sorted.elementAt(i))[2]);
	}

	private static boolean matches(Element element, String[] parts) {
		if (!matchesCompound(element, parts[parts.length - 1]))
			return false;
		Element ancestor = element.parent;
		for (int i = parts.length - 2; i >= 0; i--) {
			while (ancestor != null && !matchesCompound(ancestor, parts[i]))
				ancestor = ancestor.parent;
			if (ancestor == null)
				return false;
			ancestor = ancestor.parent;
		}
		return true;
	}

	/**
	 * Matches one compound selector such as "a", "div.note", "#top" or "a:link".
	 */
	private static boolean matchesCompound(Element element, String part) {
		int at = 0;
		int length = part.length();
		while (at < length) {
			char kind = part.charAt(at);
			int end = at + 1;
			while (end < length && part.charAt(end) != '.' && part.charAt(end) != '#' && part.charAt(end) != ':')
				end++;
			if (kind == '.' || kind == '#' || kind == ':') {
				String name = part.substring(at + 1, end);
				if (kind == '#') {
					if (!name.equalsIgnoreCase(element.getAttribute("id")))
						return false;
				} else if (kind == '.') {
					String classes = element.getAttribute("class");
					if (classes == null || (" " + classes.toLowerCase() + " ").indexOf(" " + name + " ") == -1)
						return false;
				} else if (name.equals("link")) {
					if (element.getAttribute("href") == null)
						return false;
				} else if (!name.equals("visited") && !name.equals("first-child")) {
					// Dynamic states such as hover never apply.
					return false;
				}
			} else {
				String tag = part.substring(at, end);
				if (!tag.equals("*") && !tag.equals(element.tagName))
					return false;
			}
			at = end;
		}
		return true;
	}

	/**
	 * Replaces the characters that "ja" fonts lack with the full-width forms they have.
	 */
	public static String of(String text) {
		return mapChars(text, UNICODE_FORMS, FONT_FORMS);
	}

	/**
	 * The reverse of of: full-width forms back to the standard characters.
	 */
	public static String convertForJapanese(String text) {
		return mapChars(text, FONT_FORMS, UNICODE_FORMS);
	}

	private static String mapChars(String text, String from, String to) {
		StringBuffer buffer = null;
		for (int i = 0; i < text.length(); i++) {
			int found = from.indexOf(text.charAt(i));
			if (found != -1) {
				if (buffer == null)
					buffer = new StringBuffer(text);
				buffer.setCharAt(i, to.charAt(found));
			}
		}
		return buffer == null ? text : buffer.toString();
	}

	/**
	 * Appends separator and value when value has text.
	 */
	public static void appendField(StringBuffer buffer, String separator, String value) {
		if (value != null && value.length() > 0)
			buffer.append(separator).append(value);
	}

	/** Where the tokenizer is in its input, for error messages. */
	public final String getPosition() {
		return String.valueOf(position);
	}

	// ---- line layout


	private int width;
	private Style style;
	private LayoutListener root;
	/** Position of this content area in the outermost layout's coordinates. */
	private int absX;
	private int absY;
	/** Floats as {x, y, width, height, side} in the outermost layout's coordinates. */
	private Vector floats;

	/** Top of the current line. */
	public int cursorY;
	/** Height of the current line so far. */
	public int pending;
	/** x of the box or text placed last. */
	public int cursorX;
	/** y of the box placed last. */
	public int bottomY;
	/** x where the next inline item goes, counted from the line's left edge, on line lineY. */
	private int lineX;
	private int lineY;

	/**
	 * parent is the layout of the enclosing box, or null; left and top are the insets of this
	 * content area inside the box, which starts at the parent's current line.
	 */
	public LayoutListener(int width, Style style, LayoutListener parent, int left, int top) {
		this.width = width;
		this.style = style;
		if (parent == null) {
			root = this;
			absX = left;
			absY = top;
			floats = new Vector();
		} else {
			root = parent.root;
			absX = parent.absX + left;
			absY = parent.absY + parent.cursorY + top;
			floats = root.floats;
		}
	}

	/**
	 * Left edge of the free space at local y for a line of height h.
	 */
	private int leftEdge(int y, int h) {
		int edge = absX;
		int top = absY + y;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			if (f[4] == 37 && f[1] < top + Math.max(h, 1) && top < f[1] + f[3])
				edge = Math.max(edge, f[0] + f[2]);
		}
		return edge - absX;
	}

	private int rightEdge(int y, int h) {
		int edge = absX + width;
		int top = absY + y;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			if (f[4] == 48 && f[1] < top + Math.max(h, 1) && top < f[1] + f[3])
				edge = Math.min(edge, f[0]);
		}
		return edge - absX;
	}

	private int currentCursor() {
		return lineY == cursorY ? lineX : 0;
	}

	/**
	 * Lowest float bottom below y, in local coordinates, for floats on side (0 for any).
	 */
	private int nextFloatBottom(int y, int side) {
		int next = Integer.MAX_VALUE;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			int bottom = f[1] + f[3] - absY;
			if ((side == 0 || f[4] == side) && bottom > y && bottom < next)
				next = bottom;
		}
		return next;
	}

	/**
	 * Width still free on the current line for an item of height h.
	 */
	public final int sizeAt(int h) {
		int height = Math.max(h, pending);
		return rightEdge(cursorY, height) - leftEdge(cursorY, height) - currentCursor();
	}

	/**
	 * Horizontal shift of a line with free space left over, from text-align.
	 */
	public final int offsetFor(int free) {
		if (free <= 0)
			return 0;
		switch (style.getInt(11)) {
		case 48:
			return free;
		case 1103:
			return free / 2;
		default:
			return 0;
		}
	}

	/**
	 * Vertical shift of an item inside a taller line: top keeps it at the top, middle centres it,
	 * anything else sits it on the bottom of the line.
	 */
	public final int remainderFor(int free) {
		if (free <= 0)
			return 0;
		switch (style.getInt(51)) {
		case 50:
		case 1113:
			return 0;
		case 1110:
			return free / 2;
		default:
			return free;
		}
	}

	/**
	 * Places a box of w by h. side 37 or 48 floats it to that edge, after clearing by clear;
	 * anything else places it inline on the current line, or lower when only floats are in the
	 * way. cursorX and bottomY then give the box's position.
	 */
	public final void place(int w, int h, int side, int clear) {
		if (side == 37 || side == 48) {
			int y = cursorY;
			if (clear != 0) {
				int cleared = clearBottom(clear);
				if (cleared > y)
					y = cleared;
			}
			while (rightEdge(y, h) - leftEdge(y, h) < w) {
				int next = nextFloatBottom(y, 0);
				if (next == Integer.MAX_VALUE)
					break;
				y = next;
			}
			int x = side == 37 ? leftEdge(y, h) : rightEdge(y, h) - w;
			floats.addElement(new int[] { absX + x, absY + y, w, h, side });
			cursorX = x;
			bottomY = y;
		} else {
			placeInline(w, h, h);
		}
	}

	/**
	 * Places a run of text of width w and height h on the current line, which becomes at least
	 * lineHeight high. lineStart then gives the run's x.
	 */
	public final void placeText(int w, int h, int lineHeight, int clear) {
		if (clear != 0)
			breakIf(clear);
		placeInline(w, h, Math.max(h, lineHeight));
	}

	private void placeInline(int w, int h, int lineHeight) {
		int y = cursorY;
		int cursor = currentCursor();
		// An item starting a line moves below the floats that leave too little room for it.
		if (cursor == 0) {
			while (rightEdge(y, h) - leftEdge(y, h) < w) {
				int next = nextFloatBottom(y, 0);
				if (next == Integer.MAX_VALUE)
					break;
				y = next;
			}
			cursorY = y;
		}
		cursorX = leftEdge(y, Math.max(h, pending)) + cursor;
		bottomY = y;
		lineY = y;
		lineX = cursor + w;
		pending = Math.max(pending, lineHeight);
	}

	/**
	 * Moves the content down by dy and starts a new, empty line there.
	 */
	public final void advance(int dy) {
		cursorY += dy;
		pending = 0;
	}

	/**
	 * Takes the height a nested block's content grew by; the current line stays open.
	 */
	public final void extendWidth(int dy) {
		cursorY += dy;
		if (lineY == cursorY - dy)
			lineY = cursorY;
	}

	private int clearBottom(int clear) {
		int side = clear == 37 || clear == 48 ? clear : clear == 1102 ? 0 : -1;
		if (side == -1)
			return cursorY;
		int bottom = cursorY;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			if (side == 0 || f[4] == side)
				bottom = Math.max(bottom, f[1] + f[3] - absY);
		}
		return bottom;
	}

	/**
	 * Moves below the floats on the side given by a clear keyword (37 left, 48 right, 1102 both).
	 * Returns whether the content moved.
	 */
	public final boolean breakIf(int clear) {
		int bottom = clearBottom(clear);
		if (bottom > cursorY) {
			cursorY = bottom;
			pending = 0;
			return true;
		}
		return false;
	}
}
