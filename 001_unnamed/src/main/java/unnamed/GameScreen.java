/*
 * Shows an image view over the map, either in a centred 16:9 window or fullscreen, and turns
 * pointer drags, on-screen buttons and keys into commands for its ImageLoader. A caller picks what
 * to show through setTarget, setNamedTarget or setEntries, which record a mode and its inputs
 * before showing the screen; onShow then builds a fresh loader for that mode, lays out the views
 * and starts the load. The loader reports back through onImageResult, onMapResult and onPageError,
 * which store results and request a repaint for render. routeActive, set by a successful map
 * result, gates the button, drag and route key handling, while closed makes input return 1 and
 * render hide the screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameScreen extends UiComponent implements InputHandler {
   public ImageLoader imageLoader;
   private final LocationReporter reporter;
   public ChoiceGroup choiceGroup;
   public boolean closed;
   public boolean repaintPending;
   public boolean routeActive;
   public ImageWrapper image;
   public int angle;
   public boolean targetReached;
   public boolean fullscreen;
   private final int fontHeight;
   /**
    * Shared by every instance; set in onShow and cleared in onHide.
    */
   private static volatile boolean active;
   private final TextButton rightButton;
   private final TextButton leftButton;
   private final TextButton middleButton;
   private final MapTileManager mapTiles;
   private final MapScreen mapScreen;
   private final NestingTracker nestingTracker = NestingTracker.getInstance();
   /**
    * Title line position in fullscreen, just below the outer margin.
    */
   private static final int contentTop = UIHelper.outerMargin + 2;
   private final FontRenderer font;
   private NavController[] entries;
   private int titleWidth;
   /**
    * Together with lastTitleWidth, the title and width that produced truncatedTitle, so render
    * truncates again only when either changes.
    */
   private String lastTitle;
   private int lastTitleWidth;
   private int renderCount;
   /**
    * Last press or move event of the current drag; each move measures from it, so the drag is
    * applied in increments.
    */
   private PointerEvent pressedState;
   /**
    * 0 shows a point, 1 a named point and 2 a list of entries; set by setTarget, setNamedTarget
    * and setEntries and read by onShow.
    */
   private int mode;
   private Coordinate target = null;
   private String targetName = null;
   /**
    * Index into entries for mode 2; set to -1 by onHide.
    */
   private int selectedIndex;
   private String truncatedTitle;

   public static boolean isActive() {
      return active;
   }

   public final boolean isModal() {
      return !this.closed && this.fullscreen;
   }

   private boolean isSpecialMode() {
      return this.mode == 2;
   }

   private static boolean isBackKey(KeyPress key) {
      return key.targetCode == 4;
   }

   private static boolean isMenuKey(KeyPress key) {
      return key.targetCode == 3;
   }

   /**
    * The buttons are tried left, middle, right, and the first that answers 3 wins: left loads
    * backward, middle loads forward, right yields 12. Anything else goes to the drag handling,
    * which runs only when the point is inside the windowed frame or the screen is modal.
    */
   public final int pollEvent(PointerEvent event) {
      if(this.closed) {
         return 1;
      } else {
         if(this.routeActive) {
            byte result;
            if(this.leftButton != null && this.middleButton != null && this.rightButton != null) {
               if(this.leftButton.handleMouse(event) != 3) {
                  if(this.middleButton.handleMouse(event) != 3) {
                     if(this.rightButton.handleMouse(event) != 3) {
                        result = 4;
                     } else {
                        result = 12;
                     }
                  } else {
                     this.setSlotFlag(true);
                     result = 3;
                  }
               } else {
                  this.setSlotFlag(false);
                  result = 3;
               }
            } else {
               result = 4;
            }

            if(result != 4) {
               return result;
            }

            boolean inside;
            if(!this.isModal()) {
               // containsPoint takes coordinates relative to the frame's origin.
               inside = this.choiceGroup.containsPoint(event.x - this.choiceGroup.x, event.y - this.choiceGroup.y);
            } else {
               inside = true;
            }

            if(inside) {
               if(event.isKindNone()) {
                  this.pressedState = event;
                  return 3;
               }

               if(event.isKindPair()) {
                  if(this.pressedState != null) {
                     // Dragging left gives a positive delta, scaled by 16384 over the visible
                     // width: with a width of 320, a 40-pixel drag advances by 2048.
                     int delta = this.pressedState.x - event.x;
                     int span;
                     if(this.fullscreen) {
                        span = this.imageLoader.clipRight;
                     } else {
                        span = this.imageLoader.clipLeft;
                     }

                     this.imageLoader.advanceTime(delta * 16384 / span);
                  }

                  this.pressedState = event;
                  return 4;
               }

               if(event.isStarted()) {
                  this.setSlotFlag(true);
                  return 3;
               }

               if(event.isActiveState()) {
                  // With pressedState cleared, the next move event only records its position and
                  // advances nothing.
                  this.pressedState = null;
               }
            }
         }

         return 4;
      }
   }

   /**
    * Caching is switched off on every key and back on only on the path that returns 14. Code 12
    * returns 9 before anything else, and code 8 under the MODE_IDLE cursor falls through to 1, as
    * on a closed screen. Repeated keys go straight to 4; non-repeated keys that match nothing
    * return 11 when windowed and 4 in fullscreen.
    */
   public final int handleEvent(KeyPress key) {
      UIHelper.setCacheEnabled(false);
      if(!this.closed) {
         if(key.targetCode == 12) {
            return 9;
         }

         boolean quit = QrScannerScreen.MODE_IDLE.equals(this.getCursor()) && key.targetCode == 8;
         if(!quit) {
            if(QrScannerScreen.MODE_DEFAULT.equals(this.getHoverCursor()) && key.targetCode == 6) {
               UIHelper.setCacheEnabled(true);
               return 14;
            }

            if(!key.repeated) {
               if(key.getChar() == '#') {
                  return 12;
               }

               if(this.routeActive) {
                  // Code 8 toggles only under the MODE_ACTIVE cursor, which getCursor gives in
                  // fullscreen. Code 6 toggles only under the MODE_ALT hover cursor, which
                  // getHoverCursor gives when windowed at depth one or less.
                  boolean toggle = QrScannerScreen.MODE_ACTIVE.equals(this.getCursor()) && key.targetCode == 8
                        || QrScannerScreen.MODE_ALT.equals(this.getHoverCursor()) && key.targetCode == 6;
                  if(toggle) {
                     ImageLoader loader = this.imageLoader;
                     loader.setFullscreen(!this.imageLoader.fullscreen);
                     return 3;
                  }

                  // Menu and back keys start scrolling in opposite directions; handleKeyRelease
                  // sets the direction back to 0.
                  if(isMenuKey(key)) {
                     this.imageLoader.setScrollDirection(-1);
                     return 3;
                  }

                  if(isBackKey(key)) {
                     this.imageLoader.setScrollDirection(1);
                     return 3;
                  }

                  // While the loader is animated, the keys 6 and 4 also step forward and back.
                  if(key.targetCode == 1 || this.imageLoader.isAnimated() && key.getChar() == '6') {
                     this.setSlotFlag(true);
                     return 3;
                  }

                  if(key.targetCode == 2 || this.imageLoader.isAnimated() && key.getChar() == '4') {
                     this.setSlotFlag(false);
                     return 3;
                  }
               }

               if(!this.fullscreen) {
                  return 11;
               }
            }

            return 4;
         }
      }

      return 1;
   }

   /**
    * A closed screen hides itself instead of drawing.
    */
   public final void render(GraphicsContext g) {
      if(!this.closed) {
         ++this.renderCount;

         try {
            UIHelper helper = UIHelper.getInstance();
            int viewWidth;
            int viewHeight;
            int left;
            int top;
            int textY;
            if(!this.fullscreen) {
               viewWidth = this.imageLoader.clipLeft;
               viewHeight = this.imageLoader.sourceHeight;
               // The view is centred in the frame: a 300-wide frame and a 280-wide view put it 10
               // pixels in.
               left = this.choiceGroup.x + (this.choiceGroup.width - viewWidth >> 1);
               top = this.choiceGroup.y + (this.choiceGroup.height - viewHeight >> 1);
               textY = top + 1;
               int centerX = helper.width >> 1;
               int centerY = helper.height >> 1;
               this.helper.drawGreenPointer(g, centerX, centerY, PointerCache.getPointerColor(this.angle));
               this.choiceGroup.render(g, 0, 0);
            } else {
               top = 0;
               viewWidth = this.imageLoader.clipRight;
               viewHeight = this.imageLoader.clipBottom;
               textY = contentTop;
               left = 0;
               g.setColor(0);
               g.fillRect(0, 0, helper.width, helper.height);
            }

            if(this.image != null) {
               g.drawImage(this.image, left, top);
            }

            if(this.imageLoader.isAnimated() && LocationReporter.isAllowed()) {
               this.middleButton.render(g, 0, 0);
               this.leftButton.render(g, 0, 0);
               this.rightButton.render(g, 0, 0);
            }

            int textWidth = viewWidth - 4;
            String title = this.imageLoader.getTitle();
            int textX = left + 2;
            if(!TextUtil.isEmpty(title)) {
               // Truncation runs only when the title text or the available width differs from the
               // last frame.
               if(!title.equals(this.lastTitle) || textWidth != this.lastTitleWidth) {
                  this.truncatedTitle = BoxWidget.truncateWithSuffix(title, this.font, textWidth, true, "...");
                  this.titleWidth = this.font.getStringWidth(this.truncatedTitle);
                  this.lastTitle = title;
                  this.lastTitleWidth = textWidth;
               }

               // With textWidth 100 and titleWidth 60, the title starts 20 pixels right of textX.
               int titleX = textX + (textWidth - this.titleWidth >> 1);
               g.setTextRenderer(this.font);
               // drop shadow, then the white title on top
               g.setColor(0);
               g.drawText(this.truncatedTitle, titleX + 1, textY + 1);
               g.setColor(16777215);
               g.drawText(this.truncatedTitle, titleX, textY);
            }

            this.imageLoader.drawLabel(g, left, top, viewWidth, viewHeight, this.fullscreen, this.angle, this.targetReached);
            if(this.imageLoader.isActive()) {
               int iconX = helper.width / 2;
               // The loading animation sits one text line plus 2 pixels below the title, centred
               // across the screen.
               textY = textY + this.fontHeight + 2;
               iconX -= this.helper.getLoadingIconHeight() / 2;
               this.helper.drawLoadingAnimation(g, iconX, textY);
            }

            this.reporter.setSecondaryUrl(this.imageLoader.getCaption());
         } finally {
            // Runs even if drawing throws, so the loader is always restarted and repaintPending is
            // cleared.
            this.imageLoader.start();
            this.repaintPending = false;
         }
      } else {
         this.hide();
      }
   }

   /**
    * Builds a new frame on each call, so onRefresh picks up a changed screen size. The view height
    * is half the screen minus the top margin, and landscape screens drop that margin to 0.
    */
   private void layoutViews() {
      if(!this.closed) {
         int screenWidth = this.helper.width;
         int screenHeight = this.helper.height;
         boolean landscape = screenWidth > screenHeight;
         int topMargin;
         if(!landscape) {
            topMargin = UIHelper.outerMargin;
         } else {
            topMargin = 0;
         }

         int maxWidth = screenWidth - UIHelper.innerMargin * 2;
         int viewHeight = screenHeight / 2 - topMargin + UIHelper.getDefaultOffset() - 4;
         // 16:9 aspect ratio
         int viewWidth = viewHeight * 1777777 / 1000000;
         if(viewWidth > maxWidth) {
            viewWidth = maxWidth;
            viewHeight = maxWidth * 1000000 / 1777777;
         }

         // Clearing the low bit rounds the sizes down to even numbers, so 355 becomes 354.
         viewWidth &= ~1;
         this.choiceGroup = new ChoiceGroup((this.helper.width - viewWidth) / 2, topMargin, viewWidth, viewHeight & ~1, true);
         this.choiceGroup.setHighlight(screenWidth / 2 + UIHelper.getDefaultFlags(), screenHeight / 2 + UIHelper.getDefaultOffset());
         // Needs imageLoader already set, which is why onShow creates the loader before calling
         // layoutViews.
         this.imageLoader.setClipBounds(this.choiceGroup.getInnerWidth() - 2, this.choiceGroup.getContentHeight() - 2, screenWidth, screenHeight);
         if(LocationReporter.isAllowed()) {
            this.middleButton.setBounds(this.getMiddleEdge(), this.getDefaultFlagsY(), this.helper.getIconSize(), this.helper.getHalfWidthTiles());
            this.leftButton.setBounds(this.getLeftEdge(), this.getDefaultFlagsY(), this.helper.getIconSize(), this.helper.getHalfWidthTiles());
            this.rightButton.setBounds(this.getRightEdge(), this.getDefaultFlagsY(), this.helper.getIconSize(), this.helper.getHalfWidthTiles());
         }

      }
   }

   /**
    * The three buttons exist only when LocationReporter.isAllowed holds at construction; otherwise
    * they stay null. pollEvent checks them for null, while render, layoutViews and refreshView
    * test isAllowed first.
    */
   public GameScreen(ScreenManager controller, GameCanvas canvas, MapTileManager mapTiles, LocationReporter reporter, MapScreen mapScreen) {
      super(controller, canvas);
      this.mapTiles = mapTiles;
      this.reporter = reporter;
      this.mapScreen = mapScreen;
      this.font = LocationReporter.getInstance().getFontFactory().createFontRenderer(1, false, false, 0, false);
      this.fontHeight = this.font.getFontHeight();
      LocationReporter.getInstance().getFontFactory().createFontRenderer(1, false, false, 0, false);
      PreferenceStore.addListener(this);
      if(LocationReporter.isAllowed()) {
         this.leftButton = new TextButton(this.getLeftEdge(), this.getDefaultFlagsY(), '\ued35', '\ued36');
         this.middleButton = new TextButton(this.getMiddleEdge(), this.getDefaultFlagsY(), '\ued33', '\ued34');
         this.rightButton = new TextButton(this.getRightEdge(), this.getDefaultFlagsY(), '\ued37', '\ued38');
      } else {
         this.rightButton = null;
         this.middleButton = null;
         this.leftButton = null;
      }

   }

   /**
    * Reads the mode, target, name, index and entries recorded by the setters. The loader must
    * exist before layoutViews sets its clip bounds, and layout comes before the load starts.
    */
   public final void onShow() {
      active = true;
      this.nestingTracker.reset();
      UIHelper.reset();
      this.repaintPending = false;
      this.routeActive = false;
      this.closed = false;
      if(this.isSpecialMode()) {
         this.imageLoader = new EntryCycler(this, 130);
      } else {
         this.imageLoader = new ImageLoader(this, 100);
      }

      this.layoutViews();
      switch(this.mode) {
      case 0:
         this.imageLoader.loadWithAngle(this.target, this.angle);
         break;
      case 1:
         this.imageLoader.loadAt(this.targetName, this.target);
         break;
      case 2:
         ((EntryCycler)this.imageLoader).setEntries(this.selectedIndex, this.entries);
         break;
      default:
         break;
      }

      this.fullscreen = this.imageLoader.fullscreen;
      // Outside the entry list and at nesting depth zero, a map level below 18 (15 while routing)
      // leads to checkKeyAllowed with that level.
      if(!this.isSpecialMode() && this.nestingTracker.isMaxDepthZero()) {
         byte level;
         if(!this.mapScreen.isRouting()) {
            level = 18;
         } else {
            level = 15;
         }

         if(this.mapTiles.getLevel().level < level) {
            this.mapScreen.checkKeyAllowed(level);
         }
      }

   }

   /**
    * Stops and drops the loader and clears everything onShow and the setters filled, so the next
    * show starts only from the new inputs.
    */
   public final void onHide() {
      this.nestingTracker.reportTimers();
      active = false;
      if(this.imageLoader != null) {
         this.imageLoader.stop();
         this.imageLoader = null;
      }

      this.image = null;
      this.targetReached = false;
      this.target = null;
      this.targetName = null;
      this.selectedIndex = -1;
      this.entries = null;
      this.reporter.setSecondaryUrl((String)null);
      PointerCache.clearSession();
   }

   /**
    * A null result closes the screen with a message. Otherwise routeActive is set, which enables
    * input handling, and the map moves to the result's target.
    */
   public final void onMapResult(MapTileManager result) {
      if(result != null) {
         this.routeActive = true;
         Coordinate point = result.target;
         this.mapScreen.moveToPoint(result.target);
         UIHelper.setCurrentInfo(this.imageLoader.getTitle(), point, this.imageLoader.getCaption());
      } else {
         this.reporter.setTargetUrl(LocationReporter.getStringById(506), 2);
         this.closed = true;
      }

      this.requestRepaint();
   }

   /**
    * Copies the angle, the reached flag and the fullscreen state from the loader into the fields
    * render reads.
    */
   public final void onImageResult(ImageWrapper loaded) {
      this.image = loaded;
      this.angle = this.imageLoader.angle;
      this.targetReached = this.imageLoader.hasSource(true);
      this.fullscreen = this.imageLoader.fullscreen;
      System.currentTimeMillis();
      UIHelper.setFrameCounter(this.angle);
      this.requestRepaint();
   }

   public final void onPageError(String message) {
      this.closed = true;
      this.reporter.setTargetUrl(message, 0);
      this.requestRepaint();
   }

   public final void navigateTo(String message) {
      this.reporter.setTargetUrl(message, 2);
   }

   private void setSlotFlag(boolean forward) {
      this.imageLoader.startLoad(forward);
   }

   /**
    * Releasing the menu or back key stops the scroll started in handleEvent and returns 3; other
    * releases return 4 and change nothing.
    */
   public final int handleKeyRelease(KeyPress key) {
      int result = 4;
      boolean matched = false;
      if(isMenuKey(key)) {
         matched = true;
      }

      if(matched) {
         result = 3;
      } else {
         matched = false;
         if(isBackKey(key)) {
            matched = true;
         }

         if(matched) {
            result = 3;
         }
      }

      if(result == 3) {
         this.imageLoader.setScrollDirection(0);
      }

      return result;
   }

   /**
    * Buttons are packed from the right, one icon apart: with a width of 240 and an icon size of
    * 32, the right, middle and left buttons start at 208, 176 and 144. Test mode shifts each one
    * icon further left.
    */
   private int getRightEdge() {
      int edge = this.helper.width;
      if(LocationReporter.isTestMode()) {
         edge -= this.helper.getIconSize();
      }

      return edge - this.helper.getIconSize();
   }

   private int getMiddleEdge() {
      return this.getRightEdge() - this.helper.getIconSize();
   }

   private int getLeftEdge() {
      return this.getMiddleEdge() - this.helper.getIconSize();
   }

   /**
    * Sets the flag that update reports until render clears it.
    */
   private void requestRepaint() {
      this.repaintPending = true;
      ((Canvas)this.canvas).repaint();
   }

   public final void stopIfBusy() {
      if(this.active && this.imageLoader != null) {
         this.imageLoader.stopIfBusy();
      }

   }

   public final void onFocusGained() {
      if(this.imageLoader != null) {
         this.imageLoader.pause();
      }

   }

   public final void onFocusLost() {
      if(this.imageLoader != null) {
         this.imageLoader.resume();
      }

   }

   public final void refreshView() {
      if(LocationReporter.isAllowed()) {
         this.leftButton.reset();
         this.middleButton.reset();
         this.rightButton.reset();
      }

   }

   public final Mode getHoverCursor() {
      if(!this.closed) {
         return !this.imageLoader.fullscreen && this.nestingTracker.isDepthAtMostOne() ? QrScannerScreen.MODE_ALT
               : QrScannerScreen.MODE_DEFAULT;
      } else {
         return null;
      }
   }

   /** Shows text as the panorama title, as for a failed load. */
   public final void setTitle(String text) {
      this.imageLoader.title = text;
   }

   /** Shows text as the caption under the panorama. */
   public final void setSubtitle(String text) {
      this.imageLoader.label = text;
   }

   /** Shows a one-off message in the status line. */
   public final void showText(String text) {
      this.reporter.setSecondaryUrl(text);
   }

   public final Mode getCursor() {
      if(!this.closed) {
         return this.imageLoader.fullscreen ? QrScannerScreen.MODE_ACTIVE : QrScannerScreen.MODE_IDLE;
      } else {
         return QrScannerScreen.MODE_IDLE;
      }
   }

   /**
    * Asks for a frame when a repaint is pending, or when the loader is active and the helper was
    * updated recently.
    */
   public final boolean update(boolean force) {
      if(!this.repaintPending && (!this.imageLoader.isActive() || !this.helper.isRecentlyUpdated())) {
         return false;
      }

      return true;
   }

   public final void setEntries(int index, NavController[] list) {
      this.mode = 2;
      this.selectedIndex = index;
      this.entries = list;
      super.show();
   }

   public final void setNamedTarget(String name, Coordinate point) {
      this.mode = 1;
      this.target = point;
      this.targetName = name;
      super.show();
   }

   public final void setTarget(Coordinate point) {
      this.mode = 0;
      this.target = point;
      super.show();
   }

   public final void onRefresh() {
      this.layoutViews();
   }

   public final boolean isBusy() {
      return true;
   }

   /**
    * Places the buttons directly above the footer, with getHalfWidthTiles as their height.
    */
   private int getDefaultFlagsY() {
      return this.helper.height - (this.helper.footerHeight + this.helper.getHalfWidthTiles());
   }

   public final void clear() {
      if(this.imageLoader != null) {
         this.imageLoader.clearCache();
      }
   }
}
