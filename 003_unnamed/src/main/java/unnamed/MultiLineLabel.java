/*
 * A labeled item that splits its text on newlines, can wrap each line to the available width, and
 * draws the lines with per-line fonts. onLabelChanged rebuilds lines, lineFonts and an empty
 * lineCache. updateHeight then sizes the item as padding plus each line's ascent. draw fills
 * lineCache lazily with each line truncated to fit and ending in "...". When the text is one line
 * wider than the space, a NavigationView is built and, while the item is active, paints that line
 * instead. When active, the item also draws a frame and, unless the device has soft keys, a
 * localized string and glyph at its right edge.
 */
package unnamed;

import java.util.Vector;

public class MultiLineLabel extends LabeledItem {
    private boolean wrapText;
    private int[][] borderGrid;
    private int[] borderSizes;
    private int[][] borderTop;
    private int[][] borderBottom;
    private int[] borderFill;
    private final boolean iconEnabled;
    private final GlyphFont glyphFont;
    /**
     * '\0' means no hotkey; canInteract and handleEvent both test for it.
     */
    private char hotkey = '\0';
    private boolean hotkeyEnabled = false;
    private final int iconWidth;
    /**
     * Non-null only when onLabelChanged found a single line wider than availableWidth.
     */
    private NavigationView scrollPanel;
    private int iconColor;
    private int textColor;
    public boolean ready = true;
    public int highlightColor = -2687;
    public int shadowColor = -1571;
    public boolean hasFrame = false;
    public String[] lines;
    /**
     * Parallel to lines; each entry is the truncated text of that line, filled by draw on first
     * use and emptied by refresh or replaced by onLabelChanged.
     */
    public String[] lineCache;
    /**
     * After wrapping this has one font per line; without wrapping it is baseFonts, which may be
     * null or shorter than lines, so read it through getLineFont.
     */
    public CanvasFont[] lineFonts;
    public SpriteComponent inlineSprite;
    public final int spacing;
    private final CanvasFont[] baseFonts;
    /**
     * Index of the line before which the inline sprite is drawn; the 12-argument constructor sets
     * it equal to spacing.
     */
    private final int inlineIndex;

    public final boolean isReady() { return ready; }

    public final String getLabel() { return label; }

    public SpriteComponent getInlineComponent() { return inlineSprite; }

    /**
     * Draws lineCache[index], not lines[index], so the cache entry must be filled first, as draw
     * does.
     */
    public void drawLine(GraphicsCanvas g, int x, int y, int index, CanvasFont f) {
        f.drawString(g, lineCache[index], x, y);
    }

    public final void setColors(int text, int icon) {
        textColor = text;
        iconColor = icon;
    }

    public final void setHotkey(char key, boolean enabled) {
        hotkey = key;
        hotkeyEnabled = enabled;
    }

    public final void setBorderData(int[][] grid, int[] sizes, int[][] top, int[][] bottom, int[] fill) {
        borderGrid = grid; borderSizes = sizes; borderTop = top;
        borderBottom = bottom; borderFill = fill;
    }

    public MultiLineLabel(int x, int y, int xOffset, int width, int maxWidth, CanvasFont font, String text,
                       boolean enable, GlyphFont glyphFont) {
        // Delegates with spacing 0, no base fonts and a null sprite, which makes inlineIndex 0.
        this(x, y, xOffset, width, maxWidth, font, text, enable, glyphFont, 0, null, null);
    }

    public MultiLineLabel(int x, int y, int xOffset, int width, int maxWidth, CanvasFont font, String text,
                       boolean enable, GlyphFont glyphFont, int spacing, CanvasFont[] baseFonts, GameImage sprite) {
        this(x, y, xOffset, width, maxWidth, font, text, enable, glyphFont, spacing, spacing, baseFonts, sprite);
    }

    public MultiLineLabel(int x, int y, int xOffset, int width, int maxWidth, CanvasFont font, String text,
                       boolean enable, GlyphFont glyphFont, int spacing, int inlineIndex,
                       CanvasFont[] baseFonts, GameImage sprite) {
        // The initial height fits one line of the main font plus padding above and below;
        // updateHeight recomputes it once lines exist.
        super(x, y, xOffset, font.getAscent() + defaultPadding() * 2, width, maxWidth, font);
        textColor = -16621882;
        iconColor = -16777216;
        this.iconEnabled = enable;
        this.glyphFont = glyphFont;
        this.spacing = spacing;
        this.inlineIndex = inlineIndex;
        this.baseFonts = baseFonts;
        inlineSprite = new SpriteComponent(sprite);
        // The glyph width is measured once here; getIconWidth and draw reuse it.
        iconWidth = glyphFont.getGlyphWidth('\uED23');
        // Must run before updateHeight, which reads lines and lineFonts. wrapText is still false
        // here, so construction never wraps; setWrapText(true) rewraps later.
        onLabelChanged(text);
        updateHeight(false);
    }

