package unnamed;

/**
 * Computed CSS style of one HTML element: a value and a value type per property id.
 * Lengths are kept in thousandths (type 9 pixels, 10 ems, 1 percent); type 16 is a keyword, whose
 * value is a keyword id, and type 17 a colour with its alpha byte set.
 */
public final class NodeStyle {

	public static final byte TYPE_PERCENT = 1;
	public static final byte TYPE_PIXELS = 9;
	public static final byte TYPE_EMS = 10;
	public static final byte TYPE_KEYWORD = 16;
	public static final byte TYPE_COLOR = 17;

	/** Number of property ids; ids are the indices of PROPERTY_NAMES. */
	public static final int PROPERTY_COUNT = 53;

	/** CSS names of the property ids; null marks an id without a name. */
	public static final String[] PROPERTY_NAMES = {
		"background-color", "background-image", "font-size", "font-style", "color",
		"display", "font-weight", "text-decoration", null, null,
		"list-style-type", "text-align", "visibility", null, null,
		null, "white-space", "background-position-x", "background-position-y", "background-repeat",
		"border-top-color", "border-right-color", "border-bottom-color", "border-left-color",
		"border-top-width", "border-right-width", "border-bottom-width", "border-left-width",
		"border-top-style", "border-right-style", "border-bottom-style", "border-left-style",
		"bottom", "clear", null, "float", "height", "left",
		"margin-top", "margin-right", "margin-bottom", "margin-left", "overflow",
		"padding-top", "padding-right", "padding-bottom", "padding-left", "position",
		"right", null, "top", "vertical-align", "width"
	};

	/** Keyword names and their ids; side keywords reuse the ids of the properties of that name. */
	public static final String[] KEYWORD_NAMES = {
		"none", "auto", "hidden", "visible", "scroll", "absolute", "both", "center", "fixed",
		"middle", "normal", "pre", "nowrap", "relative", "static", "repeat", "repeat-x",
		"repeat-y", "no-repeat", "inline", "block", "inline-block", "run-in", "list-item",
		"table", "inline-table", "table-row", "table-row-group", "table-header-group",
		"table-footer-group", "table-column-group", "table-column", "table-cell", "table-caption",
		"disc", "circle", "square", "decimal", "solid", "dotted", "dashed", "double",
		"left", "right", "top", "bottom", "bold", "bolder", "italic", "oblique", "underline",
		"small", "x-small", "xx-small", "smaller", "medium", "large", "x-large", "xx-large",
		"larger", "baseline", "text-top", "text-bottom", "justify", "inherit"
	};
	public static final int[] KEYWORD_IDS = {
		0, 1001, 1003, 1002, 1004, 1100, 1102, 1103, 1105,
		1110, 1111, 1114, 1115, 1117, 1116, 1118, 1119,
		1120, 1121, 1201, 1202, 1203, 1204, 1205,
		1206, 1207, 1208, 1209, 1210,
		1211, 1212, 1213, 1214, 1215,
		1301, 1302, 1303, 1304, 1403, 1404, 1405, 1406,
		37, 48, 50, 32, 1501, 1502, 1503, 1504, 1505,
		1601, 1602, 1603, 1604, 1605, 1606, 1607, 1608,
		1609, 1112, 1113, 1106, 1104, 1000
	};

	/** Properties an element takes from its parent when it sets none of its own. */
	private static final int[] INHERITED = { 2, 3, 4, 6, 7, 10, 11, 12, 16 };

	private final int[] values = new int[PROPERTY_COUNT];
	private final byte[] types = new byte[PROPERTY_COUNT];
	/** Slot 0 receives the background image once it is delivered. */
	public GameImage[] backgroundImages;
	private CanvasFont font;
	private int[] charWidths;

	public final int getProperty(int id) {
		return values[id];
	}

	public final void setProperty(int id, int value, byte type) {
		values[id] = value;
		types[id] = type;
		font = null;
		charWidths = null;
	}

