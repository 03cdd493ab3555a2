/*
 * Hosts a parsed HTML document as a box tree, fetches linked resources through a DataListener, and
 * follows links chosen by key or pointer. load parses the stream, makes sure html and body
 * elements exist, and then calls rebuild, which styles the elements under the shared parser lock
 * and regenerates the child boxes before layout. requestData queues each waiter for an unresolved
 * URL and asks the listener only on the first request. putData later hands images to those
 * waiters, or binds string values and rebuilds. The anchors and accessKeys tables map names and
 * characters to the targets that handleEvent uses.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HtmlPane extends HtmlBox {

	public static int globalState;

	/**
	 * Delivered data keyed by URI; requestData returns an entry directly instead of asking the
	 * listener again.
	 */
	private Hashtable values;
	/** requested data that has not been delivered yet, with the objects waiting for it */
	private Hashtable pending;

	/** width the body is laid out to */
	private int targetWidth;
	private boolean handheld;
	public Hashtable anchors = new Hashtable();
	public Hashtable accessKeys = new Hashtable();
	
	public HtmlElement rootElement;
	public boolean rebuildPending;
	
	public ScrollPane scrollPane;
	public CharsetUtil parser = new CharsetUtil(true);
	public DataListener listener;

	public String url;
	public String base;
	/** Element of the focused link, highlighted while drawing. */
	public HtmlElement currentElement;
	/** Set when a style pass changed a display or font, so the boxes are rebuilt. */
	public boolean styleChanged;
	public Hashtable styleCache = new Hashtable();
	
	public final void onScroll(int newWidth, int oldWidth) {
		final int internalPreferredWidth = 960;
		// Integer.MAX_VALUE stands for an unconstrained width, so 960 is used instead.
		newWidth = newWidth == 0x7FFFFFFF ? internalPreferredWidth : newWidth;
		targetWidth = newWidth;

		setWidth(targetWidth);

		resetLayout();
	}

	public final void draw(GraphicsCanvas bitmap, int xOffset, int yOffset) {
		if (element != null && element.style != null) {
			if (!laidOut) {
				int initialLayoutWidth = getMinWidth(960);
				// On a handheld pane whose content needs more than the target width, the width
				// steps up to 760 or 960; for example, a minimum of 800 gives 960.
				if (initialLayoutWidth > targetWidth && handheld) {
					targetWidth = initialLayoutWidth <= 760 ? 760 : 960;
				}
				layout(targetWidth, null, false);
				cacheBounds();
			}
			super.draw(bitmap, xOffset, yOffset);
		}
	}

	public final void activateAnchor(String anchor) {
		Widget element = (Widget) anchors.get(anchor);
		if (element != null) {
			if (scrollPane != null)
				scrollPane.scrollToChild(element);
			element.closeIfReady();
		}
	}

	public final void putData(String uri, Object data) {
		if (!(data instanceof String)) {
			if (data instanceof GameImage) {
				// An image releases every waiter for this URI: boxes take the image and relayout,
				// and one-element arrays receive it in slot 0.
				Vector dependants = (Vector) pending.get(uri);
				if (dependants != null) {
					GameImage image = (GameImage) data;
					pending.remove(uri);
					for (int i = 0; i < dependants.size(); i++) {
						Object object = dependants.elementAt(i);
						if (object instanceof HtmlBox) {
							HtmlBox box = (HtmlBox)object;
							box.image = image;
							box.resetLayout();
						} else if (object instanceof GameImage[]) {
							((GameImage[])object)[0] = image;
							cacheBounds();
						}
					}
				}
			}
		} else {
			synchronized (parser) {
				parser.bindValue(this, uri, (String)data);
			}
			rebuild();
		}
		// Every delivered value is cached, strings included.
		values.put(uri, data);
	}

	public final Object requestData(String anchor, int queryItemId, Object reference) {
		anchor = Place.resolveUrl(base, anchor);
		Object value = values.get(anchor);
		if (value == null && reference != null) {
			Vector dependants = (Vector)pending.get(anchor);
			if (dependants == null) {
				dependants = new Vector();
				pending.put(anchor, dependants);
			}
			dependants.addElement(reference);
			// Only the first waiter triggers a fetch; later callers for the same URL just join the
			// queue.
			if (dependants.size() == 1) {
				listener.onData(this, 1, anchor, queryItemId, null);
			}
		}
		return value;
	}

	public final int handleEvent(KeyPress keyPad) {
		int retVal = super.handleEvent(keyPad);
		// 0xffffffff (-1) means the box tree did not handle the key, so link handling is tried.
		if (retVal != 0xffffffff) {
			return retVal;
		} else {
            HtmlElement element = null;
            // Key code 7 follows the link of the top-level child; other keys are looked up as
            // access keys, first by character and then by digit.
            if (keyPad.keyCode == 7) {
                Widget child = asTopLevel();
				if (child instanceof TextRun) {
					element = ((TextRun) child).element;
                } else if (child instanceof HtmlBox) {
					element = ((HtmlBox) child).element;
				}
			} else {
				element = (HtmlElement) accessKeys.get(new Character(keyPad.getChar()));
				if (element == null) {
					element = (HtmlElement) accessKeys.get(new Character((char) ('0' + keyPad.getDigit())));
				}
			}
			if (element != null) {
				String query;
				// Walks up the ancestors until one has an href, so text nested inside a link still
				// activates it; returns -1 if none has one.
				for (;;) {
					query = element.getAttribute("href");
                    if (query != null) {
                        break;
                    }
					element = element.parent;
					if (element == null) {
                        return 0xffffffff;
                    }
				}
				// Links starting with # scroll to an anchor on this page; others are resolved
				// against base and requested from the listener.
				if (!query.startsWith("#")) {
					query = resolveUrl(query.trim());
					listener.onData(this, 1, query, 1, null);
					return 0xfffffffe;
				}
				activateAnchor(query.substring(1));
				return 0xfffffffe;
			}
		}
		return 0xffffffff;
	}

	private static String[] parserProperties;
	
	public final HtmlPane load(InputStream is, String encoding) throws IOException {
		HtmlElement htmlTag;
		try {
			// A nameless root collects whatever the relaxed parser produces, so documents that
			// lack html or body still load.
			HtmlElement dummyHtmlTag = new HtmlElement(this, "");
			CharsetUtil parser = new CharsetUtil();
			parser.setInput(is, encoding);
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
			for (int i = 0; i < parserProperties.length; i+=2)
				parser.setProperty(parserProperties[i], parserProperties[i + 1]);
			dummyHtmlTag.buildTree(parser);
			htmlTag = dummyHtmlTag.findChildByTag("html");
			if (htmlTag == null) {
				htmlTag = new HtmlElement(this, "html");
			}
			element = htmlTag.findChildByTag("body");
			// Without a body, a new one is filled with the root's top-level elements and text,
			// skipping any html element.
			if (element == null) {
				element = new HtmlElement(this, "body");
				htmlTag.appendChild(element);
				for (int i = 0; i < dummyHtmlTag.getChildCount(); i++) {
					switch (dummyHtmlTag.getChildType(i)) {
					case 1: // element
						if (!dummyHtmlTag.getChild(i).tag.equals("html")) {
							element.appendChild(dummyHtmlTag.getChild(i));
						}
						break;
					case 2: // text
						element.appendText(dummyHtmlTag.getTextChild(i));
						break;
					}
				}
			}
		} catch (MarkupException exception) {
			exception.printStackTrace();
			throw new IOException(exception.toString());
		}
		// Detaches html from the dummy root so that html is the top of the tree.
		htmlTag.parent = null;
		rebuild();
		layout(width, null, false);
		return this;
	}

	private void rebuild() {
		synchronized (parser) {
			element.layout(parser, new Vector());
		}
		synchronized (this) {
			rebuildPending = false;
			children = new Vector();
			buildChildren(element, new boolean[] { false, true });
			resetLayout();
		}
	}

	/**
	 * How far the page is scrolled down, in pixels.
	 */
	public final int getDepth() {
		// scrollY carries 8 fractional bits, which the shift drops; 2560 gives 10 pixels.
		return scrollPane == null ? 0 : scrollPane.scrollY >> 8;
	}

	public final String resolveUrl(String relativeUrl)
	{
		return Place.resolveUrl(base, relativeUrl);
	}

	public HtmlPane(int maxWidth, DataListener listener, String base, ScrollPane scroller, boolean defaultIsHandheld) {
		super(null, false);
		values = new Hashtable();
		pending = new Hashtable();
		rebuildPending = true;
		setWidth(maxWidth);
		setHeight(maxWidth);
		targetWidth = maxWidth;
		this.listener = listener;
		this.scrollPane = scroller;
		this.handheld = defaultIsHandheld;
		if (base != null) {
			this.url = this.base = base;
		}
		if (parserProperties == null)
			parserProperties = CharsetUtil.defaultProperties();
	}

	public final int optionAt(InputEvent phone, int x, int y) {
        if (!phone.isActivation()) {
            if (phone.isCancel()) {
                scrollIntoView(x,y,true);
                return 0xFFFFFFFE;
            }
            return 0xFFFFFFFF;
        }
		scrollIntoView(x,y,true);
		// An activation scrolls the point into view and then follows the link as if key code 7 had
		// been pressed.
		handleEvent(KeyPress.ofKeyCode(7));
		return 0xFFFFFFFE;
	}

	public final boolean isMediaAllowed(String media) {
        // Because && binds tighter than ||, handheld media is accepted only when this pane is not
        // in handheld mode; all checks are substring matches.
        return media == null|| media.trim().length() == 0
            || 0 <= media.toLowerCase().indexOf("all")
            || 0 <= media.toLowerCase().indexOf("screen")
            || 0 <= media.toLowerCase().indexOf("handheld") && !handheld;
    }
}
