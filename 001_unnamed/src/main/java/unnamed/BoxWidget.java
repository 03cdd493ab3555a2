/*
 * Builds a widget tree from an HTML element, measures it, lays it out and paints it, and also
 * provides shared static helpers for drawing borders and gradients, truncating and wrapping text,
 * and insertion sorting. The constructor runs buildChildren, which turns text runs into
 * WrappedText widgets and element children into nested BoxWidgets, form widgets or TableLayouts,
 * all collected in the children vector. getMinWidth and getMaxWidth compute widths lazily through
 * computeSizes. doLayout places the widgets into the group through a LineLayout and sets the
 * bounds that paint later uses. reset clears the cached width and layout flags on this box and
 * every BoxWidget ancestor. The static palettes, gradient colors and ellipsis are shared by all
 * instances, so setEllipsis and setGradientColors affect every later draw.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Generic box-based layout widget.
public class BoxWidget extends WidgetGroup {
  /**
   * Gradient start color for drawFramedBox; setGradientColors replaces it, together with
   * frameColor, for every box.
   */
  private static int fillColor = 16251903;
  /**
   * Suffix that truncate appends; setEllipsis changes it for all callers.
   */
  private static String ellipsis = "...";
  private static int frameColor = 13098487;
  /**
   * Palette for the top corners, indexed [row][column], where row is the distance from the top and
   * column the distance from the side; drawPaletteBorder mirrors the same palette onto the right
   * corner.
   */
  private static int[][] outsetCorners = 
    { {16777215, 16251903, 15791103}, {16251903, 13098487, 7775706}, {15463421, 7775706, 11719662} };
  /**
   * One color for each of the three top rows, drawn between the two 3-pixel corners.
   */
  private static int[] outsetEdges = {15200255, 6394567, 15396851};
  /**
   * For each of the three columns nearest the edge, a start and stop color for the vertical
   * gradient down the side between the corners.
   */
  private static int[][] outsetSides =
    { {14937083, 14936059}, {6394567, 2906514}, {14937079, 11719662} };
  /**
   * Palette for the bottom corners, where row 0 is the row at h - 3, so row 2 is the bottom pixel
   * row.
   */
  private static int[][] outsetBottomCorners = 
    { {15200251, 4748716, 8760544}, {15987707, 11717864, 4748716}, {16514047, 15462395, 14147571} };
  private static int[] outsetBottomEdges = {11982067, 2906514, 13883379};
  /**
   * Inset palettes have the same shapes as the outset ones, because drawPaletteBorder reads three
   * rows and three columns of each corner table and two colors for each side entry.
   */
  private static int[][] insetCorners = 
    { {16777215, 16777215, 16777215}, {16777215, 15658734, 11184810}, {16777215, 11184810, 14803425} };
  private static int[] insetEdges = {15658734, 9934743, 15658734};
  private static int[][] insetSides = 
    {{16777215, 16777215}, {11184810, 11184810}, {14803425, 14803425}};
  private static int[][] insetBottomCorners = 
    {{16777215, 11184810, 14803425}, {16777215, 15658734, 11184810}, {16777215, 16777215, 16777215}};
  private static int[] insetBottomEdges = {15658734, 9934743, 15658734};
  
  /**
   * Element whose style supplies every margin, border, padding, display and color value read by
   * layout and paint.
   */
  public HtmlElement element;
  
  /**
   * Taken from the anchor flag at construction; a replaced box re-roots its element and draws a
   * focus ring while it is the root.
   */
  public final boolean replaced;
  /**
   * Set by doLayout and cleared by reset.
   */
  public boolean laidOut;
  /**
   * While false, getMinWidth and getMaxWidth call computeSizes first; reset clears it.
   */
  public boolean sizesComputed;
  /**
   * Width given to the last doLayout; paintContent scales style lengths against it, so painting
   * before any layout scales against 0.
   */
  public int availableWidth;
  
  // Layout margins.
  public int marginLeft, marginRight;
  
  /**
   * Distance by which doLayout moved the placed widgets right and down so that none sits at a
   * negative coordinate; the bounds are moved back by the same amount, and paintContent adds it
   * back.
   */
  public int offsetX, offsetY;
  /**
   * Outer size including margins, borders and padding, as set by doLayout.
   */
  public int outerWidth, outerHeight;
  /**
   * Cached by computeSizes with horizontal padding already added.
   */
  public int minWidth, maxWidth;
  /**
   * Widgets built by buildChildren in document order; doLayout inserts or adds them into the
   * group, and getChild reads the group, not this vector.
   */
  public Vector children = new Vector();
  /**
   * Image of an img element; when it is non-null, computeSizes and doLayout size the box from it
   * instead of from children.
   */
  public ImageWrapper image;
  
  // Moves a value towards a target, by a step that grows with the
  // elapsed time (capped at 1000), snapping once close enough.
  public static int approach(int current, int target, int elapsed) {
    // The elapsed time is capped at 1000 and scaled by 32768/13312 into a fraction with 9
    // fractional bits, and that fraction of the remaining distance is added. For example, at 100
    // ms the step is 246, so going from 0 toward 10000 moves to 10000*246>>9 = 4804. From 208 ms
    // upward the step is at least 512, so the value reaches or overshoots the target and is set to
    // it.
    long value = current;
    long goal = target;
    long step = Math.min(1000, elapsed);
    if (value != goal) {
      step = (step << 15) / 13312L;
      boolean rising;
      if (value >= goal) {
        rising = false;
      } else {
        rising = true;
      }
      value += (goal - value) * step >> 9;
      // An overshoot past the target is clamped to the target.
      if (!rising ? value < goal : value > goal) {
        value = goal;
      }
      // Values that end within 512 units of the target snap onto it, so repeated calls finish
      // instead of creeping forever.
      if (Math.abs(goal - value) < 512L) {
        value = goal;
      }
    }
    return (int) value;
  }
  
  public BoxWidget(HtmlElement element, boolean[] context) {
    // context[0] is the inherited link flag and becomes the replaced flag; it is cleared before
    // the children are built, so their content is not marked by this box's link.
    this(element, context[0]);
    
    context[0] = false;
    if (!element.tagName.equals("img")) {
      buildChildren(element, context);
    } else {
      // Only an img with a src loads an image; any other result from getOrWaitVariable leaves
      // image null, and this box is passed to that call.
      String source = element.getAttribute("src");
      if (source != null) {
        Object image = element.page.getOrWaitVariable(source, 2, this);
        if (image instanceof ImageWrapper) this.image = (ImageWrapper)image;
        // After an image the flag for text ending in a word is set, so a following space is kept.
        context[1] = true;
      }
    }
  }
  
  public BoxWidget(HtmlElement element, boolean replaced) {
    // A replaced box makes its element a root as soon as it is built.
    this.element = element;
    this.replaced = replaced;
    if (replaced) element.makeRoot();
  }
  
  public final boolean isReplaced() {
    return this.replaced;
  }

  /** A box inside a link (an image, a form field) takes the focus. */
  public final boolean isActive() {
    // isReplaced and isActive both return the replaced field.
    return this.replaced;
  }
  
  public static String getEllipsis() {
    return ellipsis;
  }
  
  public static void setEllipsis(String ellipsis) {
    BoxWidget.ellipsis = ellipsis;
  }
  
  // Sets the colors of the gradient inside framed boxes.
  public static void setGradientColors(int start, int stop) {
    // Shared static state, so every later drawFramedBox call uses the new colors.
    fillColor = start;
    frameColor = stop;
  }
  
  public static void drawBox(GraphicsContext g, int x, int y, Widget m) {
    // Uses the widget's current width and height.
    drawFramedBox(g, x, y, m.width, m.height);
  }
  
  public static String truncate(String str, FontRenderer font, int n, 
      boolean attr) {
    // Uses the current shared ellipsis, and attr is passed on as the space-collapsing flag.
    return truncateWithSuffix(str, font, n, attr, ellipsis);
  }
  
  private static String[] splitText(FontRenderer font, String text, int width, 
      int maxLines, boolean clean) {
    // Passes null as the fourth argument of TextLayout.wrapTextImpl.
    return TextLayout.wrapTextImpl(font, text, width, maxLines, null, clean);
  }

  // Draws a 3-pixel outset border.
  public static void drawOutsetBorder(GraphicsContext g, int x, int y, int w, int h) {
    // The corners take 3 pixels on each side, so w and h are expected to be at least 6.
    drawPaletteBorder(g, x, y, w, h, outsetCorners, outsetEdges, outsetSides, outsetBottomCorners, outsetBottomEdges);
  }
 
  // Draws a 3-pixel inset border.
  public static void drawInsetBorder(GraphicsContext g, int x, int y, int w, int h) {
    drawPaletteBorder(g, x, y, w, h, insetCorners, insetEdges, insetSides, insetBottomCorners, insetBottomEdges); 
  }
  
  public static void drawFramedBox(GraphicsContext g, int x, int y, int width, int height) {
    drawOutsetBorder(g, x, y, width, height);
    // The gradient fills the area inside the 3-pixel border, from fillColor at the top row to
    // frameColor at the bottom row.
    drawVerticalGradient(g, fillColor, frameColor, x + 3, y + 3, width - 6, height - 6);
  }

  // Draws three nested rectangles around a box.
  public static void drawShadowFrame(GraphicsContext g, int x, int y, int w, int h) {
    // The inner rectangle gets one color, and the two outer rectangles share a second color, each
    // one a pixel larger on every side.
    g.setColor(-11103760);
    g.drawRect(x, y, w, h);
    g.setColor(-8278800);
    g.drawRect(x - 1, y - 1, w + 2, h + 2);
    g.setColor(-8278800);
    g.drawRect(x - 2, y - 2, w + 4, h + 4);
  }
  
  public static void drawRingBorder(GraphicsContext g, int x, int y, int w, int h,
      int innerRadius, int innerColor, int outerColor, int outerRadius) {
    // The outer frame lies 2 pixels outside the box, and the inner frame is inset by innerRadius -
    // 1 on each side; for example, innerRadius 3 on a 100x40 box places it at x+2, y+2 with size
    // 96x36.
    drawFrame(g, x - 2, y - 2, w + 4, h + 4, outerColor, outerRadius, 1);
    drawFrame(g, x + innerRadius - 1, y + innerRadius - 1, w - (innerRadius - 1)*2, 
        h - (innerRadius - 1)*2, 0xFFFFFFFF, innerColor, 1);
  }
  
  private static void drawFrame(GraphicsContext g, int x, int y, int w,
      int h, int outerColor, int innerColor, int lineWidth) {
    // The first fill covers the whole rounded rectangle in innerColor, and the second, inset by
    // lineWidth, covers the middle in outerColor, leaving a ring lineWidth thick. The arc sizes
    // equal the rectangle sizes, so the shapes are fully rounded.
    int innerWidth = w - lineWidth*2;
    g.setColor(innerColor);
    g.fillRoundRect(x, y, w, h,  w, h);
    g.setColor(outerColor);
    g.fillRoundRect(x + lineWidth, y + lineWidth, innerWidth, h - lineWidth*2, innerWidth, h - lineWidth*2); 
  }
  
  private static void drawStripe(GraphicsContext g, int x, int y, int w, int offset) {
    // Draws two segments from a shared point near the bottom middle, raised by offset; with w = 24
    // the shared point is (x+9, y+18-offset) and the ends are (x+21, y+6-offset) and (x+3,
    // y+12-offset).
    int ox = -w/8;
    int oy = -w/4;
    
    int startY = y + w;
    int startX = x + w/2;
    g.drawLine(startX + ox, startY + oy - offset, x + w + ox, y + w/2 + oy - offset);
    g.drawLine(startX + ox, startY + oy - offset, x + w/4 + ox, y + w*3/4 + oy - offset);
  }
 
  
  public static void drawBeveledBox(GraphicsContext g, int x, int y, int w, int h) {
    // Inside.
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    // Uses the current color; the 1-pixel side strips stop 2 pixels short of each corner, so the
    // corners look cut off.
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    // Sides.
    g.fillRect(x, y + 2, 1, h - 4);
    g.fillRect(x + w - 1, y + 2, 1, h - 4);
    g.fillRect(x + 2, y, w - 4, 1);
    g.fillRect(x + 2, y + h - 1, w - 4, 1);
  }
 
  public static void drawBeveledEdges(GraphicsContext g, int x, int y, int w, int h) {
    // Same outline and side strips as drawBeveledBox, without filling the inside.
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    // Sides.
    g.fillRect(x, y + 2, 1, h - 4);
    g.fillRect(x + w - 1, y + 2, 1, h - 4);
    g.fillRect(x + 2, y, w - 4, 1);
    g.fillRect(x + 2, y + h - 1, w - 4, 1);
  }
  
  // Sorts a vector using insertion sort. 
  public static void sortElements(Vector vector, ElementComparator comparator) {
    // Each element is held aside while strictly greater predecessors shift one slot right, then it
    // is written into the gap. Elements that compare equal never pass each other, so the order
    // among them is kept. Vectors with fewer than two elements are left unchanged.
    int size = vector.size();
    if (size >= 2) {
      int index, otherIndex;
      Object key;
      for (index = 1; index < size; ++index) {
        otherIndex = index - 1;
        key = vector.elementAt(index);
      
        while (otherIndex >= 0) {
          if (comparator.compare(vector.elementAt(otherIndex), key) > 0) {
            vector.setElementAt(vector.elementAt(otherIndex), otherIndex + 1);
          }
          else break;
          otherIndex--;
        }
        // After the increment, otherIndex is the free slot, and if it still equals index nothing
        // moved, so no write is needed.
        if (index != ++otherIndex) {
          vector.setElementAt(key, otherIndex);
        }
      }
    }
  }
  
  // Sort objects by long-integer keys, using insertion sort.
  public static void sortByKeys(Vector vector, LongList keys) {
    // keys is parallel to vector and is permuted in the same steps, so each key stays paired with
    // its element, and it must hold at least vector.size() entries. For example, items A, B, C
    // with keys 5, 2, 5 become B, A, C with keys 2, 5, 5, and A stays ahead of C because equal
    // keys do not shift.
    int size = vector.size();
    if (size >= 2) {
      int index, otherIndex;
      Object object;
      long key;
      for (index = 1; index < size; ++index) {
        object = vector.elementAt(index);
        key = keys.getAt(index);
        otherIndex = index - 1;
      
        while (otherIndex >= 0) {
          if (keys.getAt(otherIndex) > key) {
            vector.setElementAt(vector.elementAt(otherIndex), otherIndex + 1);
            keys.setAt(keys.getAt(otherIndex), otherIndex + 1);
          }
          else break;
          otherIndex--;
        }
        if (index != ++otherIndex) {
          vector.setElementAt(object, otherIndex);
          keys.setAt(key, otherIndex);
        }
      }
    }
  }
  
  public final void reset() {
    // Ancestor BoxWidgets are reset first, because their cached widths and layout depend on this
    // box.
    WidgetGroup parent = this.parent;
    if (parent instanceof BoxWidget) {
      ((BoxWidget)parent).reset();
    }
    this.laidOut = false;
    this.sizesComputed = false;
    setFullBounds();
  }

  // Whether a height applies, following box ancestors while it is inherited.
  public final boolean hasFlexParent() {
    // isSet(36, false) answers yes at once, and isSet(36, true) being false answers no; otherwise
    // the parent BoxWidget decides, and a parent that is not a BoxWidget gives false.
    Style style = element.style;
    if (style.isSet(36, false) == true) return true;
    if (style.isSet(36, true) == false) return false;
    WidgetGroup parent = this.parent;
    if (parent instanceof BoxWidget) {
      return ((BoxWidget)parent).hasFlexParent();
    }
    return false;
  }
  
  public static int toFixed(int x) {
    // Fixed point with 8 fractional bits: 3 becomes 768, and fromFixed(640) gives 2 because the
    // arithmetic shift rounds down.
    return x<<8;
  }
  
  public static int fromFixed(int x) {
    return (x >> 8);
  }

  public final int getMinWidth(int w) {
    // w is used only when the sizes are not cached yet; later calls return the cached value
    // whatever w is, until reset.
    if (sizesComputed == false) {
      computeSizes(w);
    }
    return minWidth;
  }
  
  public final int getMaxWidth(int w) {
    if (sizesComputed == false) {
      computeSizes(w);
    }
    return maxWidth;
  }
    
  public final void invalidate(boolean force) {
    // Only a forced call on a replaced box re-roots the element; every call then calls
    // setFullBounds on the root of the tree.
    if (replaced == true && force == true) {
      element.makeRoot();
    }
    getRoot().setFullBounds();
  }
  
  // Shifts children down according to the vertical alignment.
  public final void alignChildren(int height) {
    // Style value 51 selects the share of the given spare height: 32 shifts by all of it, 50 by
    // none, and anything else by half. For example, height 30 gives shifts of 30, 0 and 15.
    Style style = element.style; 
    int fraction;
    switch (style.getInt(51)) {
    case 32:
      fraction = 2;
      break;
    case 50:
      fraction = 0;
      break;
    default:
      fraction = 1;
      break;
    }

    height = fraction * height / 2;
    
    // Only a positive shift moves the placed widgets, so zero or negative spare height leaves them
    // where they are.
    if (height > 0) {
      int index = 0;
      while (index < getChildCount()) {
        Widget child = getChild(index);
        child.setY(child.y + height);
        ++index;
      }
    }
  }
  
  public final int getExtraSpace(int reference) {
    // Sums the scaled value 52 with the same six fixed values that computeSizes adds up as
    // horizontal padding.
    Style style = element.style;
    return style.getScaled(52, reference)
        + style.getFixed(27) + style.getFixed(25)
        + style.getFixed(41) + style.getFixed(39)
        + style.getFixed(46) + style.getFixed(44);
  }
  
  // Adjusts the children of a finished line: the horizontal
  // alignment shift and the vertical position within the line.
  public final void layoutRun(int start, int end, LineLayout layout) {
    // The horizontal shift comes from getAlignOffset applied to what measureRun reports for the
    // pending line height. Multi-line text adjusts only its last line through extendLastLine, and
    // other widgets move right by the shift and down by the vertical offset of their spare height,
    // lineHeight - child.height.
    int lineHeight = layout.pendingHeight;
    int shift = layout.getAlignOffset(layout.measureRun(lineHeight));
    for (; start < end; start++) {
      Widget child = getChild(start);
      if (child instanceof WrappedText && ((WrappedText)child).getLineCount() > 1) {
        ((WrappedText)child).extendLastLine(shift, lineHeight, layout);
      } else {
        child.setX(child.x + shift);
        child.setY(layout.getVerticalOffset(lineHeight - child.height) + child.y);
      }
    }
  }

  public void paint(GraphicsContext g, int x, int y) {
    // Overflow value 1003 clips content, placed widgets and focus ring to this widget's bounds and
    // then restores the previous clip. In both branches the content is painted before the widgets,
    // so the widgets draw over backgrounds and borders.
    int overflow = element.style.getInt(42);
    if (overflow == 1003) {
      int ox = g.getClipX();
      int oy = g.getClipY();
      int ow = g.getClipWidth();
      int oh = g.getClipHeight();
      
      g.setClipRect(x, y, width, height);
      paintContent(g, x, y);
      super.paint(g, x, y);
      paintFocusRing(g, x, y);
      g.setClip(ox, oy, ow, oh);
    } else {
      paintContent(g, x, y);
      super.paint(g, x, y);
      paintFocusRing(g, x, y);
    }
  }

  public void paintContent(GraphicsContext g, int x, int y) { 
    // offsetX and offsetY undo the shift doLayout applied. x1 and y1 lie one pixel left of and
    // above the area inside the borders, while x2 and y2 are the first inner right and bottom
    // border lines. For example, x = 0, marginLeft 10 and borderLeft 2 give x1 = 11, and the
    // background starts at 12.
    x += offsetX;
    y += offsetY;
    Style style = element.style; 
    int referenceWidth = availableWidth;
    int contentY = y + style.getScaled(38, referenceWidth);
    int marginBottom = style.getScaled(40, referenceWidth);
    int borderTop = style.getScaled(24, referenceWidth); 
    int borderRight = style.getScaled(25, referenceWidth); 
    int borderBottom = style.getScaled(26, referenceWidth); 
    int borderLeft = style.getScaled(27, referenceWidth); 
    int x1 = x + marginLeft + borderLeft - 1;
    int x2 = x + outerWidth - marginRight - borderRight;
    int y2 = y + outerHeight - marginBottom - borderBottom;
    int backgroundColor = style.getColor(0);
    int y1 = contentY + borderTop - 1;
   
    // Element background.
    if ((backgroundColor & 0xFF000000) != 0) {
      // A color whose top byte is zero draws no background.
      g.setColor(backgroundColor);
      g.fillRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1); 
    }
    
    // Overlay background image.
    if (style.backgroundImages != null && style.backgroundImages[0] != null) {
      // The clip is saved here and restored after tiling.
      ImageWrapper image = style.backgroundImages[0];
      int backupClipX = g.getClipX();
      int backupClipY = g.getClipY();
      int backupClipWidth = g.getClipWidth();
      int backupClipHeight = g.getClipHeight();
      int x0, y0;
      // 1119 repeats horizontally, 1120 vertically and 1118 both ways; any other value draws the
      // image once. An axis that does not repeat gets its start from getTiled, and a repeating
      // axis starts at 0.
      int repeat = style.getInt(19);
      if (repeat != 1119 && repeat != 1118) {
        x0 = style.getTiled(17, x2 - x1 - 1, image.getWidth());
      } else {
        x0 = 0;
      }
      if (repeat != 1120 && repeat != 1118) {
        y0 = style.getTiled(18, y2 - y1 - 1, image.getHeight());
      } else {
        y0 = 0;
      }
      
      // Clipping to the inner area keeps tiles and positioned images from spilling over the
      // borders.
      g.setClipRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);
     
      if (repeat != 1120 && repeat != 1118) {
        if (repeat != 1119) {
          g.drawImage(image, x1 + 1 + x0, y1 + 1 + y0);
        } else {
          // Tile horizontally.
          do {
            // The do-while draws at least once, then moves one image width right until the offset
            // reaches x2 - x1; for example, a width of about 100 with a 30-pixel image draws at 0,
            // 30, 60 and 90.
            g.drawImage(image, x1 + 1 + x0, y1 + 1 + y0);
            x0 += image.getWidth();
          } while (x0 < x2 - x1);
        }
      } else {
        // Tile vertically, and also horizontally when repeating both ways.
        do {
          if (repeat != 1118) {
            g.drawImage(image, x1 + 1 + x0, y1 + 1 + y0);
          } else {
            do {
              g.drawImage(image, x1 + 1 + x0, y1 + 1 + y0);
              x0 += image.getWidth();
            } while (x0 < x2 - x1);
            // The column offset returns to 0 for each new row of tiles.
            x0 = 0;
          }
          y0 += image.getHeight();
        } while (y0 < y2 - y1);
      }
      
      g.setClip(backupClipX, backupClipY, backupClipWidth, backupClipHeight);
    }

    // Draw top borders
    if (borderTop > 0) {
      // Each border is drawn as one line per pixel of thickness, and the lines lengthen outward at
      // the corners by a slope with 8 fractional bits, so adjoining borders meet on a diagonal.
      // For example, borderTop 2 and borderLeft 4 give xPadLeft 512, so row 1 starts 2 pixels left
      // of x1. Dividing by borderTop is guarded by the test that it is positive.
      g.setColor(style.getColor(20));
      int xPadLeft = (borderLeft<<8)/borderTop;
      int xPadRight = (borderRight<<8)/borderTop;
      
      for (int y0 = 0; y0 < borderTop; ++y0) {
        g.drawLine(x1 - ((xPadLeft*y0)>>8), y1 - y0, 
            x2 + ((xPadRight*y0)>>8), y1 - y0);
      }
    }
    
    // Draw right border.
    if (borderRight > 0) {
      // The right border uses the same scheme, with the top and bottom widths giving the slopes of
      // each column.
      g.setColor(style.getColor(21));
      int yPadTop = (borderTop<<8)/borderRight;
      int yPadBottom = (borderBottom<<8)/borderRight;
      for (int x0 = 0; x0 < borderRight; ++x0) {
        g.drawLine(x2 + x0, y1 - ((yPadTop*x0)>>8), x2 + x0, 
            y2 + ((yPadBottom*x0)>>8));
      }
    }
    
    // Draw bottom border.
    if (borderBottom > 0) {
      // The bottom border mirrors the top one, growing downward from y2.
      g.setColor(style.getColor(22));
      int xPadLeft = (borderLeft<<8)/borderBottom;
      int xPadRight = (borderRight<<8)/borderBottom;
      for (int y0 = 0; y0 < borderBottom; ++y0) {
        g.drawLine(x1 - ((xPadLeft*y0)>>8), y2 + y0, x2 + 
            ((xPadRight*y0)>>8), y2 + y0);
      }
    }
    
    // Draw left border.
    if (borderLeft > 0) {
      // The left border mirrors the right one, growing leftward from x1.
      g.setColor(style.getColor(23));
      int yPadTop = (borderTop<<8)/borderLeft;
      int yPadBottom = (borderBottom<<8)/borderLeft;
      for (int x0 = 0; x0 < borderLeft; ++x0) {
        g.drawLine(x1 - x0, y1 - ((yPadTop*x0)>>8), x1 - x0, 
            y2 + ((yPadBottom*x0)>>8));
      }
    }
    
    int listType = style.getInt(5);
    
    // For list elements, paint list indicators.
    if (listType == 1205) {
      // Display value 1205 draws a marker to the left of x, outside the box, and color value 10
      // picks its kind: 1301 a filled square, 1302 an outlined rounded square, 1303 a filled
      // rounded square, and 1304 a number. For example, a font height of 16 gives a marker size of
      // 6 and halfHeight 8, so the square starts at x - 14.
      g.setColor(style.getColor(4));
      FontRenderer font = style.getFont();
      int lineHeight = font.getFontHeight();
      int halfHeight = lineHeight / 2;
      // List indicator.
      int lineWidth = (lineHeight + 2) / 3;
      int yIndicator = y1 + 1 + style.getScaled(43, referenceWidth);
      int ordered = style.getColor(10);
      switch (ordered) {
      case 1301:
        g.fillRect(x - lineWidth - halfHeight, 
            yIndicator + lineWidth, lineWidth, lineWidth);
        break;
      case 1302:
        g.drawRoundRect(x - lineWidth - halfHeight, 
            yIndicator + lineWidth , lineWidth, lineWidth, lineWidth/2, lineWidth/2);
        break;
      case 1303:
        g.fillRoundRect(x - lineWidth - halfHeight, 
            yIndicator + lineWidth , lineWidth, lineWidth, lineWidth/2, lineWidth/2);
        break;
      case 1304:
        // The number is this widget's position among all of its parent's placed widgets plus one,
        // right-aligned against x.
        String orderedIndicator = new StringBuffer(String.valueOf(parent.indexOf(this) + 1)).
            append(". ").toString();
        lineWidth = font.getStringWidth(orderedIndicator);
        font.drawStringTo(g, 
            orderedIndicator, x - lineWidth, yIndicator);
        break;
      default:
        break;
      }
    }
    
    // Paint image.
    if (image != null) {
      // The image is drawn at x1, y1, the corner computed for the background.
      g.drawImage(image, x1, y1);
    }
  }
  
 
  public void paintFocusRing(GraphicsContext g, int x, int y) {
    // Focus ring for a replaced box that is the root.
    if (isRoot() == true && replaced == true) {
      // A replaced box that is the root gets two nested 1-pixel rectangles inside its bounds.
      int focusColor = -4860423;
      g.setColor(focusColor);
      g.drawRect(x, y, width - 1, height - 1);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }
    
    // Debug outlines of the margin, border and padding boxes.
    if (null == this) {
      g.setColor(0x8888ff);
      g.drawRect(x, y, width - 1, height - 1);
      Style style = element.style;
      int xhigh = x + width - 1;
      int yhigh = y + height - 1;
      for (int k = 0; k < 3; ++k) {
        int upperBoundIndex;
        if (k == 0) {
          g.setColor(0x8888ff);
          upperBoundIndex = 38;
        } else if (k == 1) {
          g.setColor(0xFF0000);
          upperBoundIndex = 24;
        } else {
          g.setColor(0x00FFFF);
          upperBoundIndex = 43;
        }
        if (k != 0) {
          x += style.getScaled(upperBoundIndex + 3, availableWidth);
          xhigh -= style.getScaled(upperBoundIndex + 1, availableWidth);
        } else {
          x += marginLeft;
          xhigh -= marginRight;
        }
        yhigh -= style.getScaled(upperBoundIndex + 2, availableWidth);
        y += style.getScaled(upperBoundIndex, availableWidth);
        g.drawRect(x, y, xhigh - x, yhigh - y);
      }
    }
  }

  /**
   * Draws a 3-pixel border from palettes for the top corners, top edge,
   * side gradients, bottom corners and bottom edge. Missing palettes
   * fall back to the outset ones.
   **/
  public static void drawPaletteBorder(GraphicsContext g, int x, int y, int w, int h, 
      int[][] topCorners, int[] topEdges, int[][] verticals, 
      int[][] bottomCorners, int[] bottomEdges) {
    // Each null palette falls back to its outset counterpart, so callers can override only some of
    // them.
    if (topCorners == null) {
      topCorners = outsetCorners;
    }
    if (topEdges == null) {
      topEdges = outsetEdges;
    }
    if (verticals == null) {
      verticals = outsetSides;
    }
    if (bottomCorners == null) {
      bottomCorners = outsetBottomCorners;
    }
    if (bottomEdges == null) {
      bottomEdges = outsetBottomEdges;
    }

    // For each of the three rows, the right corner mirrors the left one through w - (column + 1),
    // and the bottom corners use rows h - 3 to h - 1. The edges fill the w - 6 pixels between the
    // corners; for example, with w = 10 the top edge covers x+3 to x+6, and the right corner
    // covers columns x+9, x+8 and x+7.
    for (int row = 0; row < 3; ++row) {
      for (int column = 0; column < 3; ++column) {
        g.setColor(topCorners[row][column]);
        g.fillRect(x + column, y + row, 1, 1);
        g.fillRect(x + w - (column + 1), y + row, 1, 1);
        
        g.setColor(bottomCorners[row][column]);
        g.fillRect(x + column, y + row + (h - 3), 1, 1);
        g.fillRect(x + w - (column + 1), y + row + (h - 3), 1, 1);
      }
      
      g.setColor(topEdges[row]);
      g.fillRect(x + 3, y + row, w - 6, 1);
      
      g.setColor(bottomEdges[row]);
      g.fillRect(x + 3, y + row + (h - 3), w - 6, 1);
    }
    
    // Color the left and right edges of the border,
    // between the corner rows.
    for (int row = 0; row < 3; ++row) {       
      // Column row (0 to 2 from each side) gets a gradient from verticals[row][0] to
      // verticals[row][1] over the h - 6 rows between the corners.
      drawVerticalGradient(g, verticals[row][0], verticals[row][1], 
          x + row, y + 3, 1, h - 6);
      drawVerticalGradient(g, verticals[row][0], verticals[row][1], 
          x + w - (row+1), y + 3, 1, h - 6);
    }
  }
  
  // Paints a horizontal gradient from a color to 
  // another one.
  public static void drawHorizontalGradient(GraphicsContext g, int start, int stop, 
      int x, int y, int w, int h) {
    // Returns early when the rectangle misses the clip. When it starts left of the clip, step
    // begins at the number of skipped columns, so the visible colors match the full gradient. The
    // blend is step*256/w; for example, w = 100 and step 50 give 128, halfway between the two
    // colors.
    int xEnd = x + w;
    
    int clipX = g.getClipX();
    int clipRight = clipX + g.getClipWidth();
    
    if (x >= clipRight || xEnd <= clipX) return;
    
    int clipY = g.getClipY();
    if (y >= clipY + g.getClipHeight() || y + h <= clipY) return;
    
    int fixedWidth = w<<8;
    int step;
    if (x >= clipX) {
      step = 0;
    } else {
      step = clipX - x;
      x = clipX;
    }
    
    int end;
    if (xEnd <= clipRight) {
      end = xEnd;
    } else {
      end = clipRight;
    }
    
    do {
      g.setColor(blendColors(start, stop, (step<<16)/fixedWidth));
      g.drawLine(x, y, x, y + h - 1);
      step++;
    } while (++x < end);
  }
  
  public static void drawVerticalGradient(GraphicsContext g, int start, 
      int stop, int x, int y, int w, int h) {
    // Same clip handling as the horizontal gradient, but per row, with step incremented inside the
    // blend expression.
    int clipY = g.getClipY();
    int clipBottom = clipY + g.getClipHeight();
    int bottom = y + h;
    if (y >= clipBottom || bottom <= clipY) return;
    int clipX = g.getClipX();
    int clipRight = clipX + g.getClipWidth();
    if (x >= clipRight || x + w <= clipX) return;
    
    int fixedHeight = h << 8;
    int step;
    int row;
    if (y >= clipY) {
      step = 0;
      row = y;
    } else {
      step = clipY - y;
      row = clipY;
    }
    
    int end;
    if (bottom <= clipBottom) {
      end = bottom;
    } else {
      end = clipBottom;
    }
    do {
      g.setColor(blendColors(start, stop, (step++<<16)/fixedHeight));
      g.drawLine(x, row, x + w - 1, row);
    } while (++row < end);
  }

  public static void drawShadedCircle(GraphicsContext g, int x, int y, int w, boolean focus, boolean pressed) {
    // Despite the name, a w by w square is filled and then shaded along anti-diagonals.
    g.setColor(-1);
    g.fillRect(x, y, w, w);
  
    int steps = w * 3 / 2;
    for (int k = 0; k < steps; ++k) {
      // The grey level is the low byte of an expression in k, copied into the red, green and blue
      // bytes.
      int cl = (33*k/steps - 16776994) & 0xff;
      g.setColor((cl << 16) | (cl << 8) | cl);
      // For k up to w the line runs from (x, y+k) to (x+k, y), and after that along the lower
      // diagonals. Because k stops at 1.5w, the bottom-right corner keeps the base fill. For
      // example, w = 20 gives 30 steps, and k = 25 draws from (x+5, y+20) to (x+20, y+5).
      int i = k > w ? k - w : 0;
      int j = k > w ? w : k;
      g.drawLine(x + i, y + j, x + j, y + i);
    }
    
    if (focus == true) {
      int color;
      if (pressed == true) {
        color = -12885085;
      } else {
        color = -7566196;
      }
      g.setColor(color);
      // With focus, stripes are drawn for offsets from -w/6 to w/6 in a color that depends on
      // pressed, inset by 1 pixel for boxes under 20 and by 2 otherwise.
      int off = w < 20 ? 1 : 2;
      for (int k = 0; k <= w/6; ++k) {
        drawStripe(g, x + off, y + off, w - 2*off - 1, k);
        if (k > 0) {
          drawStripe(g, x + off, y + off, w - 2*off - 1, -k);
        }
      }
    }
    
    // The bottom and right lines get one color, and the top and left lines another, drawn last
    // over the shading.
    g.setColor(-5000269);
    g.drawLine(x, y + w, x + w, y + w);
    g.drawLine(x + w, y, x + w, y + w);
    
    g.setColor(-8355712);
    g.drawLine(x, y, x + w, y);
    g.drawLine(x, y, x, y + w);
  }
  
  // Truncates a string to fit a width, appending a suffix.
  public static String truncateWithSuffix(String text, 
      FontRenderer font, int width, boolean clean, String suffix) {
    // Text that is empty, fits, or is given width 0 comes back unchanged. The suffix is cut to the
    // text's length, and its width is taken from the budget.
    if (text.length() == 0 || width == 0 || (font.getStringWidth(text) <= width)) return text;

    int textLength = text.length();
    int count = 0;
    if (suffix.length() > text.length()) {
      suffix = suffix.substring(0, text.length());
    }
    // Count whether previous character is a space.
    boolean counted = false;
    width = width - font.getStringWidth(suffix);    
    StringBuffer buffer = new StringBuffer("");
    // Characters are appended one at a time, collapsing runs of spaces to one when clean is set,
    // and the whole buffer is measured after each append. The first character that overflows is
    // removed and copying stops. If the suffix alone is wider than the width, the first character
    // already overflows and the result is just the suffix.
    while (count < textLength - 1) {
      char c = text.charAt(count);
      if (!clean) {
        buffer.append(c);
      } else {
        if (c != ' ') {
          counted = false;
          buffer.append(c);
        } else if (!counted) {
          counted = true;
          buffer.append(' '); // Keep one space.
        }
      }
      if (font.getStringWidth(buffer.toString()) > width) {
        buffer.deleteCharAt(buffer.length() - 1);
        break;
      }
      count++;
    }
    
    return buffer.append(suffix).toString();
  }
  
  private static int blendColors(int c0, int c1, int blend) {
    // blend is the weight of c1 out of 256. Each channel is masked in place, weighted, shifted
    // back by 8 and masked again, and the top byte of the result is always zero. The unsigned
    // shift keeps red correct when the sum sets the sign bit. For example, black and 0x0000FF
    // blended at 128 give 0x00007F.
    int r = ((c0 & 0xFF0000)*(256 - blend) + 
        (c1 & 0xFF0000)*blend) >>> 8 & 0xFF0000;
    int g = ((c0 & 0x00FF00)*(256 - blend) + 
        (c1 & 0x00FF00)*blend) >>> 8 & 0x00FF00;
    int b = ((c0 & 0x0000FF)*(256 - blend) + 
        (c1 & 0x0000FF)*blend) >>> 8;
    return r | g | b;
  }
   
  public static String[] wrapText(int width, int maxLines, FontRenderer font, 
      String text, int indent, boolean clean) {
    // Empty text yields a one-element array holding it.
    if (text.length() == 0) {
      return new String[] {text};
    }
    
    // Word-wrap the text, with the first line
    // indented by a given amount.
    String[] lines;
    // With an indent, the first line is wrapped alone into width - indent, but only if that is
    // wider than the larger of the first word's width and the widest single character; otherwise
    // the first line is empty. The rest is wrapped at full width.
    if (indent > 0) {
      String firstLine = "";
      int wordWidth = text.indexOf(' ');
      if (wordWidth > 0) {
        wordWidth = font.getStringWidth(text.substring(0, wordWidth));
      } else {
        wordWidth = font.getStringWidth(text);
      }
      int index = 0;
      while (index < text.length()) {
        wordWidth = Math.max(wordWidth, font.getCharWidth(text.charAt(index)));
        ++index;
      }
      if (width - indent > wordWidth) {
        String[] wrapped = splitText(font, text, width - indent, 1, true);
        if (wrapped.length > 0) {
          firstLine = wrapped[0];
        }
      }
      // The tail starts after the characters of the first line, so the first line must be a prefix
      // of text.
      String[] tail = splitText(font, text.substring(firstLine.length()), 
          width, Integer.MAX_VALUE, true);
      lines = new String[tail.length + 1];
      lines[0] = firstLine;
      System.arraycopy(tail, 0, lines, 1, tail.length);
    } else {
      // Without an indent, -1 is passed as the line limit to splitText.
      lines = splitText(font, text, width, -1, true);
    }
    
    // Abbreviate line if necessary.
    String[] abbreviated;
    // Beyond maxLines, the first maxLines - 1 lines are kept, and the next two are joined with a
    // space and truncated with the ellipsis; any later lines are dropped. For example, maxLines 2
    // and lines a, b, c give a and truncate("b c").
    if (lines.length > maxLines) {
      abbreviated = new String[maxLines];
      System.arraycopy(lines, 0, abbreviated, 0, maxLines - 1);
      String lastLine = lines[maxLines - 1] + ' ' + lines[maxLines];
      abbreviated[maxLines - 1] = truncate(lastLine, font, width, false);
    } else {
      abbreviated = lines;
    }
    
    // Trim spaces.
    if (clean) {
      // With clean set, leading and trailing spaces are removed, a line of only spaces becomes
      // empty, and null entries stay null.
      for (int k = 0; k < abbreviated.length; ++k) {
        String line = abbreviated[k];
        if (line != null && !line.equals("")) {
          // Trim spaces from start and end.
          int blanks = 0;
          int start = 0;
          int ends = line.length();
          while (start < ends && line.charAt(start) == ' ') {
            blanks++;
            start++;
          }
          
          if (blanks == ends) {
            line = "";
          } else {
            start = ends - 1;
            while (start >= 0 && line.charAt(start) == ' ') {
              ends--; start--;
            }
            line = line.substring(blanks, ends);
          }
        }
        abbreviated[k] = line;
      }
    }
    return abbreviated;
  }
  
  // Builds widget tree for boxWidget
  public final void buildChildren(HtmlElement parent, boolean[] context) {
    // context[0] is the link flag and context[1] records whether the text so far ends in a word;
    // both are read on entry and updated on exit so sibling calls continue the same flow. Child
    // type 1 is an element and type 2 is text; text accumulates in a buffer that becomes a
    // WrappedText before each non-br element and at the end. Inline elements recurse into this
    // same box, so their content is flattened into this children vector.
    Style style = parent.style;
    StringBuffer text = new StringBuffer();
    boolean block = style.isBlockLevel(true);
    // Whether the text so far ends in a word, so that a following space is kept.
    boolean afterWord = context[1] && !block;
    boolean pre = (style.getInt(16) == 1114);
   
    int childIndex = 0;
    for (; childIndex < parent.getChildCount(); ++childIndex) {
      switch (parent.getChildType(childIndex)) {
      case 1: {
        HtmlElement childElement = parent.getChildElement(childIndex);
        if (!"br".equals(childElement.tagName)) {
          boolean blockChild = childElement.style.isBlockLevel(true)
              || "li".equals(childElement.tagName);
          
          // Ignore trailing space before a block.
          if (!pre && blockChild) {
            // Outside pre text, a block child drops the single trailing space before it.
            trimTrailingSpace(text);
          }
          
          // Terminate text block if necessary.
          if (text.length() > 0) {
            // The link flag is passed to only the first WrappedText built while it is set, because
            // it is cleared right after.
            WrappedText widget = new WrappedText(parent, text.toString(), 
                context[0]);
            context[0] = false;
            children.addElement(widget);
            // afterWord is true when the flushed text ends in a character above space.
            afterWord = (text.charAt(text.length() - 1) > ' ');
            text.setLength(0);
          }
          context[1] = afterWord;
          
          childElement = parent.getChildElement(childIndex);
          // The outer flag is saved, and context[0] is ORed with this element's href, so content
          // built inside the element sees the link.
          boolean outerAnchor = context[0];
          boolean anchored = childElement.hasHref();
          context[0] |= anchored;
          style = childElement.style;
          String tag = childElement.tagName;
          
          // Index of the first widget this element produces, used to choose the target for its id.
          int beginIndex = children.size();
          
          // Display 0 produces no widget. Display 1206 or 1207, or a table tag, becomes a
          // TableLayout. A select without multiple, an option or a textarea becomes a form widget,
          // as does any input whose type is not hidden. Other block-level elements become nested
          // boxes, and the rest recurse inline.
          int display = style.getInt(5);
          if (display != 0) {
            if (display != 1206 && display != 1207 && !"table".equals(childElement.tagName)) {
              if (!tag.equals("input")) {
                if ("select".equals(tag) && 
                    !childElement.getBooleanAttribute("multiple") || 
                    "option".equals(tag) || "textarea".equals(tag)) {
                  children.addElement(new FormInputWidget(childElement));
                } else if (style.isBlockLevel(false)) {
                  children.addElement(new BoxWidget(childElement, context));
                } else {
                  buildChildren(childElement, context);
                }
              } else if (!"hidden".equals(childElement.getAttribute("type"))) {
                // Hidden inputs are not displayed.
                children.addElement(new FormInputWidget(childElement));
              }
            } else {
              children.addElement(new TableLayout(childElement));
            }
          }
          
          // If the element has an id, then store in page table.
          String id = childElement.getAttribute("id");
          // name is used when there is no id. The target is the first widget built for the
          // element, or the last existing widget when it built none, or this box when there are no
          // widgets. For example, with 3 widgets before an element that adds none, beginIndex is 3
          // and widget 2 is used. A repeated id replaces the earlier entry.
          if (id == null) id = childElement.getAttribute("name");
          if (id != null) {
            Hashtable pageTable = childElement.page.elementsById;
            Object targetObject;
            if (children.size() != 0) {
              targetObject = children.elementAt(
                  Math.min(children.size() - 1, beginIndex));
            } else {
              targetObject = this;
            }
            pageTable.put(id, targetObject);
          }
          
          // If the element has an access key, 
          // then add it to the page table.
          String keyString = childElement.getAttribute("accesskey");
          // Only one-character access keys are stored, and a later element with the same key
          // replaces an earlier one.
          if (keyString != null && keyString.length() == 1) {
            childElement.page.accessKeys.put(
                new Character(keyString.charAt(0)), childElement);
          }

          // Stop hrefs from extending beyond elements
          // that contain hyperlinks.
          context[0] = anchored && outerAnchor;
          
          // Ignore space after nested block level.
          afterWord = context[1] && !blockChild;
          break;
        }
        // A br drops one trailing space, ends the line with a newline, and leaves afterWord false,
        // so leading whitespace that follows is dropped.
        trimTrailingSpace(text);
        text.append("\n");
        afterWord = false; 
        break;
      }
        
      case 2: {
        // empty starts as !afterWord, so leading whitespace is dropped unless earlier text ended
        // in a word. Each run of characters at or below space becomes one space, and '\r' is
        // skipped entirely. For example, with afterWord false, "  a \n b " becomes "a b ".
        if (!pre) {
          String textData = parent.getChildText(childIndex);
          if (textData != null) {
            boolean empty = !afterWord;
            for (int i = 0; i < textData.length(); i++) {
              char charData = textData.charAt(i);
              // Collapse whitespace 
              if (charData != '\r') {
                if (charData <= ' ') {
                  if (!empty) {
                    // Allocate max one space to collapse whitespace.
                    empty = true;
                    text.append(' ');
                  }
                } else {
                  text.append(charData);
                  empty = false;
                }
              }
            }
          }
          
          if (text.length() > 0) {
            afterWord = (text.charAt(text.length() - 1) > ' ');
          }
          break;
        }
        // Pre text is appended verbatim without updating afterWord.
        text.append(parent.getChildText(childIndex));
        break;
      }
      
      default:
        break;
      }
    }
    
    // Ignore trailing space at end of block.
    if (block) {
      // Block boxes drop one trailing space at their end.
      trimTrailingSpace(text);
    }
    
    // Flush pending text.
    if (text.length() > 0) {
      children.addElement(new WrappedText(parent, text.toString(), context[0]));
      context[0] = false;
      
      // A block never passes afterWord on, and an inline run does when its text ends in a
      // character above space.
      if (!block && (text.charAt(text.length() - 1) > ' ')) {
        afterWord = true;
      } else {
        afterWord = false;
      }
    }
    
    context[1] = afterWord;
  }
  
  public static void trimTrailingSpace(StringBuffer text) {
    // Removes at most one space; collapsed text has no two spaces in a row, while pre text can.
    if (text.length() > 0 && (text.charAt(text.length() - 1) == ' ')) {
      text.setLength(text.length() - 1);
    }
  }
  
  public void computeSizes(int reference) {
    // The six fixed values summed here are added to both the minimum and the maximum width at the
    // end.
    Style style = element.style;
    // Compute horizontal borders, margins and paddings.
    int padding = style.getFixed(27) + style.getFixed(25)
        + style.getFixed(41) + style.getFixed(39)
        + style.getFixed(46) + style.getFixed(44);
    
    int display = style.getInt(5);
    int minWidth = style.getFixed(52);
    int lineWidth = 0;
    int maxWidth;
    
    // With value 52 set and display not 1214, both widths are the scaled value 52. With an image,
    // both are the image width. Otherwise the children are measured.
    if (display != 1214 && style.isSet(52, false)) {
      minWidth = style.getScaled(52, reference);
      maxWidth = minWidth;
    } else if (image == null) {
      // Children are measured against the scaled value 52 plus padding for display 1214, and
      // against reference minus padding otherwise.
      int localWidth;
      if (display == 1214) {
        localWidth = style.getScaled(52, reference) + padding;
      } else {
        localWidth = reference - padding;
      }
      maxWidth = minWidth;
      int index = 0;
      while (index < children.size()) {
        Widget child = (Widget)children.elementAt(index);
        if (child instanceof WrappedText) {
          WrappedText widget = (WrappedText)child;
          int wordWidth = 0;
          // A non-breaking space stands as the previous character for the first position.
          char currentChar = '\u00A0';
          int[] widths = widget.element.style.getCharWidths();
          FontRenderer fontObject = widget.getFont();
          String text = widget.text;
          int position = 0;
          while (position < text.length()) {
            char previousChar = currentChar;
            currentChar = text.charAt(position);
            // At each allowed break, the finished word updates minWidth and adds to the current
            // line, and a newline before it closes the line into maxWidth. For example, two words
            // 20 and 30 wide on one line give a minimum of 30 and a line of 50. Every character,
            // spaces included, adds to the word.
            if (VectorPath.isBreakAllowed(previousChar, currentChar)) {
              minWidth = Math.max(minWidth, wordWidth);
              lineWidth += wordWidth;
              if (previousChar == '\n') {
                maxWidth = Math.max(maxWidth, lineWidth);
                lineWidth = 0;
              }
              wordWidth = 0;
            }
            // Characters inside the style's width table use it; the rest ask the font.
            if (currentChar < widths.length) {
              wordWidth += widths[currentChar];
            } else {
              wordWidth += fontObject.getCharWidth(currentChar);
            }
            ++position;
          }
          
          // A text ending in a newline closes its line before the last word is added.
          if (currentChar == '\n') {
            maxWidth = Math.max(maxWidth, lineWidth);
            lineWidth = 0;
          }
          lineWidth += wordWidth;
          minWidth = Math.max(minWidth, wordWidth);
        }
        else {
          BoxWidget boxWidget = (BoxWidget)child;
          Style childStyle = boxWidget.element.style;
          int layout = boxWidget.element.style.getInt(5);
          
          // A child with float value 0 and display 1202 or 1205 occupies a line of its own: it
          // closes the current line and competes with its own maximum width. Other boxes add their
          // maximum width to the current line.
          if (childStyle.getInt(35) == 0 && (layout == 1202 || layout == 1205)) {
            maxWidth = Math.max(Math.max(maxWidth, lineWidth), boxWidget.getMaxWidth(localWidth));
            lineWidth = 0;
          } else {
            lineWidth += boxWidget.getMaxWidth(localWidth);
          }
          
          minWidth = Math.max(minWidth, boxWidget.getMinWidth(localWidth));
        }
        
        ++index;
      }
    } else {
      minWidth = image.getWidth();
      maxWidth = minWidth;
    }
    
    // The last open line counts toward the maximum width before padding is added.
    maxWidth = Math.max(maxWidth, lineWidth) + padding;
    this.minWidth = minWidth + padding;
    this.maxWidth = maxWidth;
    this.sizesComputed = true;
  }
  
  public void doLayout(int availableWidth, LineLayout parentLayout, 
      boolean shrinkToFit) {
    laidOut = true;
    // doLayout sets laidOut and stores availableWidth, then clear is called before the widgets are
    // placed again. left, right, top and bottom below are the sums of margin, border and padding
    // on each side.
    this.availableWidth = availableWidth;
    clear();
    Style style = element.style;
    int display = style.getInt(5);
    marginLeft = style.getScaled(41, this.availableWidth);
    marginRight = style.getScaled(39, this.availableWidth);
    int marginTop = style.getScaled(38, this.availableWidth);
    int marginBottom = style.getScaled(40, this.availableWidth);
    int borderLeft = style.getScaled(27, this.availableWidth);
    int borderTop = style.getScaled(24, this.availableWidth);
    int borderBottom = style.getScaled(26, this.availableWidth);
    int borderRight = style.getScaled(25, this.availableWidth);
    int paddingLeft = style.getScaled(46, this.availableWidth);
    int top = marginTop + borderTop + style.getScaled(43, this.availableWidth);
    int bottom = marginBottom + borderBottom + style.getScaled(45, this.availableWidth);
    BoxWidget lastBlock = null;
    int paddingRight = style.getScaled(44, this.availableWidth);
    int left = marginLeft + borderLeft + paddingLeft;
    int right = marginRight + borderRight + paddingRight;
    
    if (!shrinkToFit) {
      // If the left or right margins are auto, then they take
      // the space left by a set width.
      if (display != 1214 && style.isSet(52, true)) {
        // The space left after value 52 and the side sums goes to the margins: if 41 and 39 are
        // both 1001 it is split evenly, if only 41 is it all goes left, and otherwise it goes
        // right. For example, 500 available, 300 set and 10 on each side give 180, or 90 per
        // margin.
        int extraSpace = this.availableWidth - style.getScaled(52, this.availableWidth) - left - right;
        if (style.getInt(41) == 1001) {
          if (style.getInt(39) == 1001) {
            // Center when both left and right are auto.
            marginLeft = marginRight = extraSpace / 2;
            left += marginLeft;
            right += marginRight;
          }
          else {
            marginLeft = extraSpace;
            left += marginLeft;
          }
        }
        else {
          right += extraSpace;
          marginRight += extraSpace;
        }
      }
    }
    else if (style.isSet(52, true)) {
      // When shrinking, the outer width is the set value plus the side sums, or else the smaller
      // of the available width and the cached maximum width.
      availableWidth = style.getScaled(52, availableWidth) + left + right;
    }
    else {
      availableWidth = Math.min(availableWidth, getMaxWidth(this.availableWidth));
    }
    
    this.outerWidth = availableWidth;
    
    // With a flexible height, the outer height comes from value 36 scaled against the parent's
    // height and is not recomputed from the content later.
    boolean flexHeight = hasFlexParent();
    if (flexHeight) {
      outerHeight = top + style.getScaled(36, parent.height) + bottom;
    }
    
    // Layout takes one of two paths: a box without an image flows its widgets through a
    // LineLayout, and a box with an image is only sized.
    if (image == null) {
      int childCount = 0;
      int runStart = 0;
      int wrapState = -1;
      int contentWidth = availableWidth - left - right;
      LineLayout subLayout = new LineLayout(contentWidth, style, 
          parentLayout, left, top);
      // runStart is the first placed widget of the current line, and childCount is the next
      // insertion index in the group. wrapState carries the wrapping position across consecutive
      // texts, and any box resets it to -1.
      for (int i = 0; i < children.size(); ++i) {
        Widget child = (Widget)children.elementAt(i);
        int position;
        int childWidth;
        if (child instanceof WrappedText) {
          WrappedText widget = (WrappedText)child;
          insertItem(widget, childCount);
          style = widget.element.style;
          position = style.getInt(47);
          widget.setX(left);
          widget.setY(top + subLayout.contentTop);
          widget.setWidth(contentWidth);
          // Text is placed at the current content top, spans the full content width, and wraps
          // itself through the shared LineLayout; text that wraps over several lines starts a new
          // run at itself.
          wrapState = widget.wrapToWidth(i, subLayout, wrapState, runStart, childCount);
          if (widget.getLineCount() > 1) {
            runStart = childCount;
          }
          childCount++;
          childWidth = widget.width; 
        } else {
          wrapState = -1;
          BoxWidget widget = (BoxWidget)child;
          style = widget.element.style;
          int elementDisplay = style.getInt(5);
          position = style.getInt(47);
          int floatSide = style.getInt(35);
          // Position 1100 or 1105 is absolute, float value 37 or 48 floats, display 1202 or 1205
          // is a block, and anything else is an inline block.
          if (position != 1100 && position != 1105) {
            if (floatSide != 37 && floatSide != 48) {
              if (elementDisplay != 1202 && elementDisplay != 1205) {
                // Inline block.
                insertItem(widget, childCount);
                lastBlock = null;
                boolean shrink;
                // Inline boxes shrink to fit unless their display is 1206, and they are laid out
                // without the parent's flow.
                if (elementDisplay == 1206) {
                  shrink = false;
                } else {
                  shrink = true;
                }
                widget.doLayout(contentWidth, null, shrink);
                // When the box is wider than what measureRun reports for its height, the pending
                // line is aligned, the flow moves below it, and the box starts the next line.
                if (subLayout.measureRun(widget.outerHeight) < widget.outerWidth) {
                  // Does not fit: start a new line.
                  layoutRun(runStart, childCount, subLayout);
                  runStart = childCount;
                  subLayout.advance(subLayout.pendingHeight);
                  subLayout.addBox(widget.outerWidth, widget.outerHeight, 0, 0);
                  subLayout.advance(subLayout.blockEnd - subLayout.contentTop);
                  subLayout.pendingHeight = widget.outerHeight;
                } else {
                  subLayout.addBox(widget.outerWidth, widget.outerHeight, 0, 0);
                }
                widget.setX(left + subLayout.contentLeft - widget.offsetX);
                widget.setY(top + subLayout.contentTop - widget.offsetY);
                childCount++;
              } else {
                // Block: flush any pending line first.
                if (subLayout.pendingHeight > 0) {
                  // Any pending line is aligned and closed before a block, and margin collapsing
                  // stops.
                  if (runStart != childCount) {
                    layoutRun(runStart, childCount, subLayout);
                  }
                  subLayout.advance(subLayout.pendingHeight);
                  lastBlock = null;
                }
                
                // A block with position 1117 is appended at the end of the group; any other block
                // is inserted at childCount, and the run restarts after it.
                if (position == 1117) {
                  runStart = childCount;
                  add(widget);
                }
                else {
                  runStart = childCount + 1;
                  insertItem(widget, childCount);
                }
                
                // Move down, until you clear float.
                if (subLayout.tryBreak(style.getInt(33))) {
                  lastBlock = null;
                }
                
                // The flow is moved back by the overlap of the previous block's bottom value 40
                // and this block's top value 38. Two positive values keep only the larger; for
                // example, 20 and 10 advance by -10. A positive value before a negative one
                // advances by -margin. Two negative values advance by -(sum). A negative value
                // before a positive one advances by -previousMargin.
                if (lastBlock != null) {
                  // Collapse the margins of adjacent blocks.
                  int previousMargin = lastBlock.element.style.getScaled(40, availableWidth);
                  int margin = style.getScaled(38, availableWidth);
                  int yAdvance;
                  if (previousMargin >= 0) {
                    if (margin >= 0) {
                      yAdvance = -Math.min(previousMargin, margin);
                    }
                    else {
                      yAdvance = -margin;
                    }
                  }
                  else if (margin < 0) {
                    yAdvance = -(previousMargin + margin);
                  }
                  else {
                    yAdvance = -previousMargin;
                  }
                  
                  subLayout.advance(yAdvance);
                }
                
                // blockY is taken before the nested layout, because the block advances the shared
                // flow as it lays itself out.
                int blockY = top + subLayout.contentTop;
                widget.doLayout(contentWidth, subLayout, false);
                childCount = runStart;
                lastBlock = widget;
                widget.setX(left - widget.offsetX);
                widget.setY(blockY - widget.offsetY);
              }
            } else {
              // Float.
              add(widget);
              // Floats shrink to fit, are registered in the flow with their side and clear value
              // 33, and are placed at the current content left and blockEnd.
              widget.doLayout(contentWidth, null, true);
              subLayout.addBox(widget.outerWidth, widget.outerHeight,
                  floatSide, style.getInt(33));
              widget.setX(left + subLayout.contentLeft - widget.offsetX);
              widget.setY(top + subLayout.blockEnd - widget.offsetY);
            }
          } else {
            // Absolute position, inside the padding box.
            add(widget);
            // Absolute boxes are placed inside the margins and borders. A value of 1001 for 48
            // places the box from value 37 or from the left edge, and any other value right-aligns
            // it with value 48 as the gap. A value of 1001 for 50 places it from value 32 at the
            // bottom or at the current flow position, and any other value places it value 50 below
            // the top.
            widget.doLayout(contentWidth, null, true);
            int boxLeft = marginLeft + borderLeft;
            int boxRight = marginRight + borderRight;
            int boxWidth = outerWidth - boxLeft - boxRight;
            int boxTop = marginTop + borderTop;
            int boxBottom = marginBottom + borderBottom;
            if (style.getInt(48) == 1001) {
              if (style.getInt(37) != 1001) {
                widget.setX(boxLeft + style.getScaled(37, boxWidth) - widget.offsetX);
              }
              else {
                widget.setX(boxLeft - widget.offsetX);
              }
            }
            else {
              widget.setX(outerWidth - widget.offsetX - boxRight - widget.outerWidth
                  - style.getScaled(48, boxWidth));
            }
            
            if (style.getInt(50) == 1001) {
              if (style.getInt(32) != 1001) {
                widget.setY(outerHeight - widget.offsetY - boxBottom - widget.outerHeight
                    - style.getScaled(32, height - boxTop - boxBottom));
              }
              else {
                widget.setY(top + subLayout.contentTop - widget.offsetY);
              }
            }
            else {
              widget.setY(boxTop - widget.offsetY + style.getScaled(50, height - boxTop - boxBottom));
            }
          }
          childWidth = widget.outerWidth;
        }
        
        // Relative position.
        if (position == 1117) {
          // Position 1117 shifts the widget left by value 48 when it is specified, otherwise right
          // by value 37, and always down by value 50.
          if (style.isSpecified(48)) {
            child.setX(child.x - style.getScaled(48, width));
          } else {
            child.setX(child.x + style.getScaled(37, width));
          }
          child.setY(child.y + style.getScaled(50, height));
        }
      }
      
      // Flush pending line.
      if (runStart != childCount && subLayout.pendingHeight != 0) {
        // The last line is aligned only if it holds widgets and has height.
        layoutRun(runStart, childCount, subLayout);
      }
      subLayout.advance(subLayout.pendingHeight);
      
      // A box with no parent flow moves down past its floats by calling tryBreak with 1102.
      if (parentLayout == null) {
        subLayout.tryBreak(1102);
      }
      
      if (!flexHeight) {
        outerHeight = top + subLayout.contentTop + bottom;
      }
      
      // Advance parent flow by this box.
      if (parentLayout != null) {
        // The parent flow is advanced past this box's height beyond the content it already
        // advanced through nested layout.
        parentLayout.setMaxWidth(subLayout.contentTop);
        parentLayout.advance(outerHeight - subLayout.contentTop - top);
      }
      
      int maxX = outerWidth;
      int maxY = outerHeight;
      style = element.style;
      
      int minY = 0;
      int minX = 0;
      // Unless this is an HtmlPage or uses overflow value 1003, the bounds grow to cover every
      // placed widget. Widgets above or left of the origin shift everything, and the offset is
      // recorded; for example, a widget at x = -15 gives offsetX 15, all widgets move right by 15,
      // and the bounds start 15 further left, so nothing moves on screen.
      if (!(this instanceof HtmlPage) && style.getInt(42) != 1003) {
        for (int k = 0; k < getChildCount(); ++k) {
          Widget placed = getChild(k);
          minX = Math.min(minX, placed.x);
          minY = Math.min(minY, placed.y);
          maxX = Math.max(maxX, placed.x + placed.width);
          maxY = Math.max(maxY, placed.y + placed.height);
        }
        
        offsetX = -minX;
        offsetY = -minY;
        
        // Shift children so that none is left of or above the origin.
        if (minX < 0 || minY < 0) {
          int k = 0;
          while (k < getChildCount()) {
            Widget placed = getChild(k);
            k++;
            placed.setX(placed.x - minX);
            placed.setY(placed.y - minY);
          }
        }
      }
      
      setBounds(x - offsetX, y - offsetY, maxX - minX, maxY - minY);
      return;
    }
    
    // For a replaced box, just set the size.
    boolean widthSet = style.isSet(52, true);
    // With a flexible height and value 52 set, the image is resampled to the scaled sizes when
    // they differ, and the resampled image replaces the field. Otherwise the outer size is the
    // image size plus the side sums.
    if (flexHeight && widthSet) {
      int widthOut = style.getScaled(52, this.availableWidth);
      int heightOut = style.getScaled(36, this.availableWidth);
      if (widthOut != image.getWidth() || heightOut != image.getHeight()) {
        image = ImageLoader.resampleImage(image, 0, 0, 
            image.getWidth(), image.getHeight(), widthOut, heightOut, 3);
      }
      outerWidth = widthOut + left + right;
    } else {
      outerWidth = image.getWidth() + left + right;
      outerHeight = image.getHeight() + top + bottom;
    }
    
    setWidth(outerWidth);
    setHeight(outerHeight);
    
    // Advance flow by image        
    if (parentLayout != null) {
      // The parent flow is advanced by the whole outer height of the replaced box.
      parentLayout.advance(outerHeight);
    }
  }
}
