package unnamed;

import java.util.Hashtable;

/**
 * The computed CSS style of one HTML element: 53 numbered properties, each an int value with a
 * unit byte. Lengths are kept in thousandths (120px is 120000), percentages likewise (50% is
 * 50000), colours as ARGB and keywords as codes (1001 auto, 1202 block, ...). The codes of the
 * keywords top, right, bottom and left are the numbers of the properties of the same name.
 * A unit of 0 means the property was not set, and its initial value applies.
 */
public final class Style {

    public static final byte UNIT_NONE = 0;
    public static final byte UNIT_PERCENT = 1;
    public static final byte UNIT_PX = 9;
    public static final byte UNIT_KEYWORD = 16;
    public static final byte UNIT_COLOR = 17;

    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND_IMAGE = 1;
    public static final int COLOR = 4;
    public static final int DISPLAY = 5;
    public static final int FONT_SIZE = 6;
    public static final int FONT_STYLE = 7;
    public static final int FONT_WEIGHT = 8;
    public static final int TEXT_DECORATION = 9;
    public static final int LIST_STYLE_TYPE = 10;
    public static final int TEXT_ALIGN = 11;
    public static final int WHITE_SPACE = 16;
    public static final int BACKGROUND_POSITION_X = 17;
    public static final int BACKGROUND_POSITION_Y = 18;
    public static final int BACKGROUND_REPEAT = 19;
    public static final int BORDER_COLOR = 20;
    public static final int BORDER_WIDTH = 24;
    public static final int BORDER_STYLE = 28;
    public static final int BOTTOM = 32;
    public static final int CLEAR = 33;
    public static final int FLOAT = 35;
    public static final int HEIGHT = 36;
    public static final int LEFT = 37;
    public static final int MARGIN = 38;
    public static final int OVERFLOW = 42;
    public static final int PADDING = 43;
    public static final int POSITION = 47;
    public static final int RIGHT = 48;
    public static final int TOP = 50;
    public static final int VERTICAL_ALIGN = 51;
    public static final int WIDTH = 52;
    public static final int COUNT = 53;

    /** Added to a box property (margin, padding, border parts) to set all four sides. */
    public static final int ALL_SIDES = 0x10000;

    public static final int AUTO = 1001;
    public static final int HIDDEN = 1003;
    public static final int ABSOLUTE = 1100;
    public static final int BOTH = 1102;
    public static final int CENTER = 1103;
    public static final int FIXED = 1105;
    public static final int MIDDLE = 1110;
    public static final int PRE = 1114;
    public static final int RELATIVE = 1117;
    public static final int REPEAT = 1118;
    public static final int REPEAT_X = 1119;
    public static final int REPEAT_Y = 1120;
    public static final int BOLD = 1130;
    public static final int ITALIC = 1131;
    public static final int UNDERLINE = 1132;
    public static final int SMALL = 1140;
    public static final int MEDIUM = 1141;
    public static final int LARGE = 1142;
    public static final int INLINE = 1201;
    public static final int BLOCK = 1202;
    public static final int LIST_ITEM = 1205;
    public static final int TABLE = 1206;
    public static final int INLINE_TABLE = 1207;
    public static final int TABLE_ROW = 1208;
    public static final int INLINE_BLOCK = 1209;
    public static final int TABLE_CELL = 1214;
    public static final int SQUARE = 1301;
    public static final int CIRCLE = 1302;
    public static final int DISC = 1303;
    public static final int DECIMAL = 1304;
    public static final int SOLID = 1403;

    /** Pixels taken for one em. */
    private static final int EM = 12;

    private static final int[] INITIAL = new int[COUNT];
    private static final boolean[] INHERITED = new boolean[COUNT];
    private static Hashtable keywords;
    private static Hashtable properties;
    private static Hashtable colors;

