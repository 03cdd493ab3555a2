package unnamed;

/**
 * One run of text inside a BoxWidget. Consecutive WrappedText siblings are measured as one run
 * when finding line breaks, so an offset may point past the end of this text into later siblings.
 */
public final class WrappedText extends Widget {

	public final boolean isReplaced() { return replaced; }

	/** Text inside a link takes the focus. */
	public final boolean isActive() { return replaced; }

	public final FontRenderer getFont() { return element.style.getFont(); }

	/**
	 * Returns a break index relative to this text; values above length fall in later siblings.
	 * Integer.MAX_VALUE means the rest of the run fits. Integer.MIN_VALUE means the line
	 * overflowed with no breakpoint while not starting from scratch. Both pass through siblings
	 * unchanged.
	 */
	private final int findLineBreak(BoxWidget container, int cursor, char prev, int index, int width, int last, int maxWidth) {
		// Per-character width table of the style
		int[] charWidths = element.style.getCharWidths();
		FontRenderer font = getFont();
		int length = text.length();
		while (true) {
			char before = prev;
			// Checked before the next character is read, so the returned index is just past the
			// newline.
			if (prev == '\n')
				return index;
			// While last is MAX_VALUE no breakpoint has been seen on a fresh line, so scanning
			// continues and an unbreakable word overruns the line instead of being cut.
			if (width > maxWidth && last != Integer.MAX_VALUE)
				return last;
			// If we run out of text, proceed to the next sibling
			if (index >= length)
				break;
			prev = text.charAt(index);
			// Remember hotspots for where we could break the line
			if (VectorPath.isBreakAllowed(before, prev)) last = index;
			index++;
			int w;
			// Get character width
			if (prev < charWidths.length)
				w = charWidths[prev];
			// Ask the font renderer
			else w = font.getCharWidth(prev);
			width += w;
		}
		WrappedText next = getNextSegment(container, cursor);
		if (next != null) {
			int offset = index - length;
			cursor++;
			// LastBreak is relative to the text, but we must make it relative to the next sibling
			if (last != Integer.MIN_VALUE && last != Integer.MAX_VALUE) last -= length;
			// Delegate to sibling
			int delegateResult = next.findLineBreak(container, cursor, prev, offset, width, last, maxWidth);
			if (Integer.MIN_VALUE < delegateResult && delegateResult < Integer.MAX_VALUE) {
				return delegateResult + length;
			}
			// Keep the delegate result, including both fail case infinities
			return delegateResult;
		}
		// There is nowhere to continue, just break at breakpoint
		return width > maxWidth ? last : Integer.MAX_VALUE;
	}

	/**
	 * Seeds the scan with the character at offset already measured, so the break search starts at
	 * offset + 1.
	 */
	private int findLineEnd(BoxWidget container, int cursor, int offset, int maxWidth, boolean fromScratch) {
		int length = text.length();
		if (offset < length) {
			char ch = text.charAt(offset);
			int w = getFont().getCharWidth(ch);
			return findLineBreak(container, cursor, ch, offset + 1, w, fromScratch ? Integer.MAX_VALUE : Integer.MIN_VALUE, maxWidth);
		}
		// Offset lies beyond this text, so the next sibling continues with the remainder.
		int index = offset - length;
		// If we run out of text, proceed to the next sibling
		WrappedText next = getNextSegment(container, cursor);
		if (next != null) {
			// Delegate to sibling
			// Keep the delegate result, including both fail case infinities
			int rest = next.findLineEnd(container, cursor + 1, index, maxWidth, fromScratch);
			// If not fail case, account for the part of the next sibling's text that's on the first line
			if (Integer.MIN_VALUE < rest && rest < Integer.MAX_VALUE)
				rest += length;
			return rest;
		}
		// No sibling is left, so the remaining run fits.
		return Integer.MAX_VALUE;
	}

