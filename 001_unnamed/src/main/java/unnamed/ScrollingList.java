/*
 * A tabbed container: a strip of labelled tabs across the top, one per entry in items, with the
 * selected entry's widget shown as the only child in the bordered area below. Clicks and keys 3
 * and 4 change selectedIndex. scrollToSelection then swaps the child and works out a pixel scroll
 * target and which end arrows to show. onFlagChange eases the fixed-point scrollOffset toward that
 * target over successive calls. paint draws the body frame, the tabs at the current offset and the
 * arrows, then lets the superclass draw the child clipped to the content area; childHit and paint
 * both step by each tab's width plus a 4 px gap from the same offset.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ScrollingList extends BorderedWidget {

	/**
	 * Hover is cleared before every dispatch, so it only survives while childHit finds the pointer
	 * over a tab.
	 */
	public final int dispatchMouse(PointerEvent state, int x, int y) {
		hoverIndex = -1;
		return super.dispatchMouse(state, x, y);
	}

	/**
	 * Returns -2 when the tab strip used the event and -1 otherwise; only y above rowHeight,
	 * inside the strip, is handled.
	 */
	public final int childHit(PointerEvent state, int x, int y) {
		// Click in the tab strip
		if (y < rowHeight) {
			// Each arrow zone matches the box drawArrows places at that edge and is live only in
			// the modes that draw it (1 or 2 for left, 0 or 2 for right); at the first or last tab
			// a press there changes nothing and falls through to the hover check.
			if (state.isActiveState()) {
				// Test for left arrow
				if ((scrollMode == 1 || scrollMode == 2) && x < arrowSize / 2 + 4) {
					if (selectedIndex > 0) {
						selectedIndex--;
						scrollToSelection();
						fireSelectionChanged();
						return -2;
					}
				}
				// Test for right arrow
				else if ((scrollMode == 0 || scrollMode == 2) && x > width - arrowSize / 2 - 2 - 2) {
					if (selectedIndex < items.size() - 1) {
						selectedIndex++;
						scrollToSelection();
						fireSelectionChanged();
						return -2;
					}
				} else {
					// Walks tab right edges from the current scroll offset; each tab claims x up
					// to its right edge plus the 4 px gap, e.g. offset 0 and 40 px tabs give tab 0
					// x ≤ 44 and tab 1 x ≤ 88.
					int ox = BoxWidget.fromFixed(scrollOffset);
					for (int i = 0; i < items.size(); i++) {
						ox += getItemHeight(i) + 4;
						if (x <= ox) {
							if (i != selectedIndex) {
								selectedIndex = i;
								scrollToSelection();
								fireSelectionChanged();
							}
							return -2;
						}
					}
				}
			}
			// Otherwise track hover
			if (!state.isKindSingle() && !state.isKindQuad()) {
				// Same walk as for clicks, used for pointer kinds other than those two, to set
				// hoverIndex for paint.
				int ox = BoxWidget.fromFixed(scrollOffset);
				for (int i = 0; i < items.size(); i++) {
					ox += getItemHeight(i) + 4;
					if (x <= ox) {
						hoverIndex = i;
						return -2;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Tab keys act only when no child used the key; keys 3 and 4 are consumed even at the first or
	 * last tab, where the selection stays put.
	 */
	public final int findKeyHit(KeyPress key) {
		int result = super.findKeyHit(key);
		if (result == -1) {
			switch (key.targetCode) {
				// Previous tab
				case 3:
					if (selectedIndex > 0) {
						selectedIndex--;
						scrollToSelection();
						fireSelectionChanged();
					}
					return -2;
				// Next tab
				case 4:
					if (selectedIndex < items.size() - 1) {
						selectedIndex++;
						scrollToSelection();
						fireSelectionChanged();
					}
					return -2;
			}
			return -1;
		}
		return result;
	}

	public final void paint(GraphicsContext g, int x, int y) {
		int sx = g.getClipX();
		int sy = g.getClipY();
		int sw = g.getClipWidth();
		int sh = g.getClipHeight();
		g.setClipRect(x, y, width + 1, height + 1);
		// The body below the strip is filled with the last outline color, then BORDER_WIDTH nested
		// rectangles use the first three, outermost first.
		g.setColor(outlineColors[BORDER_WIDTH]);
		g.fillRect(x, y + rowHeight, width, height - rowHeight);
		for (int i = 0; i < BORDER_WIDTH; i++) {
			g.setColor(outlineColors[i]);
			g.drawRect(x + i, y + i + rowHeight, width - i * 2, height - rowHeight - i * 2);
		}
		// Tabs start at the animated offset converted from fixed point, the same start childHit
		// uses.
		int ox = x + BoxWidget.fromFixed(scrollOffset);
		for (int i = 0; i < items.size(); i++) {
			int rw = getItemHeight(i);
			int[][] corners;
			int[] outline;
			if (i != selectedIndex) {
				// Unselected
				if (i != hoverIndex) {
					g.setColor(rowColor);
					corners = rowCorners;
					outline = rowOutline;
				}
				// Hovered
				else {
					g.setColor(hoverRowColor);
					corners = hoverCorners;
					outline = hoverOutline;
				}
			} else {
				// Selected
				g.setColor(0xFFFFFFFF);
				corners = DEFAULT_CORNERS;
				outline = outlineColors;
			}
			g.fillRect(ox, y + BORDER_WIDTH, rw, rowHeight - BORDER_WIDTH);
			// Selected tab gets a gradient
			if (i == selectedIndex) {
				// Only the selected tab gets the gradient, over its upper half; other tabs get a
				// fill over the full row, inset by BORDER_WIDTH on each side.
				BoxWidget.drawVerticalGradient(g, highlightTopColor, highlightBottomColor, ox + BORDER_WIDTH, y, rw - BORDER_WIDTH * 2, rowHeight / 2);
			} else {
				g.fillRect(ox + BORDER_WIDTH, y, rw - BORDER_WIDTH * 2, rowHeight);
			}
			// Set outline colors
			int[] oldOutline = outlineColors;
			// Swapped to this tab's set so outlineColors[j] below picks its colors; every set has
			// the four entries setOutlineColors demands, and the widget's own set is put back
			// after the outline.
			setOutlineColors(outline);
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					// Corner tables mark pixels to leave untouched with 0xffffff; the rest are
					// plotted k columns in from the left edge and mirrored from the right edge.
					int argb = corners[j][k];
					if (argb == 0xffffff) continue;
					g.setColor(argb);
					g.fillRect(ox + k, y + j, 1, 1);
					g.fillRect(ox + rw - k, y + j, 1, 1);
				}
				g.setColor(outlineColors[j]);
				// The selected tab's sides end at y + rowHeight + j, reaching into the body frame,
				// while other tabs' sides end at y + rowHeight - 1.
				int stretch = i == selectedIndex ? 3 - j : 4;
				g.drawLine(ox + j, y + BORDER_WIDTH, ox + j, y + BORDER_WIDTH + rowHeight - stretch);
				g.drawLine(ox + BORDER_WIDTH, y + j, ox + rw - BORDER_WIDTH, y + j);
				g.drawLine(ox + rw - j, y + BORDER_WIDTH, ox + rw - j, y + BORDER_WIDTH + rowHeight - stretch);
			}

			// White strip over the body's top border under the selected tab, so that tab opens
			// into the body.
			if (i == selectedIndex) {
				g.setColor(0xFFFFFFFF);
				g.fillRect(ox + BORDER_WIDTH, y + rowHeight, rw - BORDER_WIDTH * 2 + 1, BORDER_WIDTH);
			}

			setOutlineColors(oldOutline);
			g.setColor(i != selectedIndex ? 0xA9BAC2 : 0xD4F2FF);
			g.fillRect(ox + BORDER_WIDTH, y + 1, rw - BORDER_WIDTH * 2, 1);
			int textColor = i != selectedIndex ? this.textColor : selectedTextColor;
			font.setStoredColor(textColor);
			g.setColor(textColor);
			// Centers the label, e.g. text 30 px wide in a 40 px tab is drawn 5 px in.
			int textOffset = (rw - ((GraphicsContext) items.elementAt(i)).getTextWidth()) / 2;
			g.setTextRenderer(font);
			((GraphicsContext) items.elementAt(i)).copyTo(g, ox + textOffset, y + 4);
			if (showArrows) {
				if (i > 0 && i == selectedIndex)
					drawScrollArrow(g, ox, y + rowHeight, rw, false);
				if (i + 1 < items.size() && i == selectedIndex)
					drawScrollArrow(g, ox, y + rowHeight, rw, true);
			}
			// Advance padding
			ox += rw + 4;
		}
		// Mode 3 draws no arrows.
		if (scrollMode == 0)
			drawArrows(g, x, y, true);
		else if (scrollMode == 1)
			drawArrows(g, x, y, false);
		else if (scrollMode == 2) {
			drawArrows(g, x, y, true);
			drawArrows(g, x, y, false);
		}
		g.setClip(sx, sy, sw, sh);
		// The clip is restored first so the superclass sets its own content clip for the child.
		super.paint(g, x, y);
	}

	/**
	 * Draws a white box arrowSize/2+4 wide and arrowSize+4 tall with a double border, then a
	 * triangle of vertical lines whose half-height grows by one per column away from the tip.
	 */
	private void drawArrow(GraphicsContext g, int x, int y, boolean right) {
		x += 2 * 1;
		g.setColor(0xFFFFFFFF);
		// Inner arrow
		g.fillRect(x - 2, y, arrowSize / 2 + 4, arrowSize + 4);
		// Arrow border
		g.setColor(0xFF000000);
		g.drawRect(x - 2, y, arrowSize / 2 + 4, arrowSize + 4);
		g.setColor(outlineColors[1]);
		g.drawRect(x - 2 + 1, y + 1, arrowSize / 2 + 4 - 2, arrowSize + 4 - 2);
		// Pointer
		g.setColor(0xFF2A4568);
		int yMidArrow = y + arrowSize / 2 + 1 + 1;
		for (int i = 0; i < arrowSize / 2 - 1; i++) {
			g.drawLine(x + (!right ? i : -i) + (right ? arrowSize / 2 : 0), yMidArrow + i, x + (!right ? i : -i) + (right ? arrowSize / 2 : 0), yMidArrow - i);
		}
	}

	private void drawScrollArrow(GraphicsContext g, int ox, int y, int rw, boolean right) {
		g.setColor(0xFF000000);
		if (!right)
			ox += BORDER_WIDTH + 2;
		else ox += rw - BORDER_WIDTH - 2;
		// Since rowHeight is font height plus 2*BORDER_WIDTH, this centers the small arrow
		// vertically in the tab strip.
		y -= font.getFontHeight() / 2 + BORDER_WIDTH;
		for (int i = 0; i < 3; i++)
			g.drawLine(ox + (right ? -i : i), y + i, ox + (right ? -i : i), y - i);
	}

	/**
	 * selectedIndex must index items, since elementAt is called with it.
	 */
	private void scrollToSelection() {
		Widget current = ((GraphicsContext) items.elementAt(selectedIndex)).widget;
		// Only the selected tab's widget is a child, so the content shown matches selectedIndex.
		clear();
		add(current);
		// ox sums (width + 4) over tabs before the selection, giving its left edge; ow is the
		// whole strip width without the last gap.
		int ox = 0;
		for (int i = 0; i < items.size(); i++) {
			if (i < selectedIndex)
				ox += 4 + getItemHeight(i);
		}
		int ow = 0;
		for (int i = 0; i < items.size(); i++) {
			ow += 4 + getItemHeight(i);
		}
		ow -= 4;
		// Example: three 40 px tabs, widget width 60, selecting tab 1: ox = 44, ow = 128, center
		// 64; 64 + 30 < 128, so ox = 34, mode 2 and initialScroll -34.
		ox = (ox + ox + getItemHeight(selectedIndex)) / 2;
		if (ow >= width) {
			// Centers the selection while the strip's far end still fills the view, else aligns
			// the strip's end with the right edge; mode 0 shows only the right arrow, 1 only the
			// left, 2 both.
			if (ox + width / 2 < ow) {
				ox = Math.max(0, ox - width / 2);
				if (ox == 0) scrollMode = 0;
				else scrollMode = 2;
			} else {
				ox = ow - width;
				scrollMode = 1;
			}
			// initialScroll changes only when ox lies within some tab's span, gap included.
			int cx = 0;
			for (int i = 0; i < items.size(); i++) {
				int ww = getItemHeight(i);
				if (ox >= cx
						&& ox < cx + ww + 4) {
					initialScroll = -ox;
					break;
				}
				cx += ww + 4;
			}
		} else {
			// A strip that fits is not scrolled, and mode 3 shows no arrows.
			initialScroll = 0;
			scrollMode = 3;
		}
		setFullBounds();
	}

	/**
	 * Every item's widget is resized to the content area, not only the current child.
	 */
	public final void onVerticalChange(int width, int height) {
		setSize(width, height);
		for (int i = 0; i < items.size(); i++) {
			((GraphicsContext) items.elementAt(i)).widget.onVerticalChange(getContentWidth(), getContentHeight());
		}
	}

	public final int getMaxWidth() { return 750; }

	/**
	 * Gives the tab's width: text width plus 2*BORDER_WIDTH plus 4, plus 8 with arrows; text 30
	 * wide gives 40, or 48 with arrows.
	 */
	private int getItemHeight(int index) { return ((GraphicsContext) items.elementAt(index)).getTextWidth() + BORDER_WIDTH * 2 + 4 + (!showArrows ? 0 : 8); }

	/**
	 * A new Vector with the same elements, so adding or removing in it leaves the tab list alone.
	 */
	public final Vector getItems() {
		Vector v = new Vector();
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			v.addElement(e.nextElement());
		}
		return v;
	}

	/**
	 * Neither selectedIndex nor the shown child is updated here; setSelectedIndex does that.
	 */
	public final void setItems(Vector items) {
		Vector v = new Vector();
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			v.addElement(e.nextElement());
		}
		this.items = v;
	}

	/**
	 * rowHeight is font height plus a border above and below; arrowSize is 4 less. The normal and
	 * hover outline sets take the hover text color first and their row color for the other three,
	 * and their corner tables reuse the first two entries.
	 */
	private ScrollingList(int x, int y, int width, int height, FontRenderer font, boolean showArrows, int selectedTextColor, int topHighlight, int bottomHighlight, int colorHoverRow, int colorText, int colorRow, int colorHoverText) {
		super(x, y, width, height);
		this.font = font;
		this.rowHeight = font.getFontHeight() + BORDER_WIDTH * 2;
		this.arrowSize = rowHeight - 4;
		this.items = new Vector();
		this.showArrows = showArrows;
		this.selectedTextColor = selectedTextColor;
		this.highlightTopColor = topHighlight;
		this.highlightBottomColor = bottomHighlight;
		this.hoverRowColor = colorHoverRow;
		this.hoverOutline = new int[]{colorHoverText, colorHoverRow, colorHoverRow, colorHoverRow};
		this.hoverCorners = new int[][]{
				{0xffffff, 0xffffff, 0xffffff},
				{0xffffff, 0xffffff, hoverOutline[0]},
				{0xffffff, hoverOutline[0], hoverOutline[1]},
		};
		this.textColor = colorText;
		this.rowColor = colorRow;
		this.rowOutline = new int[]{colorHoverText, colorRow, colorRow, colorRow};
		this.rowCorners = new int[][]{
				{0xffffff, 0xffffff, 0xffffff},
				{0xffffff, 0xffffff, rowOutline[0]},
				{0xffffff, rowOutline[0], rowOutline[1]},
		};
	}

	public ScrollingList(int x, int y, int width, int height, FontRenderer font, boolean showArrows) {
		this(x, y, width, height, font, showArrows, 0xFF000000, 0xFF999C9F, 0xFFFFFFFF, 0xFF025EC6, 0xFFEDEDED, 0xFF999C9F, 0xFF2A4568);
	}

	private final int[][] rowCorners;

	private final int arrowSize;

	private final int rowHeight;

	private final int selectedTextColor;

	private final int highlightTopColor;

	private final int highlightBottomColor;

	private static final int[][] DEFAULT_CORNERS = new int[][]{
			{0xffffff, 0xffffff, 0xffffff},
			{0xffffff, 0xffffff, BorderedWidget.DEFAULT_OUTLINE_COLORS[0]},
			{0xffffff, BorderedWidget.DEFAULT_OUTLINE_COLORS[0], BorderedWidget.DEFAULT_OUTLINE_COLORS[1]},
	};

	private final int[][] hoverCorners;

	private final int[] hoverOutline;

	private final int textColor;

	private final int rowColor;

	private final int[] rowOutline;

	public final FontRenderer font;

	private boolean showArrows;

	/**
	 * Current scroll in BoxWidget fixed-point form, eased by onFlagChange toward initialScroll,
	 * which is in pixels and zero or negative.
	 */
	private int scrollOffset = 0;

	private int hoverIndex = -1;

	private Vector items;

	private int initialScroll = 0;

	/**
	 * 0: right arrow only, 1: left only, 2: both, 3: none; also decides which arrow zones childHit
	 * tests.
	 */
	private int scrollMode;

	public int selectedIndex;

	private final int hoverRowColor;


	private void fireSelectionChanged() {
		Widget element = getFirstElement();
		if (element != null) {
			Widget r = element.getAttached();
			if (r == null) element.removeFromParent();
			else r.removeFromParent();
		}
	}

	/**
	 * Moves the offset one dt-sized step toward the target per call and refreshes bounds only
	 * while they still differ.
	 */
	public final void onFlagChange(int dt) {
		super.onFlagChange(dt);
		int screenScroll = BoxWidget.toFixed(initialScroll);
		if (scrollOffset != screenScroll) {
			scrollOffset = BoxWidget.approach(scrollOffset, screenScroll, dt);
			setFullBounds();
		}
	}

	private void drawArrows(GraphicsContext g, int x, int y, boolean right) {
		if (right)
			drawArrow(g, x + width - arrowSize / 2 - 2 - 2, y, right);
		else drawArrow(g, x, y, right);
	}

	public final Widget getFirstElement() {
		return getChildCount() > 0 ? getChild(0) : null;
	}

	public final Widget getSelectedElement() {
		return ((GraphicsContext) items.elementAt(selectedIndex)).widget;
	}

	/**
	 * Content starts below the tab strip and the top border.
	 */
	public final int getContentTop() { return rowHeight + BORDER_WIDTH; }

	public final int getContentHeight() { return height - BORDER_WIDTH * 2 - rowHeight; }

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
		scrollToSelection();
	}

}
