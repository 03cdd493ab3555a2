/*
 * Tabbed panel: a row of tabs, one per Painter item, sits above an outlined content area that
 * shows only the selected tab's widget. Key codes, pointer presses on tabs or scroll arrows, and
 * setSelectedIndex change selectedIndex and then call updateScroll, which swaps the child widget
 * and picks a scroll target; the input paths then call refreshSelection to activate the new
 * content. onTick eases scrollOffset toward that target in fixed point, and paint and hitTestChild
 * both lay tabs out from that offset using itemHeight plus a 4-pixel gap per tab.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A horizontal row of tabs; the widget of the selected tab
 * is shown in the panel below.
 */
public final class ListMenu extends OutlinedPanel {
    /**
     * Corner mask for the selected tab, one row per border ring from the top; paint skips 0xffffff
     * entries and draws the rest mirrored at both top corners.
     */
    private static final int[][] focusPattern = {
            {0xffffff, 0xffffff, 0xffffff},
            {0xffffff, 0xffffff, defaultColors[0]},
            {0xffffff, defaultColors[0], defaultColors[1]},
    };

    /**
     * Corner masks for idle and hovered tabs, built in the constructor in the same layout as
     * focusPattern.
     */
    private final int[][] normalCorners, hoverCorners;
    /**
     * Four-entry color sets, border first and then fill, that paint installs as outlineColors
     * while drawing an unselected tab; setOutlineColors rejects any other length.
     */
    private final int[] hoverColors, normalColors;
    
    private final int normalBgColor, normalTextColor, 
    hoverBgColor, highlightColor, shadowColor, selectedTextColor;

    /**
     * When set, every tab is 8 pixels wider and the selected tab gets arrow ticks toward its
     * neighbours.
     */
    private boolean showArrows;

    // scrollMode: 0 right arrow, 1 left arrow, 2 both, 3 none
    private int innerWidth, rowHeight, scrollOffset = 0, scrollTarget = 0, scrollMode;
    /**
     * Tab under a hovering pointer, or -1; hitTestPoint clears it before each hit test, so it
     * lasts only while the pointer stays on a tab.
     */
    private int hoverIndex = -1;
    /**
     * Elements are cast to Painter everywhere; each supplies the tab label and, through its item
     * field, the widget shown when that tab is selected.
     */
    private Vector items;
    /**
     * Assigning this directly neither swaps the shown widget nor scrolls; setSelectedIndex does
     * both through updateScroll, which needs it to index an existing item.
     */
    public int selectedIndex;

    /**
     * Its height sets rowHeight, and paint installs it as the painter's delegate before copying
     * each label.
     */
    public final TextPainter font;

    /**
     * Children get the key first; otherwise code 3 selects the previous tab and 4 the next. Both
     * codes return -2 even at the first or last tab, and any other code returns -1.
     */
    public final int findFirst(final KeyPress key) {
        final int x = super.findFirst(key);
        if (x != -1)
            return x;

        switch (key.code) {
            case 3:
                if (selectedIndex > 0) {
                    --selectedIndex;
                    updateScroll();
                    refreshSelection();
                }
                break;

            case 4:
                if (selectedIndex < items.size() - 1) {
                    ++selectedIndex;
                    updateScroll();
                    refreshSelection();
                    return -2;
                }
                break;

            default:
                return -1;
        }

        return -2; // was used
    }

    /**
     * Returns a new Vector holding the same item objects, so callers can change the list without
     * touching the tabs.
     */
    public final Vector getItems() {
        Vector pageItems = new Vector();
        for (Enumeration e = items.elements(); e.hasMoreElements();)
            pageItems.addElement(e.nextElement());
        return pageItems;
    }

    /**
     * Fills a fresh Vector with the given elements; selectedIndex and the shown widget stay as
     * they were, so setSelectedIndex is needed to show content matching the new items.
     */
    public final void setItems(Vector itemList) {
        Vector pageItems = new Vector();
        for (Enumeration e = itemList.elements(); e.hasMoreElements();)
            pageItems.addElement(e.nextElement());
        items = pageItems;
    }