    public void refresh(boolean flag) {
        // Clearing every entry makes the next draw recompute truncation at the current widths.
        for (int i = 0; i < lineCache.length; i++) {
            lineCache[i] = null;
        }
        // Only wrapped text depends on the width, so only then are the lines and height rebuilt.
        if (wrapText) {
            onLabelChanged(label);
            updateHeight(flag);
        }
        super.refresh(flag);
    }

    /**
     * Space reserved at the right for the localized string and glyph: zero when the icon is
     * disabled or soft keys exist, else glyph width plus 8 plus 4 plus the string width, e.g. 10 +
     * 12 + 30 = 52.
     */
    private int getIconWidth() {
        if (!iconEnabled || LocationReporter.hasSoftKeys()) {
            return 0;
        } else {
            int i = 8;
            int j = 4;
            return iconWidth + i + j +
                    font.stringWidth(LocationReporter.getLocaleString(83));
        }
    }

    public final boolean canInteract() {
        return hotkey != '\0';
    }

    /**
     * True only when the item is active and a scroll panel exists, i.e. the single overlong line
     * is painted scrolling.
     */
    private boolean isSingleLine() {
        if (isActiveChild() && scrollPanel != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds lines and height when oldWidth differs from the current width field.
     */
    public final void onLayoutChange(int newWidth, int oldWidth) {
        if (oldWidth != width) {
            String str = label;
            onLabelChanged(str);
            updateHeight(isActiveChild());
        }
    }

    /**
     * Does nothing when the mode is unchanged; otherwise re-splits the label under the new mode
     * and resizes.
     */
    public final void setWrapText(boolean flag) {
        if (wrapText != flag) {
            wrapText = flag;
            String str = label;
            onLabelChanged(str);
            updateHeight(isActiveChild());
        }
    }

    /**
     * Bounds are cached only for the scrolling single-line case.
     */
    public void onSelect(int i) {
        if (isSingleLine()) {
            cacheBounds();
        }
    }

    /**
     * Activation events map to -3, all others to -1.
     */
    public final int defaultOption(InputEvent c) {
        return c.isActivation() ? -3 : -1;
    }

    /**
     * A hotkey press calls closeIfReady and returns -3, or -2 when the hotkey is disabled and the
     * item was not active. Other keys go to the superclass unless the item is active. Then codes 4
     * and 11 give -4 with the icon enabled (-1 without), code 7 gives -3, and others go to the
     * superclass.
     */
    public int handleEvent(KeyPress c) {
        if (hotkey != '\0' && c.keyChar == hotkey) {
            // The active state is read before closeIfReady runs, so the -2 test uses the state at
            // the key press.
            boolean isSelected = isActiveChild();
            closeIfReady();
            if (!hotkeyEnabled && !isSelected) {
                return -2;
            }
        } else {
            if (!isActiveChild()) {
                return super.handleEvent(c);
            }
            switch (c.keyCode) {
                case 4:
                case 11:
                    if (iconEnabled) {
                        return -4;
                    } else {
                        return -1;
                    }

                case 7:
                    break;

                default:
                    return super.handleEvent(c);
            }
        }
        return -3;
    }

    /**
     * Falls back to the main font for any line beyond lineFonts or when lineFonts is null.
     */
    public CanvasFont getLineFont(int line, boolean flag) {
        if (lineFonts != null && line < lineFonts.length) {
            return lineFonts[line];
        } else {
            return font;
        }
    }

    /**
     * Height is twice the padding plus each line's ascent. With padding 2, lineFonts holding one
     * font of ascent 16 and a main font of ascent 12, three lines give 4 + 16 + 12 + 12 = 44.
     */
    public void updateHeight(boolean flag) {
        int i = defaultPadding() * 2;
        int line = 0;
        for (; line < lines.length; line++) {
            if (lineFonts != null && line < lineFonts.length) {
                i += lineFonts[line].getAscent();
            } else {
                i += font.getAscent();
            }
        }
        setHeight(i);
    }

    public final void onLabelChanged(String newLabel) {
        this.label = newLabel;
        lines = StringUtil.split(newLabel, '\n');
        // Reset to baseFonts first, so during wrapping getLineFont indexes fonts by source line.
        lineFonts = baseFonts;
        int i = availableWidth();
        if (wrapText) {
            Vector v = new Vector();
            Vector vector1 = new Vector();
            for (int j = 0; j < lines.length; j++) {
                CanvasFont f = getLineFont(j, isActiveChild());
                if (f.stringWidth(lines[j]) > i) {
                    // Each wrapped piece gets its source line's font, keeping lineFonts the same
                    // length as lines; 0x7fffffff places no limit on the number of pieces.
                    String[] arr = TextUtil.wrapText(f, lines[j], i, 0x7fffffff, glyphFont);
                    for (int k = 0; k < arr.length; k++) {
                        v.addElement(arr[k]);
                        vector1.addElement(f);
                    }
                } else {
                    v.addElement(lines[j]);
                    vector1.addElement(f);
                }
            }
            lines = new String[v.size()];
            lineFonts = new CanvasFont[vector1.size()];
            for (int l = 0; l < v.size(); l++) {
                lines[l] = (String)v.elementAt(l);
                lineFonts[l] = (CanvasFont)vector1.elementAt(l);
            }
        }
        // A new empty cache forces draw to truncate the new lines afresh.
        lineCache = new String[lines.length];
        // Measured with the main font; the scroll panel's width excludes the space the icon
        // reserves.
        if (lines.length == 1 && font.stringWidth(lines[0]) > i) {
            scrollPanel = new NavigationView(font, label, i - getIconWidth(), -14006936);
        } else {
            scrollPanel = null;
        }
    }

    /**
     * Paints the frame or gradient, then the icon when active, then either the scrolling line or
     * each line truncated to its width minus the space used by the icon and inline sprite.
     */
    public void draw(GraphicsCanvas g, int x, int y) {
        int i = defaultPadding();
        int drawWidth = width;
        int drawHeight = height;
        int textAreaWidth = 0;
        if (isActiveChild()) {
            if (hasFrame) {
                HtmlBox.drawBorderFrame(g, x, y, drawWidth, drawHeight, borderGrid, borderSizes, borderTop, borderBottom, borderFill);
                // The gradient is inset by 3 pixels on each side so the border frame stays
                // visible.
                HtmlBox.fillVerticalGradient(g, shadowColor, highlightColor, x + 3, y + 3, drawWidth - 6, drawHeight - 6);
            } else {
                HtmlBox.drawWidgetFrame(g, x, y, this);
            }
            if (iconEnabled && !LocationReporter.hasSoftKeys()) {
                font.setColor(iconColor);
                // This local shadows the field: it holds the whole reserved width, while
                // this.iconWidth below is the glyph alone.
                int iconWidth = getIconWidth();
                textAreaWidth = iconWidth + 2;
                int iconDrawX = x + width - iconWidth;
                font.drawString(g, LocationReporter.getLocaleString(83), iconDrawX, y + i);
                // Centres the glyph vertically using its advance; it sits 4 pixels inside the
                // right edge.
                int iconDrawY = y + (height - glyphFont.getGlyphAdvance('\uED23')) / 2;
                glyphFont.paintGlyph('\uED23', g, x + width - this.iconWidth - 4, iconDrawY);
            }
        } else {
            if (hasFrame) {
                // When inactive, the gradient runs in the opposite colour order to the active one.
                HtmlBox.fillVerticalGradient(g, highlightColor, shadowColor, x, y, drawWidth, drawHeight);
            }
            if (scrollPanel != null) {
                scrollPanel.clearDeadline();
            }
        }
        // Not-ready items use a fixed colour instead of textColor.
        font.setColor(ready ? textColor : -3618616);
        int drawX = x + padding;
        int drawY = y + i;
        // Only the scrolling single-line case uses the panel; otherwise every line is drawn from
        // the cache.
        if (lines.length == 1 && isSingleLine()) {
            scrollPanel.paintVersionScroll(g, drawX, drawY);
        } else {
            for (int line = 0; line < lines.length; line++) {
                CanvasFont lineFont;
                // The sprite is drawn before line inlineIndex. It shifts that line and every later
                // one right by its width plus 4, and also narrows their truncation width by that
                // amount.
                if (line == inlineIndex && getInlineComponent().hasSprite()) {
                    // The caller's clip is saved and restored so the sprite is limited to the
                    // item's box while later drawing keeps the original clip.
                    int oldClipX = g.getClipX();
                    int oldClipY = g.getClipY();
                    int oldClipW = g.getClipWidth();
                    int oldClipH = g.getClipHeight();
                    g.setClipRect(x, y, drawWidth, drawHeight);
                    getInlineComponent().draw(g, drawX, drawY);
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                    int spriteOffset = getInlineComponent().getWidth() + 4;
                    textAreaWidth += spriteOffset;
                    drawX += spriteOffset;
                }
                lineFont = getLineFont(line, isActiveChild());
                if (lineFont != null) {
                    // The truncation width at first draw, including any icon or sprite space,
                    // stays in the cache until refresh or a label change.
                    if (lineCache[line] == null) {
                        lineCache[line] = TextUtil.truncateWithSuffix(lines[line], lineFont,
                                getWidthFor(line) - textAreaWidth, "...");
                    }
                    drawLine(g, drawX, drawY, line, lineFont);
                    // A line with a null font is skipped and does not advance the vertical
                    // position.
                    drawY += lineFont.getAscent();
                }
            }
        }
        // Leaves the font colour at 0 after painting.
        font.setColor(0);
    }
}