    static {
        INITIAL[COLOR] = 0xff000000;
        INITIAL[DISPLAY] = INLINE;
        INITIAL[FONT_SIZE] = MEDIUM;
        INITIAL[LIST_STYLE_TYPE] = DISC;
        INITIAL[TEXT_ALIGN] = LEFT;
        INITIAL[BACKGROUND_REPEAT] = REPEAT;
        for (int i = 0; i < 4; i++) {
            INITIAL[BORDER_COLOR + i] = 0xff000000;
        }
        INITIAL[BOTTOM] = AUTO;
        INITIAL[HEIGHT] = AUTO;
        INITIAL[LEFT] = AUTO;
        INITIAL[RIGHT] = AUTO;
        INITIAL[TOP] = AUTO;
        INITIAL[WIDTH] = AUTO;
        int[] inherited = {COLOR, FONT_SIZE, FONT_STYLE, FONT_WEIGHT, TEXT_DECORATION,
            LIST_STYLE_TYPE, TEXT_ALIGN, WHITE_SPACE};
        for (int i = 0; i < inherited.length; i++) {
            INHERITED[inherited[i]] = true;
        }
    }

    private final int[] values = new int[COUNT];
    private final byte[] units = new byte[COUNT];
    private FontRenderer font;
    private int[] charWidths;
    /** Holder of the background image; the page fills slot 0 once the image has loaded. */
    public ImageWrapper[] backgroundImages;

    public Style() {
        System.arraycopy(INITIAL, 0, values, 0, COUNT);
    }

    public final void setValue(int id, int value, byte unit) {
        values[id] = value;
        units[id] = unit;
        font = null;
        charWidths = null;
    }

    /**
     * Sets the four sides of a box property (top, right, bottom, left from id without
     * ALL_SIDES). With onlyUnset set, sides already set keep their value.
     */
    public final void setBoxValue(int id, int value, byte unit, int onlyUnset) {
        int base = id & 0xffff;
        for (int i = 0; i < 4; i++) {
            if (onlyUnset == 0 || units[base + i] == UNIT_NONE) {
                setValue(base + i, value, unit);
            }
        }
    }

    /** Sets a colour from CSS text; text that is no colour is ignored. */
    public final void setColor(int id, String text, int onlyUnset) {
        int[] color = parseColor(text);
        if (color != null && (onlyUnset == 0 || units[id] == UNIT_NONE)) {
            setValue(id, color[0], UNIT_COLOR);
        }
    }

    public final int getInt(int id) {
        return values[id];
    }

    public final int getColor(int id) {
        return values[id];
    }

    /** Whether the property holds a length: in pixels, or also in percent when allowed. */
    public final boolean isSet(int id, boolean percentAllowed) {
        return units[id] == UNIT_PX || (percentAllowed && units[id] == UNIT_PERCENT);
    }

    /** Whether the property was set to something other than auto. */
    public final boolean isSpecified(int id) {
        return units[id] != UNIT_NONE && values[id] != AUTO;
    }

    /** A length in pixels; percentages are taken of reference, keywords give 0. */
    public final int getScaled(int id, int reference) {
        if (hasNoBorder(id)) {
            return 0;
        }
        switch (units[id]) {
            case UNIT_PX:
                return values[id] / 1000;
            case UNIT_PERCENT:
                return (int) ((long) values[id] * reference / 100000);
            default:
                return 0;
        }
    }

    /** A length in pixels that needs no reference; percentages give 0. */
    public final int getFixed(int id) {
        if (hasNoBorder(id) || units[id] != UNIT_PX) {
            return 0;
        }
        return values[id] / 1000;
    }

    /** Border widths only count where the border has a style. */
    private boolean hasNoBorder(int id) {
        return id >= BORDER_WIDTH && id < BORDER_WIDTH + 4 && values[id + 4] == 0;
    }

