/*
 * Hosts an in-app HTML browser with a back history, where each visited page is an HtmlPage whose
 * scroll pane is swapped into the root layout `page`. Navigation goes through applyAction, which
 * reuses a page already held in `pages` or builds a new one. A new page is filled from content
 * already held by a page, or from a placeholder while a background fetch is submitted. `pages` and
 * `historyIndex` (the shown page, or -1 for none) are shared by every navigation, back and hide
 * method.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class BrowserWidget extends UiComponent
    implements ActionHandler, InputHandler
{

    public final void onShow()
    {
    }

    public final Mode getCursor()
    {
        return ConfigKeys.MODE_DEFAULT;
    }

    public BrowserWidget(ScreenManager nav, GameCanvas canvas, MapScreen mapView)
    {
        super(nav, canvas);
        pages = new Vector();
        historyIndex = -1;
        iconCache = null;
        this.mapView = mapView;
        page = helper.createLayout(false, false);
        PreferenceStore.addListener(this);
    }

    public final boolean update(boolean flag)
    {
        return updateModel(page);
    }

    public final int pollEvent(PointerEvent flashstate)
    {
        return page.handleMouse(flashstate);
    }

    public final void render(GraphicsContext g)
    {
        page.render(g, 0, 0);
    }

    private void showPage(HtmlPage htmlpage)
    {
        // The page's scroll pane replaces the root's content and onRefresh then sizes it; callers
        // set historyIndex before calling, so onRefresh sizes the page being shown.
        page.replaceWith(htmlpage.scrollPane);
        onRefresh();
    }

    public final int handleEvent(KeyPress event)
    {
        // Key codes 8 and 5 act as back: with no earlier page (historyIndex 0 or -1) the widget
        // hides itself, otherwise it steps back one page; both paths return -2.
        if(event.targetCode == 8 || event.targetCode == 5)
            if(historyIndex <= 0)
            {
                hide();
                return -2;
            } else
            {
                showPage((HtmlPage)pages.elementAt(--historyIndex));
                trimAhead();
                return -2;
            }
        if(event.targetCode == 6)
        {
            HtmlPage cur = currentPage();
            if(cur != null)
                cur.findKeyHit(new KeyPress(10, 10, 7, false));
            return -2;
        } else
        {
            return page.findKeyHit(event);
        }
    }

    public final Mode getHoverCursor()
    {
        Widget w = page.getAttached();
        return !LocationReporter.isAllowed() && w != null && !(w instanceof ScrollPane) ? ConfigKeys.MODE_HOVER : null;
    }

    private HtmlPage currentPage()
    {
        return historyIndex >= 0 && historyIndex < pages.size() ? (HtmlPage)pages.elementAt(historyIndex) : null;
    }

    public final void onHide()
    {
        historyIndex = -1;
        if(pages.size() > 1)
            pages.setSize(1);
    }

    private void trimAhead()
    {
        // Keeps at most one page ahead of the current one: with historyIndex 1 and five pages the
        // vector is cut to three.
        if(pages.size() > historyIndex + 2)
            pages.setSize(historyIndex + 2);
    }

    public final void compactHistory()
    {
        // Moves the current page into slot 0 and drops every other page, e.g. historyIndex 2 of
        // four pages leaves one page at historyIndex 0; with historyIndex -1 all pages are
        // dropped.
        if(historyIndex > 0)
        {
            pages.setElementAt(pages.elementAt(historyIndex), 0);
            historyIndex = 0;
        }
        if(pages.size() > historyIndex + 1)
            pages.setSize(historyIndex + 1);
    }

    public final void onRefresh()
    {
        // Resizes the root layout from the helper's inner and content widths, then fits the
        // current page's scroll pane to the root's content area and lays the page out at the
        // viewport item width with Integer.MAX_VALUE as the height limit.
        page.setBounds(page.x, page.y, helper.getInnerWidth(), helper.getContentWidth(false));
        HtmlPage curPage = currentPage();
        if(curPage != null)
        {
            ScrollPane viewport = curPage.scrollPane;
            curPage.scrollPane.setWidth(page.getContentWidth());
            viewport.setHeight(page.getContentHeight());
            curPage.setLayoutWidth(viewport.getItemWidth(), 0x7fffffff);
        }
    }

    public final void openUrl(String url)
    {
        // plain http links are opened through the internal "gmm:" scheme
        if(url.startsWith("http:"))
            url = (new StringBuffer()).append("gmm:").append(url.substring(5)).toString();
        // Resetting to -1 makes the navigation land at slot 0: a matching page found anywhere is
        // copied there, or a new page replaces slot 0, and trimAhead then keeps at most one page
        // after it.
        historyIndex = -1;
        applyAction(null, 1, url, 1, null);
    }

    private Object findPageContent(String url, int scheme)
    {
        String altUrl = url.startsWith("gmm:") ? (new StringBuffer()).append("http").append(url.substring(3)).toString() : url;
        for(int i = 0; i < pages.size(); i++)
        {
            HtmlPage p = (HtmlPage)pages.elementAt(i);
            Object content = p.getOrWaitVariable(url, scheme, null);
            if(content == null)
                content = p.getOrWaitVariable(altUrl, scheme, null);
            if(content != null)
                return content;
        }

        // For scheme 2, URLs under the configured base URL and the /file/clienticons/ path are
        // answered with an image of a glyph instead of a fetch.
        if(scheme == 2)
        {
            String baseUrl = AuthManager.getConfig().getBaseUrl();
            if(altUrl.startsWith(baseUrl))
            {
                String path = altUrl.substring(baseUrl.length());
                if(path.startsWith("/file/clienticons/"))
                {
                    path = path.substring("/file/clienticons/".length());
                    int dot = path.indexOf('.');
                    if(dot == -1)
                        return null;
                    ImageWrapper result = null;
                    try
                    {
                        // the icon file name is a hexadecimal character code
                        int code = Integer.parseInt(path.substring(0, dot), 16);
                        // E.g. "41.png" parses to 65; a name with no dot, or one that is not
                        // hexadecimal, makes the method return null.
                        Character key = new Character((char)code);
                        if(iconCache == null)
                            iconCache = new Hashtable();
                        result = (ImageWrapper)iconCache.get(key);
                        // Rendered glyphs are kept per character so each is drawn once; a
                        // character missing from the icon layers is not cached and yields null.
                        if(result == null)
                        {
                            Alignment symbols = helper.iconLayers;
                            if(symbols.containsChar((char)code))
                            {
                                result = LocationReporter.getInstance().getConverter().createImage(symbols.getCharWidth((char)code), symbols.getCharHeight((char)code));
                                symbols.drawChar((char)code, result.getGraphics(), 0, 0);
                                iconCache.put(key, result);
                            }
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        return null;
                    }
                    return result;
                }
            }
        }
        return null;
    }

    public final void applyAction(HtmlPage page, int originType, String url, int type, byte data[])
    {
        // Type 1 is a page navigation; non-gmm links go to the map view as its pending action, and
        // other types are resource requests from an existing page.
        if(type == 1)
        {
            if(!url.startsWith("gmm:"))
            {
                mapView.setPendingAction(url);
                return;
            }
            int anchor = url.indexOf('#');
            String baseUrl = anchor == -1 ? url : url.substring(0, anchor);
            HtmlPage existing = null;
            Object content = null;
            // With origin type 2 no existing page is reused and no content is looked up, so
            // content stays null and a fresh fetch is always submitted.
            if(originType != 2)
            {
                for(int i = 0; i < pages.size(); i++)
                {
                    existing = (HtmlPage)pages.elementAt(i);
                    if(!existing.pageUrl.equals(baseUrl))
                        continue;
                    // A match ahead of the current position is copied into the slot right after
                    // it, overwriting that slot; a match at or before the position is shown in
                    // place.
                    if(i > historyIndex)
                    {
                        pages.setElementAt(existing, historyIndex + 1);
                        i = historyIndex + 1;
                    }
                    historyIndex = i;
                    trimAhead();
                    showPage(existing);
                    if(anchor != -1)
                        existing.scrollToAnchor(url.substring(anchor + 1));
                    else
                    if(existing.getChildCount() > 0)
                        existing.scrollPane.scrollToPosition(2);
                    return;
                }

                content = findPageContent(baseUrl, 1);
            }
            ScrollPane viewport = UIHelper.createStyledPanel(this.page);
            viewport.visible = true;
            existing = new HtmlPage(viewport.getItemWidth(), this, baseUrl, viewport, false);
            existing.visible = true;
            byte content2[];
            if(content instanceof byte[])
            {
                content2 = (byte[])content;
            } else
            {
                // Without byte content, a minimal HTML page around string 578 is parsed, and
                // content is cleared so the fetch below is submitted.
                content = null;
                try
                {
                    content2 = (new StringBuffer()).append("<html><body>").append(LocationReporter.getStringById(578)).append("</body></html>").toString().getBytes("UTF-8");
                }
                catch(UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e.toString());
                }
            }
            try
            {
                existing.parseDocument(new ByteArrayInputStream(content2), "UTF-8");
            }
            catch(IOException e)
            {
                throw new RuntimeException(e.toString());
            }
            viewport.add(existing);
            // The new page goes to the slot after the current one, e.g. historyIndex 1 with four
            // pages writes slot 2, leaving at most one page after it; past the end it is appended.
            historyIndex++;
            if(historyIndex < pages.size())
            {
                pages.setElementAt(existing, historyIndex);
                trimAhead();
            } else
            {
                pages.addElement(existing);
            }
            showPage(existing);
            viewport.scrollToPosition(2);
            // A placeholder page gets a background LocationReporter job for the full URL and skips
            // anchor scrolling; with fetched bytes the fragment is scrolled to at once.
            if(content == null)
            {
                MapTileManager.getInstance().submit(new LocationReporter(existing, url, 1));
                return;
            }
            if(anchor != -1)
                existing.scrollToAnchor(url.substring(anchor + 1));
        } else
        {
            // The requesting page gets the content at once through setVariable when found,
            // otherwise a background job fetches it for that page.
            Object content = findPageContent(url, type);
            if(content != null)
                page.setVariable(url, content);
            else
                MapTileManager.getInstance().submit(new LocationReporter(page, url, type));
        }
    }

    private final MapScreen mapView;
    private ChoiceGroup page;
    private Vector pages;
    private int historyIndex;
    private Hashtable iconCache;

    public void clear()
    {
        compactHistory();
    }
}
