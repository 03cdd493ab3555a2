/*
 * A widget drawn in one of two styles picked by its constructor: a text button with a gradient
 * background and a centered label (kind 1), or an icon glyph showing the primary character while
 * active and the secondary one otherwise (kind 0). defaultOption sets the hover flag for any event
 * that is neither a focus nor a key event, and clearHover and optionAtPoint clear it. draw reads
 * the flag to choose colors or to paint a highlight glyph behind the icon.
 */
package unnamed;

public final class OnScreenButton
	extends Widget
{
	private GlyphFont iconFont;
	private char primaryChar;
	private char secondaryChar;
	public boolean active;
	private boolean hovered;
	/**
	 * Set to 1 by the label constructor and 0 by the glyph constructor; draw paints nothing for
	 * any other value.
	 */
	private int kind;
	private String label;
	private CanvasFont font;
	public OnScreenButton(final int x, final int y, final int width, final int height, final String label)
	{
		super(x, y, width, height);
		this.label = label;
		this.font = LocationReporter.getInstance().getPlatform().createFont(1, true, false, -11842741, false);
		this.active = true;
		this.kind = 1;
	}

	public OnScreenButton(final int x, final int y, final char primary, final char secondary)
	{
		super(x, y, UiHelper.getInstance().getItemHeight(), UiHelper.getInstance().getTouchIconSpace());
		hovered = false;
		primaryChar = primary;
		secondaryChar = secondary;
		iconFont = UiHelper.getInstance().glyphFont;
		active = true;
		kind = 0;
	}

	public void clearHover()
	{
		hovered = false;
	}

	public int defaultOption(final InputEvent event)
	{
		if ((!event.isFocus()) && (!event.isKeyEvent()))
			hovered = true;
		// Only a non-drag activation on an active button yields 3; every other event yields -2,
		// even when it set hover.
		if ((!event.isDrag()) && (event.isActivation()) && (active))
			return 3;
		return -2;
	}

	public int optionAtPoint(final InputEvent event, final int localX, final int localY)
	{
		hovered = false;
		return super.optionAtPoint(event, localX, localY);
	}

	@Override
	public void draw(final GraphicsCanvas g, final int x, final int y)
	{
		switch (kind)
		{
		case 1:
			if (!hovered)
			{
				HtmlBox.fillVerticalGradient(g, 16382715, 13160156, x, y, width, height);
				g.setGraphicsColor(-11842741);
			}
			else
			{
				HtmlBox.fillVerticalGradient(g, 8104929, 155334, x, y, width, height);
				g.setGraphicsColor(-1);
			}
			g.drawRect(x, y, width, height);
			// Integer centering: width 100 and a text width of 40 put the label at x + 30.
			final int textX = x + (width - (this.font.stringWidth(this.label))) / 2;
			final int textY = y + (height - ((this.font).getAscent())) / 2;
			TextUtil.drawText(g, this.font, this.label, textX, textY, new int[2], UiHelper.getInstance().glyphFont);
			break;
		case 0:
			final UiHelper touchHelper = UiHelper.getInstance();
			if ((this.hovered) && (this.active))
			{
				// Centers the highlight on the button; a glyph wider than the item height starts
				// left of x.
				final int hoverX = x - ((this.iconFont.getGlyphWidth('\ued3d')) - touchHelper.getItemHeight()) / 2;
				final int hoverY = y - ((this.iconFont.getGlyphAdvance('\ued3d')) - touchHelper.getTouchIconSpace()) / 2;
				this.iconFont.paintGlyph('\ued3d', g, hoverX, hoverY);
			}
			int offsetX = touchHelper.getTouchIconOffset();
			int offsetY = UiHelper.getTouchPadding();
			this.iconFont.paintGlyph(this.active ? this.primaryChar : this.secondaryChar, g, x + offsetX, y + offsetY);
			break;
		}
	}
}
