/*
 * Draws a row of tabs above an outlined content area and shows the widget of the selected tab as
 * this panel's only child. Each entry in items is a GraphicsCanvas that supplies a tab label and,
 * through its widget field, the content for that tab. Presses, arrow-zone presses and key codes
 * change selectedIndex, then scrollToSelected swaps the child and sets targetScroll and
 * scrollMode, and notifySelection notifies the content's top-level widget. onSelect eases
 * scrollOffset toward targetScroll, and both draw and optionAt lay tabs out from that offset as
 * tab width plus a 4-pixel gap.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TabbedPanel
	extends OutlinedText {
	public final CanvasFont font;
	private final int hoverColor, highlightBottomColor, highlightTopColor, selectedTextColor;
	private final int[] hoverOutlineColors;
	private final int[][] hoverCornerColors;
	private final int textColor, normalColor;
	private final int[] normalOutlineColors;
	private final int[][] normalCornerColors;
	private final int tabHeight, arrowSize;
	public int selectedIndex;
	/**
	 * -1 means no tab is hovered.
	 */
	private int hoveredIndex = -1;
	private int scrollOffset = 0; // Fixed point
	private int targetScroll = 0; // Offset
	private Vector items;
	private boolean showArrows;
	/**
	 * Set by scrollToSelected: 0 shows only the right scroll arrow, 1 only the left, 2 both, 3
	 * none because every tab fits. Both draw and optionAt read it.
	 */
	private int scrollMode;
	
	/**
	 * Corner pixels for the selected tab, mirrored onto both top corners in draw. Entries equal to
	 * 16777215 are skipped, so those pixels stay unpainted.
	 */
	private final static int selectedCornerColors[][] = new int[][] {
		{ 16777215, 16777215, 16777215 },
		{ 16777215, 16777215, OUTLINE_COLORS[0] },
		{ 16777215, OUTLINE_COLORS[0], OUTLINE_COLORS[1] }
	};
	
	public TabbedPanel(int x, int y, int width, int height, CanvasFont font, boolean showArrows) {
		this(x, y, width, height, font, showArrows, -16777216, -6710113, -1, -16621882, -1184275, -6710113, -14006936);
	}
	
	private TabbedPanel(final int x, final int y, final int width, final int height, final CanvasFont font, final boolean showArrows, final int selectedTextColor, final int highlightTopColor, final int highlightBottomColor, final int hoverColor, final int textColor, final int normalColor, final int outlineStartColor) {
		super(x, y, width, height);
		this.font = font;
		// The strip holds one line of text plus an outline band above and below. arrowSize is 4
		// less, so an arrow box of arrowSize+4 is exactly one strip high.
		tabHeight = font.getAscent()+(LAST_OUTLINE_INDEX*2);
		arrowSize = tabHeight-4;
		items = new Vector();
		this.showArrows = showArrows;
		this.selectedTextColor = selectedTextColor;
		this.highlightTopColor = highlightTopColor;
		this.highlightBottomColor = highlightBottomColor;
		this.hoverColor = hoverColor;
		// Index 0 is the outer outline and the rest match the fill, so inner outline rows blend
		// into the tab. The corner table reuses entries 0 and 1.
		hoverOutlineColors = new int[] { outlineStartColor, hoverColor, hoverColor, hoverColor };
		hoverCornerColors = new int[][] { { 16777215, 16777215, 16777215 }, { 16777215, 16777215, hoverOutlineColors[0] }, { 16777215, hoverOutlineColors[0], hoverOutlineColors[1] } };
		this.textColor = textColor;
		this.normalColor = normalColor;
		normalOutlineColors = new int[] { outlineStartColor, normalColor, normalColor, normalColor };
		normalCornerColors = new int[][] { { 16777215, 16777215, 16777215 }, { 16777215, 16777215, normalOutlineColors[0] }, { 16777215, normalOutlineColors[0], normalOutlineColors[1] } };
	}
	
	/**
	 * Returns a copy, so changing the result does not change the tabs.
	 */
	public final Vector getItems() {
		Vector v = new Vector();
		Enumeration items = this.items.elements();
		while (items.hasMoreElements())
			v.addElement(items.nextElement());
		return v;
	}
	
	/**
	 * Copies the list. The child, selectedIndex and scroll state stay as they were until
	 * scrollToSelected runs.
	 */
	public final void setItems(Vector v) {
		Vector items = new Vector();
		Enumeration v2 = v.elements();
		while (v2.hasMoreElements())
			items.addElement(v2.nextElement());
		this.items = items;
	}
	
	/**
	 * Notifies the content's top-level widget if asTopLevel finds one, otherwise the content
	 * itself. Does nothing while there is no child.
	 */
	private void notifySelection() {
		Widget w = getContent();
		if (w != null) {
			Widget w2 = w.asTopLevel();
			if (w2 == null)
				w.notifyParent();
			else
				w2.notifyParent();
		}
	}
	
	private int getItemWidth(int index) {
		// Label width plus outline on both sides and 4 pixels, plus 8 more when arrows are shown.
		// For example, a label 40 wide with an outline index of 3 and arrows gives 40+6+4+8 = 58.
		return (((GraphicsCanvas)items.elementAt(index)).getTextWidth()+(LAST_OUTLINE_INDEX*2)+4)+(!showArrows ? 0 : 8);
	}
	
	public final int optionAtPoint(final InputEvent event, final int x, final int y) {
		// Cleared before every pointer hit-test, so a stale hover does not last. optionAt sets it
		// again for a point over a tab.
		hoveredIndex = -1;
		return super.optionAtPoint(event, x, y);
	}
	
	public final int optionAt(final InputEvent event, final int x, final int y) {
		// Only the tab strip is handled here. -2 means consumed and -1 means not handled.
		if (y < tabHeight) {
			if (event.isPress()) {
				// The left arrow zone is active only when the left arrow is drawn. At the first
				// tab the press falls through to the hover test below.
				if ((scrollMode == 1 || scrollMode == 2) && x < (arrowSize/2)+4) {
					if (selectedIndex > 0) {
						selectedIndex--;
						scrollToSelected();
						notifySelection();
						return -2;
					}
				}
				else if ((scrollMode == 0 || scrollMode == 2) && x > width-(arrowSize/2)-2-2) {
					if (selectedIndex < items.size()-1) {
						selectedIndex++;
						scrollToSelected();
						notifySelection();
						return -2;
					}
				}
				else {
					// Walks the tabs from the scrolled start. The first tab whose right edge, gap
					// included, is at or past x is picked. With offset 0 and widths 50 and 60, the
					// edges are 54 and 118, so x=80 picks tab 1.
					int edge = HtmlBox.fromFixedPoint(scrollOffset);
					for (int i = 0; i < items.size(); i++) {
						edge += getItemWidth(i)+4;
						if (x > edge)
							continue;
						if (i != selectedIndex) {
							selectedIndex = i;
							scrollToSelected();
							notifySelection();
						}
						return -2;
					}
				}
			}
			// The same walk sets the hover for moves and for presses that picked nothing.
			if (!event.isDrag() && !event.isEnd()) {
				int edge = HtmlBox.fromFixedPoint(scrollOffset);
				for (int i = 0; i < items.size(); i++) {
					edge += getItemWidth(i)+4;
					if (x > edge)
						continue;
					hoveredIndex = i;
					return -2;
				}
			}
		}
		return -1;
	}
	
	public final int handleEvent(final KeyPress key) {
		final int ret = super.handleEvent(key);
		// Tab keys are tried only when super did not use the key.
		if (ret == -1) {
			switch (key.keyCode) {
				// Key code 3 selects the previous tab and 4 the next. Both report -2 even at the
				// ends of the row.
				case 3: {
					if (selectedIndex > 0) {
						selectedIndex--;
						scrollToSelected();
						notifySelection();
					}
					break;
				}
				case 4: {
					if (selectedIndex < items.size()-1) {
						selectedIndex++;
						scrollToSelected();
						notifySelection();
						return -2;
					}
					break;
				}
				default:
					return -1;
			}
			return -2;
		}
		return ret;
	}
	
	public final void draw(final GraphicsCanvas canvas, final int x, final int y) {
		final int clipX = canvas.getClipX(), clipY = canvas.getClipY(), clipWidth = canvas.getClipWidth(), clipHeight = canvas.getClipHeight();
		// Draws within the panel plus one pixel, so the right and bottom outline lines are kept.
		// The clip is restored before super.draw.
		canvas.setClipRect(x, y, width+1, height+1);
		canvas.setGraphicsColor(outlineColors[LAST_OUTLINE_INDEX]);
		// The body below the strip is filled with the innermost outline colour, then outline rings
		// are drawn inward from the edge.
		canvas.fillRect(x, y+tabHeight, width, height-tabHeight);
		for (int i = 0; i < LAST_OUTLINE_INDEX; i++) {
			canvas.setGraphicsColor(outlineColors[i]);
			canvas.drawRect(x+i, y+i+tabHeight, width-(i*2), height-tabHeight-(i*2));
		}
		// itemX advances by the same width plus 4 that optionAt uses, so painted tabs line up with
		// hit areas.
		int itemX = x+HtmlBox.fromFixedPoint(scrollOffset);
		for (int i = 0; i < items.size(); i++) {
			final int itemWidth = getItemWidth(i);
			int[][] fillCornerColouring;
			int[] fillOutlineColouring;
			if (i == selectedIndex) {
				fillCornerColouring = selectedCornerColors;
				canvas.setGraphicsColor(-1);
				fillOutlineColouring = outlineColors;
			}
			else if (i == hoveredIndex) {
				canvas.setGraphicsColor(hoverColor);
				fillCornerColouring = hoverCornerColors;
				fillOutlineColouring = hoverOutlineColors;
			}
			else {
				canvas.setGraphicsColor(normalColor);
				fillCornerColouring = normalCornerColors;
				fillOutlineColouring = normalOutlineColors;
			}
			canvas.fillRect(itemX, y+LAST_OUTLINE_INDEX, itemWidth, tabHeight-LAST_OUTLINE_INDEX);
			// Only the selected tab gets a gradient, over the top half of its strip.
			if (i == selectedIndex)
				HtmlBox.fillVerticalGradient(canvas, highlightTopColor, highlightBottomColor, itemX+LAST_OUTLINE_INDEX, y, itemWidth-(LAST_OUTLINE_INDEX*2), tabHeight/2);
			else
				canvas.fillRect(itemX+LAST_OUTLINE_INDEX, y, itemWidth-(LAST_OUTLINE_INDEX*2), tabHeight);
			// This local keeps the panel's own palette while setOutlineColors swaps in the tab's
			// palette. Reading this.outlineColors below picks the per-state colours.
			final int[] outlineColors = this.outlineColors;
			setOutlineColors(fillOutlineColouring);
			for (int i2 = 0; i2 < 3; i2++) {
				for (int i3 = 0; i3 < 3; i3++) {
					final int fillColor = fillCornerColouring[i2][i3];
					if (fillColor != 16777215) {
						canvas.setGraphicsColor(fillColor);
						// Left
						canvas.fillRect(itemX+i3, y+i2, 1, 1);
						// Right
						canvas.fillRect(itemX+itemWidth-i3, y+i2, 1, 1);
					}
				}
				// Left
				canvas.setGraphicsColor(this.outlineColors[i2]);
				// The selected tab's sides run lower (tabHeight-3+i2 instead of tabHeight-4) so
				// they join the body outline.
				canvas.drawLine(itemX+i2, y+LAST_OUTLINE_INDEX, itemX+i2, y+LAST_OUTLINE_INDEX+(tabHeight-(i == selectedIndex ? 3-i2 : 4)));
				// Top
				canvas.drawLine(itemX+LAST_OUTLINE_INDEX, y+i2, itemX+itemWidth-LAST_OUTLINE_INDEX, y+i2);
				// Right
				canvas.drawLine(itemX+(itemWidth-i2), y+LAST_OUTLINE_INDEX, itemX+(itemWidth-i2), y+LAST_OUTLINE_INDEX+(tabHeight-(i == selectedIndex ? 3-i2 : 4)));
			}
			// Paints over the body's top outline under the selected tab, so that tab opens into
			// the content.
			if (i == selectedIndex) {
				// Bottom
				canvas.setGraphicsColor(-1);
				canvas.fillRect(itemX+LAST_OUTLINE_INDEX, y+tabHeight, itemWidth-(LAST_OUTLINE_INDEX*2)+1, LAST_OUTLINE_INDEX);
			}
			// Must be restored before the next tab and before super.draw, which read
			// outlineColors.
			setOutlineColors(outlineColors);
			final int borderColor;
			if (i != selectedIndex)
				borderColor = 11123394;
			else
				borderColor = 13955839;
			// Top inner border
			canvas.setGraphicsColor(borderColor);
			canvas.fillRect(itemX+LAST_OUTLINE_INDEX, y+1, itemWidth-(LAST_OUTLINE_INDEX*2), 1);
			// Text
			final int textColour;
			if (i != selectedIndex)
				textColour = textColor;
			else
				textColour = selectedTextColor;
			font.setColor(textColour);
			canvas.setGraphicsColor(textColour);
			// Centres the label horizontally in the tab.
			final int drawX = itemX+((itemWidth-((GraphicsCanvas)items.elementAt(i)).getTextWidth())/2);
			canvas.setFont(font);
			((GraphicsCanvas)items.elementAt(i)).copyTextTo(canvas, drawX, y+4);
			// Small arrows inside the selected tab appear only when there is a tab on that side.
			if (showArrows) {
				// Left arrow
				if (i > 0 && i == selectedIndex)
					drawScrollArrow(canvas, itemX, y+tabHeight, itemWidth, false);
				// Right arrow
				if (i+1 < items.size() && i == selectedIndex)
					drawScrollArrow(canvas, itemX, y+tabHeight, itemWidth, true);
			}
			itemX += itemWidth+4;
		}
		switch (scrollMode) {
			case 0: // Scroll right
				drawScrollArrows(canvas, x, y, true);
				break;
			case 1: // Scroll left
				drawScrollArrows(canvas, x, y, false);
				break;
			case 2: // Scroll both directions
				drawScrollArrows(canvas, x, y, true);
				drawScrollArrows(canvas, x, y, false);
				break;
		}
		canvas.setClip(clipX, clipY, clipWidth, clipHeight);
		super.draw(canvas, x, y);
	}
	
	/**
	 * flipped places the box at the right edge and points its arrow right. Otherwise the box sits
	 * at the left edge and points left.
	 */
	private void drawScrollArrows(GraphicsCanvas canvas, int x, int y, boolean flipped) {
		if (flipped)
			drawArrow(canvas, x+width-(arrowSize/2)-2-2, y, flipped);
		else
			drawArrow(canvas, x, y, flipped);
	}
	
	private void drawArrow(GraphicsCanvas canvas, int x, int y, boolean flipped) {
		final int startX = x+2;
		canvas.setGraphicsColor(-1);
		// The box is arrowSize/2+4 wide, the same width optionAt tests for the left zone.
		canvas.fillRect(x, y, (arrowSize/2)+4, arrowSize+4);
		canvas.setGraphicsColor(-16777216);
		canvas.drawRect(x, y, (arrowSize/2)+4, arrowSize+4);
		canvas.setGraphicsColor(outlineColors[1]);
		canvas.drawRect(x+1, y+1, ((arrowSize/2)+4)-2, (arrowSize+4)-2);
		canvas.setGraphicsColor(-14006936);
		int startY = y+(arrowSize/2)+2;
		// Vertical lines that grow one pixel each way per step form a triangle. Its tip is at
		// startX, or at startX+arrowSize/2 when flipped.
		for (int i = 0; i < (arrowSize/2)-1; i++)
			canvas.drawLine(startX+(flipped ? -i : i)+(flipped ? arrowSize/2 : 0), startY+i, startX+(flipped ? -i : i)+(flipped ? arrowSize/2 : 0), startY-i);
	}
	
	private void drawScrollArrow(GraphicsCanvas canvas, int x, int y, int itemWidth, boolean flipped) {
		canvas.setGraphicsColor(-16777216);
		final int startX;
		if (!flipped)
			startX = x+LAST_OUTLINE_INDEX+2;
		else
			startX = x+itemWidth-LAST_OUTLINE_INDEX-2;
		// y is the strip's bottom, so this centres the 3-pixel triangle on the label.
		final int startY = y-(font.getAscent()/2)-LAST_OUTLINE_INDEX;
		for (int i = 0; i < 3; i++)
			canvas.drawLine(startX+(flipped ? -i : i), startY+i, startX+(flipped ? -i : i), startY-i);
	}
	
	private void scrollToSelected() {
		Widget w = ((GraphicsCanvas)items.elementAt(selectedIndex)).widget;
		// Requires selectedIndex to be a valid index in items. Afterwards the selected widget is
		// the only child, which getContent returns.
		removeAllChildren();
		appendChild(w);
		int left = 0, right = 0;
		for (int i = 0; i < items.size(); i++) {
			if (i < selectedIndex)
				left += 4+getItemWidth(i);
			right += 4+getItemWidth(i);
		}
		// left is where the selected tab starts. right is the whole row's width without the
		// trailing gap.
		right -= 4;
		final int midPoint = (left+(left+getItemWidth(selectedIndex)))/2;
		// Five tabs 100 wide give right = 516. At width 200 with index 2 selected, midPoint is
		// 258. 258+100 < 516, so scrollAmt = 158 and scrollMode is 2.
		if (right < width) {
			targetScroll = 0;
			scrollMode = 3;
		}
		else {
			final int scrollAmt;
			// Centres the selected tab unless that would show space past the last tab. Otherwise
			// it aligns the row's end to the right edge, which gives mode 1.
			if (midPoint+(width/2) < right) {
				scrollAmt = Math.max(0, midPoint-(width/2));
				if (scrollAmt == 0)
					scrollMode = 0;
				else
					scrollMode = 2;
			}
			else {
				scrollAmt = right-width;
				scrollMode = 1;
			}
			int p = 0;
			// targetScroll is set only if scrollAmt lies inside some tab's span plus gap. In the
			// example above, tab 1 spans 104 to 208, so targetScroll is -158.
			for (int i = 0; i < items.size(); i++) {
				final int iW = getItemWidth(i);
				if (scrollAmt >= p && scrollAmt < p+iW+4) {
					targetScroll = -scrollAmt;
					break;
				}
				p += iW+4;
			}
		}
		// Rebuilds cached bounds after the child changes.
		cacheBounds();
	}
	
	public final Widget getContent() {
		if (getChildCount() > 0)
			return getChild(0);
		else
			return null;
	}
	
	public final Widget getSelectedItem() {
		return ((GraphicsCanvas)items.elementAt(selectedIndex)).widget;
	}
	
	public final int getPaddingY() {
		return LAST_OUTLINE_INDEX+tabHeight;
	}
	
	public final int getOutlineMode() {
		// Content height: the panel minus outlines above and below and minus the tab strip.
		return height-(LAST_OUTLINE_INDEX*2)-tabHeight;
	}
	
	public final int getPriority() {
		return 750;
	}
	
	public final void onScroll(int width, int height) {
		setSize(width, height);
		for (int i = 0; i < items.size(); i++)
			((GraphicsCanvas)items.elementAt(i)).widget.onScroll(getInnerWidth(), getOutlineMode());
	}
	
	public final void onSelect(int ms) {
		super.onSelect(ms);
		// targetScroll is in pixels and scrollOffset in fixed point, so the target is converted
		// first. ms is passed to easeToward for step-by-step movement.
		final int fixedTarget = HtmlBox.toFixedPoint(targetScroll);
		if (scrollOffset != fixedTarget) {
			scrollOffset = HtmlBox.easeToward(scrollOffset, fixedTarget, ms);
			cacheBounds();
		}
	}
	
	public final void setSelectedIndex(final int index) {
		// Unlike presses and keys, this does not call notifySelection.
		selectedIndex = index;
		scrollToSelected();
	}
}
