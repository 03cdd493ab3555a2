/*
 * Collects static string helpers for emptiness checks, padding, joining, splitting, replacement,
 * whitespace collapsing, positional message formatting and fixed-point parsing. Two of them,
 * stripEscapes and collapseWhitespace, treat the character '\1' as a marker bound to the character
 * after it.
 */
package unnamed;

import java.util.Vector;

public final class StringUtil
{
    static
    {
        new Boolean(true);
        new Boolean(false);
    }
    
    public static String formatMessage(String format, String arg)
    {
        return formatMessage(format,new String[]{ arg });
    }

    public static String formatMessage(String format, String arg1, String arg2)
    {
        return formatMessage(format,new String[]{ arg1, arg2 });
    }

    public static boolean isNullOrEmpty(String a)
    {
        return (a == null || a.length() == 0);
    }

    public static boolean isWhitespace(char c)
    {
        // Accepts the control range from tab to carriage return plus the listed Unicode space
        // characters.
        return (('\t' <= c && c <= '\r') || c == ' ' || c == '\u0085' ||
            c == '\u00A0' || c == '\u1680' || c == '\u180E' ||
            ('\u2000' <= c && c <= '\u200A') || c == '\u2028' ||
            c == '\u2029' || c == '\u202F' || c == '\u205F' || c == '\u3000');
    }

    public static String nullToEmpty(String a)
    {
        return (a == null ? "" : a);
    }

    /**
     * Input of equal or greater length is returned unchanged; padRight("7", 3, '0') gives "700".
     */
    public static String padRight(String src, int length, char padding)
    {
        if (src.length() < length)
        {
            StringBuffer b = new StringBuffer(src);
            while (b.length() < length)
                b.append(padding);
            return b.toString();
        }
        return src;
    }