	/**
	 * code is one property id, or 0x10000 plus the first of four side ids (top, right, bottom,
	 * left). Bit n of skipSides leaves side n unchanged.
	 */
	public final void setBorderProperty(int code, int value, byte type, int skipSides) {
		if ((code & 0x10000) == 0) {
			setProperty(code, value, type);
		} else {
			int first = code & 0xffff;
			for (int side = 0; side < 4; side++) {
				if ((skipSides & (1 << side)) == 0)
					setProperty(first + side, value, type);
			}
		}
	}

	/**
	 * Parses a colour ("#rgb", "#rrggbb", "rgb(r,g,b)" or a name) and stores it like
	 * setBorderProperty. A colour that does not parse leaves the property unchanged.
	 */
	public final void setColorProperty(int code, String color, int skipSides) {
		int rgb = parseColor(color);
		if (rgb != -1)
			setBorderProperty(code, 0xff000000 | rgb, TYPE_COLOR, skipSides);
		else if ("transparent".equals(color.trim().toLowerCase()))
			setBorderProperty(code, 0, TYPE_COLOR, skipSides);
	}

	/**
	 * Copies every property set in other over this one.
	 */
	public final void merge(NodeStyle other) {
		for (int id = 0; id < PROPERTY_COUNT; id++) {
			if (other.types[id] != 0)
				setProperty(id, other.values[id], other.types[id]);
		}
		if (other.backgroundImages != null)
			backgroundImages = other.backgroundImages;
	}

	/**
	 * Takes the inherited properties this style leaves unset (or sets to "inherit") from parent.
	 */
	public final void inheritFrom(NodeStyle parent) {
		if (parent == null)
			return;
		for (int i = 0; i < INHERITED.length; i++) {
			int id = INHERITED[i];
			if (types[id] == 0 && parent.types[id] != 0)
				setProperty(id, parent.values[id], parent.types[id]);
		}
		for (int id = 0; id < PROPERTY_COUNT; id++) {
			if (types[id] == TYPE_KEYWORD && values[id] == 1000)
				setProperty(id, parent.values[id], parent.types[id]);
		}
	}

	/**
	 * Parses a declaration block such as "color: red; margin: 0 4px". Image urls are resolved
	 * against the page and requested from it.
	 */
	public final void parseStyle(HtmlPane page, String declarations) {
		int start = 0;
		int length = declarations.length();
		while (start < length) {
			int end = declarations.indexOf(';', start);
			if (end == -1)
				end = length;
			String declaration = declarations.substring(start, end);
			int colon = declaration.indexOf(':');
			if (colon > 0) {
				String name = declaration.substring(0, colon).trim().toLowerCase();
				String value = declaration.substring(colon + 1).trim();
				int important = value.toLowerCase().indexOf("!important");
				if (important != -1)
					value = value.substring(0, important).trim();
				if (value.length() > 0)
					setDeclaration(page, name, value);
			}
			start = end + 1;
		}
	}

