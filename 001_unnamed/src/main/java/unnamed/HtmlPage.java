/*
 * Parses a markup stream into a tree of HtmlElement nodes and shows it as a laid-out box widget
 * that follows links on keys and touches. parseDocument builds the tree and makes sure html and
 * body exist. rebuildLayout then applies styles and rebuilds the child widgets, and doLayout sizes
 * them; paint lays out again whenever laidOut is false. getOrWaitVariable and setVariable share a
 * store of values keyed by resolved URL. A missing value queues its waiter and asks the action
 * handler once, and a later image value is handed to every queued waiter. pendingVariables is the
 * lock for that handoff, and lineLayout is locked whenever styles are applied or inputs bound.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HtmlPage  extends BoxWidget {

  public static int sharedCount;
  
  /**
   * Values already delivered, keyed by resolved URL or variable name.
   */
  private Hashtable variables = new Hashtable();
  /**
   * For each key still awaited, a Vector of waiters, each a BoxWidget or a one-element
   * ImageWrapper array; the entry lasts from the first request until setVariable delivers an image
   * for that key.
   */
  private Hashtable pendingVariables = new Hashtable();
  /**
   * Width used for layout; paint may widen it on handheld pages.
   */
  private int layoutWidth;
  private boolean handheld;
  /**
   * Read by scrollToAnchor, which treats each value as a Widget.
   */
  public Hashtable elementsById = new Hashtable();
  /**
   * Keyed by Character; findKeyHit looks up the typed character first and then the digit
   * character.
   */
  public Hashtable accessKeys = new Hashtable();
  public HtmlElement root;
  public boolean rebuildNeeded = true;
  public ScrollPane scrollPane;
  public LineLayout lineLayout;
  public ActionHandler actionHandler;
  public String pageUrl;
  public String baseUrl;
  /** The element that has the focus; see HtmlElement.makeRoot. */
  public HtmlElement rootElement;
  /** Set while styles are applied when some element's display or font changed. */
  public boolean styleChanged;
  /** Values the page's markup declares, by name. */
  public Hashtable properties = new Hashtable();

  /**
   * Flat list of name and value pairs applied to each parser; loaded by the first constructor and
   * shared by all pages.
   */
  private static String[] parserFeatures;

  /**
   * An unknown id does nothing; the pane scrolls only when the page has one.
   */
  public final void scrollToAnchor(String id) {
    Widget widget = (Widget) this.elementsById.get(id);
    if (widget != null) {
      if (this.scrollPane != null) {
        this.scrollPane.scrollToItem(widget);
      }
      widget.tryRemove();
    }
  }

  public final void setLayoutWidth(int newWidth, int forceFlag) {
    // A width of Integer.MAX_VALUE is replaced by 960 before it is stored and applied.
    if (newWidth == 2147483647) {
      newWidth = 960;
    }
    this.layoutWidth = newWidth;
    setWidth(this.layoutWidth);
    reset();
  }

  public final void paint(GraphicsContext g, int offsetX, int offsetY) {
    if (this.element == null || this.element.page == null) return;
    // Layout is done lazily here. When the minimum width measured against 960 exceeds layoutWidth
    // on a handheld page, the width becomes 760 if that suffices and 960 otherwise: with width
    // 320, a minimum of 500 gives 760 and 800 gives 960.
    if (!this.laidOut) {
      int minWidth = getMinWidth(960);
      if (minWidth > this.layoutWidth && this.handheld) {
        this.layoutWidth = minWidth <= 760 ? 760 : 960;
      }
      doLayout(this.layoutWidth, null, false);
      setFullBounds();
    }
    super.paint(g, offsetX, offsetY);
  }

  /**
   * Images settle waiters, and strings are bound as inputs and trigger a full restyle and rebuild.
   * Any other value is only stored, by the last line.
   */
  public final void setVariable(String key, Object value) {
    if (!(value instanceof String)) {
      if (value instanceof ImageWrapper) {
        Vector waiters;
        // The entry is removed before notifying, so later requests for the key find the stored value.
        synchronized (this.pendingVariables) {
          this.variables.put(key, value);
          waiters = (Vector) this.pendingVariables.remove(key);
        }
        if (waiters != null) {
          ImageWrapper image = (ImageWrapper) value;
          // BoxWidget waiters get the image and are reset; array waiters get it in slot 0, and the
          // page's bounds are recomputed.
          for (int i= 0; i < waiters.size(); i++) {
            Object target = waiters.elementAt(i);
            if (target instanceof BoxWidget) {
              BoxWidget widget = (BoxWidget) target;
              ((BoxWidget) target).image = image;
              widget.reset();
            } else if (target instanceof ImageWrapper[]) {
              ((ImageWrapper[]) target)[0] = image;
              setFullBounds();
            }
          }
        }
      }
    } else {
      // Locked because rebuildLayout styles through the same LineLayout.
      synchronized (this.lineLayout) {
        this.lineLayout.bindInput(this, key, (String) value);
      }
      rebuildLayout();
    }
    this.variables.put(key, value);
  }

  /**
   * Keys are resolved against baseUrl first, so relative and absolute forms of one URL share an
   * entry. A stored value is returned at once; otherwise null is returned and any waiter is
   * queued. Only the first waiter on a key dispatches a request (action 1), so repeated asks do
   * not request it again, and that call is made outside the lock.
   */
  public final Object getOrWaitVariable(String key, int flags, Object waiter) {
    key = Place.resolveUrl(this.baseUrl, key);
    Object value;
    boolean dispatch = false;
    synchronized (this.pendingVariables) {
      value = this.variables.get(key);
      if (value == null && waiter != null) {
        Vector waiters = (Vector) this.pendingVariables.get(key);
        if (waiters == null) {
          waiters = new Vector();
          this.pendingVariables.put(key, waiters);
        }
        waiters.addElement(waiter);
        dispatch = waiters.size() == 1;
      }
    }
    if (dispatch) {
      this.actionHandler.applyAction(this, 1, key, flags, null);
    }
    return value;
  }

  /**
   * Only keys the children leave unhandled (-1) are tried as links. The element comes from the
   * access keys, or for code 7 from the focused widget; then it and its ancestors are searched for
   * the nearest href. "#top" scrolls to id top, and any other href is trimmed, resolved and passed
   * to the action handler. Returns -2 when a link was followed, else -1.
   */
  public final int findKeyHit(KeyPress keyPress) {
    int result = super.findKeyHit(keyPress);
    if (result == -1) {
      HtmlElement element = null;
      String href;
      if (keyPress.targetCode != 7) {
        // The typed character is tried first, then the character for the pressed digit.
        if ((element = (HtmlElement) this.accessKeys.get(new Character(keyPress.getChar()))) == null)
          element = (HtmlElement) this.accessKeys.get(new Character((char) (48 + keyPress.getDigit())));
      } else {
        // code 7 follows the link of the focused widget
        Widget attached = getAttached();
        if (attached instanceof WrappedText) {
          element = ((WrappedText) attached).element;
        } else if (attached instanceof BoxWidget) {
          element = ((BoxWidget) attached).element;
        }
      }
      if (element != null) {
        while ((href = element.getAttribute("href")) == null && element.parent != null)
          element = element.parent;
        if (href != null) {
          if (!href.startsWith("#")) {
            this.actionHandler.applyAction(this, 1, resolveUrl(href.trim()), 1, null);
          } else {
            scrollToAnchor(href.substring(1));
          }
          return -2;
        }
      }
      result = -1;
    }
    return result;
  }

  /**
   * Parse errors are printed and rethrown as IOException; returns this page.
   */
  public final HtmlPage parseDocument(InputStream inputStream, String encoding) throws IOException {
    HtmlElement htmlElement;
    try {
      // The synthetic root with an empty tag collects everything at the top level of the stream.
      HtmlElement root = new HtmlElement(this, "");
      LineLayout layout = new LineLayout();
      layout.setInput(inputStream, encoding);
      // Relaxed parsing is always on, and the shared feature pairs are applied after it.
      layout.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
      for (int i = 0; i < parserFeatures.length; i += 2)
        layout.setProperty(parserFeatures[i], parserFeatures[i + 1]);
      root.parseChildren(layout);

      htmlElement = root.findChild("html");
      // A missing html element is created but not attached to the root.
      if (htmlElement == null) htmlElement = new HtmlElement(this, "html");

      this.element = htmlElement.findChild("body");
      // Without a body, one is created under html. Every top-level element other than html, and
      // every top-level text run, is moved into it in order; other child types are dropped.
      if (this.element == null) {
        this.element = new HtmlElement(this, "body");
        htmlElement.appendChild(this.element);
        for (int i = 0; i < root.getChildCount(); i++) {
          switch (root.getChildType(i)) {
            case 1: // element
              if (!root.getChildElement(i).tagName.equals("html")) {
                this.element.appendChild(root.getChildElement(i));
              }
              break;
            case 2: // text
              this.element.appendText(root.getChildText(i));
              break;
          }
        }
      }
    } catch (ParseException ex) {
      ex.printStackTrace();
      throw new IOException(ex.toString());
    }
    // Detaches html from the synthetic root before the styled widget tree is built from the body.
    htmlElement.parent = null;
    rebuildLayout();
    doLayout(this.width, null, false);
    return this;
  }

  /**
   * Styles are applied before the children are rebuilt. The rebuild runs under the page's own lock
   * and replaces the child list rather than editing it.
   */
  private void rebuildLayout() {
    synchronized (this.lineLayout) {
      this.element.applyStyle(this.lineLayout, new Vector());
    }
    synchronized (this) {
      this.rebuildNeeded = false;
      this.children = new Vector();
      buildChildren(this.element, new boolean[] { false, true });
      reset();
    }
  }

  public HtmlPage(int initialWidth, ActionHandler actionHandler, String url, ScrollPane scrollPane, boolean handheld) {
    super(null, false);
    this.lineLayout = new LineLayout(true);
    setWidth(initialWidth);
    setHeight(initialWidth);
    this.layoutWidth = initialWidth;
    this.actionHandler = actionHandler;
    this.scrollPane = scrollPane;
    this.handheld = handheld;
    // A given URL serves as both page and base URL; with null, both stay null.
    if (url != null) {
      this.baseUrl = url;
      this.pageUrl = url;
    }

    if (HtmlPage.parserFeatures == null)
      HtmlPage.parserFeatures = LineLayout.getDefaultFeatures();
  }

  /**
   * An active-state event calls clampAndRemove at the point and then acts as key code 7, following
   * the link under focus; a quad-kind event only calls clampAndRemove. Returns -2 when handled, -1
   * otherwise.
   */
  public final int handleTouch(PointerEvent event, int coordY, int coordX) {
    if (event.isActiveState()) {
      clampAndRemove(coordY, coordX, true);
      findKeyHit(KeyPress.createFromCode(7));
      return -2;
    }
    if (event.isKindQuad()) {
      clampAndRemove(coordY, coordX, true);
      return -2;
    }
    return -1;
  }

  /**
   * Null, blank, or a list containing all or screen matches, while "print" alone does not.
   * Matching is by substring after lowercasing, so "SCREEN" matches.
   */
  public final boolean isMediaMatch(String media) {
    if (media != null) {
      media = media.trim();
      if (media.length() != 0) {
        media = media.toLowerCase();
        if (media.indexOf("all") == -1 && media.indexOf("screen") == -1)
          if (media.indexOf("handheld") == -1) return false;
          else if (this.handheld) return false;
      }
    }
    return true;
  }

  /**
   * Resolved relative to baseUrl, as in getOrWaitVariable.
   */
  public final String resolveUrl(String relativeUrl) {
    return Place.resolveUrl(baseUrl, relativeUrl);
  }

}
