package unnamed;

// Text item which may be selectable
public final class TextItem extends Widget {
    public Element owner;	// for style and selection management
    public String text;
    public boolean selectable;
    public short[] runs;    // for multiline: offset, length and x of each line
    private int padTop, gapAfterFirst, gapBeforeLast;

    public final boolean isFocusable() {
        return selectable;
    }

    public TextItem(Element owner, String text, boolean focusable) {
        this.owner = owner;
        this.text = text;
        this.selectable = focusable;

        // Update current link
        if (focusable && isCurrent())
            owner.select();
    }

    public final int getLineCount() {
        // Each line takes three entries in runs (offset, length, x); without runs the text is a
        // single line.
        return (runs != null) ? (runs.length / 3) : 1;
    }

    // Return the index where the given width is filled,
    // or Integer.MAX_VALUE when the rest fits.
    // Continues into the following text items of the box.
    private int wrapFrom(final FormBox box, int item, int offset, final int width, final boolean measure) {
        final int length = text.length();

        // First step: first char
        if (offset < length) {
            final char last = text.charAt(offset++);
            // Integer.MAX_VALUE means no break point has been seen yet, so a full-width line keeps
            // growing until one appears. Integer.MIN_VALUE is returned as is when the width fills
            // first, and callers clamp it.
            int lastAt = measure ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            // The first char's width is counted before scanning, so the width starts at one char.
            return wrapChars(box, item, last, offset, getFont().charWidth(last), lastAt, width);
        }

        // Not this run; maybe a next one
        final TextItem nextItem = getNextItem(box, item);
        if (nextItem != null) {
            // The offset is rebased into the next item's text. The result is shifted back by this
            // length unless it is one of the two sentinels.
            int newOffset = nextItem.wrapFrom(box, item + 1, offset - length, width, measure);
            if (Integer.MIN_VALUE < newOffset && newOffset < Integer.MAX_VALUE)
                newOffset += length;
            return newOffset;
        }
        // The end of it
        return Integer.MAX_VALUE;
    }

    // Return Integer.MAX_VALUE when it fits completely
    private int wrapChars(final FormBox box, final int item, char last, int offset, int widthAt, int lastAt, final int width) {
        // Widths come from the style's table for chars below its length, and from the font for all
        // other chars.
        final int[] dir = owner.style.getCharWidths();
        final TextPainter font = getFont();
        final int length = text.length();
        // The width check only wraps once lastAt holds a real index. With Integer.MAX_VALUE the
        // scan goes past the limit; with Integer.MIN_VALUE that sentinel is returned.
        while (true) {
            final char previous = last;

            // Line break found
            if (last == '\n')
                return offset;

            // Width limit reached: wrap at the last break point
            if (widthAt > width && lastAt != Integer.MAX_VALUE)
                return lastAt;

            if (offset >= length)
                break;
            last = text.charAt(offset);
            // lastAt is the index of the char that follows a break opportunity, so the next line
            // starts there.
            if (VectorPath.needsSpace(previous, last))
                lastAt = offset;
            offset++;

            widthAt += (last < dir.length)
                    ? dir[last]
                    : font.charWidth(last);
        }

        // Same or another segment
        final TextItem nextItem = getNextItem(box, item);
        // Wrapping continues only into a directly following TextItem. At the real end,
        // Integer.MAX_VALUE means everything fitted; otherwise the last break point is returned.
        if (nextItem != null) {
            int d = offset - length, i = item + 1;
            // Break points are rebased like offsets, leaving the two sentinels untouched.
            if (lastAt != Integer.MIN_VALUE && lastAt != Integer.MAX_VALUE) lastAt -= length;
            d = nextItem.wrapChars(box, i, last, d, widthAt, lastAt, width);
            if (Integer.MIN_VALUE < d && d < Integer.MAX_VALUE)
                d += length;
            return d; // forward
        }

        // The end of it
        return (widthAt <= width) ? Integer.MAX_VALUE : lastAt;
    }

    private static TextItem getNextItem(final FormBox box, int i) {
        // Any other kind of child, or the end of the box, stops the wrap chain.
        if (i + 1 < box.contentItems.size()) {
            Object o = box.contentItems.elementAt(i + 1);
            if (o instanceof TextItem)
                return (TextItem) o;
        }
        return null;
    }

    public final TextPainter getFont() {
        return owner.style.getFont();
    }

    public final void setFocused(final boolean state) {
        if (selectable && state)
            owner.select(); // update current link
        getRoot().invalidate();
    }

    /**
     * This needs runs to be set by a multi-line wrap. It shifts the last line's x by diff and
     * grows the height by the gap before that line.
     */
    public final void extendLast(final int diff, final int line, final LayoutListener layout) {
        gapBeforeLast = layout.remainderFor(line - getFont().getFontHeight());
        setHeight(height + gapBeforeLast);
        runs[runs.length - 1] += diff;
    }