	private void setDeclaration(HtmlPane page, String name, String value) {
		String[] parts = splitValues(value);
		if (name.equals("margin") || name.equals("padding") || name.equals("border-width")
				|| name.equals("border-color") || name.equals("border-style")) {
			int first = name.equals("margin") ? 38 : name.equals("padding") ? 43
					: name.equals("border-width") ? 24 : name.equals("border-color") ? 20 : 28;
			// One to four values: top, right, bottom, left as in CSS.
			for (int side = 0; side < 4; side++) {
				int index;
				if (parts.length == 1)
					index = 0;
				else if (parts.length == 2)
					index = side % 2;
				else if (parts.length == 3)
					index = side == 3 ? 1 : side;
				else
					index = Math.min(side, parts.length - 1);
				setValue(page, first + side, parts[index]);
			}
		} else if (name.equals("border") || name.equals("border-top") || name.equals("border-right")
				|| name.equals("border-bottom") || name.equals("border-left")) {
			int side = name.equals("border") ? -1 : name.equals("border-top") ? 0
					: name.equals("border-right") ? 1 : name.equals("border-bottom") ? 2 : 3;
			int skip = side == -1 ? 0 : 15 & ~(1 << side);
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				if (parseColor(part) != -1)
					setColorProperty(0x10000 | 20, part, skip);
				else if (keywordId(part) >= 1400 || "none".equals(part))
					setBorderProperty(0x10000 | 28, keywordId(part), TYPE_KEYWORD, skip);
				else {
					NodeStyle length = new NodeStyle();
					length.setValue(page, 24, part);
					setBorderProperty(0x10000 | 24, length.values[24], length.types[24], skip);
				}
			}
		} else if (name.equals("background")) {
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				if (part.startsWith("url("))
					setValue(page, 1, part);
				else if (parseColor(part) != -1 || "transparent".equals(part))
					setValue(page, 0, part);
				else if (part.startsWith("repeat") || part.equals("no-repeat"))
					setValue(page, 19, part);
			}
		} else if (name.equals("background-position")) {
			setValue(page, 17, parts[0]);
			setValue(page, 18, parts.length > 1 ? parts[1] : "center");
		} else if (name.equals("list-style")) {
			for (int i = 0; i < parts.length; i++)
				setValue(page, 10, parts[i]);
		} else if (name.equals("font")) {
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				int keyword = keywordId(part);
				if (keyword == 1501 || keyword == 1502)
					setValue(page, 6, part);
				else if (keyword == 1503 || keyword == 1504)
					setValue(page, 3, part);
				else if (keyword >= 1601 || Character.isDigit(part.charAt(0)))
					setValue(page, 2, part.indexOf('/') != -1 ? part.substring(0, part.indexOf('/')) : part);
			}
		} else {
			int id = propertyId(name);
			if (id != -1)
				setValue(page, id, value);
		}
	}

	/**
	 * Stores one value of a property: a url, a colour, a keyword or a length.
	 */
	private void setValue(HtmlPane page, int id, String value) {
		String lower = value.toLowerCase();
		if (id == 1) {
			if (lower.startsWith("url(")) {
				String url = value.substring(4, value.lastIndexOf(')') > 4 ? value.lastIndexOf(')') : value.length()).trim();
				if (url.length() > 1 && (url.charAt(0) == '"' || url.charAt(0) == '\''))
					url = url.substring(1, url.length() - 1);
				backgroundImages = new GameImage[1];
				setProperty(1, 1, TYPE_KEYWORD);
				if (page != null) {
					Object image = page.requestData(url, 2, backgroundImages);
					if (image instanceof GameImage)
						backgroundImages[0] = (GameImage) image;
				}
			} else if ("none".equals(lower)) {
				backgroundImages = null;
				setProperty(1, 0, TYPE_KEYWORD);
			}
			return;
		}
		if (id == 0 || id == 4 || (id >= 20 && id <= 23)) {
			setColorProperty(id, value, 0);
			return;
		}
		int keyword = keywordId(lower);
		if (keyword != -1) {
			setProperty(id, keyword, TYPE_KEYWORD);
			return;
		}
		if (id == 6) {
			// Numeric weights of 600 and more count as bold.
			try {
				setProperty(6, Integer.parseInt(lower) >= 600 ? 1501 : 1111, TYPE_KEYWORD);
			} catch (NumberFormatException e) {
			}
			return;
		}
		int unit = 0;
		while (unit < lower.length()
				&& (Character.isDigit(lower.charAt(unit)) || lower.charAt(unit) == '.' || lower.charAt(unit) == '-' || lower.charAt(unit) == '+'))
			unit++;
		if (unit == 0)
			return;
		int thousandths = parseThousandths(lower.substring(0, unit));
		String suffix = lower.substring(unit).trim();
		if (suffix.equals("%"))
			setProperty(id, thousandths, TYPE_PERCENT);
		else if (suffix.equals("em") || suffix.equals("ex"))
			setProperty(id, suffix.equals("ex") ? thousandths / 2 : thousandths, TYPE_EMS);
		else if (suffix.equals("pt"))
			setProperty(id, thousandths * 4 / 3, TYPE_PIXELS);
		else
			setProperty(id, thousandths, TYPE_PIXELS);
	}

	/**
	 * "1.5" becomes 1500 and "-2" becomes -2000; a malformed number gives 0.
	 */
	private static int parseThousandths(String number) {
		boolean negative = number.startsWith("-");
		if (negative || number.startsWith("+"))
			number = number.substring(1);
		int dot = number.indexOf('.');
		String whole = dot == -1 ? number : number.substring(0, dot);
		String fraction = dot == -1 ? "" : number.substring(dot + 1);
		fraction = (fraction + "000").substring(0, 3);
		int value = 0;
		try {
			value = (whole.length() == 0 ? 0 : Integer.parseInt(whole)) * 1000 + Integer.parseInt(fraction);
		} catch (NumberFormatException e) {
			value = 0;
		}
		return negative ? -value : value;
	}

	/**
	 * Splits a value at spaces outside parentheses, so "rgb(1, 2, 3) solid" gives two parts.
	 */
	private static String[] splitValues(String value) {
		java.util.Vector parts = new java.util.Vector();
		int depth = 0;
		int start = -1;
		for (int i = 0; i <= value.length(); i++) {
			char c = i < value.length() ? value.charAt(i) : ' ';
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			if (c <= ' ' && depth <= 0) {
				if (start != -1) {
					parts.addElement(value.substring(start, i));
					start = -1;
				}
			} else if (start == -1) {
				start = i;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int propertyId(String name) {
		for (int id = 0; id < PROPERTY_NAMES.length; id++) {
			if (name.equals(PROPERTY_NAMES[id]))
				return id;
		}
		return -1;
	}

	public static int keywordId(String name) {
		for (int i = 0; i < KEYWORD_NAMES.length; i++) {
			if (name.equals(KEYWORD_NAMES[i]))
				return KEYWORD_IDS[i];
		}
		return -1;
	}

	/**
	 * Returns the colour as 0xrrggbb, or -1 when the text is not a colour.
	 */
	public static int parseColor(String color) {
		String text = color.trim().toLowerCase();
		try {
			if (text.startsWith("#")) {
				text = text.substring(1);
				if (text.length() == 3) {
					int rgb = Integer.parseInt(text, 16);
					return ((rgb & 0xf00) * 0x1100) | ((rgb & 0xf0) * 0x110) | ((rgb & 0xf) * 0x11);
				}
				if (text.length() == 6)
					return Integer.parseInt(text, 16);
				return -1;
			}
			if (text.startsWith("rgb(") && text.endsWith(")")) {
				String[] parts = splitComma(text.substring(4, text.length() - 1));
				if (parts.length != 3)
					return -1;
				int rgb = 0;
				for (int i = 0; i < 3; i++) {
					String part = parts[i].trim();
					int channel = part.endsWith("%")
							? Integer.parseInt(part.substring(0, part.length() - 1)) * 255 / 100
							: Integer.parseInt(part);
					rgb = rgb << 8 | Math.max(0, Math.min(255, channel));
				}
				return rgb;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
		for (int i = 0; i < COLOR_NAMES.length; i++) {
			if (COLOR_NAMES[i].equals(text))
				return COLOR_VALUES[i];
		}
		return -1;
	}

	private static String[] splitComma(String text) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		int comma;
		while ((comma = text.indexOf(',', start)) != -1) {
			parts.addElement(text.substring(start, comma));
			start = comma + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static final String[] COLOR_NAMES = {
		"black", "silver", "gray", "grey", "white", "maroon", "red", "purple", "fuchsia", "green",
		"lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange"
	};
	private static final int[] COLOR_VALUES = {
		0x000000, 0xc0c0c0, 0x808080, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
		0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff, 0xffa500
	};

	/**
	 * The keyword of a property, or its default: display is inline, background-repeat repeats,
	 * everything else is 0.
	 */
	public final int getKeyword(int id) {
		if (types[id] == TYPE_KEYWORD)
			return values[id];
		if (id == 5)
			return 1201;
		if (id == 19)
			return 1118;
		return 0;
	}

	/**
	 * The length in pixels; percentages and keywords count as 0 here.
	 */
	public final int getLength(int id) {
		switch (types[id]) {
		case TYPE_PIXELS:
			return values[id] / 1000;
		case TYPE_EMS:
			return values[id] * getEmSize() / 1000;
		default:
			return 0;
		}
	}

	/**
	 * Like getLength, with percentages taken of available.
	 */
	public final int resolveLength(int id, int available) {
		if (types[id] == TYPE_PERCENT)
			return (int) ((long) available * values[id] / 100000);
		return getLength(id);
	}

	/**
	 * True when the property holds a length: a fixed one always, a percentage only with
	 * allowPercent.
	 */
	public final boolean hasFlag(int id, boolean allowPercent) {
		return types[id] == TYPE_PIXELS || types[id] == TYPE_EMS
				|| (allowPercent && types[id] == TYPE_PERCENT);
	}

	/**
	 * True when the property is set to anything other than auto.
	 */
	public final boolean hasValue(int id) {
		return types[id] != 0 && !(types[id] == TYPE_KEYWORD && values[id] == 1001);
	}

	/**
	 * Colours default to opaque black for the text and to the text colour for the borders; other
	 * unset ids give 0 (transparent). Set non-colour ids give their raw value.
	 */
	public final int getColor(int id) {
		if (types[id] != 0)
			return values[id];
		if (id == 4)
			return 0xff000000;
		if (id >= 20 && id <= 23)
			return getColor(4);
		return 0;
	}

	/**
	 * Offset of an item of size inside space, for background-position ids 17 and 18.
	 */
	public final int alignOffset(int id, int space, int size) {
		int free = space - size;
		if (types[id] == TYPE_PERCENT)
			return (int) ((long) free * values[id] / 100000);
		if (types[id] == TYPE_KEYWORD) {
			switch (values[id]) {
			case 48:
			case 32:
				return free;
			case 1103:
				return free / 2;
			default:
				return 0;
			}
		}
		return getLength(id);
	}

	/**
	 * Block-level displays (block, list-item, tables and their parts). Without strict, inline
	 * blocks, floats and positioned elements count too, as all of them need a box of their own.
	 */
	public final boolean isBlock(boolean strict) {
		int display = getKeyword(5);
		if (display == 1202 || display == 1205 || (display >= 1206 && display <= 1215))
			return true;
		if (strict)
			return false;
		int position = getKeyword(47);
		int floatSide = getKeyword(35);
		return display == 1203 || floatSide == 37 || floatSide == 48 || position == 1100
				|| position == 1105 || position == 1117;
	}

	/**
	 * Packs what selects the font: size step, bold and italic, plus underline with decoration.
	 */
	public final int getMode(boolean decoration) {
		int mode = getSizeStep() << 4;
		if (getKeyword(6) == 1501 || getKeyword(6) == 1502)
			mode |= 1;
		if (getKeyword(3) == 1503 || getKeyword(3) == 1504)
			mode |= 2;
		if (decoration && getKeyword(7) == 1505)
			mode |= 4;
		return mode;
	}

	/**
	 * 1 for normal text, 2 for large text (the font factory's scale).
	 */
	private int getSizeStep() {
		if (types[2] == TYPE_KEYWORD) {
			int size = values[2];
			return size == 1607 || size == 1608 || size == 1609 || size == 1606 ? 2 : 1;
		}
		if (types[2] == TYPE_PIXELS)
			return values[2] >= 18000 ? 2 : 1;
		if (types[2] == TYPE_EMS || types[2] == TYPE_PERCENT)
			return values[2] >= (types[2] == TYPE_EMS ? 1300 : 130000) ? 2 : 1;
		return 1;
	}

	private int getEmSize() {
		return getFont().getAscent();
	}

	public final CanvasFont getFont() {
		if (font == null) {
			int mode = getMode(true);
			font = LocationReporter.getInstance().getPlatform().createFont(mode >> 4,
					(mode & 1) != 0, (mode & 2) != 0, getColor(4), true);
		}
		return font;
	}

	/**
	 * Widths of the characters below 128 in this style's font, measured once.
	 */
	public final int[] getCharWidths() {
		if (charWidths == null) {
			CanvasFont f = getFont();
			int[] widths = new int[128];
			for (char c = 0; c < 128; c++)
				widths[c] = f.charWidth(c);
			charWidths = widths;
		}
		return charWidths;
	}
}
