/*
 * Lays out and paints one styled element box in a flowed document, and offers static drawing,
 * text-fitting, sorting and easing helpers. A box is built from an element: collectContent
 * flattens the element's children into contentItems as text runs, FormControls, TableBoxes and
 * nested boxes. getMinWidth and getMinHeight then measure those items lazily through computeSize,
 * and layoutBox turns them into positioned children through a LayoutListener. paint draws the
 * background, borders, markers, children and the focus ring. Boxes form a tree: layoutBox reports
 * its used height to the parent's layout, and invalidateLayout clears the cached size and layout
 * flags from a box up to the root. The static helpers share highlight, shadow and ellipsis values
 * whose setters change them for every caller.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class FormBox extends WidgetContainer {
    /**
     * Taken from the pending line-start flag when built from the flow, or given directly. When
     * set, the box selects its element on construction and on focus gain, reports itself
     * focusable, and gets the double focus ring in paintOutline.
     */
    public final boolean nested;
    /**
     * Top color of the vertical gradient that drawFrame fills inside its bevel. Together with
     * shadow it is static, shared by every caller and replaced through setGradientColors.
     */
    private static int highlight = 16251903;
    /**
     * Suffix that truncateText appends, and so also wrapWords when it cuts off lines. Static state
     * changed with setEllipsis.
     */
    private static String ellipsis = "...";
    /**
     * Bottom color of the drawFrame gradient.
     */
    private static int shadow = 13098487;
    /**
     * Row i gives the three outermost pixels, from the outside in, of both top corners at that
     * row; drawBevelColored mirrors column j onto the right corner.
     */
    private static int[][] defaultColorGrid = {{16777215, 16251903, 15791103}, {16251903, 13098487, 7775706},
            {15463421, 7775706, 11719662}};
    /**
     * One color per top row between the corners, each row spanning w - 6 pixels.
     */
    private static int[] defaultTopEdge = {15200255, 6394567, 15396851};
    /**
     * Start and end colors of the vertical gradient for each of the three outer columns on the
     * left and right sides.
     */
    private static int[][] defaultInnerEdge = {{14937083, 14936059}, {6394567, 2906514}, {14937079, 11719662}};
    /**
     * Bottom corners, shaped like defaultColorGrid but painted from row h - 3 downward.
     */
    private static int[][] defaultBottomEdge = {{15200251, 4748716, 8760544}, {15987707, 11717864, 4748716},
            {16514047, 15462395, 14147571}};
    /**
     * One color per bottom row between the corners.
     */
    private static int[] defaultCornerEdge = {11982067, 2906514, 13883379};
    /**
     * Flat variants with the same array shapes, used by drawFlatBevel.
     */
    private static int[][] flatColorGrid = {{16777215, 16777215, 16777215}, {16777215, 15658734, 11184810},
            {16777215, 11184810, 14803425}};
    private static int[] flatTopEdge = {15658734, 9934743, 15658734};
    private static int[][] flatInnerEdge = {{16777215, 16777215}, {11184810, 11184810}, {14803425, 14803425}};
    private static int[][] flatBottomEdge = {{16777215, 11184810, 14803425}, {16777215, 15658734, 11184810},
            {16777215, 16777215, 16777215}};
    private static int[] flatCornerEdge = {15658734, 9934743, 15658734};
    /**
     * Element whose style drives measurement, layout and painting, and whose children
     * collectContent flattened.
     */
    public Element element;
    public boolean laidOut;
    /**
     * Guards the cached minWidth and minHeight; computeSize sets it and invalidateLayout clears
     * it.
     */
    public boolean sizeValid;
    /**
     * Width last passed to layoutBox. paintBody scales margins and borders against it, so painting
     * matches the last layout.
     */
    public int availWidth;
    /**
     * Left margin as laid out. layoutBox may replace the styled value with a share of the leftover
     * width of a fixed-width box.
     */
    public int marginLeft;
    public int marginRight;
    /**
     * Shift applied to all children when some were laid out at negative coordinates. paintBody
     * adds it back, and a parent subtracts it when positioning this box.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Border-box size from the last layout, before any growth of the bounds for children that
     * stick out.
     */
    public int outerWidth;
    public int outerHeight;
    /**
     * Cached by computeSize: minWidth is the widest unbreakable run of content plus horizontal
     * insets, and minHeight is the widest line plus the same insets.
     */
    public int minWidth;
    public int minHeight;
    /**
     * Items in document order, built once by collectContent; layoutBox re-inserts them as children
     * on every pass.
     */
    public Vector contentItems;
    /**
     * Set only for img elements whose src resource came back as an ImageWrapper. When present, the
     * image's size replaces content layout.
     */
    public ImageWrapper image;

    /**
     * Moves start toward end by a fraction that grows with dt (capped at 1000), then snaps to end
     * when it overshoots or comes within 512. a = dt * 32768 / 13312 is the step in 1/512 units,
     * so any dt of 208 or more lands on end in one call. Example: start 0, end 10000, dt 16 gives
     * a = 39 and x = (10000 * 39) >> 9 = 761. Working in long keeps (y - x) * a from overflowing.
     */
    public static int interpolate(int start, int end, int dt) {
        long t = Math.min(1000L, dt);
        long x = start;
        long y = end;
        if (x != y) {
            long a = (t << 15) / 13312;
            boolean neg = x < y;
            x += ((y - x) * a) >> 9;
            if (neg ? x > y : x < y) {
                x = y;
            }
            if (Math.abs(y - x) < 512) {
                x = y;
            }
        }
        return (int) x;
    }

    // t runs from 0 (only c1) to 256 (only c2)
    private static int blend(int c1, int c2, int t) {
        // Each channel is weighted in place without shifting it down first. The red product can
        // reach bit 31, so the unsigned shift keeps it positive before the mask. Example: black
        // and white at t = 128 give 0x7f7f7f; the top byte of either input is dropped.
        int t2 = 256 - t;
        return (((c1 & 0xff0000) * t2 + (c2 & 0xff0000) * t) >>> 8 & 0xff0000)
                | (((c1 & 0xff00) * t2 + (c2 & 0xff00) * t) >>> 8 & 0xff00)
                | (((c1 & 0xff) * t2 + (c2 & 0xff) * t) >>> 8);
    }

    public static String getEllipsis() {
        return ellipsis;
    }

    /**
     * Affects every later drawFrame call, from any box.
     */
    public static void setGradientColors(int top, int bottom) {
        highlight = top;
        shadow = bottom;
    }

    /**
     * The pending line-start flag becomes this box's nested flag and is consumed. An img element
     * with a src asks its page for the resource, naming this box as requester, and marks the text
     * so far as ending in a word. An img without src yields an empty box. Any other element has
     * its children collected into this box.
     */
    public FormBox(Element element, boolean[] layoutState) {
        this(element, layoutState[0]);
        layoutState[0] = false;
        boolean startOfLine = true;
        if (this.element.tagName.equals("img")) {
            String key = this.element.getAttribute("src");
            if (key != null) {
                Object o = this.element.page.requestResource(key, 2, this);
                if (o instanceof ImageWrapper) {
                    this.image = (ImageWrapper) o;
                }
                layoutState[1] = startOfLine;
                return;
            }
            return;
        }
        collectContent(element, layoutState);
    }

    public FormBox(Element element, boolean nested) {
        this.contentItems = new Vector();
        this.element = element;
        this.nested = nested;
        // A nested box selects its element as soon as it is built.
        if (nested) {
            element.select();
        }
    }

    /**
     * Removes at most one trailing space from the buffer.
     */
    public static void trimTrailingSpace(StringBuffer ww) {
        if (ww.length() > 0 && ww.charAt(ww.length() - 1) == ' ') {
            ww.setLength(ww.length() - 1);
        }
    }

    /**
     * True when property 36's flag read with default false is set. Otherwise, while the flag read
     * with default true still holds, the answer is inherited from the nearest FormBox parent;
     * reaching a non-FormBox parent yields false.
     */
    public final boolean isFixedHeight() {
        if (this.element.style.getFlag(36, false)) {
            return true;
        }
        if (!this.element.style.getFlag(36, true) || !(this.parent instanceof FormBox)) {
            return false;
        }
        return ((FormBox) this.parent).isFixedHeight();
    }

    /**
     * The parent chain is cleared first, so every enclosing FormBox re-measures and re-lays out
     * when any descendant changes.
     */
    public final void invalidateLayout() {
        if (this.parent instanceof FormBox) {
            ((FormBox) this.parent).invalidateLayout();
        }
        this.laidOut = false;
        this.sizeValid = false;
        invalidate();
    }

    /**
     * Computes on first use only. Later calls return the cached value even for a different
     * availWidth, until invalidateLayout runs.
     */
    public final int getMinWidth(int availWidth) {
        if (!this.sizeValid) {
            computeSize(availWidth);
        }
        return this.minWidth;
    }

    public final int getMinHeight(int availWidth) {
        if (!this.sizeValid) {
            computeSize(availWidth);
        }
        return this.minHeight;
    }

    /**
     * Only a focus gain selects the element, but either change repaints from the root.
     */
    public final void setFocused(boolean focused) {
        if (this.nested && focused) {
            this.element.select();
        }
        getRoot().invalidate();
    }

    /**
     * Distributes extra vertical space among the children. Value 32 of property 51 moves them down
     * by all of it, 50 leaves them in place, and any other value moves them by half. Example:
     * extra 9 with the default gives a shift of 9 / 2 = 4. A zero or negative shift is ignored.
     */
    public final void alignVertically(int extra) {
        int factor;
        switch (this.element.style.getInt(51)) {
            case 32:
                factor = 2;
                break;
            case 50:
                factor = 0;
                break;
            default:
                factor = 1;
                break;
        }
        int shift = factor * extra / 2;
        if (shift > 0) {
            for (int i = 0; i < childCount(); i++) {
                Widget child = childAt(i);
                child.setY(child.y + shift);
            }
        }
    }

    /**
     * Adds the scaled property 52 to the raw left and right border, margin and padding values,
     * which are the same indices layoutBox reads for those insets. The raw values are not scaled
     * against availWidth.
     */
    public final int getStyledWidth(int availWidth) {
        Style style = this.element.style;
        return style.getIntScaled(52, availWidth) + style.getRaw(27) + style.getRaw(25) + style.getRaw(41)
                + style.getRaw(39) + style.getRaw(46) + style.getRaw(44);
    }

    /**
     * Uses 24.8 fixed point: toFixed(3) is 768 and fromFixed(768) is 3. The arithmetic shift
     * floors, so fromFixed(-1) is -1.
     */
    public static int toFixed(int x) {
        return x << 8;
    }

    public static int fromFixed(int x) {
        return x >> 8;
    }

    public final boolean isFocusable() {
        return this.nested;
    }

    public static void setEllipsis(String text) {
        ellipsis = text;
    }

    /**
     * Frames the widget's full width and height at the given origin, ignoring the widget's own x
     * and y.
     */
    public static void drawFrameFor(Painter g, int x, int y, Widget w) {
        drawFrame(g, x, y, w.width, w.height);
    }

    public static String truncateText(String text, TextPainter font, int width, boolean trimSpace) {
        return truncateTextWithSuffix(text, font, width, trimSpace, ellipsis);
    }

    private static String[] wrapLines(TextPainter font, String text, int width, int maxLines, boolean collapseWhitespace) {
        return TextWrapper.wrapText(font, text, width, maxLines, null, collapseWhitespace);
    }

    public static void drawBevel(Painter g, int x, int y, int w, int h) {
        drawBevelColored(g, x, y, w, h, defaultColorGrid, defaultTopEdge, defaultInnerEdge, defaultBottomEdge, defaultCornerEdge);
    }

    public static void drawFlatBevel(Painter g, int x, int y, int w, int h) {
        drawBevelColored(g, x, y, w, h, flatColorGrid, flatTopEdge, flatInnerEdge, flatBottomEdge, flatCornerEdge);
    }

    /**
     * Paints the 3-pixel bevel ring, then fills the area inside it with the shared
     * highlight-to-shadow gradient from top to bottom.
     */
    public static void drawFrame(Painter g, int x, int y, int w, int h) {
        drawBevel(g, x, y, w, h);
        fillGradientV(g, highlight, shadow, x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Draws three nested rectangles: the inner one at the given bounds in one color, then two
     * rings one and two pixels further out in a second color.
     */
    public static void drawOutline(Painter g, int x, int y, int w, int h) {
        g.setColor(-11103760);
        g.drawRect(x, y, w, h);
        g.setColor(-8278800);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(-8278800);
        g.drawRect(x - 2, y - 2, w + 4, h + 4);
    }

    /**
     * Draws an outer rounded ring 2 pixels outside the bounds (border c3, interior c2), then an
     * inner one inset by radius - 1 with border c1 and interior -1. Example: radius 3 insets the
     * inner shape by 2 on each side.
     */
    public static void drawDoubleBevel(Painter g, int x, int y, int w, int h, int radius, int c1, int c2, int c3) {
        drawBorderRect(g, x - 2, y - 2, w + 4, h + 4, c2, c3, 1);
        int r = radius - 1;
        drawBorderRect(g, x + r, y + r, w - (2 * r), h - (2 * r), -1, c1, 1);
    }

    /**
     * Fills the whole rounded shape in c1, then the shape shrunk by border on every side in c0,
     * leaving a border-wide ring of c1. Arc sizes equal the full width and height, so each shape
     * is as round as its size allows.
     */
    private static void drawBorderRect(Painter g, int x, int y, int w, int h, int c0, int c1, int border) {
        int w1 = w - (2 * border);
        g.setColor(c1);
        g.fillRoundRect(x, y, w, h, w, h);
        g.setColor(c0);
        g.fillRoundRect(x + border, y + border, w1, h - (2 * border), w1, h - (2 * border));
    }

    // one stroke of a check mark, shifted up by o
    private static void drawArrow(Painter g, int x, int y, int w, int o) {
        // Before the shifts, both lines start at the same bottom-middle point: one reaches the
        // right edge at half height, the other a quarter in from the left at three-quarter height.
        // dx and dy then move the whole mark left by w/8 and up by w/4.
        int dx = -w / 8;
        int dy = -w / 4;
        int bottom = y + w;
        int midX = x + w / 2;
        g.drawLine(midX + dx, bottom + dy - o, x + w + dx, y + w / 2 + dy - o);
        g.drawLine(midX + dx, bottom + dy - o, x + w / 4 + dx, y + w * 3 / 4 + dy - o);
    }

    public static void drawInsetBorder(Painter g, int x, int y, int w, int h) {
        // After the interior fill and outline, 1-pixel edge lines stop 2 pixels short of each
        // corner, so the corners stay unpainted and the shape looks rounded.
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.fillRect(x, y + 2, 1, h - 4);
        g.fillRect((x + w) - 1, y + 2, 1, h - 4);
        g.fillRect(x + 2, y, w - 4, 1);
        g.fillRect(x + 2, (y + h) - 1, w - 4, 1);
    }

    public static void drawInsetLines(Painter g, int x, int y, int w, int h) {
        // Draws the same edges and outline without filling the interior.
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.fillRect(x, y + 2, 1, h - 4);
        g.fillRect((x + w) - 1, y + 2, 1, h - 4);
        g.fillRect(x + 2, y, w - 4, 1);
        g.fillRect(x + 2, (y + h) - 1, w - 4, 1);
    }

    /**
     * Stable insertion sort in place. Elements move right only while the comparator reports
     * strictly greater, so equal elements keep their order. Vectors with fewer than two elements
     * are left untouched.
     */
    public static void sortElements(Vector v, ObjectComparator comparator) {
        if (v.size() < 2) {
            return;
        }
        int i = 1;
        do {
            int j = i - 1;
            Object key = v.elementAt(i);
            while (j >= 0 && comparator.compare(v.elementAt(j), key) > 0) {
                // Shifts the larger element right. The key itself is written once, and only when
                // it actually moved.
                v.setElementAt(v.elementAt(j), j + 1);
                j--;
            }
            if (i != j + 1) {
                v.setElementAt(key, j + 1);
            }
            i++;
        } while (i < v.size());
    }

    /**
     * Runs the same insertion sort, driven by a parallel list of long keys. Every move of an
     * element is mirrored in keys, so both stay aligned; keys must hold at least v.size() entries.
     * LongList.set takes the value first and the index second.
     */
    public static void sortElementsByKey(Vector v, LongList keys) {
        if (v.size() < 2) {
            return;
        }
        int i = 1;
        do {
            Object key = v.elementAt(i);
            long value = keys.get(i);
            int j = i - 1;
            while (j >= 0 && keys.get(j) > value) {
                v.setElementAt(v.elementAt(j), j + 1);
                keys.set(keys.get(j), j + 1);
                j--;
            }
            if (i != j + 1) {
                v.setElementAt(key, j + 1);
                keys.set(value, j + 1);
            }
            i++;
        } while (i < v.size());
    }

    /**
     * Finishes one line of children in [taskFirstChild, j). The horizontal shift is
     * layout.offsetFor applied to layout.sizeAt of the pending line height. Each single-line child
     * then moves down by remainderFor of the gap between that height and its own height, while
     * multi-line TextItems adjust only through extendLast.
     */
    public final void layoutLines(int taskFirstChild, int j, LayoutListener layout) {
        int yChange = layout.pending;
        int xChange = layout.offsetFor(layout.sizeAt(yChange));
        for (int i = taskFirstChild; i < j; i++) {
            Widget child = childAt(i);
            if ((child instanceof TextItem) && ((TextItem) child).getLineCount() > 1) {
                ((TextItem) child).extendLast(xChange, yChange, layout);
            } else {
                child.setX(child.x + xChange);
                child.setY(child.y + layout.remainderFor(yChange - child.height));
            }
        }
    }

    public void paint(Painter g, int ax, int ay) {
        // Value 1003 of property 42 clips body, children and outline to this box, then restores
        // the caller's clip; otherwise children may paint beyond it. Both branches paint in the
        // same order: background and borders, children, then the focus ring on top.
        if (this.element.style.getInt(42) == 1003) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClipRect(ax, ay, this.width, this.height);
            paintBody(g, ax, ay);
            super.paint(g, ax, ay);
            paintOutline(g, ax, ay);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            paintBody(g, ax, ay);
            super.paint(g, ax, ay);
            paintOutline(g, ax, ay);
        }
    }

    public void paintBody(Painter g, int i, int j) {
        int tx;
        int ty;
        // The origin is shifted by offsetX and offsetY, so painting follows the coordinates the
        // children were moved to in layoutBox.
        int i2 = i + this.offsetX;
        int i3 = j + this.offsetY;
        Style style = this.element.style;
        int y0 = i3 + style.getIntScaled(38, this.availWidth);
        int marginBottom = style.getIntScaled(40, this.availWidth);
        int borderTop = style.getIntScaled(24, this.availWidth);
        int borderRight = style.getIntScaled(25, this.availWidth);
        int borderBottom = style.getIntScaled(26, this.availWidth);
        int borderLeft = style.getIntScaled(27, this.availWidth);
        // x0 and y02 are the innermost column and row of the left and top borders, and x1 and y12
        // those of the right and bottom borders. The background fills strictly between them, and
        // each border grows outward from its line.
        int x0 = ((i2 + this.marginLeft) + borderLeft) - 1;
        int x1 = ((i2 + this.outerWidth) - this.marginRight) - borderRight;
        int y12 = ((i3 + this.outerHeight) - marginBottom) - borderBottom;
        int color = style.getColor(0);
        int y02 = (y0 + borderTop) - 1;
        // A color with a zero top byte paints no background fill.
        if ((color & -16777216) != 0) {
            g.setColor(color);
            g.fillRect(x0 + 1, y02 + 1, x1 - x0 - 1, y12 - y02 - 1);
        }
        if (style.images != null && style.images[0] != null) {
            ImageWrapper img = style.images[0];
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Property 19 chooses tiling. 1119 tiles across from the left edge, 1120 tiles down
            // from the top, and 1118 tiles both ways. Any other value draws one image at the
            // position clamped from properties 17 and 18.
            int repeat = style.getInt(19);
            if (repeat == 1119 || repeat == 1118) {
                tx = 0;
            } else {
                tx = style.getIntClamped(17, x1 - x0 - 1, img.getImageWidth());
            }
            if (repeat == 1120 || repeat == 1118) {
                ty = 0;
            } else {
                ty = style.getIntClamped(18, y12 - y02 - 1, img.getImageHeight());
            }
            g.setClipRect(x0 + 1, y02 + 1, x1 - x0 - 1, y12 - y02 - 1);
            if (repeat != 1120 && repeat != 1118) {
                if (repeat != 1119) {
                    g.drawImage(img, x0 + 1 + tx, y02 + 1 + ty);
                } else {
                    // The do-while always draws at least one tile, even when the area is narrower
                    // than the image.
                    do {
                        g.drawImage(img, x0 + 1 + tx, y02 + 1 + ty);
                        tx += img.getImageWidth();
                    } while (tx < x1 - x0);
                }
            } else {
                do {
                    if (repeat != 1118) {
                        g.drawImage(img, x0 + 1 + tx, y02 + 1 + ty);
                    } else {
                        do {
                            g.drawImage(img, x0 + 1 + tx, y02 + 1 + ty);
                            tx += img.getImageWidth();
                        } while (tx < x1 - x0);
                        // Each new row of tiles restarts at the left edge.
                        tx = 0;
                    }
                    ty += img.getImageHeight();
                } while (ty < y12 - y02);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (borderTop > 0) {
            g.setColor(style.getColor(20));
            // Each border is drawn as 1-pixel lines growing outward. The line ends slide outward
            // by the neighbouring border's width per row, in 8.8 fixed point, so corners split
            // along a diagonal. Example: top 2 and left 4 give dxLeft = 1024 / 2 = 512, so the
            // second row starts (1 * 512) >> 8 = 2 pixels further left.
            int dxLeft = (borderLeft << 8) / borderTop;
            int dxRight = (borderRight << 8) / borderTop;
            for (int i4 = 0; i4 < borderTop; i4++) {
                int xleft = x0 - ((i4 * dxLeft) >> 8);
                int xright = x1 + ((i4 * dxRight) >> 8);
                g.drawLine(xleft, y02 - i4, xright, y02 - i4);
            }
        }
        if (borderRight > 0) {
            // The right border uses color 21, and its ends follow the top and bottom border widths
            // in the same way.
            g.setColor(style.getColor(21));
            int dyTop = (borderTop << 8) / borderRight;
            int dyBottom = (borderBottom << 8) / borderRight;
            for (int i5 = 0; i5 < borderRight; i5++) {
                int ytop = y02 - ((dyTop * i5) >> 8);
                int ybot = y12 + ((dyBottom * i5) >> 8);
                g.drawLine(x1 + i5, ytop, x1 + i5, ybot);
            }
        }
        if (borderBottom > 0) {
            // The bottom border uses color 22, and its ends follow the left and right widths.
            g.setColor(style.getColor(22));
            int dxLeft2 = (borderLeft << 8) / borderBottom;
            int dxRight2 = (borderRight << 8) / borderBottom;
            for (int i6 = 0; i6 < borderBottom; i6++) {
                int xleft2 = x0 - ((dxLeft2 * i6) >> 8);
                int xright2 = x1 + ((dxRight2 * i6) >> 8);
                g.drawLine(xleft2, y12 + i6, xright2, y12 + i6);
            }
        }
        if (borderLeft > 0) {
            // The left border uses color 23.
            g.setColor(style.getColor(23));
            int dyTop2 = (borderTop << 8) / borderLeft;
            int dyBottom2 = (borderBottom << 8) / borderLeft;
            for (int i7 = 0; i7 < borderLeft; i7++) {
                int ytop2 = y02 - ((dyTop2 * i7) >> 8);
                int ybot2 = y12 + ((dyBottom2 * i7) >> 8);
                g.drawLine(x0 - i7, ytop2, x0 - i7, ybot2);
            }
        }
        // Display value 1205 draws a marker left of the box in color 4, chosen by property 10.
        // 1301 draws a filled square, 1302 a rounded square outline, 1303 a filled rounded square,
        // and 1304 the box's 1-based position among its parent's children followed by ". ".
        // Example: font height 16 gives size (16 + 2) / 3 = 6, and shapes end 8 pixels left of the
        // box origin.
        if (style.getInt(5) == 1205) {
            g.setColor(style.getColor(4));
            TextPainter font = style.getFont();
            int textIndent = font.getFontHeight() / 2;
            int size = (font.getFontHeight() + 2) / 3;
            // The marker sits at the top padding line; shapes are lowered by one marker size, and
            // the number text is right-aligned to the origin.
            int y = y02 + 1 + style.getIntScaled(43, this.availWidth);
            switch (style.getColor(10)) {
                case 1301:
                    g.fillRect((i2 - size) - textIndent, y + size, size, size);
                    break;
                case 1302:
                    g.drawRoundRect((i2 - size) - textIndent, y + size, size, size, size / 2, size / 2);
                    break;
                case 1303:
                    g.fillRoundRect((i2 - size) - textIndent, y + size, size, size, size / 2, size / 2);
                    break;
                case 1304:
                    String prefix = new StringBuffer().append(this.parent.indexOf(this) + 1).append(". ").toString();
                    font.drawStringTo(g, prefix, i2 - font.stringWidth(prefix), y);
                    break;
                default:
                    break;
            }
        }
        if (this.image != null) {
            // The image corner is drawn at x0, y02, one pixel up and left of the background area.
            g.drawImage(this.image, x0, y02);
        }
    }

    public void paintOutline(Painter g, int x, int y) {
        // The focus ring is two 1-pixel rectangles just inside the bounds, drawn only while this
        // nested box is the current one.
        if (isCurrent() && this.nested) {
            g.setColor(-4860423);
            g.drawRect(x, y, this.width - 1, this.height - 1);
            g.drawRect(x + 1, y + 1, this.width - 3, this.height - 3);
        }
        // debug outline of margin, border and padding boxes; never drawn
        if (this == null) {
            g.setColor(8947967);
            g.drawRect(x, y, this.width - 1, this.height - 1);
            Style style = this.element.style;
            int rightEdge = x + this.width - 1;
            int bottomEdge = y + this.height - 1;
            for (int i = 0; i < 3; i++) {
                int side = 38;
                switch (i) {
                    case 1:
                        side = 24;
                        g.setColor(16711680);
                        break;
                    case 2:
                        side = 43;
                        g.setColor(65535);
                        break;
                    default:
                        g.setColor(8947967);
                        break;
                }
                if (i != 0) {
                    x += style.getIntScaled(side + 3, this.availWidth);
                    rightEdge -= style.getIntScaled(side + 1, this.availWidth);
                } else {
                    x += this.marginLeft;
                    rightEdge -= this.marginRight;
                }
                bottomEdge -= style.getIntScaled(side + 2, this.availWidth);
                y += style.getIntScaled(side, this.availWidth);
                g.drawRect(x, y, rightEdge - x, bottomEdge - y);
            }
        }
    }

    public static void drawBevelColored(Painter g, int x, int y, int w, int h, int[][] cornerColors, int[] topColors, int[][] sideColors, int[][] bottomColors, int[] bottomColor) {
        // Any null table falls back to the default bevel colors. Row i of each 3x3 grid paints the
        // three outer columns of the top corners (cornerColors) and of the bottom corners from h -
        // 3 (bottomColors), mirrored to the right side. topColors and bottomColor paint the rows
        // between the corners, and each sideColors pair is a vertical gradient for one outer
        // column on both sides.
        if (cornerColors == null) {
            cornerColors = defaultColorGrid;
        }
        if (topColors == null) {
            topColors = defaultTopEdge;
        }
        if (sideColors == null) {
            sideColors = defaultInnerEdge;
        }
        if (bottomColors == null) {
            bottomColors = defaultBottomEdge;
        }
        if (bottomColor == null) {
            bottomColor = defaultCornerEdge;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                g.setColor(cornerColors[i][j]);
                g.fillRect(x + j, y + i, 1, 1);
                g.fillRect((x + w) - (j + 1), y + i, 1, 1);
                g.setColor(bottomColors[i][j]);
                g.fillRect(x + j, y + i + (h - 3), 1, 1);
                g.fillRect((x + w) - (j + 1), y + i + (h - 3), 1, 1);
            }
            g.setColor(topColors[i]);
            g.fillRect(x + 3, y + i, w - 6, 1);
            g.setColor(bottomColor[i]);
            g.fillRect(x + 3, y + i + (h - 3), w - 6, 1);
        }
        for (int i2 = 0; i2 < 3; i2++) {
            fillGradientV(g, sideColors[i2][0], sideColors[i2][1], x + i2, y + 3, 1, h - 6);
            fillGradientV(g, sideColors[i2][0], sideColors[i2][1], (x + w) - (i2 + 1), y + 3, 1, h - 6);
        }
    }

    /**
     * Draws one vertical line per column, from c0 at the left toward c1 at the right, over only
     * the part inside the clip. alpha = (i << 16) / (w << 8) = 256 * i / w, counted from the
     * original x so a clipped start keeps the right colors. Example: w 4 gives weights 0, 64, 128
     * and 192, so the last column never reaches pure c1. Nothing is drawn when the rectangle
     * misses the clip.
     */
    public static void fillGradientH(Painter g, int c0, int c1, int x, int y, int w, int h) {
        int i;
        int r = x + w;
        int clipX = g.getClipX();
        int clipX2 = clipX + g.getClipWidth();
        if (x < clipX2 && r > clipX) {
            int clipY = g.getClipY();
            if (y < clipY + g.getClipHeight() && y + h > clipY) {
                int t = w << 8;
                if (x < clipX) {
                    i = clipX - x;
                    x = clipX;
                } else {
                    i = 0;
                }
                int i2 = i;
                int clipX3 = r <= clipX2 ? r : clipX2;
                do {
                    int alpha = (i2 << 16) / t;
                    i2++;
                    g.setColor(blend(c0, c1, alpha));
                    g.drawLine(x, y, x, (y + h) - 1);
                    x++;
                } while (x < clipX3);
            }
        }
    }

    /**
     * Works like fillGradientH along y, one horizontal line per row. clipY is reused as the
     * current row, starting at the later of y and the clip top.
     */
    public static void fillGradientV(Painter g, int c0, int c1, int x, int y, int w, int h) {
        int i;
        int clipY = g.getClipY();
        int clipY2 = clipY + g.getClipHeight();
        int b = y + h;
        if (y < clipY2 && b > clipY) {
            int clipX = g.getClipX();
            if (x < clipX + g.getClipWidth() && x + w > clipX) {
                int t = h << 8;
                if (y < clipY) {
                    i = clipY - y;
                } else {
                    i = 0;
                    clipY = y;
                }
                int i2 = i;
                int clipY3 = b <= clipY2 ? b : clipY2;
                do {
                    int alpha = (i2 << 16) / t;
                    i2++;
                    g.setColor(blend(c0, c1, alpha));
                    g.drawLine(x, clipY, (x + w) - 1, clipY);
                    clipY++;
                } while (clipY < clipY3);
            }
        }
    }

    /**
     * Draws a w-by-w square: a white fill, then 1.5 * w diagonal lines whose gray level rises with
     * i, then two-tone edges (bottom and right in one color, top and left in another). When dim is
     * set, the two-stroke mark is drawn repeatedly, offset up and down by up to h/6 pixels to
     * thicken it. Its color depends on monochrome, and it is inset 1 pixel below size 20 and 2
     * pixels from then on.
     */
    public static void drawDropShadow(Painter g, int x, int y, int w, boolean dim, boolean monochrome) {
        int h = w;
        g.setColor(-1);
        g.fillRect(x, y, w, w);
        int span = (h * 3) / 2;
        for (int i = 0; i < span; i++) {
            // Putting the same value in all three channels gives a gray; only the low byte is
            // kept.
            int p = (((33 * i) / span) - 16776994) & 0xff;
            g.setColor(p | (p << 16) | (p << 8));
            // Each diagonal runs from (x+i0, y+i1) to (x+i1, y+i0). Once i passes h, its ends
            // clamp to the far edges, so later lines shorten toward the far corner.
            int i0 = i > h ? i - h : 0;
            int i1 = i > h ? h : i;
            g.drawLine(x + i0, y + i1, x + i1, y + i0);
        }
        if (dim) {
            g.setColor(monochrome ? -12885085 : -7566196);
            int p2 = h < 20 ? 1 : 2;
            for (int i2 = 0; i2 <= h / 6; i2++) {
                drawArrow(g, x + p2, y + p2, (h - (2 * p2)) - 1, i2);
                if (i2 > 0) {
                    drawArrow(g, x + p2, y + p2, (h - (2 * p2)) - 1, -i2);
                }
            }
        }
        g.setColor(-5000269);
        g.drawLine(x, y + h, x + h, y + h);
        g.drawLine(x + h, y, x + h, y + h);
        g.setColor(-8355712);
        g.drawLine(x, y, x + h, y);
        g.drawLine(x, y, x, y + h);
    }

    public static String truncateTextWithSuffix(String text, TextPainter font, int width, boolean trimSpace, String suffix) {
        String suffix2;
        // Returns the text unchanged when it is empty, width is 0, or it already fits. Otherwise
        // characters are appended one at a time, collapsing space runs when trimSpace is set. As
        // soon as the prefix is wider than width minus the suffix width, the last character is
        // dropped and the suffix added.
        if (text.length() == 0 || width == 0 || font.stringWidth(text) <= width) {
            return text;
        }
        int len = text.length();
        // The suffix is first cut to the text's length.
        if (suffix.length() > text.length()) {
            suffix2 = suffix.substring(0, text.length());
        } else {
            suffix2 = suffix;
        }
        boolean space = false;
        int available = width - font.stringWidth(suffix2);
        StringBuffer s = new StringBuffer("");
        // The loop stops before the last character, so a text whose prefixes all fit still gives
        // up its final character to the suffix.
        for (int i = 0; i < len - 1; i++) {
            char c = text.charAt(i);
            if (trimSpace) {
                if (c == ' ') {
                    if (!space) {
                        space = true;
                        s.append(' ');
                    }
                } else {
                    space = false;
                    s.append(c);
                }
            } else {
                s.append(c);
            }
            if (font.stringWidth(s.toString()) > available) {
                s.deleteCharAt(s.length() - 1);
                return s.append(suffix2).toString();
            }
        }
        return s.append(suffix2).toString();
    }

    public static String[] wrapWords(int width, int height, TextPainter font, String text, int indent, boolean collapseWhitespace) {
        String[] result;
        // Empty text gives one empty line.
        if (text.length() == 0) {
            return new String[]{text};
        }
        // With a positive indent, the first line is wrapped alone to width - indent. This happens
        // only when that width exceeds the first word (or the widest character, if larger);
        // otherwise the first line is empty and the text starts on line two. Without an indent,
        // the whole text is wrapped at width.
        if (indent > 0) {
            String[] gap = new String[0];
            int space = text.indexOf(32);
            // The first word is the text before the first space, or the whole text when it starts
            // with a space or has none.
            int gapWidth = space > 0 ? font.stringWidth(text.substring(0, space)) : font.stringWidth(text);
            for (int i = 0; i < text.length(); i++) {
                gapWidth = Math.max(gapWidth, font.charWidth(text.charAt(i)));
            }
            if (width - indent > gapWidth) {
                gap = wrapLines(font, text, width - indent, 1, true);
            }
            String gapStr = gap.length > 0 ? gap[0] : "";
            // The remainder is cut off by the first line's length, so that line must be a literal
            // prefix of text. The remainder is wrapped without a line limit.
            String[] lines = wrapLines(font, text.substring(gapStr.length()), width, Integer.MAX_VALUE, true);
            result = new String[lines.length + 1];
            result[0] = gapStr;
            System.arraycopy(lines, 0, result, 1, lines.length);
        } else {
            result = wrapLines(font, text, width, -1, true);
        }
        if (result.length > height) {
            String[] newResult = new String[height];
            System.arraycopy(result, 0, newResult, 0, height - 1);
            String lastLine = result[height - 1];
            String nextLine = result[height];
            newResult[height - 1] = truncateText(new StringBuffer().append(lastLine).append(" ").append(nextLine).toString(), font, width, false);
            result = newResult;
        }
        // Strips leading and trailing spaces from each line; an all-space line becomes empty and
        // nulls stay null.
        if (collapseWhitespace) {
            for (int i2 = 0; i2 < result.length; i2++) {
                String str = result[i2];
                if (str != null && !str.equals("")) {
                    int start = 0;
                    int end = str.length();
                    for (int j = 0; j < end && str.charAt(j) == ' '; j++) {
                        start++;
                    }
                    if (start == end) {
                        str = "";
                    } else {
                        for (int j2 = end - 1; j2 >= 0 && str.charAt(j2) == ' '; j2--) {
                            end--;
                        }
                        str = str.substring(start, end);
                    }
                }
                result[i2] = str;
            }
        }
        return result;
    }

    /**
     * Flattens e's children into contentItems. Text runs become TextItems, select (without multiple),
     * option, textarea and non-hidden input elements become FormControls, tables and displays
     * 1206/1207 become TableBoxes, and children with the inline flag become nested FormBoxes.
     * Everything else is merged recursively into this box. layoutState[0] marks the next item as
     * starting a line and is cleared once an item takes it. layoutState[1] tells whether the text
     * collected so far ends in a word.
     */
    public final void collectContent(Element e, boolean[] layoutState) {
        Style style = e.style;
        StringBuffer buf = new StringBuffer();
        boolean inline = style.getInlineFlag(true);
        // true when the collected text ends with a word, so a following space must be kept
        boolean endsWithWord = layoutState[1] && !inline;
        // Value 1114 of property 16 appends text nodes exactly as given, with no collapsing.
        boolean preformat = style.getInt(16) == 1114;
        for (int i = 0; i < e.childCount(); i++) {
            switch (e.nodeType(i)) {
                case 1: {
                    Element c = e.childAt(i);
                    // Before any non-br child, the pending text is flushed as its own TextItem, so
                    // items keep document order around the child.
                    if (!"br".equals(c.tagName)) {
                        // Before a lineBreak child (inline flag read with default true, or li),
                        // the trailing space of the earlier text is dropped unless the text is
                        // preformatted.
                        boolean lineBreak = c.style.getInlineFlag(true) || "li".equals(c.tagName);
                        if (!preformat && lineBreak) {
                            trimTrailingSpace(buf);
                        }
                        if (buf.length() > 0) {
                            TextItem item = new TextItem(e, buf.toString(), layoutState[0]);
                            layoutState[0] = false;
                            this.contentItems.addElement(item);
                            endsWithWord = buf.charAt(buf.length() - 1) > ' ';
                            buf.setLength(0);
                        }
                        layoutState[1] = endsWithWord;
                        Element child = e.childAt(i);
                        // The child sees a line start if one was already pending or it starts a
                        // line itself. Afterwards the flag stays set only when it was set before
                        // and the child starts a line too.
                        boolean wasLineStart = layoutState[0];
                        boolean startsLine = child.startsLine();
                        layoutState[0] |= startsLine;
                        Style childStyle = child.style;
                        String tag = child.tagName;
                        int size = this.contentItems.size();
                        int childDisplay = childStyle.getInt(5);
                        // Display value 0 adds no item, but the id, name and accesskey below are
                        // still registered.
                        if (childDisplay != 0) {
                            if (childDisplay != 1206 && childDisplay != 1207 && !"table".equals(child.tagName)) {
                                if (!tag.equals("input")) {
                                    if ("select".equals(tag) && !child.hasAttribute("multiple") || "option".equals(tag)
                                            || "textarea".equals(tag)) {
                                        this.contentItems.addElement(new FormControl(child));
                                    } else if (childStyle.getInlineFlag(false)) {
                                        this.contentItems.addElement(new FormBox(child, layoutState));
                                    } else {
                                        collectContent(child, layoutState);
                                    }
                                } else if (!"hidden".equals(child.getAttribute("type"))) {
                                    this.contentItems.addElement(new FormControl(child));
                                }
                            } else {
                                this.contentItems.addElement(new TableBox(child));
                            }
                        }
                        // The id, or the name when id is absent, maps to the first item this child
                        // produced. If it produced none, it maps to the item before, and with no
                        // items at all to this box. Example: 3 items before and 2 added gives
                        // index 3; none added gives min(2, 3) = 2. A later duplicate overwrites
                        // the page entry.
                        String id = child.getAttribute("id");
                        if (id == null) {
                            id = child.getAttribute("name");
                        }
                        if (id != null) {
                            Hashtable anchors = child.page.namedElements;
                            Object target;
                            if (this.contentItems.size() != 0) {
                                target = this.contentItems.elementAt(Math.min(this.contentItems.size() - 1, size));
                            } else {
                                target = this;
                            }
                            anchors.put(id, target);
                        }
                        // Only one-character accesskey values are registered, and a later element
                        // with the same key replaces the earlier one.
                        String accessKey = child.getAttribute("accesskey");
                        if (accessKey != null && accessKey.length() == 1) {
                            child.page.accessKeys.put(new Character(accessKey.charAt(0)), child);
                        }
                        layoutState[0] = startsLine && wasLineStart;
                        // After a lineBreak child, the next text counts as not following a word,
                        // so its leading whitespace is dropped.
                        endsWithWord = layoutState[1] && !lineBreak;
                    } else {
                        // A br ends the line with a newline inside the pending text, not as a
                        // separate item.
                        trimTrailingSpace(buf);
                        buf.append("\n");
                        endsWithWord = false;
                    }
                    break;
                }
                case 2:
                    if (!preformat) {
                        String text = e.textAt(i);
                        if (text != null) {
                            // A whitespace run (characters up to ' ', other than '\r') collapses
                            // into one space, and leading whitespace is dropped unless the text so
                            // far ends in a word. '\r' is skipped outright. Example: "  a \n b" at
                            // a line start becomes "a b".
                            boolean space = !endsWithWord;
                            for (int j = 0; j < text.length(); j++) {
                                char c2 = text.charAt(j);
                                if (c2 != '\r') {
                                    if (c2 <= ' ') {
                                        if (!space) {
                                            space = true;
                                            buf.append(' ');
                                        }
                                    } else {
                                        buf.append(c2);
                                        space = false;
                                    }
                                }
                            }
                        }
                        if (buf.length() > 0) {
                            endsWithWord = buf.charAt(buf.length() - 1) > ' ';
                        }
                    } else {
                        buf.append(e.textAt(i));
                    }
                    break;
                default:
                    break;
            }
        }
        // An inline element's text ends without its trailing space.
        if (inline) {
            trimTrailingSpace(buf);
        }
        if (buf.length() > 0) {
            TextItem item2 = new TextItem(e, buf.toString(), layoutState[0]);
            layoutState[0] = false;
            this.contentItems.addElement(item2);
            endsWithWord = !inline && buf.charAt(buf.length() - 1) > ' ';
        }
        layoutState[1] = endsWithWord;
    }

    /**
     * Unless a fixed width applies, items are scanned line by line. In a TextItem, character
     * widths are summed per run, where VectorPath.needsSpace marks a possible break; the widest
     * run grows the minimum, runs add up along the line, and a newline closes the line so the
     * widest line grows the other result. Child boxes with property 35 at 0 and display 1202 or
     * 1205 take a line of their own, and others add to the current line. An image uses its width
     * for both results; a fixed width uses the scaled property 52 for both.
     */
    public void computeSize(int availWidth) {
        Style style = this.element.style;
        // Horizontal insets come from raw style values and are added to both results.
        int space = style.getRaw(27) + style.getRaw(25) + style.getRaw(41) + style.getRaw(39) + style.getRaw(46) + style.getRaw(44);
        int display = style.getInt(5);
        int descent = style.getRaw(52);
        int rowHeight = 0;
        int width = 0;
        if (display == 1214 || !style.getFlag(52, false)) {
            if (this.image == null) {
                // uw is the width child boxes are measured against: styled width plus insets for
                // display 1214, otherwise the given width minus insets.
                int uw = display == 1214 ? style.getIntScaled(52, availWidth) + space : availWidth - space;
                width = descent;
                for (int i = 0; i < this.contentItems.size(); i++) {
                    Widget child = (Widget) this.contentItems.elementAt(i);
                    if (child instanceof TextItem) {
                        char lastChar = 160;
                        int cWidth = 0;
                        TextItem item = (TextItem) child;
                        int[] charWidths = item.owner.style.getCharWidths();
                        TextPainter font = item.getFont();
                        String itemText = item.text;
                        int j = 0;
                        while (j < itemText.length()) {
                            char c = itemText.charAt(j);
                            if (VectorPath.needsSpace(lastChar, c)) {
                                descent = Math.max(descent, cWidth);
                                rowHeight += cWidth;
                                if (lastChar == '\n') {
                                    width = Math.max(width, rowHeight);
                                    rowHeight = 0;
                                }
                                cWidth = 0;
                            }
                            // A character within the style's cached width table uses it; any other
                            // asks the font.
                            cWidth += c < charWidths.length ? charWidths[c] : font.charWidth(c);
                            j++;
                            lastChar = c;
                        }
                        // A trailing newline closes its line here, because inside the loop a line
                        // is closed only when a following character arrives.
                        if (lastChar == '\n') {
                            width = Math.max(width, rowHeight);
                            rowHeight = 0;
                        }
                        rowHeight += cWidth;
                        descent = Math.max(descent, cWidth);
                    } else {
                        FormBox child2 = (FormBox) child;
                        Style childStyle = child2.element.style;
                        int childDisplay = child2.element.style.getInt(5);
                        if (childStyle.getInt(35) == 0 && (childDisplay == 1202 || childDisplay == 1205)) {
                            width = Math.max(Math.max(width, rowHeight), child2.getMinHeight(uw));
                            rowHeight = 0;
                        } else {
                            rowHeight += child2.getMinHeight(uw);
                        }
                        descent = Math.max(descent, child2.getMinWidth(uw));
                    }
                }
            } else {
                descent = this.image.getImageWidth();
                width = descent;
            }
        } else {
            width = style.getIntScaled(52, availWidth);
            descent = width;
        }
        // Example: with property 52's raw value at 0, two runs of 30 and 50 pixels on one line and
        // 10 pixels of insets give minWidth 60 and minHeight 90.
        this.minWidth = descent + space;
        this.minHeight = Math.max(width, rowHeight) + space;
        this.sizeValid = true;
    }

    /**
     * Rebuilds the children from contentItems on every call. Text items wrap through a
     * LayoutListener that tracks the cursor and the pending line height; inline boxes join the
     * current line, block boxes start new lines, floats go through layout.place, and boxes aligned
     * 1100 or 1105 are placed against the inner edges. measureOnly sizes the box to its own
     * content instead of the offered width. A non-null parent receives this box's used height.
     */
    public void layoutBox(int borderBoxWidth, LayoutListener parent, boolean measureOnly) {
        this.laidOut = true;
        this.availWidth = borderBoxWidth;
        removeAll();
        Style style = this.element.style;
        int display = style.getInt(5);
        this.marginLeft = style.getIntScaled(41, this.availWidth);
        this.marginRight = style.getIntScaled(39, this.availWidth);
        int marginT = style.getIntScaled(38, this.availWidth);
        int marginB = style.getIntScaled(40, this.availWidth);
        int borderLeft = style.getIntScaled(27, this.availWidth);
        int borderTop = style.getIntScaled(24, this.availWidth);
        int borderBottom = style.getIntScaled(26, this.availWidth);
        int borderRight = style.getIntScaled(25, this.availWidth);
        int padLeft = style.getIntScaled(46, this.availWidth);
        int topInset = marginT + borderTop + style.getIntScaled(43, this.availWidth);
        int bottomInset = marginB + borderBottom + style.getIntScaled(45, this.availWidth);
        FormBox prevBoxChild = null;
        int padRight = style.getIntScaled(44, this.availWidth);
        int leftInset = this.marginLeft + borderLeft + padLeft;
        int rightInset = this.marginRight + borderRight + padRight;
        if (!measureOnly) {
            // With a fixed width, the leftover width goes into the margins. When 41 and 39 are
            // both 1001 it is split evenly, when only 41 is 1001 it goes left, and otherwise it
            // goes right. Example: available 300, width 200 and insets of 20 per side leave 60, so
            // an even split makes both margins 30. The margin field is replaced, while the inset
            // keeps the styled margin and gains the share.
            if (display != 1214 && style.getFlag(52, true)) {
                int space = this.availWidth - style.getIntScaled(52, this.availWidth) - leftInset - rightInset;
                if (style.getInt(41) == 1001) {
                    if (style.getInt(39) == 1001) {
                        this.marginLeft = this.marginRight = space / 2;
                        leftInset += this.marginLeft;
                        rightInset += this.marginRight;
                    } else {
                        this.marginLeft = space;
                        leftInset += this.marginLeft;
                    }
                } else {
                    rightInset += space;
                    this.marginRight += space;
                }
            }
        } else if (style.getFlag(52, true)) {
            // Measuring uses the fixed width plus insets, or else the smaller of the offered width
            // and the cached minHeight, which computeSize set to the widest line.
            borderBoxWidth = style.getIntScaled(52, borderBoxWidth) + leftInset + rightInset;
        } else {
            borderBoxWidth = Math.min(borderBoxWidth, getMinHeight(this.availWidth));
        }
        this.outerWidth = borderBoxWidth;
        boolean isFixedHeight = isFixedHeight();
        if (isFixedHeight) {
            // A fixed height resolves property 36 against the parent's height.
            this.outerHeight = topInset + style.getIntScaled(36, this.parent.height) + bottomInset;
        }
        if (this.image == null) {
            int itemIndex = 0;
            int lineStart = 0;
            int wrapState = -1;
            int innerWidth = borderBoxWidth - leftInset - rightInset;
            LayoutListener layout = new LayoutListener(innerWidth, style, parent, leftInset, topInset);
            for (int i2 = 0; i2 < this.contentItems.size(); i2++) {
                Widget child = (Widget) this.contentItems.elementAt(i2);
                Style childStyle;
                int align;
                int cWidth;
                if (child instanceof TextItem) {
                    TextItem text = (TextItem) child;
                    insertChild(text, itemIndex);
                    childStyle = text.owner.style;
                    align = childStyle.getInt(47);
                    text.setX(leftInset);
                    text.setY(topInset + layout.cursorY);
                    text.setWidth(innerWidth);
                    // Each TextItem wraps itself into the layout. The returned state carries over
                    // to the next TextItem, and any box in between resets it to -1.
                    wrapState = text.wrap(i2, layout, wrapState, lineStart, itemIndex);
                    // A multi-line item becomes the start of the pending line, because its earlier
                    // lines are already complete.
                    if (text.getLineCount() > 1) {
                        lineStart = itemIndex;
                    }
                    itemIndex++;
                    cWidth = text.width;
                } else {
                    wrapState = -1;
                    FormBox box = (FormBox) child;
                    childStyle = box.element.style;
                    int childDisplay = childStyle.getInt(5);
                    align = childStyle.getInt(47);
                    int position = childStyle.getInt(35);
                    if (align != 1100 && align != 1105) {
                        if (position != 37 && position != 48) {
                            if (childDisplay != 1202 && childDisplay != 1205) {
                                // inline box: placed on the current line, wrapping when it does not fit
                                insertChild(box, itemIndex);
                                prevBoxChild = null;
                                // The inline box measures itself unless its display is 1206. If
                                // sizeAt of its height leaves too little room, the current line is
                                // finished first and the box starts the next line.
                                box.layoutBox(innerWidth, null, childDisplay != 1206);
                                if (layout.sizeAt(box.outerHeight) < box.outerWidth) {
                                    layoutLines(lineStart, itemIndex, layout);
                                    lineStart = itemIndex;
                                    layout.advance(layout.pending);
                                    layout.place(box.outerWidth, box.outerHeight, 0, 0);
                                    layout.advance(layout.bottomY - layout.cursorY);
                                    layout.pending = box.outerHeight;
                                } else {
                                    layout.place(box.outerWidth, box.outerHeight, 0, 0);
                                }
                                box.setX(leftInset + layout.cursorX - box.offsetX);
                                box.setY(topInset + layout.cursorY - box.offsetY);
                                itemIndex++;
                            } else {
                                // block box: finishes the pending line and collapses vertical margins
                                if (layout.pending > 0) {
                                    // The pending line is aligned and closed before the block
                                    // begins.
                                    if (lineStart != itemIndex) {
                                        layoutLines(lineStart, itemIndex, layout);
                                    }
                                    layout.advance(layout.pending);
                                    prevBoxChild = null;
                                }
                                // Align 1117 appends the box after all other children and leaves
                                // the insert position unchanged, so later items are inserted
                                // before it. Any other block stays in flow order.
                                if (align == 1117) {
                                    lineStart = itemIndex;
                                    addChild(box);
                                } else {
                                    lineStart = itemIndex + 1;
                                    insertChild(box, itemIndex);
                                }
                                // A clear given by property 33 that breaks the flow also cancels
                                // margin collapsing with the previous block.
                                if (layout.breakIf(childStyle.getInt(33))) {
                                    prevBoxChild = null;
                                }
                                if (prevBoxChild != null) {
                                    int clear1 = prevBoxChild.element.style.getIntScaled(40, borderBoxWidth);
                                    int clear2 = childStyle.getIntScaled(38, borderBoxWidth);
                                    // Adjacent vertical margins collapse. Example: a bottom margin
                                    // of 20 followed by a top margin of 10 gives -10, a gap of 20
                                    // instead of 30. Bottom 20 with top -5 gives +5.
                                    int delta = clear1 >= 0 ? clear2 >= 0 ? -Math.min(clear1, clear2) : -clear2 : clear2 < 0 ? -(clear1 + clear2) : -clear1;
                                    layout.advance(delta);
                                }
                                // The position is read before layoutBox, because the child's
                                // layout advances this layout's cursor through its parent
                                // argument.
                                int boxY = topInset + layout.cursorY;
                                box.layoutBox(innerWidth, layout, false);
                                // After a block, the next item starts a fresh line, placed after
                                // the block (or before it when aligned 1117).
                                itemIndex = lineStart;
                                prevBoxChild = box;
                                box.setX(leftInset - box.offsetX);
                                box.setY(boxY - box.offsetY);
                            }
                        } else {
                            // A float (property 35 at 37 or 48) goes through layout.place with its
                            // clear value and is positioned at the cursor x and the layout's
                            // bottomY.
                            addChild(box);
                            box.layoutBox(innerWidth, null, true);
                            layout.place(box.outerWidth, box.outerHeight, position, childStyle.getInt(33));
                            box.setX(leftInset + layout.cursorX - box.offsetX);
                            box.setY(topInset + layout.bottomY - box.offsetY);
                        }
                    } else {
                        // Boxes aligned 1100 or 1105 do not move the flow. x comes from property
                        // 48 measured from the right inner edge, or from 37 measured from the left
                        // when 48 is 1001, or sits at the left inner edge when both are 1001. y
                        // comes from 50 measured from the top, or from 32 measured from the bottom
                        // when 50 is 1001, or stays at the flow position when both are 1001.
                        addChild(box);
                        box.layoutBox(innerWidth, null, true);
                        int innerLeft = this.marginLeft + borderLeft;
                        int innerRight = this.marginRight + borderRight;
                        int contentWidth = this.outerWidth - innerLeft - innerRight;
                        int innerTop = marginT + borderTop;
                        int innerBottom = marginB + borderBottom;
                        if (childStyle.getInt(48) == 1001) {
                            if (childStyle.getInt(37) != 1001) {
                                box.setX(innerLeft + childStyle.getIntScaled(37, contentWidth) - box.offsetX);
                            } else {
                                box.setX(innerLeft - box.offsetX);
                            }
                        } else {
                            box.setX(this.outerWidth - box.offsetX - innerRight - box.outerWidth - childStyle.getIntScaled(48, contentWidth));
                        }
                        if (childStyle.getInt(50) == 1001) {
                            if (childStyle.getInt(32) != 1001) {
                                box.setY(this.outerHeight - innerBottom - box.outerHeight - box.offsetY - childStyle.getIntScaled(32, this.height - innerTop - innerBottom));
                            } else {
                                box.setY(topInset + layout.cursorY - box.offsetY);
                            }
                        } else {
                            box.setY(innerTop - box.offsetY + childStyle.getIntScaled(50, this.height - innerTop - innerBottom));
                        }
                    }
                    cWidth = box.outerWidth;
                }
                // Align 1117 keeps the box's flow position and then shifts it: leftward by 48
                // when property 48 is set, otherwise by 37, and downward by 50.
                if (align == 1117) {
                    // With 48 set the shift is subtracted, otherwise 37 is added; both scale
                    // against this box's current width.
                    if (childStyle.hasProp(48)) {
                        child.setX(child.x - childStyle.getIntScaled(48, this.width));
                    } else {
                        child.setX(child.x + childStyle.getIntScaled(37, this.width));
                    }
                    child.setY(child.y + childStyle.getIntScaled(50, this.height));
                }
            }
            // The last line is closed and the layout advanced past it; a top-level box with no
            // parent also applies break value 1102.
            if (lineStart != itemIndex && layout.pending != 0) {
                layoutLines(lineStart, itemIndex, layout);
            }
            layout.advance(layout.pending);
            if (parent == null) {
                layout.breakIf(1102);
            }
            if (!isFixedHeight) {
                this.outerHeight = topInset + layout.cursorY + bottomInset;
            }
            // The parent layout gets the content height for its width tracking, and is advanced by
            // the rest of this box's height.
            if (parent != null) {
                parent.extendWidth(layout.cursorY);
                parent.advance(this.outerHeight - layout.cursorY - topInset);
            }
            int bw = this.outerWidth;
            int bh = this.outerHeight;
            Style s = this.element.style;
            int y0 = 0;
            int x0 = 0;
            // Unless this is an HtmlPage or the box clips (property 42 at 1003), the bounds grow
            // to include children that stick out. Children at negative positions are moved into
            // positive space, and the shift is kept in offsetX and offsetY. Example: a child at x
            // -5 gives offsetX 5, every child moves right by 5, and the box's own x moves left by
            // 5, so nothing moves on screen.
            if (!(this instanceof HtmlPage) && s.getInt(42) != 1003) {
                for (int i3 = 0; i3 < childCount(); i3++) {
                    Widget w = childAt(i3);
                    x0 = Math.min(x0, w.x);
                    y0 = Math.min(y0, w.y);
                    bw = Math.max(bw, w.x + w.width);
                    bh = Math.max(bh, w.y + w.height);
                }
                this.offsetX = -x0;
                this.offsetY = -y0;
                if (x0 < 0 || y0 < 0) {
                    for (int i4 = 0; i4 < childCount(); i4++) {
                        Widget w3 = childAt(i4);
                        w3.setX(w3.x - x0);
                        w3.setY(w3.y - y0);
                    }
                }
            }
            setBounds(this.x - this.offsetX, this.y - this.offsetY, bw - x0, bh - y0);
            return;
        }
        // For image boxes with both a fixed width and a fixed height, the image is rescaled when
        // its size differs, and the outer height comes from the fixed-height step above. Otherwise
        // the natural image size plus insets is used.
        boolean fixedWidth = style.getFlag(52, true);
        if (isFixedHeight && fixedWidth) {
            int styleW = style.getIntScaled(52, this.availWidth);
            int styleH = style.getIntScaled(36, this.parent.height);
            if (styleW != this.image.getImageWidth() || styleH != this.image.getImageHeight()) {
                this.image = PreviewController.transformBitmap(this.image, 0, 0, this.image.getImageWidth(), this.image.getImageHeight(), styleW, styleH, 3);
            }
            this.outerWidth = styleW + leftInset + rightInset;
        } else {
            this.outerWidth = this.image.getImageWidth() + leftInset + rightInset;
            this.outerHeight = this.image.getImageHeight() + topInset + bottomInset;
        }
        setWidth(this.outerWidth);
        setHeight(this.outerHeight);
        // An image box reports its full outer height to the parent layout.
        if (parent != null) {
            parent.advance(this.outerHeight);
        }
    }
}
