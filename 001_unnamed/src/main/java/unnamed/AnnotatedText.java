/*
 * Stores a row of cells, each an 8-bit code in a character buffer with a matching object in a
 * parallel vector, plus an optional name that toString returns.
 */
package unnamed;

import java.util.Vector;

public final class AnnotatedText
{

    public AnnotatedText(String s)
    {
        text = new StringBuffer();
        values = new Vector();
        name = s;
    }

    public AnnotatedText()
    {
        text = new StringBuffer();
        values = new Vector();
        name = null;
    }

    public final AnnotatedText setCell(int cell, int index, Object value)
    {
        // Grows both stores together, padding with code 16 and null, so setCell(c, 5, v) on an
        // empty row adds six slots and fills only the last; getChar and getValue return those same
        // pad values outside the range.
        while(text.length() <= index)
        {
            text.append('\020');
            values.addElement(null);
        }
        text.setCharAt(index, (char)cell);
        values.setElementAt(value, index);
        return this;
    }

    public final Object getValue(int i)
    {
        if(i < 0 || i >= values.size())
            return null;
        else
            return values.elementAt(i);
    }

    /**
     * setCell stores 16 bits but this masks to the low 8, so a cell written as 300 reads back as
     * 44.
     */
    public final int getChar(int i)
    {
        if(i < 0 || i >= text.length())
            return 16;
        else
            return text.charAt(i) & 0xff;
    }

    public final String toString()
    {
        return name;
    }

    private final StringBuffer text;
    private final Vector values;
    private final String name;
}