    // Lays the text out into lines; returns how far the wrap went past this item
    public final int wrap(final int chunk, final LayoutListener layout, final int offset, int line, final int flow) {
        // Gaps are reset so a text that now fits on one line keeps no gaps from an earlier layout.
        padTop = gapAfterFirst = gapBeforeLast = 0;

        // Find chunk for wrap, and size in chars
        final FormBox box = (FormBox) parent;
        final TextPainter font = getFont();
        final int width = this.width;
        final int height = font.getFontHeight();
        int widthLine = layout.sizeAt(height); // not necessarily full for flow and margins

        final int length = text.length();

        int off;
        // An offset of -1 marks the first item of the chain. Later items get the wrap point the
        // previous item passed on.
        if (offset != -1) {
            off = offset; // layouting in progress
        } else {
            // First item; find the wrap in this and next strs
            boolean measure = widthLine == width;
            // Clamping Integer.MIN_VALUE to 0 gives an empty first line, so the text starts on the
            // next line.
            off = Math.max(0, wrapFrom(box, chunk, 0, widthLine, measure));
        }

        // The whole text fits on the current line
        if (off > length) {
            int w = Math.min(font.stringWidth(text), width);
            layout.place(w, height, 0, 0);
            runs = null;
            setX(x + layout.cursorX);
            setWidth(w);
            setHeight(height);
            return off - length;
        }

        // Flow vertically following line wrap and alignment
        StringBuffer vector = new StringBuffer();
        int vH = Math.max(layout.pending, height);
        layout.pending = vH;
        // The extra line height is split by vertical alignment. With vH 20, font height 14 and
        // alignVertical giving 2, padTop is 2 and gapAfterFirst is 4.
        padTop = layout.remainderFor(vH - height);
        gapAfterFirst = vH - height - padTop;
        for (int i = 0;;) {
            final int r1 = off; // start of the next line
            // Drop one trailing blank
            if (off > i && text.charAt(off - 1) <= ' ') --off;
            // One trailing char at or below space, such as a blank or newline, is left out of the
            // drawn length.
            final int chars = off - i;

            // The order offset, length, x per line is what paint and extendLast read back.
            vector.append((char) i); // offset
            vector.append((char) chars); // chars

            final int line1 = Math.min(font.substringWidth(text, i, chars), width);
            // Lines pending in the parent are laid out before this line is placed.
            if (line != flow) {
                ((FormBox) parent).layoutLines(line, flow, layout);
                line = flow;
            }

            layout.placeText(line1, height, layout.pending, 0);
            int x1 = layout.cursorX + layout.offsetFor(widthLine - line1);
            vector.append((char) x1);
            layout.advance(layout.pending);
            widthLine = layout.sizeAt(height);
            boolean measure = widthLine == width;
            // The clamp keeps the next line start from falling before the current one.
            off = Math.max(r1, wrapFrom(box, chunk, r1, widthLine, measure));
            vH += height;
            // Once the wrap point passes this text, the rest becomes the last line, placed within
            // the width still available.
            if (off > length) {
                // Last line: the rest of the text
                vector.append((char) r1);
                vector.append((char) (text.length() - r1));
                int r31 = font.substringWidth(text, r1, text.length() - r1);
                layout.place(Math.min(r31, layout.sizeAt(height)), height, 0, 0);
                vector.append((char) layout.cursorX); // x1
                // Three shorts per line, copied from the char buffer.
                runs = new short[vector.length()];
                for (int o = 0; o < runs.length; o++)
                    runs[o] = (short) vector.charAt(o);
                setHeight(vH);
                return off - length;
            }

            i = r1;
        }
    }

    public final void paint(final Painter g, final int x, final int y) {
        final Style s = owner.style;
        final TextPainter font = getFont();
        int fg = s.getColor(4);

        // Update selection
        if (isCurrent() && !owner.isSelected())
            owner.select();

        // Selection is synced before this is read, so the highlight matches the owner state.
        final boolean current = owner.isSelected();

        // Multi-line text built by wrapping; only lines inside the clip are drawn
        if (runs != null) {
            int i = 0, fy = y + this.padTop;
            final int clipY = g.getClipY(), clipHeight = g.getClipHeight(), fontHeight = font.getFontHeight();
            while (i < runs.length) {
                // Only lines overlapping the clip are drawn, but fy advances for every line to
                // keep positions.
                if (clipY < fy + fontHeight && fy < clipY + clipHeight) {
                    int offset = runs[i], count = runs[i + 1];
                    // Highlight selection
                    if (current) {
                        g.setColor(0xffb5d5f9);
                        g.fillRect(x + runs[i + 2], fy, font.substringWidth(text, offset, count), font.getFontHeight());
                    }
                    g.setColor(fg);
                    font.drawSubstringTo(g, text, offset, count, x + runs[i + 2], fy);
                }
                // vertical
                fy += fontHeight;
                if (i == 0)
                    fy += gapAfterFirst;

                // runs.length - 6 is the start of the second-to-last line, so this gap goes just
                // before the last line. With two lines, both gaps follow line 0.
                if (i == runs.length - 6)
                    fy += gapBeforeLast;

                i += 3;
            }
        } else {
            // A single-line item highlights the full string width.
            int wholeWidth = font.stringWidth(text); // for highlight
            if (current) {
                g.setColor(0xffb5d5f9);
                g.fillRect(x, y, wholeWidth, font.getFontHeight());
            }
            g.setColor(fg);
            font.drawStringTo(g, text, x, y);
        }

        // Debug outlines of the item and its lines (never runs)
        if (this == null) {
            g.setColor(0xff00);
            g.drawRect(x, y, width - 1, height - 1);

            if (getLineCount() > 1) {
                final int fontHeight = font.getFontHeight();
                g.setColor(0xff0000);
                g.drawLine(x, y, x, y + padTop);
                int fy = y + padTop;

                int i = 0;
                while (i < runs.length) {
                    g.setColor(0xff);
                    g.drawRect(x + runs[i + 2], fy, font.substringWidth(text, runs[i], runs[i + 1]), fontHeight - 1);
                    fy += fontHeight;

                    if (i == 0) {
                        g.setColor(0xff0000);
                        g.drawLine(x + 2, fy, x + 2, fy + gapAfterFirst);
                        fy += gapAfterFirst;
                    }

                    if (i == runs.length - 6) {
                        g.setColor(0xff0000);
                        g.drawLine(x + 4, fy, x + 4, fy + gapBeforeLast);
                        fy += gapBeforeLast;
                    }
                    i += 3;
                }
            }
        }
    }
}
