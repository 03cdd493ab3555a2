/*
 * Builds and styles a tree of HTML elements. parseChildren pulls tokens from a LineLayout and
 * grows the tree recursively, using a static table of per-tag bit flags to decide which tags take
 * no children, which start tags implicitly end the current element, and what to do with the
 * element once parsed. applyStyle then walks the tree top-down, combining rules gathered by the
 * LineLayout, the inline style attribute, the parent's computed style and presentational
 * attributes. Every element shares one HtmlPage and reports style changes through its styleChanged
 * flag.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a html element with attributes and children.
 */
public final class HtmlElement {

    /**
     * Maps lower-case tag names to flag words. The low bits drive parseChildren: 2 means no
     * children are parsed, 4, 8, 16 and 32 choose which later start tags close the element, 0x40
     * drops text tokens and 0x80 keeps token type 9. The high 16 bits pick the action run after
     * parsing. Tags absent from the table get flags 0.
     */
    private static Hashtable tagFlags;

    public HtmlPage page;
    public HtmlElement parent;
    public String tagName;

    private Hashtable attributes;
    /**
     * Mixed list of child HtmlElement and String text entries, created on first append; until then
     * getChildCount returns 0, and the index-based accessors must only be called for indexes below
     * that count.
     */
    private Vector children;
    public Style style;

    /**
     * A present attribute counts as true unless it trims and lower-cases to "false" or "0", so
     * "FALSE " is false and "yes" is true; an absent attribute is false.
     */
    public final boolean getBooleanAttribute(String s)
    {
        s = getAttribute(s);
        if(s != null)
        {
            s = s.trim().toLowerCase();
            if("false".equals(s) || "0".equals(s))
                return false;
            return true;
        } else
        {
            return false;
        }
    }

    public final HtmlElement getChildElement(int i)
    {
        return (HtmlElement)children.elementAt(i);
    }

    /**
     * Extracts all text inside the element including descendants.
     */
    public final String getText()
    {
        // Recurses depth-first, joining text children and descendant text in document order with
        // nothing added between them, so <p>a<b>b</b>c</p> yields "abc".
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < getChildCount(); i++)
            if(getChildType(i) != CHILD_TYPE_TEXT)
            {
            if(getChildType(i) == CHILD_TYPE_ELEMENT)
                  sb.append(getChildElement(i).getText());
            } else
            {
            sb.append(getChildText(i));
            }