    private ListMenu(int x, int y, int width, int height, TextPainter font, boolean hasArrows, int selectedTextCl, int highlightCl, int shadowCl, int hoverBgCl, int normalTextCl, int normalBgCl, int borderCl) {
        super(x, y, width, height);
        this.font = font;
        // One text line plus a border above and below: with borderWidth 3 and a 12-pixel font the
        // row is 18 pixels.
        rowHeight = font.getFontHeight() + borderWidth * 2;
        // Sizes the scroll-arrow button: a 12-pixel font gives 14, so the button is 14/2+4 = 11
        // wide and 18 tall.
        innerWidth = rowHeight - 4;
        items = new Vector();
        this.showArrows = hasArrows;

        selectedTextColor = selectedTextCl;
        highlightColor = highlightCl;
        shadowColor = shadowCl;

        hoverBgColor = hoverBgCl;
        // The border color goes to the outer ring and the hover background to the inner rings and
        // the fill slot.
        hoverColors = new int[] { borderCl, hoverBgCl, hoverBgCl, hoverBgCl };
        hoverCorners = new int[][] {
                { 0xffffff, 0xffffff, 0xffffff },
                { 0xffffff, 0xffffff, hoverColors[0] },
                { 0xffffff, hoverColors[0], hoverColors[1] },
        };

        normalTextColor = normalTextCl;
        normalBgColor = normalBgCl;
        normalColors = new int[] { borderCl, normalBgCl, normalBgCl, normalBgCl };
        normalCorners = new int[][] {
                { 0xffffff, 0xffffff, 0xffffff },
                { 0xffffff, 0xffffff, normalColors[0] },
                { 0xffffff, normalColors[0], normalColors[1] },
        };
    }

	/**
	 * Clearing hover before the base class dispatches means a point that misses the tab row leaves
	 * no tab highlighted.
	 */
	public final int hitTestPoint(final InputEvent event, final int x, final int y) {
		hoverIndex = -1;
		return super.hitTestPoint(event, x, y);
	}

