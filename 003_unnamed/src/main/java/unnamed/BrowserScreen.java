/*
 * Shows HTML pages inside one framed panel and keeps a history of loaded HtmlPane objects, with
 * historyIndex marking the visible one. loadUrl and page requests both enter onData. For page
 * loads (mimeType 1) it reuses a page already in history, or else builds a new HtmlPane from
 * cached bytes or a placeholder body and queues a fetch. Other mime types are served by
 * findCachedResource or queued. Key codes 8 and 5 step back, and stepping back from the first page
 * hides the screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// 浏览器屏幕
public final class BrowserScreen extends Screen implements DataListener, Action {

	private FramedPanel panel;
	/**
	 * HtmlPane entries in visit order; trimForwardHistory keeps at most one entry after the
	 * current one.
	 */
	private Vector history;
	/**
	 * Index of the shown page, or -1 when none; loadUrl resets it so the next page lands in slot
	 * 0.
	 */
	private int historyIndex;
	private final Controller controller;
	/**
	 * Glyph images for client icon URLs keyed by Character, created on first use.
	 */
	private Hashtable imageCache;

	public final void onShow() {
	}

	public final Tag getStyle() {
		return StyleTable.STYLE_FULL;
	}

	/**
	 * Registers this screen with PersistentStore as a cache listener; the panel stays empty until
	 * the first onData.
	 */
	public BrowserScreen(StateController context, MainCanvas link,
			Controller controller) {
		super(context, link);
		history = new Vector();
		historyIndex = -1;
		this.controller = controller;
		panel = ui.createPanelFor(false, false);
		PersistentStore.addCacheListener(this);
	}

	public final boolean tick(boolean flag) {
		return recordElapsed(panel);
	}

	public final int onEvent(InputEvent inputEvent) {
		return panel.findOptionAt(inputEvent);
	}

	public final void paint(GraphicsCanvas graphicsCanvas) {
		panel.paintAt(graphicsCanvas, 0, 0);
	}

	/**
	 * relayout reads currentPage, so historyIndex must already point at this page before the call,
	 * as in handleKey and onData.
	 */
	private void showPage(HtmlPane htmlPane) {
		panel.setSingleChild(htmlPane.scrollPane);
		relayout();
	}

	public final int handleKey(KeyPress keyEvent) {
		// At index 0 or with no page the screen hides; otherwise the previous page is shown and
		// entries past one forward page are dropped.
		if (keyEvent.keyCode == 8 || keyEvent.keyCode == 5) {
			if (historyIndex <= 0) {
				hide();
				return -2;
			}
			showPage((HtmlPane) history.elementAt(--historyIndex));
			trimForwardHistory();
			return -2;
		}

		// Key code 6 becomes a synthetic KeyPress for the current page; with no page nothing is
		// sent, but -2 is still returned.
		if (keyEvent.keyCode == 6) {
			HtmlPane htmlpage = currentPage();
			KeyPress enterKey = new KeyPress(10, 10, 7, false);
			if (htmlpage != null)
				htmlpage.handleEvent(enterKey);
			return -2;
		}
		return panel.handleEvent(keyEvent);
	}

	public final Tag getOverlayStyle() {
		Widget widget = panel.asTopLevel();
		if (!LocationReporter.hasSoftKeys() && widget != null
				&& !(widget instanceof ScrollPane))
			return StyleTable.STYLE_OVERLAY;
		else
			return null;
	}

	private HtmlPane currentPage() {
		if (historyIndex >= 0 && historyIndex < history.size())
			return (HtmlPane) history.elementAt(historyIndex);
		else
			return null;
	}

	/**
	 * Keeps only the first page, which a later loadUrl can still find by URL.
	 */
	public final void onHide() {
		historyIndex = -1;
		if (history.size() > 1)
			history.setSize(1);
	}

	/**
	 * Example: historyIndex 1 and size 5 cuts size to 3, keeping the current page and one forward
	 * page.
	 */
	private void trimForwardHistory() {
		if (history.size() > historyIndex + 2)
			history.setSize(historyIndex + 2);
	}

	/**
	 * Collapses history to the current page: it is copied to slot 0 and everything after is cut;
	 * with historyIndex -1 the size becomes 0.
	 */
	public final void execute() {
		if (historyIndex > 0) {
			history.setElementAt(history.elementAt(historyIndex), 0);
			historyIndex = 0;
		}
		if (history.size() > historyIndex + 1)
			history.setSize(historyIndex + 1);
	}

	/**
	 * Fits the current page's scroll pane to the panel and calls onScroll with its content width
	 * and Integer.MAX_VALUE as the limit.
	 */
	public final void relayout() {
		panel.setBounds(panel.xPos, panel.yPos, ui.getInnerWidth(),
				ui.getContentWidth(false));
		HtmlPane htmlpage = currentPage();
		if (htmlpage != null) {
			ScrollPane scrollpane = htmlpage.scrollPane;
			scrollpane.setWidth(panel.getInnerWidth());
			scrollpane.setHeight(panel.getOutlineMode());
			htmlpage.onScroll(scrollpane.getContentWidth(),
					0x7fffffff);
		}
	}

	public final void loadUrl(String s) {
		if (s.startsWith("http:"))
			s = "gmm:" + s.substring(5);
		historyIndex = -1;
		onData(null, 1, s, 1, null);
	}

	/**
	 * Searches each history page's data with the URL as given and again in http form; for type 2
	 * only, a server URL under /file/clienticons/ with a hex code before the dot is drawn from the
	 * glyph font. Returns null when nothing matches.
	 */
	private Object findCachedResource(String s, int i) {
		String s1 = null;
		if (s.startsWith("gmm:"))
			s1 = "http" + s.substring(3);
		else
			s1 = s;
		for (int j = 0; j < history.size(); j++) {
			HtmlPane htmlpage = (HtmlPane) history.elementAt(j);
			Object obj = htmlpage.requestData(s, i, null);
			if (obj == null)
				obj = htmlpage.requestData(s1, i, null);
			if (obj != null)
				return obj;
		}

		if (i == 2) {
			String s2 = LocationReporter.getInstance().getAppProperty("ServerURL");
			if (s1.startsWith(s2)) {
				String s3 = s1.substring(s2.length());
				if (s3.startsWith("/file/clienticons/")) {
					String s4 = s3
							.substring("/file/clienticons/".length());
					// With no dot there is no icon, and a non-hex prefix throws
					// NumberFormatException; both cases end in null.
					int k = s4.indexOf('.');
					GameImage gameimage = null;
					if (k != -1)
					{
						try {
							Character character = new Character((char) Integer
									.parseInt(s4.substring(0, k), 16));
							if (imageCache == null)
								imageCache = new Hashtable();
							gameimage = (GameImage) imageCache.get(character);
							// Only glyphs the font has are rendered, into an image of glyph width
							// by advance, and cached so each code is drawn once.
							if (gameimage == null && ui.glyphFont
									.hasGlyph(character.charValue())) {
								GlyphFont glyphfont = ui.glyphFont;
								char c = character.charValue();
								int l = glyphfont.getGlyphWidth(c);
								int i1 = glyphfont.getGlyphAdvance(c);
								FixedVector deviceimagestore = LocationReporter
										.getInstance().getDeviceStore();
								gameimage = deviceimagestore.createImage(l, i1);
								glyphfont.paintGlyph(c, gameimage.createGraphics(), 0, 0);
								imageCache.put(character, gameimage);
							}
						} catch (NumberFormatException _ex) {
							gameimage = null;
						}
					}
					if (gameimage != null)
						return gameimage;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public final void onData(HtmlPane page, int action, String url, int mimeType, byte[] data) {
		if (mimeType == 1) {
			if (!url.startsWith("gmm:")) {
				controller.loadUrl(url);
				return;
			}
			// s1 names the page without its #fragment; the fragment later picks an anchor.
			int k = url.indexOf('#');
			String s1;
			if (k == -1)
				s1 = url;
			else
				s1 = url.substring(0, k);
			Object obj = null;
			// Action 2 skips both history reuse and cached bytes, so a fresh placeholder page is
			// built and fetched.
			if (action != 2) {
				for (int l = 0; l < history.size(); l++) {
					HtmlPane htmlpage1 = (HtmlPane) history.elementAt(l);
					if (htmlpage1.url.equals(s1)) {
						// Example: with historyIndex 0 and a match at slot 3, the page is written
						// to slot 1 and becomes current, then the trim cuts size to 3.
						if (l > historyIndex) {
							history.setElementAt(htmlpage1, historyIndex + 1);
							l = ++historyIndex;
						}
						historyIndex = l;
						trimForwardHistory();
						showPage(htmlpage1);
						// Without a fragment, a page of depth above 0 is scrolled with
						// scrollIntoView(2); with one, that anchor is activated.
						if (k == -1) {
							if (htmlpage1.getDepth() > 0)
								htmlpage1.scrollPane.scrollIntoView(2);
						} else {
							String s3 = url.substring(k + 1);
							htmlpage1.activateAnchor(s3);
						}
						return;
					}
				}

				obj = findCachedResource(s1, 1);
			}
			ScrollPane scrollpane = UiHelper.createPanel(panel);
			scrollpane.clampWidth = true;
			HtmlPane htmlpage = new HtmlPane(scrollpane.getContentWidth(),
					this, s1, scrollpane, false);
			htmlpage.clampWidth = true;
			try {
				byte abyte0[] = null;
				// Without cached bytes, a body holding locale string 578 is loaded and obj is
				// cleared, so a fetch is queued below.
				if (obj instanceof byte[]) {
					abyte0 = (byte[]) obj;
				} else {
					obj = null;
					abyte0 = ("<html><body>"
							+ LocationReporter.getLocaleString(578)
							+ "</body></html>").getBytes("UTF-8");
				}
				ByteArrayInputStream stream = new ByteArrayInputStream(abyte0);
				htmlpage.load(stream, "UTF-8");
			} catch (IOException ioexception) {
				throw new RuntimeException(ioexception.toString());
			}
			scrollpane.appendChild(htmlpage);
			// The new page replaces the slot after the current one and trims later entries, or is
			// appended at the end.
			historyIndex++;
			if (historyIndex < history.size()) {
				history.setElementAt(htmlpage, historyIndex);
				trimForwardHistory();
			} else {
				history.addElement(htmlpage);
			}
			showPage(htmlpage);
			scrollpane.scrollIntoView(2);
			// Placeholder pages queue a LocationReporter task for the full URL, fragment included,
			// and skip anchor activation here.
			if (obj == null) {
				LocationReporter deferredTask = new LocationReporter(htmlpage, url, 1);
				AppState.getInstance().enqueue(deferredTask);
				return;
			}
			if (k != -1) {
				String s2 = url.substring(k + 1);
				htmlpage.activateAnchor(s2);
				return;
			}
		} else {
			Object obj1 = findCachedResource(url, mimeType);
			if (obj1 != null) {
				page.putData(url, obj1);
				return;
			}
			LocationReporter task = new LocationReporter(page, url, mimeType);
			AppState.getInstance().enqueue(task);
			return;
		}
	}
}