        return sb.toString();
    }

    /**
     * Finds a direct child element with the given tag name.
     */
    public final HtmlElement findChild(String s1)
    {
        // Checks direct children only and returns the first element whose tag name matches
        // exactly; names created by parseChildren are lower-case, so the argument should be too.
        if(children != null)
        {
            for(int i = 0; i < getChildCount(); i++)
                if(getChildType(i) == CHILD_TYPE_ELEMENT && getChildElement(i).tagName.equals(s1))
                    return getChildElement(i);

            return null;
        } else
        {
            return null;
        }
    }

    /**
     * Resolves the href attribute. Optionally walks up ancestors when flag is true.
     */
    private String resolveHref(boolean flag)
    {
        // With flag true the lookup recurses up the parent chain until some ancestor has an href;
        // hasHref passes false, so only this element's own attribute counts there.
        String s = getAttribute("href");
        if(s == null)
            return (!flag || parent == null) ? null : parent.resolveHref(true);
        else
            return s;
    }

    private String getInheritedAttribute(String s)
    {
        String s1 = getAttribute(s);
        // Falls back only while the parent is a table or tr, so a td inside a tr inside a table
        // finds cellpadding set on the table, but an element whose parent is a div inherits
        // nothing.
        if(s1 == null && parent != null && ("table".equals(parent.tagName) || "tr".equals(parent.tagName)))
            s1 = parent.getInheritedAttribute(s);
        return s1;
    }

    /**
     * Also sets the child's parent link, which getInheritedAttribute, resolveHref and the
     * close-tag search in parseChildren walk; appendText adds a bare String with no such link.
     */
    public final void appendChild(HtmlElement child)
    {
        if(children == null)
            children = new Vector();
        children.addElement(child);
        child.parent = this;
    }

    public final void appendText(String s)
    {
        if(children == null)
            children = new Vector();
        children.addElement(s);
    }

    /**
     * A null value removes the key; the table is still created in that case.
     */
    public final void setAttribute(String key, String s1)
    {
        if(attributes == null)
            attributes = new Hashtable();
        if(s1 != null)
            attributes.put(key, s1);
        else
            attributes.remove(key);
    }

    /**
     * Computes this element's style, then recurses into child elements with the same LineLayout
     * and scratch vector. Steps run in a fixed order: matched rules merged in list order, inline
     * style declarations, inheritance from the parent, then presentational attributes.
     */
    public final void applyStyle(LineLayout lineLayout, Vector vector)
    {
        Hashtable hashtable = page.properties;
        Style oldStyle = style;
        Style newStyle = new Style();
        // The shared vector is cleared so each element merges only its own matched rules.
        vector.setSize(0);
        lineLayout.collectStyles(this, vector);
        for(int j = 0; j < vector.size(); j++)
            newStyle.merge((Style)vector.elementAt(j));

        String align = getAttribute("style");
        if(align != null)
            newStyle.parseDeclarations(page, align);
        // Skipped for the root and for a parent that has never been styled.
        if(parent != null && parent.style != null)
            newStyle.inherit(parent.style);
        align = getAttribute("align");
        if(align == null)
            align = getAttribute("halign");
        if(align != null)
        {
            align = align.toLowerCase().trim();
            if(!"left".equals(align))
            {
                if(!"right".equals(align))
                {
                    if("center".equals(align))
                        newStyle.setValue(11, 1103, (byte)16);
                } else
                {
                    newStyle.setValue(11, 48, (byte)16);
                }
            } else
            {
                newStyle.setValue(11, 37, (byte)16);
            }
        }
        // Lengths are stored times 1000: "120" or "120px" gives 120000 with unit code 9 and "50%"
        // gives 50000 with unit code 1; anything Integer.parseInt rejects, such as "12.5", leaves
        // the value unset.
        align = getAttribute("width");
        if(align != null)
            try
            {
                if(!align.endsWith("%"))
                {
                    if(align.endsWith("px"))
                        align = align.substring(0, align.length() - 2);
                    newStyle.setValue(52, Integer.parseInt(align) * 1000, (byte)9);
                } else
                {
                    newStyle.setValue(52, Integer.parseInt(align.substring(0, align.length() - 1)) * 1000, (byte)1);
                }
            }
            catch(NumberFormatException e) { }
        align = getAttribute("height");
        if(align != null)
            try
            {
                if(!align.endsWith("%"))
                {
                    if(align.endsWith("px"))
                        align = align.substring(0, align.length() - 2);
                    newStyle.setValue(36, Integer.parseInt(align) * 1000, (byte)9);
                } else
                {
                    newStyle.setValue(36, Integer.parseInt(align.substring(0, align.length() - 1)) * 1000, (byte)1);
                }
            }
            catch(NumberFormatException e) { }
        align = getAttribute("bgcolor");
        if(align != null)
            newStyle.setColor(0, align, 0);
        // valign, border, cellpadding and cellspacing are read only for table, td and th, and
        // through getInheritedAttribute may come from an enclosing tr or table.
        boolean flag = "table".equals(tagName);
        if(flag || "td".equals(tagName) || "th".equals(tagName))
        {
            align = getInheritedAttribute("valign");
            if(align != null)
            {
                align = align.toLowerCase().trim();
                if(!"top".equals(align))
                {
                    if(!"bottom".equals(align))
                    {
                        if("center".equals(align))
                            newStyle.setValue(51, 1110, (byte)16);
                    } else
                    {
                        newStyle.setValue(51, 32, (byte)16);
                    }
                } else
                {
                    newStyle.setValue(51, 50, (byte)16);
                }
            }
            align = getInheritedAttribute("border");
            if(align != null)
            {
                // An unparsable border still counts as 1; cells cap it at 1, so border="3" gives a
                // table 3000 but its cells 1000.
                int k = 1;
                try
                {
                    k = Integer.parseInt(align);
                }
                catch(NumberFormatException e)
                {
                }
                if(!flag)
                    k = Math.min(k, 1);
                newStyle.setBoxValue(65564, 1403, (byte)16, 0);
                newStyle.setBoxValue(65556, -3355444, (byte)17, 0);
                newStyle.setBoxValue(65560, k * 1000, (byte)9, 0);
            }
            // Padding and spacing go on cells only; spacing is scaled by 500, so cellspacing="4"
            // stores 2000.
            if(!flag)
            {
                align = getInheritedAttribute("cellpadding");
                if(align != null)
                {
                    int l = 0;
                    try
                    {
                        l = Integer.parseInt(align);
                    }
                    catch(NumberFormatException e)
                    {
                    }
                    newStyle.setBoxValue(65579, l * 1000, (byte)9, 0);
                }
                align = getInheritedAttribute("cellspacing");
                if(align != null)
                {
                    int i1 = 0;
                    try
                    {
                        i1 = Integer.parseInt(align);
                    }
                    catch(NumberFormatException e)
                    {
                    }
                    newStyle.setBoxValue(65574, i1 * 500, (byte)9, 0);
                }
            }
        }
        if("font".equals(tagName))
        {
            align = getAttribute("color");
            if(align != null)
                newStyle.setColor(4, align, 0);
        } else
        if("img".equals(tagName))
        {
            // vspace sets values 43 and 45 and hspace sets 46 and 44; a missing or unparsable
            // attribute yields -1 and is skipped, while 0 is applied.
            int j1 = getIntAttribute("vspace", -1);
            if(j1 >= 0)
            {
                newStyle.setValue(43, j1 * 1000, (byte)9);
                newStyle.setValue(45, j1 * 1000, (byte)9);
            }
            int k1 = getIntAttribute("hspace", -1);
            if(k1 >= 0)
            {
                newStyle.setValue(46, k1 * 1000, (byte)9);
                newStyle.setValue(44, k1 * 1000, (byte)9);
            }
        }
        // Assigned before the child loop so each child's inherit call sees this new style.
        style = newStyle;
        for(int i = 0; i < getChildCount(); i++)
            if(getChildType(i) == CHILD_TYPE_ELEMENT)
                getChildElement(i).applyStyle(lineLayout, vector);

        // The flag only ever moves from false to true during a pass. Children have already run, so
        // a true from any of them is kept. A first styling, where oldStyle is null, always counts as
        // a change.
        if(!page.styleChanged)
        {
            HtmlPage targetPage = page;
            boolean changed = oldStyle == null || (oldStyle.getInt(5) != style.getInt(5) || oldStyle.getState(false) != style.getState(false));
            targetPage.styleChanged = changed;
        }
    }

    /**
     * Consumes tokens until this element ends, appending child elements and text. On entry the
     * current token is the one after this element's start tag, or the cell's start tag itself for
     * a synthetic tr. Only this element's own close tag is consumed as an ending; any other ending
     * token is left in place so the enclosing calls see it too.
     */
    public final void parseChildren(LineLayout lineLayout)
        throws IOException, ParseException
    {
        // j holds this tag's flags and k the flags of start tags that implicitly close it: a tr is
        // closed by another tr, li, dd and dt by any of those three, td and th by td, th or tr,
        // and p, center and h1 to h6 by any tag with bit 1, such as div, table, li or another p.
        Integer integer = (Integer)tagFlags.get(tagName);
        int j = 0;
        int k = 0;
        if(integer != null)
        {
            j = integer.intValue();
            if((j & 16) != 0)
                k = 16;
            else
            if((j & 4) != 0)
                k = 4;
            else
            if((j & 8) != 0)
                k |= 0x18;
            else
            if((j & 32) != 0)
                k |= 1;
        }
        // Token position at the start of the content, used after parsing to key any stylesheet
        // this element supplies.
        int l = lineLayout.position;
    // Tags with flag 2 skip this loop entirely and get no children.
    tokens:
        if((j & 2) == 0)
        {
            do
                switch(lineLayout.tokenType)
                {
                default:
                    lineLayout.nextToken();
                    break;

                case 2: // '\002'
                    String s = lineLayout.tokenName.toLowerCase();
                    integer = (Integer)tagFlags.get(s);
                    int i1 = integer == null ? 0 : integer.intValue();
                    // Example: inside a p, a div start tag has flags 1 and k is 1, so the loop
                    // ends without consuming it and the div becomes a sibling of the p.
                    if((k & i1) != 0)
                        break tokens;
                    HtmlElement child = null;
                    // A td or th met outside a tr gets a synthetic tr parent; the start tag is
                    // left unconsumed, so the tr's own parseChildren reads it again and, with k
                    // 16, creates the cell inside itself.
                    if((i1 & 8) == 0 || (j & 0x10) != 0)
                    {
                        child = new HtmlElement(page, s);
                        appendChild(child);
                        // Attribute names are lower-cased and values kept as given; the start tag
                        // is consumed only after they are copied.
                        for(int i = 0; i < lineLayout.attributeCount; i++)
                            child.setAttribute(lineLayout.getAttributeName(i).toLowerCase(), lineLayout.getAttributeValue(i));

                        lineLayout.nextToken();
                    } else
                    {
                        child = new HtmlElement(page, "tr");
                        appendChild(child);
                    }
                    child.parseChildren(lineLayout);
                    break;

                case 3: // '\003'
                    String s1 = lineLayout.tokenName.toLowerCase();
                    if(s1.equals(tagName))
                    {
                        lineLayout.nextToken();
                        break tokens;
                    }
                    // Close tags of flag-2 tags, such as </br>, skip the ancestor search and are
                    // dropped.
                    integer = (Integer)tagFlags.get(s1);
                    if(integer == null || (integer.intValue() & 2) == 0)
                    {
                        int j1 = 1;
                        // j1 counts the distance to the matching ancestor: 1 for the parent, 2 for
                        // the grandparent, -1 if none.
                        HtmlElement ancestor = parent;
                        do
                        {
                            if(ancestor == null)
                            {
                                j1 = -1;
                                break;
                            }
                            if(ancestor.tagName.equals(s1))
                                break;
                            j1++;
                            ancestor = ancestor.parent;
                        } while(true);
                        // a close tag of a near ancestor ends this element without consuming the token
                        if(j1 <= 2 && j1 != -1)
                            break tokens;
                    }
                    // Example: in b inside p inside div, </div> is two levels up, so b ends; p
                    // then finds it one level up and ends; div consumes it. A close tag matching
                    // nothing within two levels is dropped here.
                    lineLayout.nextToken();
                    break;

                // Token type 1 is never consumed, so it ends every open element on the way back
                // up.
                case 1: // '\001'
                    break tokens;

                case 9: // '\t'
                    // Only tags with flag 0x80, such as style, keep type 9 tokens as text, which
                    // getText later gathers for addStyleSheet.
                    if((j & 0x80) != 0)
                        appendText(lineLayout.getTokenText());
                    lineLayout.nextToken();
                    break;

                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                    // Tags with flag 0x40, such as script, drop token types 4, 5 and 6; all other
                    // tags keep them as String children.
                    if((j & 0x40) == 0)
                        appendText(lineLayout.getTokenText());
                    lineLayout.nextToken();
                    break;
                }
            while(true);
        }
        // The high 16 bits pick a follow-up action once the element is complete: base, link, style
        // and title have cases, while the meta and script flag values match none.
        switch(j & 0xffff0000)
        {
        case 393216: 
            // A base href replaces page.baseUrl, which later style elements use in their sheet
            // keys.
            String s2 = getAttribute("href");
            if(s2 != null)
                page.baseUrl = s2;
            break;

        case 262144: 
            String s3 = getAttribute("rel");
            // A link is loaded as a stylesheet when rel is exactly "stylesheet", or type is
            // "text/css" and rel is not "stylesheet alternate", and its media matches; the request
            // string is the resolved href plus "#" and the start position.
            if(!"stylesheet alternate".equals(s3) && ("stylesheet".equals(s3) || "text/css".equals(getAttribute("type"))) && page.isMediaMatch(getAttribute("media")))
                page.actionHandler.applyAction(page, 1, (new StringBuffer()).append(page.resolveUrl(getAttribute("href"))).append("#").append(l).toString(), 3, null);
            break;

        case 131072: 
            // Inline sheets are keyed by the current base URL plus "#" and the start position, and
            // their text is the type 9 tokens kept during parsing.
            if(page.isMediaMatch(getAttribute("media")))
                page.lineLayout.addStyleSheet(page, (new StringBuffer()).append(page.baseUrl).append("#").append(l).toString(), getText());
            break;

        case 327680: 
            getText();
            break;
        }
    }

    static 
    {
        // Each value combines the bits described on tagFlags; for example link is 262146, the link
        // action in the high bits plus flag 2, and style is 131200, the style action plus 0x80.
        tagFlags = new Hashtable();
        registerTag("area", 2);
        registerTag("base", 393218);
        registerTag("basefont", 2);
        registerTag("br", 2);
        registerTag("body", 1);
        registerTag("center", 33);
        registerTag("col", 2);
        registerTag("dd", 5);
        registerTag("dir", 1);
        registerTag("div", 1);
        registerTag("dl", 1);
        registerTag("dt", 5);
        registerTag("frame", 2);
        registerTag("h1", 33);
        registerTag("h2", 33);
        registerTag("h3", 33);
        registerTag("h4", 33);
        registerTag("h5", 33);
        registerTag("h6", 33);
        registerTag("hr", 3);
        registerTag("img", 2);
        registerTag("input", 2);
        registerTag("isindex", 2);
        registerTag("li", 5);
        registerTag("link", 262146);
        registerTag("marquee", 1);
        registerTag("menu", 1);
        registerTag("meta", 196610);
        registerTag("ol", 1);
        registerTag("option", 1);
        registerTag("p", 33);
        registerTag("param", 2);
        registerTag("pre", 1);
        registerTag("script", 65600);
        registerTag("style", 131200);
        registerTag("table", 1);
        registerTag("title", 327680);
        registerTag("td", 9);
        registerTag("th", 9);
        registerTag("tr", 17);
        registerTag("ul", 1);
        registerTag("xmp", 1);
    }

    /**
     * Returns the default i for an absent or non-integer value, so "10px" also gives i.
     */
    public final int getIntAttribute(String s, int i)
    {
        s = getAttribute(s);
        if(s == null)
            return i;
        try
        {
            return Integer.parseInt(s);
        }
        catch(NumberFormatException e)
        {
            return i;
        }
    }

    private static void registerTag(String tag, int flags)
    {
        tagFlags.put(tag, new Integer(flags));
    }

    /**
     * Attributes and children start null and are created on first use.
     */
    public HtmlElement(HtmlPage page, String tagName)
    {
        this.page = page;
        this.tagName = tagName;
    }

    /**
     * The page holds one root element; makeRoot replaces it and isRoot compares by identity.
     */
    public final void makeRoot()
    {
        page.rootElement = this;
    }

    public final void removeChild(int i)
    {
        children.removeElementAt(i);
    }

    public final String getAttribute(String key)
    {
        return attributes != null ? (String)attributes.get(key) : null;
    }

    public final String getChildText(int i)
    {
        return (String)children.elementAt(i);
    }

    public final boolean hasHref()
    {
        return resolveHref(false) != null;
    }

    public final boolean isRoot()
    {
        return page.rootElement == this;
    }

    /**
     * Anything that is not an HtmlElement is reported as text, matching the String entries
     * appendText adds.
     */
    public final int getChildType(int i)
    {
        if(children.elementAt(i) instanceof HtmlElement)
            return CHILD_TYPE_ELEMENT;
        else
            return CHILD_TYPE_TEXT;
    }

    public final int getChildCount()
    {
        return children != null ? children.size() : 0;
    }

    public static final int CHILD_TYPE_TEXT = 2;
    public static final int CHILD_TYPE_ELEMENT = 1;

}