    /**
     * Offset of an item of size within available room, for background positions: a percentage
     * of the free room, pixels, or the keywords left/top, center and right/bottom.
     */
    public final int getTiled(int id, int available, int size) {
        int free = available - size;
        switch (units[id]) {
            case UNIT_PX:
                return values[id] / 1000;
            case UNIT_PERCENT:
                return (int) ((long) values[id] * free / 100000);
            case UNIT_KEYWORD:
                if (values[id] == RIGHT || values[id] == BOTTOM) {
                    return free;
                }
                if (values[id] == CENTER) {
                    return free / 2;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * With strict set: whether the element is a block (block, list item or table). Without it:
     * whether it needs a box of its own, which also holds for inline blocks, floats and
     * absolutely placed elements.
     */
    public final boolean isBlockLevel(boolean strict) {
        int display = values[DISPLAY];
        if (display == BLOCK || display == LIST_ITEM || display == TABLE) {
            return true;
        }
        if (strict) {
            return false;
        }
        return display != INLINE || values[FLOAT] != 0 || values[POSITION] == ABSOLUTE
                || values[POSITION] == FIXED;
    }

    /**
     * A key of the values that decide the font, and with color set also of the text colour, so
     * two styles that draw text alike give the same key.
     */
    public final int getState(boolean color) {
        int key = getSizeCode() | (values[FONT_WEIGHT] == BOLD ? 4 : 0)
                | (values[FONT_STYLE] == ITALIC ? 8 : 0)
                | (values[TEXT_DECORATION] == UNDERLINE ? 16 : 0)
                | (values[WHITE_SPACE] == PRE ? 32 : 0);
        return color ? key ^ values[COLOR] : key;
    }

    /** Font size code of the renderers: 1 small, 2 medium, 3 large. */
    private int getSizeCode() {
        int size = values[FONT_SIZE];
        if (units[FONT_SIZE] == UNIT_PX) {
            size /= 1000;
            return size <= 12 ? 1 : size <= 16 ? 2 : 3;
        }
        return size == SMALL ? 1 : size == LARGE ? 3 : 2;
    }

    /** The text renderer; it draws in the context's colour, which painting sets from COLOR. */
    public final FontRenderer getFont() {
        if (font == null) {
            font = LocationReporter.getInstance().getFontFactory().createFontRenderer(getSizeCode(),
                    values[FONT_WEIGHT] == BOLD, values[TEXT_DECORATION] == UNDERLINE, 0, false);
        }
        return font;
    }

    /** Widths of the characters below 128 in this style's font; control characters are 0. */
    public final int[] getCharWidths() {
        if (charWidths == null) {
            FontRenderer f = getFont();
            int[] widths = new int[128];
            for (char c = ' '; c < 128; c++) {
                widths[c] = f.getCharWidth(c);
            }
            charWidths = widths;
        }
        return charWidths;
    }

    /** Takes every property that other sets, over this style's values. */
    public final void merge(Style other) {
        for (int i = 0; i < COUNT; i++) {
            if (other.units[i] != UNIT_NONE) {
                setValue(i, other.values[i], other.units[i]);
            }
        }
        if (other.backgroundImages != null) {
            backgroundImages = other.backgroundImages;
        }
    }

    /** Takes the inherited properties that this style leaves unset from the parent. */
    public final void inherit(Style parent) {
        for (int i = 0; i < COUNT; i++) {
            if (INHERITED[i] && units[i] == UNIT_NONE) {
                setValue(i, parent.values[i], parent.units[i]);
            }
        }
    }

    /**
     * Parses CSS declarations ("name: value; ..."). Unknown names and values are skipped.
     * Background images are asked of the page, which loads them.
     */
    public final void parseDeclarations(HtmlPage page, String text) {
        String[] declarations = TextUtil.split(text, ';');
        for (int i = 0; i < declarations.length; i++) {
            String declaration = declarations[i];
            int colon = declaration.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = declaration.substring(0, colon).trim().toLowerCase();
            String value = declaration.substring(colon + 1).trim();
            int important = value.indexOf('!');
            if (important >= 0) {
                value = value.substring(0, important).trim();
            }
            if (value.length() > 0) {
                parseDeclaration(page, name, value);
            }
        }
    }

    private void parseDeclaration(HtmlPage page, String name, String value) {
        String[] parts = splitValue(value);
        if (name.equals("margin") || name.equals("padding") || name.equals("border-width")
                || name.equals("border-style") || name.equals("border-color")) {
            int base = name.equals("margin") ? MARGIN : name.equals("padding") ? PADDING
                    : name.equals("border-width") ? BORDER_WIDTH
                    : name.equals("border-style") ? BORDER_STYLE : BORDER_COLOR;
            // One to four values: top, right, bottom, left, as in CSS.
            for (int side = 0; side < 4; side++) {
                int index = side < parts.length ? side : side == 1 ? 0 : side == 2 ? 0 : parts.length > 1 ? 1 : 0;
                setParsed(base + side, parts[index]);
            }
        } else if (name.startsWith("border")) {
            int first = 0;
            int last = 3;
            if (name.equals("border-top")) {
                last = 0;
            } else if (name.equals("border-right")) {
                first = 1;
                last = 1;
            } else if (name.equals("border-bottom")) {
                first = 2;
                last = 2;
            } else if (name.equals("border-left")) {
                first = 3;
            } else if (!name.equals("border")) {
                int id = propertyId(name);
                if (id >= 0) {
                    setParsed(id, value);
                }
                return;
            }
            for (int side = first; side <= last; side++) {
                for (int j = 0; j < parts.length; j++) {
                    if (parseColor(parts[j]) != null) {
                        setParsed(BORDER_COLOR + side, parts[j]);
                    } else if (keyword(parts[j]) >= 0) {
                        setParsed(BORDER_STYLE + side, parts[j]);
                    } else {
                        setParsed(BORDER_WIDTH + side, parts[j]);
                    }
                }
            }
        } else if (name.equals("background")) {
            boolean positionX = true;
            for (int j = 0; j < parts.length; j++) {
                String part = parts[j];
                int code = keyword(part);
                if (part.startsWith("url(")) {
                    setImage(page, part);
                } else if (code == REPEAT || code == REPEAT_X || code == REPEAT_Y
                        || part.equalsIgnoreCase("no-repeat")) {
                    setValue(BACKGROUND_REPEAT, code, UNIT_KEYWORD);
                } else if (parseColor(part) != null) {
                    setParsed(BACKGROUND_COLOR, part);
                } else {
                    setParsed(positionX ? BACKGROUND_POSITION_X : BACKGROUND_POSITION_Y, part);
                    positionX = !positionX;
                }
            }
        } else if (name.equals("background-image")) {
            setImage(page, value);
        } else if (name.equals("background-position")) {
            setParsed(BACKGROUND_POSITION_X, parts[0]);
            setParsed(BACKGROUND_POSITION_Y, parts.length > 1 ? parts[1] : parts[0]);
        } else if (name.equals("font") || name.equals("list-style")) {
            for (int j = 0; j < parts.length; j++) {
                int code = keyword(parts[j]);
                if (name.equals("list-style")) {
                    if (code >= SQUARE && code <= DECIMAL) {
                        setValue(LIST_STYLE_TYPE, code, UNIT_KEYWORD);
                    }
                } else if (code == BOLD) {
                    setValue(FONT_WEIGHT, code, UNIT_KEYWORD);
                } else if (code == ITALIC) {
                    setValue(FONT_STYLE, code, UNIT_KEYWORD);
                } else if (code >= SMALL && code <= LARGE || Character.isDigit(parts[j].charAt(0))) {
                    setParsed(FONT_SIZE, parts[j]);
                }
            }
        } else {
            int id = propertyId(name);
            if (id >= 0) {
                setParsed(id, parts[0]);
            }
        }
    }

    private void setImage(HtmlPage page, String value) {
        int open = value.indexOf('(');
        int close = value.lastIndexOf(')');
        if (open < 0 || close <= open) {
            return;
        }
        String url = value.substring(open + 1, close).trim();
        if (url.length() > 1 && (url.charAt(0) == '"' || url.charAt(0) == '\'')) {
            url = url.substring(1, url.length() - 1);
        }
        backgroundImages = new ImageWrapper[1];
        setValue(BACKGROUND_IMAGE, 1, UNIT_KEYWORD);
        if (page != null) {
            Object image = page.getOrWaitVariable(url, 2, backgroundImages);
            if (image instanceof ImageWrapper) {
                backgroundImages[0] = (ImageWrapper) image;
            }
        }
    }

    /** Sets one property from one value: a colour, a keyword or a length. */
    private void setParsed(int id, String value) {
        value = value.toLowerCase();
        if (id == BACKGROUND_COLOR || id == COLOR || (id >= BORDER_COLOR && id < BORDER_COLOR + 4)) {
            setColor(id, value, 0);
            return;
        }
        int code = keyword(value);
        if (code >= 0) {
            setValue(id, code, UNIT_KEYWORD);
            return;
        }
        int[] length = parseLength(value);
        if (length != null) {
            setValue(id, length[0], (byte) length[1]);
        }
    }

    /** Value in thousandths and unit of a CSS length, or null. */
    private static int[] parseLength(String value) {
        int end = value.length();
        while (end > 0 && !Character.isDigit(value.charAt(end - 1)) && value.charAt(end - 1) != '.') {
            end--;
        }
        String unit = value.substring(end).trim();
        try {
            int number = TextUtil.parseDecimal(value.substring(0, end).trim(), 3);
            if (unit.equals("%")) {
                return new int[] {number, UNIT_PERCENT};
            }
            if (unit.equals("em") || unit.equals("ex")) {
                number *= unit.equals("em") ? EM : EM / 2;
            } else if (unit.equals("pt")) {
                number = number * 4 / 3;
            } else if (!unit.equals("px") && unit.length() > 0) {
                return null;
            }
            return new int[] {number, UNIT_PX};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** ARGB of a CSS colour (#rgb, #rrggbb, rgb(r,g,b) or a name) in slot 0, or null. */
    public static int[] parseColor(String text) {
        text = text.trim().toLowerCase();
        try {
            if (text.startsWith("#")) {
                String hex = text.substring(1);
                if (hex.length() == 3) {
                    hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0))
                            .append(hex.charAt(1)).append(hex.charAt(1))
                            .append(hex.charAt(2)).append(hex.charAt(2)).toString();
                }
                if (hex.length() != 6) {
                    return null;
                }
                return new int[] {0xff000000 | Integer.parseInt(hex, 16)};
            }
            if (text.startsWith("rgb(") && text.endsWith(")")) {
                String[] rgb = TextUtil.split(text.substring(4, text.length() - 1), ',');
                if (rgb.length != 3) {
                    return null;
                }
                int color = 0xff000000;
                for (int i = 0; i < 3; i++) {
                    int c = Math.max(0, Math.min(255, Integer.parseInt(rgb[i].trim())));
                    color |= c << (16 - 8 * i);
                }
                return new int[] {color};
            }
        } catch (NumberFormatException e) {
            return null;
        }
        Integer named = (Integer) names(colors, COLOR).get(text);
        return named != null ? new int[] {named.intValue()} : null;
    }

    /** Splits a value at blanks, keeping url(...) and rgb(...) whole. */
    private static String[] splitValue(String value) {
        java.util.Vector parts = new java.util.Vector();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ' ';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c <= ' ' && depth <= 0) {
                if (i > start) {
                    parts.addElement(value.substring(start, i));
                }
                start = i + 1;
            }
        }
        if (parts.size() == 0) {
            parts.addElement(value);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static int keyword(String value) {
        Integer code = (Integer) names(keywords, DISPLAY).get(value.toLowerCase());
        return code != null ? code.intValue() : -1;
    }

    private static int propertyId(String name) {
        Integer id = (Integer) names(properties, WIDTH).get(name);
        return id != null ? id.intValue() : -1;
    }

    /** The name tables, built on first use: keywords, property names or colour names. */
    private static synchronized Hashtable names(Hashtable table, int kind) {
        if (table != null) {
            return table;
        }
        Hashtable t = new Hashtable();
        if (kind == DISPLAY) {
            String[] words = {"auto", "hidden", "absolute", "both", "center", "fixed", "middle",
                "pre", "relative", "repeat", "repeat-x", "repeat-y", "bold", "italic", "underline",
                "small", "medium", "large", "inline", "block", "list-item", "table",
                "inline-table", "table-row", "inline-block", "table-cell", "square", "circle",
                "disc", "decimal", "solid", "none", "normal", "static", "visible", "nowrap",
                "top", "right", "bottom", "left", "no-repeat", "justify", "dashed", "dotted",
                "x-small", "xx-small", "x-large", "xx-large", "bolder", "oblique", "baseline",
                "scroll", "smaller", "larger"};
            int[] codes = {AUTO, HIDDEN, ABSOLUTE, BOTH, CENTER, FIXED, MIDDLE, PRE, RELATIVE,
                REPEAT, REPEAT_X, REPEAT_Y, BOLD, ITALIC, UNDERLINE, SMALL, MEDIUM, LARGE, INLINE,
                BLOCK, LIST_ITEM, TABLE, INLINE_TABLE, TABLE_ROW, INLINE_BLOCK, TABLE_CELL, SQUARE,
                CIRCLE, DISC, DECIMAL, SOLID, 0, 0, 0, 0, 0, TOP, RIGHT, BOTTOM, LEFT, 0, LEFT,
                SOLID, SOLID, SMALL, SMALL, LARGE, LARGE, BOLD, ITALIC, 0, 0, SMALL, LARGE};
            for (int i = 0; i < words.length; i++) {
                t.put(words[i], new Integer(codes[i]));
            }
            keywords = t;
        } else if (kind == WIDTH) {
            String[] names = {"background-color", "color", "display", "font-size", "font-style",
                "font-weight", "text-decoration", "list-style-type", "text-align", "white-space",
                "background-repeat", "border-top-color", "border-right-color",
                "border-bottom-color", "border-left-color", "border-top-width",
                "border-right-width", "border-bottom-width", "border-left-width",
                "border-top-style", "border-right-style", "border-bottom-style",
                "border-left-style", "bottom", "clear", "float", "height", "left", "margin-top",
                "margin-right", "margin-bottom", "margin-left", "overflow", "padding-top",
                "padding-right", "padding-bottom", "padding-left", "position", "right", "top",
                "vertical-align", "width"};
            int[] ids = {BACKGROUND_COLOR, COLOR, DISPLAY, FONT_SIZE, FONT_STYLE, FONT_WEIGHT,
                TEXT_DECORATION, LIST_STYLE_TYPE, TEXT_ALIGN, WHITE_SPACE, BACKGROUND_REPEAT,
                BORDER_COLOR, BORDER_COLOR + 1, BORDER_COLOR + 2, BORDER_COLOR + 3, BORDER_WIDTH,
                BORDER_WIDTH + 1, BORDER_WIDTH + 2, BORDER_WIDTH + 3, BORDER_STYLE,
                BORDER_STYLE + 1, BORDER_STYLE + 2, BORDER_STYLE + 3, BOTTOM, CLEAR, FLOAT, HEIGHT,
                LEFT, MARGIN, MARGIN + 1, MARGIN + 2, MARGIN + 3, OVERFLOW, PADDING, PADDING + 1,
                PADDING + 2, PADDING + 3, POSITION, RIGHT, TOP, VERTICAL_ALIGN, WIDTH};
            for (int i = 0; i < names.length; i++) {
                t.put(names[i], new Integer(ids[i]));
            }
            properties = t;
        } else {
            String[] names = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey",
                "silver", "maroon", "purple", "fuchsia", "lime", "olive", "navy", "teal", "aqua",
                "orange", "transparent"};
            int[] argb = {0xff000000, 0xffffffff, 0xffff0000, 0xff008000, 0xff0000ff, 0xffffff00,
                0xff808080, 0xff808080, 0xffc0c0c0, 0xff800000, 0xff800080, 0xffff00ff,
                0xff00ff00, 0xff808000, 0xff000080, 0xff008080, 0xff00ffff, 0xffffa500, 0};
            for (int i = 0; i < names.length; i++) {
                t.put(names[i], new Integer(argb[i]));
            }
            colors = t;
        }
        return t;
    }
}