	public final void paint(GraphicsContext g, int segmentX, int segmentY) {
		Style style = element.style;
		FontRenderer font = element.style.getFont();
		int color = style.getColor(4);

		HtmlElement rootElement = element;
		if (isRoot() && !rootElement.isRoot())
			rootElement.makeRoot();
		boolean focusRoot = rootElement.isRoot();
		if (segments != null) {
			// Vertical layout: leadingSpace sits above the first line, middleSpace after the first
			// line, and trailingSpace before the last line.
			int y = segmentY + leadingSpace;
			int sy = g.getClipY(), sh = g.getClipHeight();
			int lineHeight = font.getFontHeight();
			for (int i = 0; i < segments.length; i += 3) {
				// Skip lines outside the clip
				if (sy < y + lineHeight && y < sy + sh) {
					short lineStart = segments[i + 0];
					short lineEnd = segments[i + 1];
					if (focusRoot) {
						g.setColor(0xFFB5D5F9);
						g.fillRect(segmentX + segments[i + 2], y, font.getSubstringWidth(text, lineStart, lineEnd), font.getFontHeight());
					}
					g.setColor(color);
					font.drawSubstringTo(g, text, lineStart, lineEnd, segmentX + segments[i + 2], y);
				}
				
				y += lineHeight;
				if (i == 0)
					y += middleSpace;
				// segments.length - 6 is the start of the second-to-last triple, so trailingSpace
				// lands just above the last line.
				if (i == (segments.length - 6))
					y += trailingSpace;
			}
		} else {
			if (focusRoot) {
				g.setColor(0xFFB5D5F9);
				g.fillRect(segmentX, segmentY, font.getStringWidth(text), font.getFontHeight());
			}
			g.setColor(color);
			font.drawStringTo(g, text, segmentX, segmentY);
		}
		// Debug outlines of the segment and its lines
		if (this == null) {
			g.setColor(0xFF00);
			g.drawRect(segmentX, segmentY, width - 1, height - 1);
			
			if (getLineCount() > 1) {
				int lineHeight = font.getFontHeight();
				
				g.setColor(0xff0000);
				g.drawLine(segmentX, segmentY, segmentX, segmentY + leadingSpace);
				int y = segmentY + leadingSpace;
				
				for (int i = 0; i < segments.length; i += 3) {
					g.setColor(0xff);
					g.drawRect(segmentX + segments[i + 2], y, font.getSubstringWidth(text, segments[i + 0], segments[i + 1]), lineHeight - 1);
					y += lineHeight;
					
					if (i == 0) {
						g.setColor(0xff0000);
						g.drawLine(segmentX + 2, y, segmentX + 2, y + middleSpace);
						y += middleSpace;
					}
					if (i == (segments.length - 6)) {
						g.setColor(0xff0000);
						g.drawLine(segmentX + 4, y, segmentX + 4, y + trailingSpace);
						y += trailingSpace;
					}
				}
			}
		}
	}

