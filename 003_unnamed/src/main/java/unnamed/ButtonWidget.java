/*
 * A push button that centers its label in a frame, wraps the label onto at most six lines when it
 * does not fit, and sizes itself to the text. The constructor sets the first width. onLayoutChange
 * rewraps, resizes and realigns the button within the box given at construction, and uses the
 * relaying flag to skip the one layout call that follows its own resize. draw picks the frame and
 * colors from ready and the active-child state. Key code 7 on the active button returns -3, and
 * pointer events get -3 through defaultOption.
 */
package unnamed;

public final class ButtonWidget extends LabeledItem {

	private final int innerWidth;

	private static int[] borderPalette = new int[] { 0xFFB5D5F9, 0x425693, 0x025EC6 };

	private static int[] reversePalette = new int[] { 0x025EC6, 0x425693, 0xFFB5D5F9 };

	private static int[][] fillGradient = new int[][] { new int[] { 0xFFFFFF, borderPalette[0], borderPalette[0] },
			new int[] { borderPalette[0], borderPalette[0], borderPalette[1] },
			new int[] { borderPalette[0], borderPalette[1], borderPalette[2] } };

	private static int[][] borderGradient = new int[][] { new int[] { borderPalette[0], borderPalette[0] },
			new int[] { borderPalette[1], borderPalette[1] }, new int[] { borderPalette[2], borderPalette[2] } };

	private static int[][] highlightGradient = new int[][] {
			new int[] { reversePalette[2], reversePalette[1], reversePalette[0] },
			new int[] { reversePalette[2], reversePalette[2], reversePalette[1] },
			new int[] { 0xFFFFFF, reversePalette[2], reversePalette[2] } };

	/**
	 * Left edge of the box passed to the constructor; alignX places the button relative to this
	 * edge.
	 */
	private int originX;

	/**
	 * 0 aligns left, 1 centers and 2 aligns right within boxWidth; see alignX.
	 */
	private int alignMode;

	private int boxWidth;

	private int borderColor = 0xFF2A4568;

	private String[] lines;

	/**
	 * When true, the next onLayoutChange call does nothing except clear the flag.
	 */
	private boolean relaying;

	public boolean ready = true;

	public final boolean isReady() {
		return this.ready;
	}

	/**
	 * Width left for text after the 4-pixel padding and 3-pixel inset on each side, the same
	 * offsets draw uses: width 100 leaves 86.
	 */
	public final int availableWidth() {
		return this.width - 4 - 4 - 3 - 3;
	}

	public final int defaultOption(final InputEvent inputEvent) {
		return !inputEvent.isPointer() ? -1 : -3;
	}

	public final int handleEvent(final KeyPress keyInfo) {
		if (!this.isActiveChild() ) {
			return super.handleEvent( keyInfo );
		}
		switch ( keyInfo.keyCode ) {
			case 7: return -3;
			default: return super.handleEvent( keyInfo );
			}
	}

	public final void draw(final GraphicsCanvas g, final int x, final int y) {
		final boolean btnActive = this.isActiveChild() && this.ready;
		if (!btnActive) {
			HtmlBox.drawFlatFrame(g, x, y, this.width, this.height);
		} else {
			HtmlBox.drawBorderFrame(g, x, y, this.width, this.height, fillGradient, borderPalette, borderGradient,
					highlightGradient, reversePalette);
		}
		// When the button is not ready, both gradient ends use the same value, so the fill is
		// flat.
		final int fillColor = this.ready ? (!this.isActiveChild() ? 0xFCFCFC :  0x7BABE1) : 0xFFFFFFFF;
		final int borderColor = this.ready ? (!this.isActiveChild() ? 0xEEEEEE : 0x025EC6) : 0xFFFFFFFF;
		final int textY = y + 4 + 3;
		HtmlBox.fillVerticalGradient(g, fillColor, borderColor, x + 3, y + 3, this.width - 3 - 3,
				this.height - 3 - 3);
		CanvasFont font = this.font;
		final int baseX = x + 4 + 3;
		final int lineStep = font.getAscent();
		// An active, ready button uses one fixed text color. Otherwise a ready button uses the
		// borderColor field and a button that is not ready uses another fixed value.
		final int color = !btnActive ? ( this.ready ? this.borderColor : 0xFFC8C8C8 ) : 0xFFFFFFFF;
		font.setColor(color);
		for (int i = 0; i < this.lines.length; ++i) {
			// Centers each line in availableWidth: width 100 and a 40-pixel line give x + 7 + 23 =
			// x + 30.
			final int textX = baseX + (this.availableWidth() - this.font.stringWidth( this.lines[i] )) / 2;
			this.font.drawString(g, this.lines[i], textX, textY + i * lineStep);
		}
		if (this.isActiveChild() ) {
			g.setGraphicsColor( 0xC0D7F1 );
			g.fillRect(x + 3, y + 2, this.width - 3 - 3, 1);
		}
	}

	public final void onLayoutChange(final int x, final int width) {
		if (!this.relaying) {
			if (x != this.xPos) {
				this.alignX();
			}
			if (width != this.width) {
				// A label that fits stays on one line; otherwise it is wrapped to availableWidth
				// with at most six lines.
				if (this.font.stringWidth( this.label ) <= this.availableWidth() ) {
					this.lines = new String[] { this.label };
				} else {
					this.lines = HtmlBox.splitLines(this.availableWidth(), 6, this.font, this.label, 0, false);
				}
				int maxLineWidth = 0;
				this.relaying = true;
				// Height is both paddings and insets plus one ascent per line: ascent 12 with two
				// lines gives 38.
				this.setHeight(4 + 4 + this.font.getAscent() * this.lines.length + 3 + 3);
				for (int i = 0; i < this.lines.length; ++i) {
					final int lineWidth = this.font.stringWidth(this.lines[i]);
					if (maxLineWidth < lineWidth) {
						maxLineWidth = lineWidth;
					}
				}
				this.relaying = true;
				// Width shrinks to the widest wrapped line plus 14, and alignX runs again because
				// the width changed.
				this.setWidth(maxLineWidth + 4 + 4 + 3 + 3);
				this.alignX();
			}
		} else {
			this.relaying = false;
		}
	}
	
	public ButtonWidget(final int x, final int y, final String text, final CanvasFont nfont, final int align, final int width) {
		super(x, y, 0, 0, 0, 0, nfont);
		this.label = text;
		this.alignMode = align;
		this.boxWidth = width;
		this.originX = x;
		this.innerWidth = width - 4 - 4;
		// The button can be no wider than the given width minus 8: width 120 and a 50-pixel label
		// give min(112, 64) = 64.
		this.setWidth(Math.min(this.innerWidth, this.font.stringWidth( this.label ) + 4 + 4 + 3 + 3));
	}

	/**
	 * Moves the button inside boxWidth. With boxWidth 120 and width 64, mode 1 adds 28 to originX
	 * and mode 2 adds 56. Any other mode leaves x unchanged but still sets relaying.
	 */
	private void alignX() {
		this.relaying = true;
		switch ( this.alignMode ) {
		case 0: {
			this.setX( this.originX );
			break;
		}
		case 1: {
			this.setX(this.originX + (this.boxWidth - this.width) / 2);
			break;
		}
		case 2: {
			this.setX(this.originX + this.boxWidth - this.width);
			break;
		}
		}
	}
}
