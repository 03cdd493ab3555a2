/*
 * Each box stands for one HTML element and turns that element's tree into child widgets: text
 * runs, nested boxes, form inputs and tables. It measures its minimum and maximum widths, lays the
 * children out, and paints its background, borders, list marker and current-element outline. The
 * constructor builds the `children` vector once. `measure` caches its widths until `resetLayout`
 * clears the flags. `layout` empties the widget tree, re-inserts widgets from `children` in
 * line-flow order, and sets the bounds that `draw` then uses. Static helpers share colour tables
 * and the truncation suffix: beveled frames, gradients, a checkbox, text truncation and wrapping,
 * and two stable insertion sorts.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class HtmlBox extends ContainerWidget {
	/**
	 * When true, the constructor makes the element current, `refresh(true)` repeats that,
	 * `isReady` reports it, and `drawOutline` draws the outline only for such boxes.
	 */
	public final boolean startsElement;
	
	/**
	 * These are the start and end colours of the gradient that `drawFrameWithFill` paints inside
	 * the frame. They are static, so `setBorderColors` changes them for every caller.
	 */
	private static int borderLightColor = 0xf7fbff;
	/**
	 * This suffix is shared by all callers and appended by `truncateText`, and so by `splitLines`
	 * when it cuts surplus lines.
	 */
	private static String truncationSuffix = "...";
	private static int borderDarkColor = 0xc7ddf7;
	/**
	 * Per-pixel colours of the 3x3 corner squares painted by `drawBorderFrame`, indexed
	 * [row][column] from the outer corner. This table is used for the top corners and replaces a
	 * null argument.
	 */
	private static int[][] lightCornerColors = {
		{ 16777215, 16251903, 15791103 },
		{ 16251903, 13098487, 7775706 },
		{ 15463421, 7775706, 11719662 }
	};
	/**
	 * One colour for each of the three top edge rows, outermost row first.
	 */
	private static int[] lightEdgeColors = {
		15200255, 6394567, 15396851
	};
	/**
	 * Start and end colours of the vertical gradient for each of the three side columns, outermost
	 * column first.
	 */
	private static int[][] lightSideColors = {
		{ 14937083, 14936059 },
		{ 6394567, 2906514 },
		{ 14937079, 11719662 }
	};
	/**
	 * Corner colours for the bottom corners. Row 0 is painted at y + h - 3, so the last row is the
	 * outermost.
	 */
	private static int[][] darkCornerColors = {
		{ 15200251, 4748716, 8760544 },
		{ 15987707, 11717864, 4748716 },
		{ 16514047, 15462395, 14147571 }
	};
	private static int[] darkEdgeColors = {
		11982067, 2906514, 13883379
	};
	/**
	 * The flat set uses one colour per side column pair, so its sides are solid rather than
	 * shaded.
	 */
	private static int[][] flatCornerColors = {
		{ 0xffffff, 0xffffff, 0xffffff },
		{ 0xffffff, 0xeeeeee, 0xaaaaaa },
		{ 0xffffff, 0xaaaaaa, 0xe1e1e1 }
	};
	private static int[] flatEdgeColors = {
		0xeeeeee, 0x979797, 0xeeeeee
	};
	private static int[][] flatSideColors = {
		{ 0xffffff, 0xffffff },
		{ 0xaaaaaa, 0xaaaaaa },
		{ 0xe1e1e1, 0xe1e1e1 }
	};
	/**
	 * Same rows as `flatCornerColors` in reverse order, so the bottom corners mirror the flat top
	 * corners vertically.
	 */
	private static int[][] inverseCornerColors = {
		{ 0xffffff, 0xaaaaaa, 0xe1e1e1 },
		{ 0xffffff, 0xeeeeee, 0xaaaaaa },
		{ 0xffffff, 0xffffff, 0xffffff }
	};
	private static int[] inverseEdgeColors = {
		0xeeeeee, 0x979797, 0xeeeeee
	};
	
	/**
	 * Moves `current` a fraction of the way to `target`, using long arithmetic. `speed` is capped
	 * at 1000. A cap of 1000 gives `step` 2461 (32768000 / 13312), which is more than the 512 that
	 * `>> 9` divides by, so the result overshoots and is clamped to `target`. A speed of 100 gives
	 * `step` 246, about 48% of the distance: from 0 towards 10000 that is 2460000 >> 9 = 4804. Any
	 * result within 512 of `target` snaps to it.
	 */
	public static int easeToward(int current, int target, int speed) {
		long cur = current;
		long tar = target;
		long sp = Math.min(1000, speed);
		if (cur != tar) {
			long step = (sp << 15) / 13312;
			boolean inc = cur < tar;
			cur += (tar - cur) * step >> 9;
			if (inc ? cur > tar : cur < tar)
				cur = tar;
			if (Math.abs(tar - cur) < 512)
				cur = tar;
		}
		return (int) cur;
	}

	/**
	 * Mixes two RGB colours with weight `t` out of 256: t = 0 gives `color1` and t = 256 gives
	 * `color2`. The red product can reach 0xff000000, which sets the int sign bit; the unsigned
	 * shift `>>>` keeps that from turning negative before each channel is masked back.
	 */
	private static int blendColor(int color1, int color2, int t) {
		int inv = 256 - t;
		int r = (color1 & 0xff0000) * inv + (color2 & 0xff0000) * t >>> 8;
		int g = (color1 & 0xff00) * inv + (color2 & 0xff00) * t >>> 8;
		int b = (color1 & 0xff) * inv + (color2 & 0xff) * t >>> 8;
		return r & 0xff0000 | g & 0xff00 | b;
	}
	
	public static String getTruncationSuffix() {
		return truncationSuffix;
	}

	public static void setBorderColors(int light, int dark) {
		borderLightColor = light;
		borderDarkColor = dark;
	}

	public HtmlElement element;
	public Vector children = new Vector();
	public GameImage image;
	public boolean laidOut;
	public boolean measured;
	public int availableWidth;
	public int leftMargin;
	public int rightMargin;
	public int offsetX;
	public int offsetY;
	public int outerWidth;
	public int outerHeight;
	public int minWidth;
	public int maxWidth;

	/**
	 * Constructor used while building the tree. `table[0]` is consumed as `startsElement` and
	 * cleared, so only the first widget created while it is set gets it. `table[1]` carries
	 * whether preceding inline content ended in visible text.
	 */
	public HtmlBox(HtmlElement element, boolean[] table) {
		this(element, table[0]);
		table[0] = false;
		// Only non-image elements get child widgets; an img keeps its `children` empty and is
		// sized from `image` in `measure` and `layout`.
		if (!element.tag.equals("img"))
			buildChildren(element, table);
		else {
			String string = element.getAttribute("src");
			if (string != null) {
				// The page may return the image immediately or something else. If it is not a
				// `GameImage`, `image` stays null and the box is treated as an ordinary one.
				Object object = element.page.requestData(string, 2, this);
				if (object instanceof GameImage)
					image = (GameImage) object;
				// An image with a source counts as visible inline content, so whitespace in the
				// following text is kept rather than dropped as leading space.
				table[1] = true;
			}
		}
	}

	public HtmlBox(HtmlElement element, boolean startsElement) {
		this.element = element;
		this.startsElement = startsElement;
		if (startsElement)
			element.makeCurrent();
	}

	/**
	 * Removes at most one trailing space, and leaves an empty buffer untouched.
	 */
	public static void trimTrailingSpace(StringBuffer stringbuffer) {
		if (stringbuffer.length() > 0 && stringbuffer.charAt(stringbuffer.length() - 1) == ' ')
			stringbuffer.setLength(stringbuffer.length() - 1);
	}

	/**
	 * When style flag 36 is not set for `false` but is set for `true`, the answer is taken from
	 * the nearest `HtmlBox` ancestor. Otherwise it is the flag's value for `false`.
	 */
	public final boolean hasExplicitWidth() {
		if (!element.style.hasFlag(36, false) && element.style.hasFlag(36, true)
				&& parent instanceof HtmlBox)
			return ((HtmlBox) parent).hasExplicitWidth();
		return element.style.hasFlag(36, false);
	}

	/**
	 * Clears the cached measurement and layout flags on this box and every `HtmlBox` ancestor,
	 * because a change in a child can change each ancestor's widths. `cacheBounds` runs on each
	 * level as the recursion unwinds.
	 */
	public final void resetLayout() {
		if (parent instanceof HtmlBox)
			((HtmlBox) parent).resetLayout();
		laidOut = false;
		measured = false;
		cacheBounds();
	}

	/**
	 * Returns the cached value once measured; a different `available` has no effect until
	 * `resetLayout` clears `measured`.
	 */
	public final int getMinWidth(int available) {
		if (!measured)
			measure(available);
		return minWidth;
	}

	public final int getMaxWidth(int available) {
		if (!measured)
			measure(available);
		return maxWidth;
	}

	/**
	 * Rebuilds the bounds cache from the root of the widget tree, not just this box.
	 */
	public final void refresh(boolean bool) {
		if (startsElement && bool)
			element.makeCurrent();
		getRoot().cacheBounds();
	}

	/**
	 * Shifts every child down by all, none or half of `freeSpace`, depending on keyword 51. With
	 * freeSpace 10, keyword 32 moves children by 10, keyword 50 by 0, and anything else by 5. Zero
	 * or negative space leaves them in place.
	 */
	public final void alignChildrenVertically(int freeSpace) {
		int factor;
		switch (element.style.getKeyword(51)) {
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
		int shift = factor * freeSpace / 2;
		if (shift > 0) {
			for (int index = 0; index < getChildCount(); index++) {
				Widget widget = getChild(index);
				widget.setY(widget.yPos + shift);
			}
		}
	}

	/**
	 * Resolved length 52 plus the same six lengths that `measure` sums into `extra`. Those six are
	 * also the parts `layout` adds into `left` (41, 27, 46) and `right` (39, 25, 44).
	 */
	public final int getExtraWidth(int available) {
		NodeStyle nodestyle = element.style;
		return nodestyle.resolveLength(52, available) + nodestyle.getLength(27)
				+ nodestyle.getLength(25) + nodestyle.getLength(41)
				+ nodestyle.getLength(39) + nodestyle.getLength(46)
				+ nodestyle.getLength(44);
	}

	/**
	 * Fixed point with 8 fractional bits: 3 becomes 768.
	 */
	public static int toFixedPoint(int value) {
		return value << 8;
	}

	/**
	 * The arithmetic shift floors, so -1 stays -1 rather than going to 0.
	 */
	public static int fromFixedPoint(int value) {
		return value >> 8;
	}

	public final boolean isReady() {
		return startsElement;
	}
	
	public static void setTruncationSuffix(String string) {
		truncationSuffix = string;
	}

	/**
	 * Paints the frame and fill over the widget's full size, anchored at the given position rather
	 * than the widget's own.
	 */
	public static void drawWidgetFrame(GraphicsCanvas graphicscanvas, int x, int y,
			Widget widget) {
		drawFrameWithFill(graphicscanvas, x, y, widget.width, widget.height);
	}

	public static String truncateText(String string, CanvasFont font, int maxWidth,
			boolean collapseSpaces) {
		return truncate(string, font, maxWidth, collapseSpaces, truncationSuffix);
	}

	/**
	 * Thin wrapper over `TextUtil.wrapLines` with no extra option.
	 */
	private static String[] wrapText(CanvasFont font, String string, int width, int maxLines,
			boolean bool) {
		return TextUtil.wrapLines(font, string, width, maxLines, null, bool);
	}

	public static void drawLightFrame(GraphicsCanvas graphicscanvas, int x, int y,
			int w, int h) {
		drawBorderFrame(graphicscanvas, x, y, w, h, lightCornerColors,
				lightEdgeColors, lightSideColors, darkCornerColors,
				darkEdgeColors);
	}

	public static void drawFlatFrame(GraphicsCanvas graphicscanvas, int x, int y,
			int w, int h) {
		drawBorderFrame(graphicscanvas, x, y, w, h, flatCornerColors,
				flatEdgeColors, flatSideColors, inverseCornerColors,
				inverseEdgeColors);
	}

	/**
	 * The frame painted by `drawBorderFrame` is three pixels thick on each side, so the gradient
	 * is inset by 3 and shrunk by 6.
	 */
	public static void drawFrameWithFill(GraphicsCanvas graphicscanvas, int x, int y,
			int w, int h) {
		drawLightFrame(graphicscanvas, x, y, w, h);
		fillVerticalGradient(graphicscanvas, borderLightColor, borderDarkColor,
				x + 3, y + 3, w - 6, h - 6);
	}

	/**
	 * Three nested rectangles, the inner one in a different colour from the two surrounding it.
	 */
	public static void drawDoubleBorder(GraphicsCanvas graphicscanvas, int x, int y,
			int w, int h) {
		graphicscanvas.setGraphicsColor(-11103760);
		graphicscanvas.drawRect(x, y, w, h);
		graphicscanvas.setGraphicsColor(-8278800);
		graphicscanvas.drawRect(x - 1, y - 1, w + 2, h + 2);
		graphicscanvas.setGraphicsColor(-8278800);
		graphicscanvas.drawRect(x - 2, y - 2, w + 4, h + 4);
	}

	/**
	 * Draws an outer ring two pixels outside the rectangle, filled with `outerFill`, then an inner
	 * ring drawn over it with fill -1.
	 */
	public static void drawBevel(GraphicsCanvas graphicscanvas, int x, int y, int w,
			int h, int inset, int innerColor, int outerFill, int outerColor) {
		drawBevelRing(graphicscanvas, x - 2, y - 2, w + 4, h + 4,
				outerFill, outerColor, 1);
		// After the decrement, the inner ring sits `inset - 1` pixels inside the rectangle on each
		// side; for example inset 3 gives a 2-pixel margin and a size reduced by 4.
		inset--;
		int shrink = inset * 2;
		drawBevelRing(graphicscanvas, x + inset, y + inset, w - shrink, h - shrink,
				-1, innerColor, 1);
	}

	/**
	 * Arc sizes equal the full width and height, so both shapes are fully rounded. The second
	 * fill, inset by `thickness`, leaves a ring of `ringColor` that many pixels wide.
	 */
	private static void drawBevelRing(GraphicsCanvas graphicscanvas, int x, int y, int w,
			int h, int fillColor, int ringColor, int thickness) {
		int innerW = w - thickness * 2;
		graphicscanvas.setGraphicsColor(ringColor);
		graphicscanvas.fillRoundRect(x, y, w, h, w, h);
		graphicscanvas.setGraphicsColor(fillColor);
		int innerH = h - thickness * 2;
		graphicscanvas.fillRoundRect(x + thickness, y + thickness, innerW, innerH, innerW, innerH);
	}

	/**
	 * Draws two lines from a shared lower point, one to the upper right and a shorter one to the
	 * left, forming a tick. `shift` moves the whole mark up. For size 13, dx is -1 and dy is -3,
	 * so the joint sits at (x + 5, y + 10) before `shift`.
	 */
	private static void drawChevron(GraphicsCanvas graphicscanvas, int x, int y, int size,
			int shift) {
		int dx = -size / 8;
		int dy = -size / 4;
		int tipY = y + size;
		int tipX = x + size / 2;
		graphicscanvas.drawLine(tipX + dx, tipY + dy - shift, x + size + dx,
				y + size / 2 + dy - shift);
		graphicscanvas.drawLine(tipX + dx, tipY + dy - shift, x + size / 4 + dx,
				y + size * 3 / 4 + dy - shift);
	}

	/**
	 * Uses the current colour and fills the inside, then draws edge lines that stop two pixels
	 * short of each corner, so the corners look cut off.
	 */
	public static void drawRaisedBox(GraphicsCanvas graphicscanvas, int x, int y, int w,
			int h) {
		graphicscanvas.fillRect(x + 1, y + 1, w - 2, h - 2);
		graphicscanvas.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphicscanvas.fillRect(x, y + 2, 1, h - 4);
		graphicscanvas.fillRect(x + w - 1, y + 2, 1, h - 4);
		graphicscanvas.fillRect(x + 2, y, w - 4, 1);
		graphicscanvas.fillRect(x + 2, y + h - 1, w - 4, 1);
	}

	/**
	 * Same outline as `drawRaisedBox`, without the inner fill.
	 */
	public static void drawSunkenBox(GraphicsCanvas graphicscanvas, int x, int y, int w,
			int h) {
		graphicscanvas.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphicscanvas.fillRect(x, y + 2, 1, h - 4);
		graphicscanvas.fillRect(x + w - 1, y + 2, 1, h - 4);
		graphicscanvas.fillRect(x + 2, y, w - 4, 1);
		graphicscanvas.fillRect(x + 2, y + h - 1, w - 4, 1);
	}

	/**
	 * Insertion sort in place. The strict `> 0` test stops at equal elements, so elements that
	 * compare equal keep their relative order.
	 */
	public static void sortByComparator(Vector vector, ObjectComparator objectcomparator) {
		if (vector.size() >= 2) {
			int i = 1;
			do {
				int j = i - 1;
				Object object = vector.elementAt(i);
				while (j >= 0
						&& objectcomparator.compare(vector.elementAt(j),
								object) > 0) {
					vector.setElementAt(vector.elementAt(j), j + 1);
					j--;
				}
				int target = j + 1;
				// Writes the held element only if it actually moved.
				if (i != target)
					vector.setElementAt(object, target);
				i++;
			} while (i < vector.size());
		}
	}

	/**
	 * Insertion sort on `vector`, ordered by the parallel long keys in `longlist`. Every shift and
	 * the final placement are mirrored in both, so each key stays at the same index as its
	 * element.
	 */
	public static void sortByKey(Vector vector, LongList longlist) {
		if (vector.size() >= 2) {
			int i = 1;
			do {
				Object object = vector.elementAt(i);
				long l = longlist.getAt(i);
				int j = i - 1;
				while (j >= 0 && longlist.getAt(j) > l) {
					vector.setElementAt(vector.elementAt(j), j + 1);
					longlist.setAt(longlist.getAt(j), j + 1);
					j--;
				}
				int target = j + 1;
				if (i != target) {
					vector.setElementAt(object, target);
					longlist.setAt(l, target);
				}
				i++;
			} while (i < vector.size());
		}
	}

	/**
	 * Finishes the pending line for children from `start` up to but not including `end`. Each one
	 * moves right by the line layout's left offset for the pending line height, and down by the
	 * offset for the gap between that height and its own. A text run spanning several lines
	 * delegates to `extendLastLine`, because only its last line belongs to this line.
	 */
	public final void alignRange(int start, int end, LineLayout linelayout) {
		int lineHeight = linelayout.pendingHeight;
		int shiftX = linelayout.leftOffset(linelayout.widthFor(lineHeight));
		for (/**/; start < end; start++) {
			Widget widget = getChild(start);
			if (widget instanceof TextRun
					&& ((TextRun) widget).getLineCount() > 1)
				((TextRun) widget).extendLastLine(shiftX, lineHeight, linelayout);
			else {
				widget.setX(widget.xPos + shiftX);
				widget.setY(linelayout.rightOffset(lineHeight - widget.height)
						+ widget.yPos);
			}
		}
	}

	/**
	 * Paints in this order: decorations, then children via the superclass, then the outline, so
	 * the outline lies on top.
	 */
	public void draw(GraphicsCanvas graphicscanvas, int x, int y) {
		// With keyword 42 equal to 1003, all painting is clipped to this box's bounds, and the
		// caller's clip is restored afterwards.
		if (element.style.getKeyword(42) == 1003) {
			int clipX = graphicscanvas.getClipX();
			int clipY = graphicscanvas.getClipY();
			int clipWidth = graphicscanvas.getClipWidth();
			int clipHeight = graphicscanvas.getClipHeight();
			graphicscanvas.setClipRect(x, y, width, height);
			drawDecorations(graphicscanvas, x, y);
			super.draw(graphicscanvas, x, y);
			drawOutline(graphicscanvas, x, y);
			graphicscanvas.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			drawDecorations(graphicscanvas, x, y);
			super.draw(graphicscanvas, x, y);
			drawOutline(graphicscanvas, x, y);
		}
	}

	/**
	 * `offsetX` and `offsetY` undo the shift that `layout` applies when children extend above or
	 * left of the box. This puts the border and background back at the box's own origin.
	 */
	public void drawDecorations(GraphicsCanvas graphicscanvas, int x, int y) {
		int boxX = x + offsetX;
		int boxY = y + offsetY;
		NodeStyle nodestyle = element.style;
		int borderY = boxY + nodestyle.resolveLength(38, availableWidth);
		int marginBottom = nodestyle.resolveLength(40, availableWidth);
		int borderTop = nodestyle.resolveLength(24, availableWidth);
		int borderRight = nodestyle.resolveLength(25, availableWidth);
		int borderBottom = nodestyle.resolveLength(26, availableWidth);
		int borderLeft = nodestyle.resolveLength(27, availableWidth);
		int innerLeft = boxX + leftMargin + borderLeft - 1;
		int innerRight = boxX + outerWidth - rightMargin - borderRight;
		int innerBottom = boxY + outerHeight - marginBottom - borderBottom;
		int background = nodestyle.getColor(0);
		int innerTop = borderY + borderTop - 1;
		// The background is painted only when the colour has a non-zero top byte.
		if ((background & ~0xffffff) != 0) {
			graphicscanvas.setGraphicsColor(background);
			graphicscanvas.fillRect(innerLeft + 1, innerTop + 1, innerRight - innerLeft - 1,
					innerBottom - innerTop - 1);
		}
		if (nodestyle.backgroundImages != null
				&& nodestyle.backgroundImages[0] != null) {
			GameImage gameimage = nodestyle.backgroundImages[0];
			int clipX = graphicscanvas.getClipX();
			int clipY = graphicscanvas.getClipY();
			int clipWidth = graphicscanvas.getClipWidth();
			int clipHeight = graphicscanvas.getClipHeight();
			// Keyword 1118 tiles on both axes, 1119 across only, and 1120 down only. On an axis
			// that tiles, the start is 0; otherwise the start comes from `alignOffset`. Tiles are
			// clipped to the padding area, and the clip is restored afterwards.
			int repeat = nodestyle.getKeyword(19);
			int imageX;
			if (repeat == 1119 || repeat == 1118)
				imageX = 0;
			else
				imageX = nodestyle.alignOffset(17, innerRight - innerLeft - 1,
						gameimage.getWidth());
			int imageY;
			if (repeat == 1120 || repeat == 1118)
				imageY = 0;
			else
				imageY = nodestyle.alignOffset(18, innerBottom - innerTop - 1,
						gameimage.getHeight());
			graphicscanvas.setClipRect(innerLeft + 1, innerTop + 1, innerRight - innerLeft - 1,
					innerBottom - innerTop - 1);
			// Each loop is do-while, so at least one copy is drawn even in an area smaller than
			// the image.
			if (repeat == 1120 || repeat == 1118) {
				do {
					if (repeat == 1118) {
						do {
							graphicscanvas.drawImage(gameimage,
									innerLeft + 1 + imageX, innerTop + 1 + imageY);
							imageX += gameimage.getWidth();
						} while (imageX < innerRight - innerLeft);
						imageX = 0;
					} else
						graphicscanvas.drawImage(gameimage, innerLeft + 1 + imageX,
								innerTop + 1 + imageY);
					imageY += gameimage.getHeight();
				} while (imageY < innerBottom - innerTop);
			} else if (repeat == 1119) {
				do {
					graphicscanvas.drawImage(gameimage, innerLeft + 1 + imageX,
							innerTop + 1 + imageY);
					imageX += gameimage.getWidth();
				} while (imageX < innerRight - innerLeft);
			} else
				graphicscanvas.drawImage(gameimage, innerLeft + 1 + imageX, innerTop
						+ 1 + imageY);
			graphicscanvas.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		// Each border side is drawn one line per pixel of thickness. Every line reaches further
		// out in proportion to the neighbouring side's thickness, using 8-bit fixed-point slopes,
		// so corners meet on a diagonal. For example, top 4 and left 2 give `leftSlope` 128, so
		// row 3 extends 3 * 128 >> 8 = 1 pixel further left. Division by zero cannot occur because
		// each block runs only when its side is positive.
		if (borderTop > 0) {
			graphicscanvas.setGraphicsColor(nodestyle.getColor(20));
			int leftSlope = (borderLeft << 8) / borderTop;
			int rightSlope = (borderRight << 8) / borderTop;
			for (int row = 0; row < borderTop; row++) {
				graphicscanvas.drawLine(innerLeft - (row * leftSlope >> 8), innerTop - row,
						innerRight + (row * rightSlope >> 8), innerTop - row);
			}
		}
		if (borderRight > 0) {
			graphicscanvas.setGraphicsColor(nodestyle.getColor(21));
			int topSlope = (borderTop << 8) / borderRight;
			int bottomSlope = (borderBottom << 8) / borderRight;
			for (int column = 0; column < borderRight; column++) {
				graphicscanvas.drawLine(innerRight + column, innerTop - (column * topSlope >> 8),
						innerRight + column, innerBottom + (column * bottomSlope >> 8));
			}
		}
		if (borderBottom > 0) {
			graphicscanvas.setGraphicsColor(nodestyle.getColor(22));
			int leftSlope = (borderLeft << 8) / borderBottom;
			int rightSlope = (borderRight << 8) / borderBottom;
			for (int row = 0; row < borderBottom; row++) {
				graphicscanvas.drawLine(innerLeft - (row * leftSlope >> 8), innerBottom + row,
						innerRight + (row * rightSlope >> 8), innerBottom + row);
			}
		}
		if (borderLeft > 0) {
			graphicscanvas.setGraphicsColor(nodestyle.getColor(23));
			int topSlope = (borderTop << 8) / borderLeft;
			int bottomSlope = (borderBottom << 8) / borderLeft;
			for (int column = 0; column < borderLeft; column++) {
				graphicscanvas.drawLine(innerLeft - column, innerTop - (column * topSlope >> 8),
						innerLeft - column, innerBottom + (column * bottomSlope >> 8));
			}
		}
		// A list marker is drawn left of the box when keyword 5 is 1205. For ascent 12,
		// `markerSize` is 4 and `gap` 6, so a shape marker starts 10 pixels left of `boxX`.
		if (nodestyle.getKeyword(5) == 1205) {
			graphicscanvas.setGraphicsColor(nodestyle.getColor(4));
			CanvasFont font = nodestyle.getFont();
			int gap = font.getAscent() / 2;
			int markerSize = (font.getAscent() + 2) / 3;
			int markerY = innerTop + 1 + nodestyle.resolveLength(43, availableWidth);
			// The marker kind is the value read by `getColor(10)`. Kinds 1301–1303 draw a filled
			// square, an outlined rounded square and a filled rounded square; other values draw
			// nothing.
			switch (nodestyle.getColor(10)) {
			case 1301:
				graphicscanvas.fillRect(boxX - markerSize - gap, markerY + markerSize,
						markerSize, markerSize);
				break;
			case 1302:
				graphicscanvas.drawRoundRect(boxX - markerSize - gap, markerY + markerSize,
						markerSize, markerSize, markerSize / 2, markerSize / 2);
				break;
			case 1303:
				graphicscanvas.fillRoundRect(boxX - markerSize - gap, markerY + markerSize,
						markerSize, markerSize, markerSize / 2, markerSize / 2);
				break;
			case 1304: {
				// The number is this box's index in its parent plus one. The text is right-aligned
				// to `boxX`, so the third child shows "3. " ending at the box edge.
				String string = (parent.indexOfChild(this) + 1) + ". ";
				font.drawString(graphicscanvas, string, boxX - font.stringWidth(string), markerY);
				break;
			}
			default:
				break;
			}
		}
		// The image is drawn at the outer pixel corner, `innerLeft` and `innerTop`, without the +1
		// used for the background fill.
		if (image != null)
			graphicscanvas.drawImage(image, innerLeft, innerTop);
	}

	public void drawOutline(GraphicsCanvas graphicscanvas, int x, int y) {
		// Two nested one-pixel rectangles mark the current element, only on its first box.
		if (element.isCurrent() && startsElement) {
			graphicscanvas.setGraphicsColor(-4860423);
			graphicscanvas.drawRect(x, y, width - 1, height - 1);
			graphicscanvas.drawRect(x + 1, y + 1, width - 3, height - 3);
		}
		// box-model debug overlay (margin, border, padding); the check never passes
		if (null == this) {
			graphicscanvas.setGraphicsColor(8947967);
			graphicscanvas.drawRect(x, y, width - 1, height - 1);
			NodeStyle nodestyle = element.style;
			int pass = 0;
			int right = x + width - 1;
			int bottom = y + height - 1;
			for (/**/; pass < 3; pass++) {
				int property;
				if (pass == 0) {
					graphicscanvas.setGraphicsColor(8947967);
					property = 38;
				} else if (pass == 1) {
					property = 24;
					graphicscanvas.setGraphicsColor(16711680);
				} else {
					property = 43;
					graphicscanvas.setGraphicsColor(65535);
				}
				if (pass == 0) {
					x += leftMargin;
					right -= rightMargin;
				} else {
					x += nodestyle.resolveLength(property + 3, availableWidth);
					right -= nodestyle.resolveLength(property + 1, availableWidth);
				}
				bottom -= nodestyle.resolveLength(property + 2, availableWidth);
				y += nodestyle.resolveLength(property, availableWidth);
				graphicscanvas.drawRect(x, y, right - x, bottom - y);
			}
		}
	}

	/**
	 * Paints a frame three pixels thick from the colour tables, replacing any null table with the
	 * light or dark default. Corners are 3x3 pixel squares, and the top and bottom edges are three
	 * solid rows between them. The sides are three one-pixel columns, each filled with its own
	 * vertical gradient.
	 */
	public static void drawBorderFrame(GraphicsCanvas graphicscanvas, int x, int y, int w,
			int h, int[][] topCorners, int[] topEdge, int[][] sides, int[][] bottomCorners,
			int[] bottomEdge) {
		if (topCorners == null)
			topCorners = lightCornerColors;
		if (topEdge == null)
			topEdge = lightEdgeColors;
		if (sides == null)
			sides = lightSideColors;
		if (bottomCorners == null)
			bottomCorners = darkCornerColors;
		if (bottomEdge == null)
			bottomEdge = darkEdgeColors;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				graphicscanvas.setGraphicsColor(topCorners[row][column]);
				graphicscanvas.fillRect(x + column, y + row, 1, 1);
				// The right corners use the same table with columns counted inward from the right
				// edge, so they mirror the left corners horizontally.
				graphicscanvas.fillRect(x + w - (column + 1), y + row, 1, 1);
				graphicscanvas.setGraphicsColor(bottomCorners[row][column]);
				// Bottom corners reuse the top row order, placed at h - 3 onward; to mirror
				// vertically, the table itself must be reversed, as the inverse set is.
				graphicscanvas.fillRect(x + column, y + row + (h - 3), 1, 1);
				graphicscanvas.fillRect(x + w - (column + 1), y + row
						+ (h - 3), 1, 1);
			}
			graphicscanvas.setGraphicsColor(topEdge[row]);
			graphicscanvas.fillRect(x + 3, y + row, w - 6, 1);
			graphicscanvas.setGraphicsColor(bottomEdge[row]);
			graphicscanvas.fillRect(x + 3, y + row + (h - 3),
					w - 6, 1);
		}
		for (int column = 0; column < 3; column++) {
			fillVerticalGradient(graphicscanvas, sides[column][0],
					sides[column][1], x + column, y + 3, 1, h - 6);
			fillVerticalGradient(graphicscanvas, sides[column][0],
					sides[column][1], x + w - (column + 1), y + 3, 1,
					h - 6);
		}
	}

	/**
	 * Draws one vertical line per column, skipping the call entirely when the rectangle misses the
	 * clip. Each column's weight is step * 65536 / (w * 256) = step * 256 / w; with w = 4 the
	 * weights are 0, 64, 128 and 192, so the last column stops short of `toColor`.
	 */
	public static void fillHorizontalGradient(GraphicsCanvas graphicscanvas, int fromColor,
			int toColor, int x, int y, int w, int h) {
		int end = x + w;
		int clipX = graphicscanvas.getClipX();
		int clipRight = clipX + graphicscanvas.getClipWidth();
		if (x < clipRight && end > clipX) {
			int clipY = graphicscanvas.getClipY();
			if (y < clipY + graphicscanvas.getClipHeight()
					&& y + h > clipY) {
				int range = w << 8;
				int step;
				int last;
				// When the left part is clipped, `step` starts at the number of hidden columns.
				// The visible columns then keep the colours they would have had unclipped.
				if (x >= clipX) {
					step = 0;
				} else {
					step = clipX - x;
					x = clipX;
				}
				if (end <= clipRight)
					last = end;
				else
					last = clipRight;
				do {
					graphicscanvas.setGraphicsColor(blendColor(fromColor, toColor,
							(step++ << 16) / range));
					graphicscanvas.drawLine(x, y, x, y + h - 1);
				} while (++x < last);
			}
		}
	}

	/**
	 * Vertical counterpart of `fillHorizontalGradient`: one horizontal line per row, starting at
	 * the clip top with `step` advanced to match.
	 */
	public static void fillVerticalGradient(GraphicsCanvas graphicscanvas, int fromColor,
			int toColor, int x, int y, int w, int h) {
		int clipY = graphicscanvas.getClipY();
		int clipBottom = clipY + graphicscanvas.getClipHeight();
		int end = y + h;
		if (y < clipBottom && end > clipY) {
			int clipX = graphicscanvas.getClipX();
			if (x < clipX + graphicscanvas.getClipWidth()
					&& x + w > clipX) {
				int range = h << 8;
				int step;
				int last;
				int row;
				if (y >= clipY) {
					step = 0;
					row = y;
				} else {
					step = clipY - y;
					row = clipY;
				}
				if (end <= clipBottom)
					last = end;
				else
					last = clipBottom;
				do {
					graphicscanvas.setGraphicsColor(blendColor(fromColor, toColor,
							(step++ << 16) / range));
					graphicscanvas.drawLine(x, row, x + w - 1, row);
				} while (++row < last);
			}
		}
	}

	/**
	 * Draws a white square, then shades anti-diagonal lines across 1.5 × `size` of it. Only the
	 * low byte of each grey survives the mask, so the shade rises from 222 to at most 254 along
	 * the diagonals.
	 */
	public static void drawCheckbox(GraphicsCanvas graphicscanvas, int x, int y, int size,
			boolean checked, boolean enabled) {
		graphicscanvas.setGraphicsColor(-1);
		graphicscanvas.fillRect(x, y, size, size);
		int diagonal = 0;
		// Diagonals past `size` start `diagonal - size` in from the edge, which keeps each line
		// inside the square; the remaining corner beyond 1.5 × `size` stays white.
		int diagonals = size * 3 / 2;
		while (diagonal < diagonals) {
			int shade = diagonal * 33 / diagonals - 16776994 & 0xff;
			graphicscanvas.setGraphicsColor(shade << 16 | shade << 8 | shade);
			int from = 0;
			int to;
			if (diagonal > size)
				from = diagonal - size;
			if (diagonal > size)
				to = size;
			else
				to = diagonal;
			graphicscanvas.drawLine(x + from, y + to, x + to, y + from);
			diagonal++;
		}
		if (checked) {
			int color = enabled ? -12885085 : -7566196;
			graphicscanvas.setGraphicsColor(color);
			// The tick is drawn repeatedly with shifts from 0 to size / 6, both up and down, which
			// thickens it. A size-18 box gets shifts 0 to 3.
			int inset = size < 20 ? 1 : 2;
			for (int shift = 0; shift <= size / 6; shift++) {
				drawChevron(graphicscanvas, x + inset, y + inset, size - inset * 2 - 1,
						shift);
				if (shift > 0)
					drawChevron(graphicscanvas, x + inset, y + inset, size - inset * 2 - 1,
							-shift);
			}
		}
		// The border lines end at `size`, not size - 1, so the drawn box is `size` + 1 pixels
		// across.
		graphicscanvas.setGraphicsColor(-5000269);
		graphicscanvas.drawLine(x, y + size, x + size, y + size);
		graphicscanvas.drawLine(x + size, y, x + size, y + size);
		graphicscanvas.setGraphicsColor(-8355712);
		graphicscanvas.drawLine(x, y, x + size, y);
		graphicscanvas.drawLine(x, y, x, y + size);
	}

	/**
	 * Returns the string unchanged when it is empty, when `maxWidth` is 0, or when it already
	 * fits. Otherwise it keeps the longest prefix that fits in `maxWidth` minus the suffix width,
	 * then appends the suffix. With 6-pixel characters, `maxWidth` 40 and suffix "..." (18), the
	 * prefix may be 22 wide: "Hell" reaches 24, so its last character is dropped, giving "Hel...".
	 */
	public static String truncate(String string, CanvasFont font, int maxWidth, boolean collapseSpaces,
			String suffix) {
		if (string.length() == 0 || maxWidth == 0 || font.stringWidth(string) <= maxWidth)
			return string;
		int length = string.length();
		// A suffix longer than the string is cut to the string's length.
		if (suffix.length() > string.length())
			suffix = suffix.substring(0, string.length());
		boolean inSpace = false;
		int textWidth = maxWidth - font.stringWidth(suffix);
		StringBuffer stringbuffer = new StringBuffer("");
		// The last character is never copied, since the whole string is already known not to fit.
		// With `collapseSpaces`, a run of spaces adds one space.
		for (int index = 0; index < length - 1; index++) {
			char c = string.charAt(index);
			if (collapseSpaces) {
				if (c == ' ') {
					if (!inSpace) {
						inSpace = true;
						stringbuffer.append(' ');
					}
				} else {
					inSpace = false;
					stringbuffer.append(c);
				}
			} else
				stringbuffer.append(c);
			// The width is checked after each append, and the character that crossed the limit is
			// removed before stopping.
			if (font.stringWidth(stringbuffer.toString()) > textWidth) {
				stringbuffer.deleteCharAt(stringbuffer.length() - 1);
				break;
			}
		}
		return stringbuffer.append(suffix).toString();
	}

	/**
	 * Wraps text to `width` and caps the result at `maxLines`. An empty string yields a single
	 * empty line. With `trim`, each line loses its leading and trailing spaces; an all-space line
	 * becomes empty and null entries stay null.
	 */
	public static String[] splitLines(int width, int maxLines, CanvasFont font, String string,
			int indent, boolean trim) {
		if (string.length() == 0)
			return new String[] { string };
		String[] strings;
		// With an indent, the first line is wrapped to the narrower width `width - indent`, and
		// the rest to the full `width`. The first line stays empty, pushing all text down, unless
		// the narrower width exceeds the larger of the first word's width and the widest single
		// character.
		if (indent > 0) {
			int space = string.indexOf(32);
			int minWordWidth;
			if (space > 0)
				minWordWidth = font.stringWidth(string.substring(0, space));
			else
				minWordWidth = font.stringWidth(string);
			for (int index = 0; index < string.length(); index++)
				minWordWidth = Math.max(minWordWidth, font.charWidth(string.charAt(index)));
			String firstLine = "";
			if (width - indent > minWordWidth) {
				String[] firstLines = wrapText(font, string, width
						- indent, 1, true);
				if (firstLines.length > 0)
					firstLine = firstLines[0];
			}
			// The remaining text starts right after the first line's characters, so `wrapText`
			// must return lines that are exact prefixes of its input.
			String[] rest = wrapText(font, string.substring(firstLine
					.length()), width, Integer.MAX_VALUE, true);
			strings = new String[rest.length + 1];
			strings[0] = firstLine;
			System.arraycopy(rest, 0, strings, 1, rest.length);
		} else
			strings = wrapText(font, string, width, -1, true);
		// Overflow is folded into the last kept line: line `maxLines`−1 and the next line are
		// joined with a space and truncated with the shared suffix. Any lines beyond that are
		// dropped.
		if (strings.length > maxLines) {
			String[] limited = new String[maxLines];
			System.arraycopy(strings, 0, limited, 0, maxLines - 1);
			limited[maxLines - 1] =
					truncateText(strings[maxLines - 1] + " " + strings[maxLines], font, width, false);
			strings = limited;
		}
		if (trim) {
			for (int index = 0; index < strings.length; index++) {
				String line = strings[index];
				if (line != null && !line.equals("")) {
					int start = 0;
					int end = line.length();
					for (int pos = 0; pos < end; pos++) {
						if (line.charAt(pos) == ' ')
							start++;
						else
							break;
					}
					// `start == end` means the line was only spaces.
					if (start != end) {
						for (int pos = end - 1; pos >= 0; pos--) {
							if (line.charAt(pos) == ' ')
								end--;
							else
								break;
						}
						line = line.substring(start, end);
					} else
						line = "";
				}
				strings[index] = line;
			}
		}
		return strings;
	}

	/**
	 * Walks the element's child nodes, adding widgets to `children`. Text is gathered in a buffer
	 * and flushed as a `TextRun` whenever a non-br element interrupts it. Inline elements are
	 * descended into recursively, so their content joins this box's list while keeping its own
	 * element's style. `table[0]` is the pending first-widget flag for linked elements, and
	 * `table[1]` says whether the content so far ends in visible text; both are read and updated
	 * across the recursion.
	 */
	public final void buildChildren(HtmlElement element, boolean[] table) {
		NodeStyle nodestyle = element.style;
		StringBuffer stringbuffer = new StringBuffer();
		boolean block = nodestyle.isBlock(true);
		boolean endsWithText = false;
		// An inline element continues its parent's text, so prior visible text carries in; a block
		// starts fresh.
		if (table[1] && !block)
			endsWithText = true;
		boolean preformatted = false;
		// Keyword 1114 keeps text exactly as written: no whitespace collapsing and no trimming
		// before child blocks.
		if (nodestyle.getKeyword(16) == 1114)
			preformatted = true;
		for (int i = 0; i < element.getChildCount(); i++) {
			switch (element.getChildType(i)) {
			case 1:
			{
				HtmlElement childElement = element.getChild(i);
				// A br ends the current line inside the same text run, and following whitespace is
				// then dropped as leading space.
				if ("br".equals(childElement.tag)) {
					trimTrailingSpace(stringbuffer);
					stringbuffer.append("\n");
					endsWithText = false;
				} else {
					boolean childBlock = childElement.style.isBlock(true)
							|| "li".equals(childElement.tag);
					if (!preformatted) {
						if (childBlock)
							trimTrailingSpace(stringbuffer);
					}
					// Pending text is flushed before the child so that widget order matches
					// document order.
					if (stringbuffer.length() > 0) {
						TextRun wrappedtext = new TextRun(element,
								stringbuffer.toString(), table[0]);
						table[0] = false;
						children.addElement(wrappedtext);
						if (stringbuffer.charAt(stringbuffer.length() - 1)
								> ' ')
							endsWithText = true;
						else
							endsWithText = false;
						stringbuffer.setLength(0);
					}
					// The child sees whether the text just before it ended in a visible character.
					table[1] = endsWithText;
					HtmlElement child = element.getChild(i);
					// `table[0]` gains the child's href state for its widgets. Afterwards it stays
					// set only when it was set on entry and the child also has an href.
					boolean wasLink = table[0];
					boolean link = child.hasHref();
					table[0] |= link;
					NodeStyle childStyle = child.style;
					String string = child.tag;
					int childIndex = children.size();
					int display = childStyle.getKeyword(5);
					// A child with display keyword 0 gets no widget, but its id and access key are
					// still registered below.
					if (display != 0) {
						// Display 1206 or 1207, or a table tag, becomes a `TableLayout`. A
						// non-hidden input, a single-select, an option or a textarea becomes a
						// `FormInputWidget`. A block becomes a nested `HtmlBox`. Anything else is
						// flattened into this list by recursion.
						if (display != 1206 && display != 1207
								&& !"table".equals(child.tag)) {
							if (!string.equals("input")) {
								if (("select".equals(string)
										&& !child.isAttributeTrue("multiple"))
										|| "option".equals(string)
										|| "textarea".equals(string)) {
									FormInputWidget forminputwidget = new FormInputWidget(
											child);
									children.addElement(forminputwidget);
								} else if (childStyle.isBlock(false)) {
									HtmlBox htmlbox = new HtmlBox(child,
											table);
									children.addElement(htmlbox);
								} else
									buildChildren(child, table);
							} else if (!"hidden".equals(child
									.getAttribute("type"))) {
								FormInputWidget forminputwidget = new FormInputWidget(child);
								children.addElement(forminputwidget);
							}
						} else {
							TableLayout tablelayout = new TableLayout(child);
							children.addElement(tablelayout);
						}
					}
					// The id, or else the name, is mapped to the first widget added for this
					// child. If none was added, it maps to the widget before it, or to this box
					// when the list is empty. For example, size 3 before and 2 added maps to index
					// 3; size 3 and none added maps to index 2.
					String name = child.getAttribute("id");
					if (name == null)
						name = child.getAttribute("name");
					if (name != null) {
						Hashtable hashtable = child.page.anchors;
						Object object;
						if (children.size() != 0)
							object = children.elementAt(Math.min(children.size() - 1,
									childIndex));
						else
							object = this;
						hashtable.put(name, object);
					}
					String accessKey = child.getAttribute("accesskey");
					// Only single-character access keys are registered; a later element with the
					// same key replaces the earlier entry.
					if (accessKey != null && accessKey.length() == 1) {
						Hashtable hashtable = child.page.accessKeys;
						Character character = new Character(accessKey.charAt(0));
						hashtable.put(character, child);
					}
					table[0] = link && wasLink;
					// This uses `table[1]` as left by the child's own build. Text after an inline
					// child therefore keeps its leading space only if the child ended in visible
					// text.
					if (table[1] && !childBlock)
						endsWithText = true;
					else
						endsWithText = false;
				}
				break;
			}
			case 2:
			{
				if (!preformatted) {
					String string = element.getTextChild(i);
					if (string != null) {
						// Leading whitespace is dropped when the previous content did not end in
						// visible text. Carriage returns are removed, and any run of control or
						// space characters becomes one space.
						boolean inSpace = !endsWithText;
						for (int index = 0; index < string.length(); index++) {
							char c = string.charAt(index);
							if (c != '\r') {
								if (c <= ' ') {
									if (!inSpace) {
										inSpace = true;
										stringbuffer.append(' ');
									}
								} else {
									stringbuffer.append(c);
									inSpace = false;
								}
							}
						}
					}
					if (stringbuffer.length() > 0) {
						if (stringbuffer.charAt(stringbuffer.length() - 1) > ' ')
							endsWithText = true;
						else
							endsWithText = false;
					}
				} else
					stringbuffer.append(element.getTextChild(i));
				break;
			}
			default:
				break;
			}
		}
		// The end of a block's content loses its trailing space; an inline element keeps it so it
		// can separate words from what follows.
		if (block)
			trimTrailingSpace(stringbuffer);
		if (stringbuffer.length() > 0) {
			TextRun wrappedtext = new TextRun(element, stringbuffer
					.toString(), table[0]);
			children.addElement(wrappedtext);
			table[0] = false;
			if (!block && stringbuffer.charAt(stringbuffer.length() - 1) > ' ')
				endsWithText = true;
			else
				endsWithText = false;
		}
		// Reports to the caller whether this content ends in visible text; a block always reports
		// false.
		table[1] = endsWithText;
	}

	/**
	 * Computes and caches `minWidth`, the widest unbreakable piece, and `maxWidth`, the widest
	 * line with no wrapping. Both include the horizontal extras. Three cases apply: a set width
	 * (keyword 5 other than 1214 and flag 52 for false) fixes both values; an image uses its own
	 * width; otherwise the children are scanned.
	 */
	public void measure(int available) {
		NodeStyle nodestyle = element.style;
		int extra = nodestyle.getLength(27) + nodestyle.getLength(25)
				+ nodestyle.getLength(41) + nodestyle.getLength(39)
				+ nodestyle.getLength(46) + nodestyle.getLength(44);
		int display = nodestyle.getKeyword(5);
		int minimum = nodestyle.getLength(52);
		int lineWidth = 0;
		int maximum;
		// The minimum starts at length 52, so content cannot report a minimum below it.
		if (display != 1214 && nodestyle.hasFlag(52, false)) {
			minimum = nodestyle.resolveLength(52, available);
			maximum = minimum;
		} else if (image == null) {
			int innerWidth;
			// Children are measured against this inner width. For display 1214, that is the
			// resolved width plus the extras rather than the available width minus them.
			if (display == 1214)
				innerWidth = nodestyle.resolveLength(52, available) + extra;
			else
				innerWidth = available - extra;
			maximum = minimum;
			for (int index = 0; index < children.size(); index++) {
				Widget widget = (Widget) children.elementAt(index);
				if (widget instanceof TextRun) {
					int wordWidth = 0;
					// Starting with `previous` as a no-break space means the first character is
					// never treated as a break point.
					char current = '\u00a0';
					TextRun wrappedtext = (TextRun) widget;
					int[] widths = wrappedtext.element.style.getCharWidths();
					CanvasFont font = wrappedtext.getFont();
					String string = wrappedtext.text;
					int pos = 0;
					char previous;
					while (true) {
						previous = current;
						if (pos >= string.length())
							break;
						current = string.charAt(pos);
						// At each break point the finished word raises the minimum and is added to
						// the running line. After a newline, the line is closed into the maximum.
						// `lineWidth` carries over between children, so adjacent inline runs add
						// up on one line.
						if (VectorShape.canBreakBetween(previous, current)) {
							minimum = Math.max(minimum, wordWidth);
							lineWidth += wordWidth;
							if (previous == '\n') {
								maximum = Math.max(maximum, lineWidth);
								lineWidth = 0;
							}
							wordWidth = 0;
						}
						// Characters inside the style's width table use that table; others ask the
						// font.
						wordWidth += current < widths.length ? widths[current]
								: font.charWidth(current);
						pos++;
					}
					// The loop ends before the final word is added, so a trailing newline and the
					// last word are settled here.
					if (previous == '\n') {
						maximum = Math.max(maximum, lineWidth);
						lineWidth = 0;
					}
					lineWidth += wordWidth;
					minimum = Math.max(minimum, wordWidth);
				} else {
					HtmlBox htmlbox = (HtmlBox) widget;
					NodeStyle childStyle = htmlbox.element.style;
					int childDisplay = childStyle.getKeyword(5);
					// A non-floating child with display 1202 or 1205 occupies its own line. It
					// closes the current line and competes with it for the maximum. Any other
					// child adds its maximum width to the current line. For example, inline
					// children of 50 and 70 followed by such a block of 100 give a maximum of 120.
					if (childStyle.getKeyword(35) == 0
							&& (childDisplay == 1202 || childDisplay == 1205)) {
						maximum = Math.max(Math.max(maximum, lineWidth),
								htmlbox.getMaxWidth(innerWidth));
						lineWidth = 0;
					} else
						lineWidth += htmlbox.getMaxWidth(innerWidth);
					minimum = Math.max(minimum, htmlbox.getMinWidth(innerWidth));
				}
			}
		} else {
			minimum = image.getWidth();
			maximum = minimum;
		}
		// `minWidth` and `maxWidth` both include the extras, and the line still open at the end
		// counts toward the maximum.
		int total = Math.max(maximum, lineWidth) + extra;
		minWidth = minimum + extra;
		maxWidth = total;
		measured = true;
	}

	/**
	 * Places every child and sets this box's size. `lines` tracks the vertical cursor
	 * (`lines.contentWidth`), the pending line height and float space. `linelayout` is the
	 * parent's flow: null for a box laid out on its own, non-null for a block in normal flow.
	 * `shrinkToFit` makes the box take its preferred width instead of filling `widthLimit`.
	 */
	public void layout(int widthLimit, LineLayout linelayout, boolean shrinkToFit) {
		laidOut = true;
		availableWidth = widthLimit;
		// Only the widget tree is cleared. The `children` vector built by the constructor stays,
		// and is re-inserted below in flow order.
		removeAllChildren();
		NodeStyle nodestyle = element.style;
		int display = nodestyle.getKeyword(5);
		leftMargin = nodestyle.resolveLength(41, availableWidth);
		rightMargin = nodestyle.resolveLength(39, availableWidth);
		int marginTop = nodestyle.resolveLength(38, availableWidth);
		int marginBottom = nodestyle.resolveLength(40, availableWidth);
		int borderLeft = nodestyle.resolveLength(27, availableWidth);
		int borderTop = nodestyle.resolveLength(24, availableWidth);
		int borderBottom = nodestyle.resolveLength(26, availableWidth);
		int borderRight = nodestyle.resolveLength(25, availableWidth);
		int paddingLeft = nodestyle.resolveLength(46, availableWidth);
		int top = marginTop + borderTop + nodestyle.resolveLength(43, availableWidth);
		int bottom = marginBottom + borderBottom + nodestyle.resolveLength(45, availableWidth);
		HtmlBox previousBlock = null;
		int paddingRight = nodestyle.resolveLength(44, availableWidth);
		int left = leftMargin + borderLeft + paddingLeft;
		int right = rightMargin + borderRight + paddingRight;
		// A box filling the width that has a set width hands the spare width to its margins. With
		// both margin keywords 1001 it is split evenly; with only the left one, all goes left;
		// otherwise all goes right. For example, available 300, width 200 and left + right 20
		// gives slack 80, so each margin becomes 40.
		if (!shrinkToFit) {
			if (display != 1214 && nodestyle.hasFlag(52, true)) {
				int slack = availableWidth
						- nodestyle.resolveLength(52, availableWidth) - left - right;
				if (nodestyle.getKeyword(41) == 1001) {
					if (nodestyle.getKeyword(39) == 1001) {
						leftMargin = rightMargin = slack / 2;
						left += leftMargin;
						right += rightMargin;
					} else {
						leftMargin = slack;
						left += leftMargin;
					}
				} else {
					right += slack;
					rightMargin += slack;
				}
			}
		} else if (nodestyle.hasFlag(52, true))
			widthLimit = nodestyle.resolveLength(52, widthLimit) + left + right;
		else
			widthLimit = Math.min(widthLimit, getMaxWidth(availableWidth));
		// From here `outerWidth` is the box's width in the parent's flow, before any growth for
		// overflowing children.
		outerWidth = widthLimit;
		// When `hasExplicitWidth` holds, the height is fixed from length 36 resolved against the
		// parent's height, and the content does not change it later.
		boolean fixedHeight = hasExplicitWidth();
		if (fixedHeight)
			outerHeight = top + nodestyle.resolveLength(36, parent.height) + bottom;
		if (image == null) {
			int lineEnd = 0;
			int lineStart = 0;
			int textState = -1;
			int innerWidth = widthLimit - left - right;
			// The new line layout is offset by this box's left and top insets and chained to the
			// parent flow, so nested blocks share the parent's floats.
			LineLayout lines = new LineLayout(innerWidth, nodestyle, linelayout, left, top);
			for (int index = 0; index < children.size(); index++) {
				Widget widget = (Widget) children.elementAt(index);
				NodeStyle childStyle;
				int position;
				int childWidth;
				// The loop places three kinds of child. Boxes other than text runs are handled by
				// position and float. Text runs lay themselves out line by line. Both then get the
				// relative-position shift at the end.
				if (!(widget instanceof TextRun)) {
					textState = -1;
					HtmlBox htmlbox = (HtmlBox) widget;
					childStyle = htmlbox.element.style;
					int childDisplay = childStyle.getKeyword(5);
					position = childStyle.getKeyword(47);
					int floatSide = childStyle.getKeyword(35);
					// Position keywords 1100 and 1105 take the box out of flow; 37 and 48 make it
					// float; everything else joins normal flow.
					if (position != 1100 && position != 1105) {
						if (floatSide != 37 && floatSide != 48) {
							// An inline-level box gets its own null flow and shrinks to fit unless
							// its display is 1206. If it is wider than the space left beside
							// floats at its height, the current line is aligned and closed first.
							// The box then starts a new line whose pending height is its own
							// height.
							if (childDisplay != 1202 && childDisplay != 1205) {
								insertChild(htmlbox, lineEnd);
								previousBlock = null;
								htmlbox.layout(innerWidth, null, childDisplay != 1206);
								if (lines.widthFor(htmlbox.outerHeight) < htmlbox.outerWidth) {
									alignRange(lineStart, lineEnd, lines);
									lineStart = lineEnd;
									lines.advance(lines.pendingHeight);
									lines.placeBox(htmlbox.outerWidth, htmlbox.outerHeight, 0, 0);
									lines.advance(lines.usedHeight - lines.contentWidth);
									lines.pendingHeight = htmlbox.outerHeight;
								} else {
									lines.placeBox(htmlbox.outerWidth, htmlbox.outerHeight, 0, 0);
								}
								htmlbox.setX(left + lines.originX - htmlbox.offsetX);
								htmlbox.setY(top + lines.contentWidth - htmlbox.offsetY);
								lineEnd++;
							} else {
								// A block first closes any pending inline line.
								if (lines.pendingHeight > 0) {
									if (lineStart != lineEnd)
										alignRange(lineStart, lineEnd, lines);
									lines.advance(lines.pendingHeight);
									previousBlock = null;
								}
								// With position 1117 the block is appended at the end of the
								// widget list; otherwise it is inserted at the current line end,
								// and the next line starts after it.
								if (position == 1117) {
									lineStart = lineEnd;
									appendChild(htmlbox);
								} else {
									lineStart = lineEnd + 1;
									insertChild(htmlbox, lineEnd);
								}
								// When `breakLine` with the block's keyword 33 reports true, the
								// previous block's margin is not collapsed with this one.
								if (lines.breakLine(childStyle.getKeyword(33)))
									previousBlock = null;
								if (previousBlock != null) {
									// collapse adjoining vertical margins
									int previousBottom = previousBlock.element.style
											.resolveLength(40, widthLimit);
									int currentTop = childStyle.resolveLength(38, widthLimit);
									int collapse;
									// Adjoining margins overlap: two positive margins keep only
									// the larger. For example, 20 below and 10 above advance by
									// -10, leaving 20. With bottom 20 and top -5 the cursor moves
									// back up by -5, ending 15 past where it was. Two negatives
									// advance by the negated sum.
									if (previousBottom >= 0) {
										if (currentTop >= 0)
											collapse = -Math.min(previousBottom, currentTop);
										else
											collapse = -currentTop;
									} else if (currentTop < 0)
										collapse = -(previousBottom + currentTop);
									else
										collapse = -previousBottom;
									lines.advance(collapse);
								}
								int childY = top + lines.contentWidth;
								// A block in flow lays out into `lines`, and the cursor advances
								// by its height through the `extend` and `advance` calls at the
								// end of its own layout.
								htmlbox.layout(innerWidth, lines, false);
								lineEnd = lineStart;
								previousBlock = htmlbox;
								htmlbox.setX(left - htmlbox.offsetX);
								htmlbox.setY(childY - htmlbox.offsetY);
							}
						} else {
							// A float shrinks to fit and is placed to the side given by its float
							// keyword, honouring keyword 33. It is positioned at the float origin
							// and the used height.
							appendChild(htmlbox);
							htmlbox.layout(innerWidth, null, true);
							lines.placeBox(htmlbox.outerWidth, htmlbox.outerHeight, floatSide,
									childStyle.getKeyword(33));
							htmlbox.setX(left + lines.originX - htmlbox.offsetX);
							htmlbox.setY(top + lines.usedHeight - htmlbox.offsetY);
						}
					} else {
						// Out-of-flow boxes are placed against this box's border edge.
						// `outerHeight` here is either the fixed height or the value from the
						// previous layout, and `height` is the size last set by `setBounds`.
						appendChild(htmlbox);
						htmlbox.layout(innerWidth, null, true);
						int insetLeft = leftMargin + borderLeft;
						int insetRight = rightMargin + borderRight;
						int insetWidth = outerWidth - insetLeft - insetRight;
						int insetTop = marginTop + borderTop;
						int insetBottom = marginBottom + borderBottom;
						// Horizontal: when keyword 48 is 1001 the box is placed from the left,
						// using offset 37 if that is not also 1001. Otherwise it is aligned to the
						// right edge, less offset 48.
						if (childStyle.getKeyword(48) == 1001) {
							if (childStyle.getKeyword(37) != 1001)
								htmlbox.setX(insetLeft
										+ childStyle.resolveLength(37, insetWidth)
										- htmlbox.offsetX);
							else
								htmlbox.setX(insetLeft - htmlbox.offsetX);
						} else
							htmlbox.setX(outerWidth - htmlbox.offsetX
									- insetRight
									- htmlbox.outerWidth
									- childStyle.resolveLength(48, insetWidth));
						// Vertical: when keyword 50 is 1001, the box is bottom-aligned by offset
						// 32 if that is not 1001, or else left at the current flow position.
						// Otherwise it is placed from the top by offset 50.
						if (childStyle.getKeyword(50) == 1001) {
							if (childStyle.getKeyword(32) != 1001)
								htmlbox.setY(outerHeight
										- htmlbox.offsetY
										- insetBottom
										- htmlbox.outerHeight
										- childStyle.resolveLength(32,
												height - insetTop - insetBottom));
							else
								htmlbox.setY(top + lines.contentWidth
										- htmlbox.offsetY);
						} else
							htmlbox.setY(insetTop
									- htmlbox.offsetY
									+ childStyle.resolveLength(50,
											height - insetTop - insetBottom));
					}
					childWidth = htmlbox.outerWidth;
				} else {
					TextRun wrappedtext = (TextRun) widget;
					insertChild(wrappedtext, lineEnd);
					childStyle = wrappedtext.element.style;
					position = childStyle.getKeyword(47);
					wrappedtext.setX(left);
					wrappedtext.setY(top + lines.contentWidth);
					wrappedtext.setWidth(innerWidth);
					// The returned state feeds the next text run, so consecutive runs continue the
					// same line. A run spanning several lines becomes the start of the line still
					// open.
					textState = wrappedtext.layout(index, lines, textState, lineStart, lineEnd);
					if (wrappedtext.getLineCount() > 1)
						lineStart = lineEnd;
					lineEnd++;
					childWidth = wrappedtext.width;
				}
				// Position 1117 shifts the widget after normal placement by its offsets, resolved
				// against this box's size; offset 48, when present, wins over 37.
				if (position == 1117) {
					if (childStyle.hasValue(48))
						widget.setX(widget.xPos
								- childStyle.resolveLength(48, width));
					else
						widget.setX(widget.xPos
								+ childStyle.resolveLength(37, width));
					widget.setY(widget.yPos + childStyle.resolveLength(50, height));
				}
			}
			// The last open line is aligned and its height added to the cursor.
			if (lineStart != lineEnd && lines.pendingHeight != 0)
				alignRange(lineStart, lineEnd, lines);
			lines.advance(lines.pendingHeight);
			// Only a box with no parent flow closes its layout with `breakLine(1102)`.
			if (linelayout == null)
				lines.breakLine(1102);
			if (!fixedHeight)
				outerHeight = top + lines.contentWidth + bottom;
			// The parent flow receives the content height through `extend`, then advances by what
			// remains of `outerHeight` past the top inset and content; without a fixed height that
			// remainder is `bottom`.
			if (linelayout != null) {
				linelayout.extend(lines.contentWidth);
				linelayout.advance(outerHeight - lines.contentWidth - top);
			}
			int boundsRight = outerWidth;
			int boundsBottom = outerHeight;
			NodeStyle ownStyle = element.style;
			int minY = 0;
			int minX = 0;
			// Unless this is an `HtmlPane` or it clips (keyword 42 equal to 1003), the bounds grow
			// to cover every child. If a child reaches left of or above 0, the children move right
			// or down by that amount and the offset is remembered. For example, a child at x -5
			// gives `offsetX` 5, moves all children 5 right, and widens the box by 5 while moving
			// it left.
			if (!(this instanceof HtmlPane) && ownStyle.getKeyword(42) != 1003) {
				for (int index = 0; index < getChildCount(); index++) {
					Widget widget = getChild(index);
					minX = Math.min(minX, widget.xPos);
					minY = Math.min(minY, widget.yPos);
					boundsRight = Math.max(boundsRight, widget.xPos + widget.width);
					boundsBottom = Math.max(boundsBottom, widget.yPos + widget.height);
				}
				offsetX = -minX;
				offsetY = -minY;
				if (minX < 0 || minY < 0) {
					for (int index = 0; index < getChildCount(); index++) {
						Widget widget = getChild(index);
						widget.setX(widget.xPos - minX);
						widget.setY(widget.yPos - minY);
					}
				}
			}
			// `setBounds` applies the shift and growth, while `outerWidth` and `outerHeight` keep
			// the box's flow size for the parent.
			setBounds(xPos - offsetX, yPos - offsetY, boundsRight - minX, boundsBottom - minY);
		} else {
			// Only when the height and the width are both set is the image scaled to them.
			// Otherwise the box takes the image's natural size plus insets.
			boolean fixedWidth = nodestyle.hasFlag(52, true);
			if (fixedHeight && fixedWidth) {
				int imageWidth = nodestyle.resolveLength(52, availableWidth);
				int imageHeight = nodestyle.resolveLength(36, availableWidth);
				// The scaled image replaces `image`, so a later layout at the same size skips the
				// rescale.
				if (imageWidth != image.getWidth()
						|| imageHeight != image.getHeight())
					image = MapTileLoader.scaleImage(image, 0, 0,
							image.getWidth(),
							image.getHeight(), imageWidth, imageHeight, 3);
				outerWidth = imageWidth + left + right;
			} else {
				outerWidth = image.getWidth() + left + right;
				outerHeight = image.getHeight() + top + bottom;
			}
			setWidth(outerWidth);
			setHeight(outerHeight);
			// An image box moves the parent flow's cursor down by its full height.
			if (linelayout != null)
				linelayout.advance(outerHeight);
		}
	}
}