    public static String join(Vector parts, String seperator)
    {
        switch (parts.size())
        {
        case 0:
            return "";
        case 1:
            // Elements go through String.valueOf or append, so a null element becomes "null".
            return String.valueOf(parts.firstElement());
        default:
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < parts.size(); ++i)
            {
                if (i != 0) b.append(seperator);
                b.append(parts.elementAt(i));
            }
            return b.toString();
        }
    }

    public static String joinNonEmpty(String[] parts, char seperator)
    {
        StringBuffer sb = new StringBuffer();
        // Skips null and empty parts, so separators appear only between kept ones: {"a", "", "b"}
        // with ',' gives "a,b".
        for (int i = 0; i < parts.length; ++i) if (parts[i] != null && parts[i].length() > 0)
        {
            if (sb.length() > 0)
                sb.append(seperator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String stripEscapes(String str)
    {
        StringBuffer sb = new StringBuffer(str.length());
        char c;
        int l = str.length();
        for (int i = 0; i < l; ++i)
        {
            c = str.charAt(i);
            // Drops each '\1' marker together with the character after it; a marker at the very
            // end drops nothing more.
            if (c == '\1')
                ++i;
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public static String[] split(String str, char seperatorChar)
    {
        int n = 0,i;
        String sep = String.valueOf(seperatorChar);
        int l = str.length(),p;
        p = str.indexOf(sep, 0);
        // The first pass counts separators so the result array holds the count plus one; empty
        // fields are kept, so "a,,b" yields "a", "" and "b", and "" yields one empty string.
        while (p != -1 && p < l)
        {
            ++n;
            i = p;
            if (i >= 0) i += sep.length();
            p = str.indexOf(sep, i);
        }

        String[] res = new String[n + 1];
        int pos = 0;
        for (i = 0; i < n; ++i)
        {
            p = str.indexOf(sep, pos);
            res[i] = str.substring(pos, p);
            pos = p + sep.length();
        }
        res[n] = str.substring(pos);

        return res;
    }

    public static int replaceInBuffer(String find, String replace, StringBuffer str)
    {
        int i = 0, count = 0;
        int fl = find.length();
        int repl = replace.length();
        // Replaces in place from left to right and resumes after the inserted text, so replacement
        // text is never rescanned: replacing "a" with "aa" in "aa" gives "aaaa" and returns 2.
        MAIN_LOOP: while (i <= str.length() - fl)
        {
            for (int j = 0; j < fl; ++j)
                if (str.charAt(i + j) != find.charAt(j))
                {
                    ++i;
                    continue MAIN_LOOP;
                }
            str.delete(i, i + fl);
            str.insert(i, replace);
            i += repl;
            count++;
            // With an empty find string, this extra step moves past the next character, so the
            // replacement lands at every position: "-" into "ab" gives "-a-b-" and returns 3.
            if (fl == 0)
                i++;
        }

        return count;
    }


    public static String collapseWhitespace(String str, boolean trimFront, boolean trimEnd, boolean allowLineBreak)
    {
        char c;
        int l = str.length();
        StringBuffer sb = new StringBuffer(str.length());
        // Starting as if a space was just written drops leading whitespace when trimFront is set.
        boolean hasSpace = trimFront;
        for (int i = 0; i < l; ++i)
        {
            c = str.charAt(i);
            boolean escaped = (c == '\1');
            // Every character up to ' ', control characters included, counts as whitespace;
            // without allowLineBreak, the '\1' marker does too.
            if (c > ' ' || (escaped && allowLineBreak))
            {
                if (escaped)
                {
                    // The marker is copied with its next character; a marker that is the last
                    // character is dropped.
                    if (i < l - 1)
                    {
                        sb.append(c);
                        hasSpace = false;
                        c = str.charAt(++i);
                        sb.append(c);
                    }

                }
                else
                {
                    sb.append(c);
                    hasSpace = false;
                }
            }
            else
            {
                if (!hasSpace)
                {
                    sb.append(' ');
                    hasSpace = true;
                }
            }
        }
        l = sb.length();
        // At most one trailing space can exist, because runs collapse to a single space.
        if (trimEnd && hasSpace && l > 0)
        {
            sb.deleteCharAt(l - 1);
        }
        return sb.toString();
    }

    public static String formatMessage(String format, String[] params)
    {
        if (format.startsWith("${I18N"))
        {
            // unresolved localization keys are returned unchanged
            return format;
        }
        
        StringBuffer sb = new StringBuffer(format.length());
        int p, n = 0, len;
        p = format.indexOf('{');
        String name;
        // A '{' as the last character ends the loop and is copied literally.
        while (p != -1 && p < format.length() - 1)
        {
            sb.append(format.substring(n, p));
            n = p + 1;
            // A doubled brace emits one literal brace: "Hi {0}, {{x" with "Bob" gives "Hi Bob,
            // {x".
            if (format.charAt(n) == '{')
            {
                sb.append('{');
                ++n;
            }
            else
            {
                p = format.indexOf('}', n);
                // An index name may be at most two characters and must parse to an in-range
                // integer; anything else throws IllegalArgumentException.
                if (p == -1 || p - n > 2 || p == 0)
                    throw new IllegalArgumentException("TextUtil.formatMessage \"" + format + "\":" + n);
                name = format.substring(n, p);

                n += name.length() + 1;

                int param;
                try
                {
                    param = Integer.parseInt(name);
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException("TextUtil.formatMessage \"" + name + 
                        '"');
                }
                if (param < 0 || param >= params.length)
                    throw new IllegalArgumentException("TextUtil.formatMessage \"" + format + "\" param(" + param + ')');

                sb.append(params[param]);
            }

            p = format.indexOf('{', n);
        }

        sb.append(format.substring(n));

        return sb.toString();
    }

    public static int parseFixedPoint(String str, int quotient)
    {
        // Returns the number scaled by ten to the power quotient, truncating extra fraction
        // digits; empty input and "." are rejected.
        if (isNullOrEmpty(str) || str.equals("."))
            throw new NumberFormatException();

        int dot = str.indexOf('.');
        int l = 0;
        if (dot != -1)
        {
            l = str.length() - dot - 1;
            if (quotient != 0)
            {
                // Extra fraction digits are cut: "3.14159" with quotient 2 becomes "3.14", then
                // "314".
                if (l > quotient)
                {
                    l = quotient;
                    str = str.substring(0, dot + quotient + 1);
                }
                str = str.substring(0, dot) + str.substring(dot + 1);
            }
            else
                str = str.substring(0, dot);
        }

        // Empty here when only a fraction was given at quotient 0, as in ".5", which yields 0; at
        // quotient 0, "7.9" likewise yields 7.
        if (str.length() == 0)
        {
            if (quotient == 0)
                return 0;
            else
                throw new NumberFormatException();
        }
        
        // Pads missing fraction digits with zeros: at quotient 2, "12" gives 1200 and "1.5" gives
        // 150.
        if (l < quotient)
        {
            if (dot == -1)
                str = padRight(str, str.length() + quotient, '0');
            else
                str = padRight(str, dot + quotient, '0');
        }

        // Values outside the int range throw NumberFormatException from Integer.parseInt.
        return Integer.parseInt(str);
    }
}
