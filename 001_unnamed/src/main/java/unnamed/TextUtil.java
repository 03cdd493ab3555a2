package unnamed;

import java.util.Vector;

public final class TextUtil {
    static {
        new Boolean(true);
        new Boolean(false);
    }

    public static String formatOneArg(String fmt, String arg) {
        return formatMessage(fmt, new String[]{arg});
    }

    public static String formatTwoArgs(String fmt, String arg1, String arg2) {
        return formatMessage(fmt, new String[]{arg1, arg2});
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isWhitespace(char c) {
        return ('\t' <= c && c <= '\r') || (c == ' ') || (c == '\u0085') || (c == '\u00A0') ||
               (c == '\u1680') || (c == '\u180E') || ('\u2000' <= c && c <= '\u200A') ||
               (c == '\u2028') || (c == '\u2029') || (c == '\u202F') || (c == '\u205F') || (c == '\u3000');
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String padRight(String s, int len, char padChar) {
        if (s.length() >= len) return s;
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < len) sb.append(padChar);
        return sb.toString();
    }

    public static String join(Vector v, String sep) {
        switch (v.size()) {
        case 0:
            return "";
        case 1:
            return String.valueOf(v.firstElement());
        default:
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < v.size(); i++) {
                if (i != 0) sb.append(sep);
                sb.append(v.elementAt(i));
            }
            return sb.toString();
        }
    }

    public static String joinNonEmpty(String[] parts, char sep) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].length() > 0) {
                if (sb.length() > 0) sb.append(sep);
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    public static String stripEscapes(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static String[] split(String s, char sep) {
        int count = 0;
        String sepStr = String.valueOf(sep);
        int len = s.length();
        int idx = s.indexOf(sepStr, 0);
        while (idx != -1 && idx < len) {
            count++;
            if (idx >= 0) idx += sepStr.length();
            idx = s.indexOf(sepStr, idx);
        }
        String[] result = new String[count + 1];
        int start = 0;
        int i = 0;
        while (i < count) {
            int end = s.indexOf(sepStr, start);
            result[i] = s.substring(start, end);
            start = end + sepStr.length();
            i++;
        }
        result[count] = s.substring(start);
        return result;
    }

    public static int replaceAll(String oldStr, String newStr, StringBuffer sb) {
        int i = 0;
        int oldLen = oldStr.length();
        int newLen = newStr.length();
        int replaced = 0;
        outer: while (i <= sb.length() - oldLen) {
            for (int j = 0; j < oldLen; j++) {
                if (sb.charAt(i + j) != oldStr.charAt(j)) {
                    i++;
                    continue outer;
                }
            }
            sb.delete(i, i + oldLen);
            sb.insert(i, newStr);
            i += newLen;
            replaced++;
            if (oldLen == 0) i++;
        }
        return replaced;
    }

    public static String collapseWhitespace(String s, boolean lastWasSpace, boolean trimEnd, boolean allowEscapes) {
        StringBuffer sb = new StringBuffer(s.length());
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            boolean isEscape = c == '\u0001';
            boolean keep = c > ' ' || (isEscape && allowEscapes);
            if (keep) {
                if (isEscape) {
                    if (i < len - 1) {
                        lastWasSpace = false;
                        sb.append(c);
                        c = s.charAt(++i);
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                    lastWasSpace = false;
                }
            } else if (!lastWasSpace) {
                sb.append(' ');
                lastWasSpace = true;
            }
        }
        int resultLen = sb.length();
        if (trimEnd && lastWasSpace && resultLen > 0) {
            sb.deleteCharAt(resultLen - 1);
        }
        return sb.toString();
    }

    public static String formatMessage(String msg, String[] args) {
        if (msg.startsWith("${I18N")) return msg;
        StringBuffer sb = new StringBuffer(msg.length());
        int pos = 0;
        for (int idx = msg.indexOf('{'); idx != -1 && idx < msg.length() - 1; idx = msg.indexOf('{', pos)) {
            sb.append(msg.substring(pos, idx));
            pos = idx + 1;
            if (msg.charAt(pos) != '{') {
                idx = msg.indexOf('}', pos);
                if (idx == -1 || idx - pos > 2 || idx == 0) {
                    throw new IllegalArgumentException(new StringBuffer("TextUtil.formatMessage \"").append(msg).append("\":").append(pos).toString());
                }
                String numStr = msg.substring(pos, idx);
                pos += numStr.length() + 1;
                int argIdx;
                try {
                    argIdx = Integer.parseInt(numStr);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(new StringBuffer("TextUtil.formatMessage \"").append(numStr).append('\"').toString());
                }
                if (argIdx < 0 || argIdx >= args.length) {
                    throw new IllegalArgumentException(new StringBuffer("TextUtil.formatMessage \"").append(msg).append("\" param(").append(argIdx).append(')').toString());
                }
                sb.append(args[argIdx]);
            } else {
                sb.append('{');
                pos++;
            }
        }
        sb.append(msg.substring(pos));
        return sb.toString();
    }

    public static int parseDecimal(String s, int decimals) {
        if (isEmpty(s) || s.equals(".")) {
            throw new NumberFormatException();
        }
        int dotPos = s.indexOf('.');
        int actualDecimals = 0;
        String digits;
        if (dotPos != -1) {
            actualDecimals = s.length() - dotPos - 1;
            if (decimals != 0) {
                if (actualDecimals > decimals) {
                    actualDecimals = decimals;
                    s = s.substring(0, dotPos + 1 + decimals);
                }
                digits = new StringBuffer().append(s.substring(0, dotPos)).append(s.substring(dotPos + 1)).toString();
            } else {
                digits = s.substring(0, dotPos);
            }
        } else {
            digits = s;
        }
        if (digits.length() == 0) {
            if (decimals != 0) throw new NumberFormatException();
            return 0;
        }
        if (actualDecimals < decimals) {
            if (dotPos == -1) {
                digits = padRight(digits, digits.length() + decimals, '0');
            } else {
                digits = padRight(digits, dotPos + decimals, '0');
            }
        }
        return Integer.parseInt(digits);
    }
}