	/**
	 * Lays out this text from offset on the current line. Returns how far the line continues into
	 * following siblings (offset - length). An offset of -1 means the first line end is found
	 * here. The three spacing fields are always reset.
	 */
	public final int wrapToWidth(int cursor, LineLayout line, int offset, int extendFrom, int extendTo) {
		leadingSpace = 0;
		middleSpace = 0;
		trailingSpace = 0;
		BoxWidget container = (BoxWidget) parent;
		FontRenderer font = getFont();
		int maxWidth = width;
		int lineHeight = font.getFontHeight();
		int capacity = line.getLineCapacity(lineHeight);
		if (offset == -1) {
			// A line is fresh when all of maxWidth is still available.
			boolean fromScratch = capacity == maxWidth;
			int firstLineEnd = findLineEnd(container, cursor, 0, capacity, fromScratch);
			// Clamps MIN_VALUE to 0, which means nothing of this text fits on the current line.
			offset = Math.max(0, firstLineEnd);
		}
		int length = text.length();
		
		int seg;
		// Everything fits on the current line, so this is single-line mode with segments null.
		if (offset > length) {
			seg = Math.min(font.getStringWidth(text), maxWidth);
			line.setSegment(seg, lineHeight, 0, 0);
			segments = null;
			setX(x + line.startX);
			setWidth(seg);
			setHeight(lineHeight);
			return offset - length;
		}
		StringBuffer c = new StringBuffer();
		int requestedHeight = Math.max(line.lineSpan, lineHeight);
		int start = 0;
		line.lineSpan = requestedHeight;
		leadingSpace = line.distributeSpace(requestedHeight - lineHeight);
		middleSpace = requestedHeight - lineHeight - leadingSpace;
		while (true) {
			int next = offset;
			// Trailing whitespace is not part of the line
			if (offset > start && text.charAt(offset - 1) <= ' ')
				offset--;
			// Each line adds three chars (start, length, x), which are copied into segments as
			// shorts below.
			c.append((char) start);
			c.append((char) (offset - start));
			seg = Math.min(font.getSubstringWidth(text, start, offset - start), maxWidth);
			// The pending run is laid out once, before the first line is closed.
			if (extendFrom != extendTo) {
				((BoxWidget) parent).layoutRun(extendFrom, extendTo, line);
				extendFrom = extendTo;
			}
			line.setSegment(seg, lineHeight, line.lineSpan, 0);
			// Line x within the current capacity
			c.append((char) (line.startX + line.getStartOffset(capacity - seg)));
			line.endLine(line.lineSpan);
			capacity = line.getLineCapacity(lineHeight);
			boolean fromScratch = capacity == maxWidth;
			// Find where the next line ends
			offset = Math.max(next, findLineEnd(container, cursor, next, capacity, fromScratch));
			requestedHeight += lineHeight;
			// The last line takes the rest of the text.
			if (offset > length) {
				c.append((char) next);
				c.append((char) (text.length() - next));
				line.setSegment(Math.min(font.getSubstringWidth(text, next, text.length() - next), line.getLineCapacity(lineHeight)), lineHeight, 0, 0);
				c.append((char) line.startX);
				segments = new short[c.length()];
				for (int i = 0; i < segments.length; i++) {
					segments[i] = (short) c.charAt(i);
				}
				setHeight(requestedHeight);
				return offset - length;
			}
			start = next;
		}
	}

	public final void invalidate(boolean bounds) {
		if (isReplaced() && bounds) {
			element.makeRoot();
		}
		getRoot().setFullBounds();
	}

	public WrappedText(HtmlElement element, String text, boolean replaced) {
		super();
		this.element = element;
		this.text = text;
		this.replaced = replaced;
		if (replaced && isRoot()) {
			element.makeRoot();
		}
	}

	/**
	 * The element associated with this segment
	 */
	public HtmlElement element;

	public boolean replaced;

	/**
	 * Text of this segment
	 */
	public String text;

	/**
	 * A null segments means one line.
	 */
	public final int getLineCount() { return segments != null ? segments.length / 3 : 1; }

	/**
	 * Only the immediately following child continues the run; any other kind of child ends it.
	 */
	private static WrappedText getNextSegment(BoxWidget container, int cursor) {
		if (cursor + 1 < container.children.size()) {
			Object sibling = container.children.elementAt(cursor + 1);
			if (sibling instanceof WrappedText) {
				return (WrappedText) sibling;
			}
		}
		return null;
	}

	public final void extendLastLine(int extendFrom, int extendTo, LineLayout lineLayout) {
		trailingSpace = lineLayout.distributeSpace(extendTo - getFont().getFontHeight());
		setHeight(height + trailingSpace);
		// Requires segments. Its last entry is the final line's x, which is shifted by extendFrom.
		segments[segments.length - 1] = (short) (segments[segments.length - 1] + extendFrom);
	}

	/**
	 * Segmentation. If null, the segment has only one line, and [x, y, w, h] attributes reflect this.
	 * If array is not null, this segment represents a multi-line piece of the text.
	 *
	 * Contents of the segmentation array are:
	 * [line.begin, line.length, line.x]
	 * Line y is not stored inline, instead, line height is additive to y.
	 */
	public short[] segments;

	private int leadingSpace;

	private int middleSpace;

	private int trailingSpace;
}
