/*
 * Shows HTML pages inside a panel and keeps a short back history of them. navigate and link
 * packets reach onPacket, which reuses a page already in history or builds a new HtmlPage from
 * cached bytes. When no bytes are cached it shows a placeholder page and pushes a request object
 * to TileMapController. restoreEntry and onRefresh show whatever page currentIndex points to in
 * the history Vector, so the index must be set before either of them runs. Back moves down the
 * history until the first page, where the screen exits. update and onDeactivate shrink the
 * history.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class HistoryBrowser extends BaseScreen implements PacketListener, Updatable {
   private final Engine engine;
   private MarkerFrame contentView;
   private Vector history = new Vector();
   /**
    * -1 when no page is current; otherwise the index into history of the page on screen.
    */
   private int currentIndex = -1;
   /**
    * Glyph images made for client icon URLs, keyed by Character and created on first use.
    */
   private Hashtable iconCache;

   public final void onActivate() {
   }

   public final MenuCommand getActionCommand() {
      return ServiceTable.THEME;
   }

   public final MarkerFrame frame() {
      return this.contentView;
   }

   public HistoryBrowser(TaskDispatcher dispatcher, MenuCanvas canvas, Engine engine) {
      super(dispatcher, canvas);
      this.engine = engine;
      this.contentView = this.ui.createPanel(false, false);
      Registry.register(this);
   }

   public final boolean canLeave(boolean force) {
      return this.recordFrame(this.contentView);
   }

   public final int handleKey(InputEvent event) {
      return this.contentView.hitTest(event);
   }

   private void restoreEntry(HtmlPage page) {
      // Swaps the page's list into the panel, then onRefresh sizes the list for currentEntry. This
      // is why callers move currentIndex first.
      this.contentView.replaceContent(page.linkHandler);
      this.onRefresh();
   }

   public final int handleEvent(KeyPress eb) {
      int result;
      // Codes 8 and 5 go back. Code 6 forwards a synthesized KeyPress(10, 10, 7, false) to the
      // current page.
      if(eb.code != 8 && eb.code != 5) {
         if(eb.code == 6) {
            HtmlPage current = this.currentEntry();
            if(current != null) {
               current.findFirst(new KeyPress(10, 10, 7, false));
            }
            result = -2;
         } else {
            result = this.contentView.findFirst(eb);
         }
      } else if(this.currentIndex <= 0) {
         this.exit();
         result = -2;
      } else {
         HtmlPage previous = (HtmlPage)this.history.elementAt(--this.currentIndex);
         this.restoreEntry(previous);
         this.trimForward();
         result = -2;
      }

      return result;
   }

   public final MenuCommand getBackCommand() {
      Widget active = this.contentView.getActiveWidget();
      MenuCommand theme;
      // A back command exists only outside touch mode and while the focused widget is not a
      // MenuList.
      if(!AppConfig.isTouchMode() && active != null && !(active instanceof MenuList)) {
         theme = ServiceTable.BACK_THEME;
      } else {
         theme = null;
      }

      return theme;
   }

   private HtmlPage currentEntry() {
      HtmlPage page;
      if(this.currentIndex >= 0 && this.currentIndex < this.history.size()) {
         page = (HtmlPage)this.history.elementAt(this.currentIndex);
      } else {
         page = null;
      }

      return page;
   }

   public final void onDeactivate() {
      this.currentIndex = -1;
      // Leaving keeps only the oldest page. currentIndex -1 means that page is not shown until a
      // new current page is set.
      if(this.history.size() > 1) {
         this.history.setSize(1);
      }

   }

   // keeps at most one page ahead of the current one
   private void trimForward() {
      // Example: currentIndex 0 with five pages truncates the history to the first two.
      if(this.history.size() > this.currentIndex + 2) {
         this.history.setSize(this.currentIndex + 2);
      }

   }

   /**
    * Collapses the history to the current page, moved to slot 0: pages [A, B, C] at index 1 become
    * [B]. With currentIndex -1 the whole history is cleared.
    */
   public final void update() {
      if(this.currentIndex > 0) {
         this.history.setElementAt(this.history.elementAt(this.currentIndex), 0);
         this.currentIndex = 0;
      }

      if(this.history.size() > this.currentIndex + 1) {
         this.history.setSize(this.currentIndex + 1);
      }

   }

   public final void onRefresh() {
      // The panel is set to the screen width and content height first, so the page list can then
      // be sized to the panel's inner area.
      this.contentView.setBounds(this.contentView.x, this.contentView.y, this.ui.getScreenWidth(), this.ui.getContentHeight(false));
      HtmlPage page = this.currentEntry();
      if(page != null) {
         MenuList list = page.linkHandler;
         page.linkHandler.setWidth(this.contentView.getInnerWidth());
         list.setHeight(this.contentView.getInnerHeight());
         page.fitTo(list.getViewHeight(), Integer.MAX_VALUE);
      }

   }

   public final void navigate(String url) {
      if(url.startsWith("http:")) {
         url = new StringBuffer("gmm:").append(url.substring(5)).toString();
      }

      // With currentIndex -1, onPacket moves a page found in history to slot 0 and puts a new page
      // at slot 0, so navigate starts a fresh trail.
      this.currentIndex = -1;
      this.onPacket((HtmlPage)null, 1, url, 1, (byte[])null);
   }

   /**
    * Returns the first resource that any history page holds for the URL, trying the URL first and
    * then its http form ('gmm:x' is also asked as 'http:x'). For kind 2 client icon URLs it can
    * return a glyph image. Otherwise it returns null.
    */
   private Object loadPage(String url, int kind) {
      String httpUrl;
      if(url.startsWith("gmm:")) {
         httpUrl = new StringBuffer("http").append(url.substring(3)).toString();
      } else {
         httpUrl = url;
      }

      for(int i = 0; i < this.history.size(); ++i) {
         HtmlPage page = (HtmlPage)this.history.elementAt(i);
         Object resource = page.requestResource(url, kind, null);
         if(resource == null) {
            resource = page.requestResource(httpUrl, kind, null);
         }

         if(resource != null) {
            return resource;
         }
      }

      if(kind == 2) {
         String baseUrl = EmptyTile.getConfig().getBaseUrl();
         if(httpUrl.startsWith(baseUrl)) {
            String path = httpUrl.substring(baseUrl.length());
            // Icons are made only for URLs under the configured base URL's /file/clienticons/
            // path.
            if(path.startsWith("/file/clienticons/")) {
               // the file name is the hex code of a glyph that is drawn into an image
               String fileName = path.substring("/file/clienticons/".length());
               // A name without a dot, or with non-hex digits before it, gives no icon; '41.png'
               // would give the glyph with code 0x41.
               int dotIndex = fileName.indexOf(46);
               ImageWrapper icon;
               if(dotIndex == -1) {
                  icon = null;
               } else {
                  try {
                     Character glyph = new Character((char)Integer.parseInt(fileName.substring(0, dotIndex), 16));
                     if(this.iconCache == null) {
                        this.iconCache = new Hashtable();
                     }

                     icon = (ImageWrapper)this.iconCache.get(glyph);
                     if(icon == null) {
                        GlyphMetrics metrics = this.ui.icons;
                        char glyphChar = glyph.charValue();
                        // Glyphs that isBreakable rejects get no image and are not cached, so they
                        // are tried again on the next request.
                        if(metrics.isBreakable(glyphChar)) {
                           icon = AppConfig.getServices().getImageFactory().createImage(metrics.glyphWidth(glyphChar), metrics.glyphKerning(glyphChar));
                           metrics.drawGlyph(glyphChar, icon.createGraphics(), 0, 0);
                           this.iconCache.put(glyph, icon);
                        }
                     }
                  } catch (NumberFormatException e) {
                     icon = null;
                  }
               }

               if(icon != null) {
                  return icon;
               }
            }
         }
      }

      return null;
   }

   public final void onPacket(HtmlPage source, int mode, String url, int kind, byte[] data) {
      if(kind == 1) {
         // Page URLs without the gmm: scheme leave the browser through engine.navigate.
         if(!url.startsWith("gmm:")) {
            this.engine.navigate(url);
            return;
         }

         // The part after '#' is kept only as an anchor to jump to; history pages are matched by
         // the URL before it.
         int anchorIndex = url.indexOf(35);
         String pageUrl;
         if(anchorIndex == -1) {
            pageUrl = url;
         } else {
            pageUrl = url.substring(0, anchorIndex);
         }

         Object content = null;
         // Mode 2 skips both the history lookup and the cached bytes, so the page is always
         // rebuilt with the placeholder and requested again.
         if(mode != 2) {
            for(int i = 0; i < this.history.size(); ++i) {
               HtmlPage existing = (HtmlPage)this.history.elementAt(i);
               if(existing.url.equals(pageUrl)) {
                  // A page found ahead of the current one is moved into the slot right after it,
                  // overwriting the page there. trimForward then drops anything beyond the next
                  // slot.
                  if(i > this.currentIndex) {
                     this.history.setElementAt(existing, this.currentIndex + 1);
                     i = this.currentIndex + 1;
                  }

                  this.currentIndex = i;
                  this.trimForward();
                  this.restoreEntry(existing);
                  if(anchorIndex != -1) {
                     existing.jumpToAnchor(url.substring(anchorIndex + 1));
                     return;
                  }

                  if(existing.getScrollY() > 0) {
                     existing.linkHandler.handleScrollKey(2);
                     return;
                  }

                  return;
               }
            }

            content = this.loadPage(pageUrl, 1);
         }

         MenuList list = PageFactory.createPage(this.contentView);
         list.hovered = true;
         HtmlPage page = new HtmlPage(list.getViewHeight(), this, pageUrl, list, false);
         page.hovered = true;

         try {
            byte[] bytes;
            // Anything but a byte array, including null or a cached image, is replaced by a
            // placeholder page built from a fixed string. content is then cleared so the real page
            // is requested below.
            if(!(content instanceof byte[])) {
               content = null;
               bytes = new StringBuffer("<html><body>").append(AppConfig.getString(578)).append("</body></html>").toString().getBytes("UTF-8");
            } else {
               bytes = (byte[])content;
            }

            page.loadHtml(new ByteArrayInputStream(bytes), "UTF-8");
         } catch (IOException e) {
            // Read and encoding errors are rethrown as unchecked exceptions.
            throw new RuntimeException(e.toString());
         }

         list.addChild(page);
         ++this.currentIndex;
         // The new page overwrites the slot after the old current page when one exists, and
         // otherwise is appended. Example: pages [A, B, C] at index 0 become [A, D, C].
         if(this.currentIndex < this.history.size()) {
            this.history.setElementAt(page, this.currentIndex);
            this.trimForward();
         } else {
            this.history.addElement(page);
         }

         this.restoreEntry(page);
         list.handleScrollKey(2);
         // A placeholder page pushes AppConfig(page, url, 1) to TileMapController and returns
         // before any anchor jump.
         if(content == null) {
            TileMapController.current().push(new AppConfig(page, url, 1));
            return;
         }

         if(anchorIndex != -1) {
            page.jumpToAnchor(url.substring(anchorIndex + 1));
         }
      } else {
         // Kinds other than 1 are resources for the source page. A cached resource is handed over
         // at once; otherwise a request for it is pushed.
         Object resource = this.loadPage(url, kind);
         if(resource != null) {
            source.setValue(url, resource);
         } else {
            TileMapController.current().push(new AppConfig(source, url, kind));
         }
      }

   }
}