    /**
     * Returns -2 when a press changed or hit a tab or the pointer hovers one, -1 otherwise. A
     * press on an arrow that cannot move further, or past the last tab, falls through to the hover
     * check.
     */
    public final int hitTestChild(final InputEvent event, final int x, final int y) {
        // Only the tab row is handled here
        if (y < rowHeight) {
            // The arrow zones match the buttons paintScrollArrowAt draws: the left one only in
            // modes 1 and 2, the right one only in modes 0 and 2.
            if (event.isPointerDown()) {
                // Navigate by hitting an arrow
                if ((scrollMode == 1 || scrollMode == 2) && x < innerWidth / 2 + 4) {
                    if (selectedIndex > 0) {
                        --selectedIndex;
                        updateScroll();
                        refreshSelection();
                        return -2;
                    }
                } else if ((scrollMode == 0 || scrollMode == 2) && x > width - innerWidth / 2 - 2 - 2) {
                    if (selectedIndex < items.size() - 1) {
                        ++selectedIndex;
                        updateScroll();
                        refreshSelection();
                        return -2;
                    }
                } else {
                    // Navigate by hitting an item
                    int xMin = FormBox.fromFixed(scrollOffset);
                    // Each tab owns its width plus the 4-pixel gap after it. With offset 0 and
                    // widths 40 and 50, x = 30 hits tab 0 (edge 44) and x = 60 hits tab 1 (edge
                    // 98).
                    for (int i = 0; i < items.size(); ++i) {
                        xMin += itemHeight(i) + 4;
                        if (x <= xMin) {
                            if (i != selectedIndex) {
                                selectedIndex = i;
                                updateScroll();
                                refreshSelection();
                                return -2;
                            } else {
                                // Pressing the tab already selected is consumed without
                                // reactivating its content.
                                return -2;
                            }
                        }
                    }
                }
            }

            // Just hover over the choices
            if (!event.isTypeNav() && !event.isTypeTouch()) {
                // Only events that are neither navigation nor touch reach here; the same tab walk
                // as above picks the hovered tab.
                int xMin = FormBox.fromFixed(scrollOffset);
                for (int i = 0; i < items.size(); ++i) {
                    xMin += itemHeight(i) + 4;
                    if (x <= xMin) {
                        hoverIndex = i;
                        return -2;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

	/**
	 * Focuses the content's active widget if it has one, else the content itself; does nothing
	 * before updateScroll has added a child.
	 */
	private void refreshSelection() {
		Widget menuWidget = getContent();
		if (menuWidget != null) {
			Widget activatedWidget = menuWidget.getActiveWidget();
			if (activatedWidget != null) {
				activatedWidget.activate();
			} else {
				menuWidget.activate();
			}
		}
	}

    public final void paint(final Painter g, final int x, final int y) {

        int cx = g.getClipX(), cy = g.getClipY(), cWidth = g.getClipWidth(), cHeight = g.getClipHeight();
        g.setClipRect(x, y, width + 1, height + 1);

        // Paint the background
        g.setColor(outlineColors[borderWidth]);
        // The last outline color is the fill, painted below the tab row only; tabs paint their own
        // background above it.
        g.fillRect(x, y + rowHeight, width, height - rowHeight);

        // Borders
        for (int j = 0; j < borderWidth; ++j) {
            g.setColor(outlineColors[j]);
            // Ring j uses outline color j, each ring one pixel further in.
            g.drawRect(x + j, y + j + rowHeight, width - j * 2, height - rowHeight - j * 2);
        }

        // Tab x positions start at the animated offset, converted from fixed point to pixels.
        int i = x + FormBox.fromFixed(scrollOffset);
        for (int w, j = 0; j < items.size();) {
            int[][] corners;
            int[] backgrounds;

            w = itemHeight(j);
            // The selected tab uses the panel's own outline colors so it joins the frame; others
            // use the hover or idle set.
            if (j == selectedIndex) {
                g.setColor(0xffffffff);
                corners = focusPattern;
                backgrounds = this.outlineColors;
            } else if (j != hoverIndex) {
                g.setColor(normalBgColor);
                corners = normalCorners;
                backgrounds = normalColors;
            } else {
                g.setColor(hoverBgColor);
                corners = hoverCorners;
                backgrounds = hoverColors;
            }
            g.fillRect(i, y + borderWidth, w, rowHeight - borderWidth);

            // Tab face
            if (j == selectedIndex) {
                // Only the upper half of the selected tab gets the gradient; the lower half keeps
                // the fill painted just above.
                FormBox.fillGradientV(g, highlightColor, shadowColor, i + borderWidth, y, w - borderWidth * 2, rowHeight / 2);
            } else {
                g.fillRect(i + borderWidth, y, w - borderWidth * 2, rowHeight);
            }

            // outlineColors is swapped for this tab's set so the border loop can index it; it is
            // put back after the border, or the frame and later tabs would use the tab's colors.
            int[] c0 = this.outlineColors;
            setOutlineColors(backgrounds);
            int h = rowHeight;
            // One pass per border ring: draws that row's corner pixels at both ends, then ring cc
            // of the left, top and right edges.
            for (int cc = 0, cn, c0p, u; cc < corners.length; ++cc) {
                for (cn = 0, u = corners[cc].length; cn < u; ++cn) {
                    c0p = corners[cc][cn];
                    if (c0p != 0xffffff) {
                        g.setColor(c0p);
                        // Square pixel of rounded corner
                        g.fillRect(i + cn, y + cc, 1, 1);
                        g.fillRect(i + w - cn, y + cc, 1, 1);
                    }
                }
                // Borders sides
                g.setColor(this.outlineColors[cc]);
                int ca = y + borderWidth;
                // Sides of the selected tab end 1+cc pixels lower than an unselected tab's (ring 0
                // one pixel, ring 2 three), reaching into the panel border.
                int cb = (j == selectedIndex) ? (3 - cc) : 4;
                g.drawLine(i + cc, ca, i + cc, ca + h - cb); // side left
                g.drawLine(i + borderWidth, y + cc, i + w - borderWidth, y + cc); // top
                g.drawLine(i + w - cc, ca, i + w - cc, ca + h - cb); // side right
            }
            if (j == selectedIndex) {
                // Open the selected tab into the panel
                g.setColor(0xffffffff);
                // The strip is borderWidth tall, covering every ring of the top border beneath the
                // tab.
                g.fillRect(i + borderWidth, y + rowHeight, w - borderWidth * 2 + 1, borderWidth);
            }

            setOutlineColors(c0);

            // One-pixel line just inside the tab top, in a different color for the selected tab.
            g.setColor(j != selectedIndex ? 0xa9bac2 : 0xd4f2ff);
            g.fillRect(i + borderWidth, y + 1, w - borderWidth * 2, 1);

            // Text
            final int cl = (j != selectedIndex)
                    ? normalTextColor : selectedTextColor;
            font.setStyle(cl);
            g.setColor(cl);
            
            // Center
            int d = i + (w - ((Painter)items.elementAt(j)).getTextWidth()) / 2;
            
            // Centering example: a 60-pixel tab with a 40-pixel label starts the label at i + 10.
            g.setDelegate(this.font);
            ((Painter)items.elementAt(j)).copyTo(g, d, y + 4);
            
            // Arrow ticks beside the selected tab
            if (showArrows) {
                // Ticks only on the selected tab: a left one if a tab precedes it, a right one if
                // one follows.
                if (j > 0) {
                    if (j == selectedIndex)
                        paintArrowTick(g, i, (y + rowHeight), w, false);
                }
                if (j + 1 < items.size()) {
                    if (j == selectedIndex)
                        paintArrowTick(g, i, (y + rowHeight), w, true);
                }
            }

            // Same 4-pixel gap as updateScroll and hitTestChild, so drawn and hit positions agree.
            i += 4 + w;
            ++j;

        }


        // Paint scroll arrows
        switch (scrollMode) {
            case 0:
                paintScrollArrowAt(g, x, y, true);
                break;
            case 1:
                paintScrollArrowAt(g, x, y, false);
                break;
            case 2:
                paintScrollArrowAt(g, x, y, true);
                paintScrollArrowAt(g, x, y, false);
                break;
        }

        // Restores the caller's clip so OutlinedPanel.paint can set its own clip for the content.
        g.setClip(cx, cy, cWidth, cHeight);
        super.paint(g, x, y);
    }

    /**
     * Paints a scroll arrow button at point (x,y),
     * pointing right if end is true
     */
    private void paintScrollArrow(Painter g, int x, int y, boolean end) {
        // The box is drawn from x-2, so its left edge stays at the given x.
        x += 2;
        g.setColor(0xffffffff);
        g.fillRect(x - 2, y, innerWidth / 2 + 4, innerWidth + 4);
        g.setColor(0xff000000);
        g.drawRect(x - 2, y, innerWidth / 2 + 4, innerWidth + 4);
        // Subtle background border around arrow
        g.setColor(outlineColors[1]);
        g.drawRect(x - 1, y + 1, innerWidth / 2 + 4 - 2, innerWidth + 4 - 2);
        // Arrow
        g.setColor(0xff2a4568);
        y += innerWidth / 2 + 2;
        for (int i = 0; i < innerWidth / 2 - 1; ++i) {
            int dx = x + (end ? -i : i) + (end ? innerWidth / 2 : 0);
            g.drawLine(dx, y + i, dx, y - i);
        }
    }

    /**
     * Draws a 3-column triangle inside the selected tab near one border; y arrives as the row's
     * bottom and moves up by half the font height plus the border, to the label's middle.
     */
    private void paintArrowTick(Painter g, final int x, int y, final int w, final boolean end) {
        g.setColor(0xff000000);
        int x2;
        if (!end) {
            x2 = x + borderWidth + 2;
        } else {
            x2 = x + w - borderWidth - 2;
        }
        y -= font.getFontHeight() / 2 + borderWidth;
        for (int k = 0; k < 3; ++k) {
            int dx = ((x2 + (end ? -k : k)));
            g.drawLine(dx, y + k, dx, y - k);
        }
    }

    private void paintScrollArrowAt(Painter g, int x, int y, boolean end) {
        if (end) {
            // The right button then spans innerWidth/2 + 4 pixels ending at the panel's right
            // edge; hitTestChild uses the same bound.
            x += width - innerWidth / 2 - 2 - 2;
        }
        paintScrollArrow(g, x, y, end);
    }

    /**
     * Both borders, label width, 4 pixels of padding and 8 more with showArrows; borderWidth 3 and
     * a 40-pixel label with arrows give 58.
     */
    private int itemHeight(int index) { // tab width
        return borderWidth * 2 + ((Painter)items.elementAt(index)).getTextWidth() + 4
                + (showArrows ? 8 : 0);
    }
    
    /**
     * Vector.elementAt throws when selectedIndex is outside the items, for instance when there are
     * none.
     */
    public final Widget getSelectedContent() {
    	return ((Painter)items.elementAt(selectedIndex)).item;
    }
    
    /**
     * No range check and no refreshSelection, so the new content is shown but not activated.
     */
    public final void setSelectedIndex(int value) {
    	selectedIndex = value;
    	updateScroll();
    }

    /**
     * Shows the selected content and scrolls the tabs to it
     */
    private void updateScroll() {
        final int spacing = 4;
        Widget item = ((Painter)items.elementAt(selectedIndex)).item;

        // The panel holds only the selected widget, which getContent returns.
        removeAll();
        addChild(item);

        // Offset of the selected tab and total width of all tabs
        int out = 0, outSelected = 0;
        for (int i = 0; i < items.size(); ++i) {
            if (i < selectedIndex) outSelected += spacing + itemHeight(i);
            out += spacing + itemHeight(i);
        }
        // Drops the gap after the last tab, leaving out as the row's total width.
        out -= spacing;
        
        // Center of the selected tab. With width 100 and tabs 40, 50, 60, out is 158; selecting
        // tab 1 gives outSelected 44 and center 69.
        int position = (outSelected + outSelected + itemHeight(selectedIndex)) / 2;
        if (out < width) {
        	// Everything fits, no scrolling
        	scrollTarget = 0;
        	scrollMode = 3;
        } else {
	        // Centers the selected tab when that leaves room at the end: 69 + 50 < 158 gives
	        // position 19 and mode 2, while tab 0 clamps -30 to 0, mode 0.
	        if (position + width / 2 < out) {
	        	position = Math.max(0, position - width / 2);
	        	if (position == 0) {
	        		scrollMode = 0;	// at the start, only the right arrow
	        	} else {
	        		scrollMode = 2; // need both arrows
	        	}
	        } else {
	        	// Near the end the row aligns to its right edge: tab 2 has center 128 and 178 >=
	        	// 158, so position 58 and mode 1.
	        	position = out - width;
	        	scrollMode = 1;
	    	}
	        
	        // Scroll to the position if it falls within a tab
	        for (int i = 0, tabStart = 0; i < items.size(); ++i) {
	            // Spans tile 0 up to out plus a gap, and position lies between 0 and out - width,
	            // so one span always contains it.
	            int af = itemHeight(i);
	        	if (position >= tabStart && position < tabStart + af + spacing) {
	        		// Negative because tabs move left. It is kept in pixels and converted to
	        		// fixed-point in onTick.
	        		scrollTarget = -position;
	        		break;
	        	}
	        	tabStart += af + spacing;
	    	}
        }
    	// The new content and arrows show on repaint; the offset itself moves in onTick.
    	invalidate();
    }

    public final void onTick(int elapsed) {
        super.onTick(elapsed);
        // The pixel target is converted each tick; invalidation stops once the offset reaches it.
        final int fixedTarget = FormBox.toFixed(scrollTarget);
        if (scrollOffset != fixedTarget) {
            scrollOffset = FormBox.interpolate(scrollOffset, fixedTarget, elapsed);
            invalidate();
        }
    }

    /**
     * Every tab's widget is fitted, not only the shown one, so a later switch needs no refit.
     */
    public final void fitTo(final int w2, final int h2) {
        setSize(w2, h2);

        for (int i = 0; i < items.size(); ++i)
            ((Painter)items.elementAt(i)).item.fitTo(getInnerWidth(), getInnerHeight());
    }

    public final int getZOrder() {
        return 750;
    }

    public final int getInnerHeight() {
        // Leaves out the tab row and the frame's top and bottom borders.
        return height - borderWidth * 2 - rowHeight;
    }

    public final int getInsetTop() {
        // Content starts under the tab row and the top border; OutlinedPanel.paint clips children
        // from here.
        return borderWidth + rowHeight;
    }

    public final Widget getContent() {
        // Null until updateScroll has added the selected widget.
        return (childCount() > 0) ? childAt(0) : null;
    }

    public ListMenu(int x, int y, int width, int height, TextPainter font, boolean hasArrows) {
        // Fixed palette, in order: selected text, gradient highlight and shadow, hover background,
        // idle text, idle background and border.
        this(x, y, width, height, font, hasArrows, 0xff000000, 0xff999c9f, 0xffffffff, 0xff025ec6, 0xffededed, 0xff999c9f, 0xff2a4568);
    }

}
