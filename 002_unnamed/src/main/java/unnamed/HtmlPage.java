/*
 * Parses an HTML stream into an element tree under a body element, styles it through the shared
 * parser object and lays the boxes out to a viewport width. loadHtml builds the tree,
 * refreshLayout applies styles and rebuilds the content list, and paint lays out again whenever
 * the box is not laid out. requestResource and setValue work as a pair: a missing resource is
 * queued under its resolved URL, the navigator is asked for it only once, and the value passed to
 * setValue is handed to every waiter. findFirst turns the select key or an access key into link
 * navigation or an anchor jump.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HtmlPage extends FormBox {
    /**
     * Parser property names and values in alternating slots, filled by the first constructor call
     * and shared by every page.
     */
    private static String[] parserFeatures;
    public static int pageCounter;
    /**
     * Every value given to setValue, keyed by resolved URL or key; requestResource answers from
     * here first.
     */
    private Hashtable values = new Hashtable();
    /**
     * Resolved URL mapped to a Vector of requesters still waiting for it: FormBox instances or
     * one-slot ImageWrapper arrays.
     */
    private Hashtable pendingBindings = new Hashtable();
    /**
     * Width passed to layout; paint may widen it on handheld pages.
     */
    private int viewportWidth;
    private boolean handheld;
    /**
     * Id mapped to widget, read by jumpToAnchor.
     */
    public Hashtable namedElements = new Hashtable();
    /**
     * Character mapped to the element it activates, read by findFirst.
     */
    public Hashtable accessKeys = new Hashtable();
    public Element root;
    public boolean needsLayout = true;
    public MenuList linkHandler;
    /**
     * Styling parser; styling and string updates lock on it so they never run at once.
     */
    public LayoutListener parser = new LayoutListener(true);
    public PacketListener navigator;
    public String url;
    public String baseUrl;
    /** The element whose box or text has the focus. */
    public Element currentElement;
    /** Set when a style pass changed a display or font, so the boxes must be rebuilt. */
    public boolean styleChanged;
    public Hashtable styleCache = new Hashtable();

    /** How far the list showing this page is scrolled down, in pixels. */
    public final int getScrollY() {
        // The stored scroll value loses its low 8 bits, so 2560 gives 10; with no list the page
        // counts as unscrolled.
        return this.linkHandler == null ? 0 : this.linkHandler.scrollY >> 8;
    }

    /**
     * Unknown ids are ignored; a known one is scrolled into view when there is a list, then
     * focused.
     */
    public final void jumpToAnchor(String id) {
        Widget target = (Widget) this.namedElements.get(id);
        if (target != null) {
            if (this.linkHandler != null) {
                this.linkHandler.revealItem(target);
            }

            target.requestFocus();
        }

    }

    public final void fitTo(int width, int h) {
        // An unbounded width becomes 960 so layout always gets a finite width.
        if (width == Integer.MAX_VALUE) {
            width = 960;
        }

        this.viewportWidth = width;
        this.setWidth(this.viewportWidth);
        this.invalidateLayout();
    }

    public final void paint(Painter g, int x, int y) {
        // Nothing is painted until the body element exists and has been styled.
        if (this.element != null && this.element.style != null) {
            if (!this.laidOut) {
                int minWidth = this.getMinWidth(960);
                // On handheld pages content too wide for the viewport widens it: viewport 240 with
                // minimum 500 becomes 760, minimum 800 becomes 960.
                if (minWidth > this.viewportWidth && this.handheld) {
                    this.viewportWidth = minWidth <= 760 ? 760 : 960;
                }

                this.layoutBox(this.viewportWidth, (LayoutListener) null, false);
                this.invalidate();
            }

            super.paint(g, x, y);
        }
    }

    public final void setValue(String key, Object value) {
        if (value instanceof String) {
            // A string is applied to the page by the parser under its lock, then styles and
            // content are rebuilt.
            synchronized (this.parser) {
                this.parser.apply(this, key, (String) value);
            }

            this.refreshLayout();
        } else if (value instanceof ImageWrapper) {
            Vector bindings = (Vector) this.pendingBindings.get(key);
            if (bindings != null) {
                ImageWrapper image = (ImageWrapper) value;
                // Each waiter is served once, so the entry goes; later requests find the image in
                // values.
                this.pendingBindings.remove(key);

                for (int i = 0; i < bindings.size(); ++i) {
                    Object binding = bindings.elementAt(i);
                    // A box takes the image and needs new layout, since its size may change; a
                    // one-slot array only needs a repaint.
                    if (binding instanceof FormBox) {
                        FormBox box = (FormBox) binding;
                        ((FormBox) binding).image = image;
                        box.invalidateLayout();
                    } else if (binding instanceof ImageWrapper[]) {
                        ((ImageWrapper[]) binding)[0] = image;
                        this.invalidate();
                    }
                }
            }
        }

        // Strings and images alike are kept, so later requests for this key return at once.
        this.values.put(key, value);
    }

    /**
     * Returns the cached value or null; a null key only looks up and queues nothing.
     */
    public final Object requestResource(String url, int type, Object key) {
        String resolvedUrl = Checker.resolveUrl(this.baseUrl, url);
        Object value = this.values.get(resolvedUrl);
        if (value == null && key != null) {
            Vector vector = (Vector) this.pendingBindings.get(resolvedUrl);
            if (vector == null) {
                vector = new Vector();
                this.pendingBindings.put(resolvedUrl, vector);
            }

            vector.addElement(key);
            // Only the first waiter triggers a fetch, so duplicate requests share one navigator
            // call.
            if (vector.size() == 1) {
                this.navigator.onPacket(this, 1, resolvedUrl, type, (byte[]) null);
            }

        }
        return value;
    }

    public final int findFirst(KeyPress key) {
        int result = super.findFirst(key);
        // -1 means the children did not handle the key; -2, returned below, means the page did.
        if (result == -1) {
            Element target = null;
            // Other keys look up an access key by character, then by digit: digitValue 3 tries
            // '3'.
            if (key.code != 7) {
                target = (Element) this.accessKeys.get(new Character(key.asChar()));
                if (target == null) {
                    target = (Element) this.accessKeys.get(new Character((char) (48 + key.digitValue())));
                }
            } else {
                // The select key (code 7) acts on the element behind the active text or box.
                Widget active = this.getActiveWidget();
                if (active instanceof TextItem) {
                    target = ((TextItem) active).owner;
                } else if (active instanceof FormBox) {
                    target = ((FormBox) active).element;
                }
            }

            if (target != null) {
                // Walk up to the nearest ancestor carrying an href.
                String href;
                while ((href = target.getAttribute("href")) == null && target.parent != null) {
                    target = target.parent;
                }

                if (href != null) {
                    // A link outside the page is trimmed, resolved and sent to the navigator; a
                    // "#" link jumps within the page.
                    if (!href.startsWith("#")) {
                        this.navigator.onPacket(this, 1, this.resolveUrl(href.trim()), 1, (byte[]) null);
                        return -2;
                    }

                    this.jumpToAnchor(href.substring(1));
                    return -2;
                }

                return -1;
            }

            return -1;
        }

        return result;
    }

    /**
     * Parses in relaxed mode with the shared parser properties; a PositionedException is printed
     * and rethrown as an IOException.
     */
    public final HtmlPage loadHtml(InputStream data, String encoding) throws IOException {
        Element html;
        try {
            Element parser = new Element(this, "");
            LayoutListener temp = new LayoutListener();
            temp.setInput(data, encoding);
            temp.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);

            for (int i = 0; i < HtmlPage.parserFeatures.length; i += 2) {
                temp.setProperty(HtmlPage.parserFeatures[i], HtmlPage.parserFeatures[i + 1]);
            }

            parser.parse(temp);
            html = parser.findChild("html");
            if (html == null) {
                html = new Element(this, "html");
            }

            this.element = html.findChild("body");
            // Without a body, one is made and the top-level elements (type 1), except html, and
            // texts (type 2) are moved into it.
            if (this.element == null) {
                this.element = new Element(this, "body");
                html.appendChild(this.element);

                for (int i = 0; i < parser.childCount(); ++i) {
                    switch (parser.nodeType(i)) {
                        case 1:
                            if (!parser.childAt(i).tagName.equals("html")) {
                                this.element.appendChild(parser.childAt(i));
                            }
                            break;
                        case 2:
                            this.element.appendText(parser.textAt(i));
                    }
                }
            }
        } catch (PositionedException e) {
            e.printStackTrace();

            throw new IOException(e.toString());
        }

        // Detaches the tree from the temporary parse root.
        html.parent = null;
        this.refreshLayout();
        // Lays out at once at the current width.
        this.layoutBox(this.width, (LayoutListener) null, false);
        return this;
    }

    /**
     * Styles are applied under the parser lock, then under the page lock the content list is
     * rebuilt from the body and layout is invalidated.
     */
    private void refreshLayout() {
        synchronized (this.parser) {
            this.element.applyStyles(this.parser, new Vector());
        }

        synchronized (this) {
            this.needsLayout = false;
            this.contentItems = new Vector();
            this.collectContent(this.element, new boolean[]{false, true});
            this.invalidateLayout();
        }
    }

    public HtmlPage(int width, PacketListener navigator, String baseUrl, MenuList linkHandler, boolean handheld) {
        super((Element) null, false);
        this.setWidth(width);
        // Height starts equal to width until layout sets it.
        this.setHeight(width);
        this.viewportWidth = width;
        this.navigator = navigator;
        this.linkHandler = linkHandler;
        this.handheld = handheld;
        if (baseUrl != null) {
            this.baseUrl = baseUrl;
            this.url = baseUrl;
        }

        // Default parser properties are fetched once and kept in the static array.
        if (parserFeatures == null) {
            parserFeatures = LayoutListener.defaultFeatures();
        }

    }

    /**
     * A press moves to the point and then acts as the select key, so tapping a link follows it;
     * touch without a press only moves; other events return -1.
     */
    public final int hitTestChild(InputEvent event, int x, int y) {
        if (!event.isPointerDown()) {
            if (event.isTypeTouch()) {
                this.moveBy(x, y, true);
                return -2;
            } else {
                return -1;
            }
        } else {
            this.moveBy(x, y, true);
            this.findFirst(KeyPress.ofCode(7));
            return -2;
        }
    }

    public final boolean matchesMediaType(String type) {
        if (type != null && type.trim().length() != 0) {
            type = type.toLowerCase();
            // Matching is by substring in lowercase, so "print" fails and "screen, print" passes;
            // null or blank types always match.
            return type.indexOf("all") != -1 || type.indexOf("screen") != -1 || type.indexOf("handheld") != -1 && !this.handheld;
        } else {
            return true;
        }
    }

    /**
     * Relative links are resolved against the page's base URL.
     */
    public final String resolveUrl(String href) {
        return Checker.resolveUrl(this.baseUrl, href);
    }
}
