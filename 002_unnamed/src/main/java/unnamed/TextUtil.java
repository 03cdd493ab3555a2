package unnamed;

import java.util.Vector;

/**
 * String helpers: emptiness tests, splitting and joining, and message formatting where "{0}",
 * "{1}" ... in a pattern stand for the arguments and "{{" for a literal brace.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for null and for strings made only of whitespace. */
    public static boolean isBlank(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Same as isBlank. */
    public static boolean isBlankText(String s) {
        return isBlank(s);
    }

    public static boolean isWhitespace(char c) {
        return c <= ' ' || c == '\u00A0' || (c >= '\u2000' && c <= '\u200A') || c == '\u2028'
                || c == '\u2029' || c == '\u3000';
    }

    public static String orDefault(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    /** Null becomes "", so the string can be written between separators. */
    public static String encode(String s) {
        return orDefault(s, "");
    }

    public static String join(String first, String second) {
        return new StringBuffer(encode(first)).append(encode(second)).toString();
    }

    public static String join(Vector parts, String separator) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            if (i != 0) {
                sb.append(separator);
            }
            sb.append(parts.elementAt(i));
        }
        return sb.toString();
    }

    /** Splits at every separator; n separators give n + 1 parts, empty ones included. */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index = s.indexOf(separator);
        while (index != -1) {
            parts.addElement(s.substring(start, index));
            start = index + 1;
            index = s.indexOf(separator, start);
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String replaceChar(String s, char from, char to) {
        return s.replace(from, to);
    }

    /** Replaces every occurrence of find in buffer by replacement; returns the count replaced. */
    public static int replace(String find, String replacement, StringBuffer buffer) {
        int count = 0;
        if (find.length() == 0) {
            return 0;
        }
        int i = 0;
        while (i <= buffer.length() - find.length()) {
            boolean match = true;
            for (int j = 0; j < find.length() && match; j++) {
                match = buffer.charAt(i + j) == find.charAt(j);
            }
            if (match) {
                buffer.delete(i, i + find.length());
                buffer.insert(i, replacement);
                i += replacement.length();
                count++;
            } else {
                i++;
            }
        }
        return count;
    }

    /** Null becomes ""; control characters other than newline and tab are dropped. */
    public static String sanitize(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= ' ' || c == '\n' || c == '\t') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Collapses each run of whitespace into one space. trimStart drops a leading run, trimEnd a
     * trailing one; keepNewlines keeps a run that holds a newline as a single newline.
     */
    public static String normalize(String s, boolean trimStart, boolean trimEnd, boolean keepNewlines) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean pending = false;
        boolean pendingNewline = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isWhitespace(c)) {
                pending = true;
                pendingNewline = pendingNewline || (keepNewlines && c == '\n');
            } else {
                if (pending && (sb.length() > 0 || !trimStart)) {
                    sb.append(pendingNewline ? '\n' : ' ');
                }
                pending = false;
                pendingNewline = false;
                sb.append(c);
            }
        }
        if (pending && !trimEnd && (sb.length() > 0 || !trimStart)) {
            sb.append(pendingNewline ? '\n' : ' ');
        }
        return sb.toString();
    }

    /**
     * Puts args[n] in place of each "{n}" of pattern; "{{" stands for "{". A brace group that
     * names no argument is kept as written.
     */
    public static String format(String pattern, String[] args) {
        if (pattern == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(pattern.length());
        int pos = 0;
        int open = pattern.indexOf('{');
        while (open != -1 && open < pattern.length() - 1) {
            sb.append(pattern.substring(pos, open));
            pos = open + 1;
            if (pattern.charAt(pos) == '{') {
                sb.append('{');
                pos++;
            } else {
                int close = pattern.indexOf('}', pos);
                if (close == -1) {
                    break;
                }
                int arg;
                try {
                    arg = Integer.parseInt(pattern.substring(pos, close));
                } catch (NumberFormatException e) {
                    arg = -1;
                }
                if (arg < 0 || arg >= args.length) {
                    // Not a placeholder this call fills: kept as written.
                    sb.append(pattern.substring(open, close + 1));
                } else {
                    sb.append(args[arg]);
                }
                pos = close + 1;
            }
            open = pattern.indexOf('{', pos);
        }
        sb.append(pattern.substring(pos));
        return sb.toString();
    }

    public static String format(String pattern, String arg) {
        return format(pattern, new String[] {arg});
    }

    public static String format(String pattern, String arg0, String arg1) {
        return format(pattern, new String[] {arg0, arg1});
    }

    public static String format(String pattern, String arg0, String arg1, String arg2) {
        return format(pattern, new String[] {arg0, arg1, arg2});
    }

    public static String formatText(String pattern, String[] args) {
        return format(pattern, args);
    }

    public static String formatText(String pattern, String arg) {
        return format(pattern, arg);
    }

    public static String formatText(String pattern, String arg0, String arg1) {
        return format(pattern, arg0, arg1);
    }

    public static String formatPair(String pattern, String arg) {
        return format(pattern, arg);
    }

    public static String formatPattern(String pattern, String arg0, String arg1) {
        return format(pattern, arg0, arg1);
    }
}
