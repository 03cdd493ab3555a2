package unnamed;

/**
 * One row of a rating table: a label, a bar filled to a percentage, and the count after it.
 */
public final class BarRow extends Widget {
	private final TextPainter font;
	private final String label;
	private final String value;
	/** Width of the label column and of the value column. */
	private final int labelWidth;
	private final int valueWidth;
	/** Space above (and below) the text. */
	private final int margin;
	/** How full the bar is, 0 to 100. */
	private final int percent;

	public BarRow(int width, TextPainter font, int margin, int labelWidth, int valueWidth, String label,
			String value, int percent) {
		super(0, 0, width, margin + font.getFontHeight() + margin);
		this.font = font;
		this.margin = margin;
		this.labelWidth = labelWidth;
		this.valueWidth = valueWidth;
		this.label = label;
		this.value = value;
		this.percent = Math.max(0, Math.min(100, percent));
	}

	public void paint(Painter g, int x, int y) {
		int barX = x + labelWidth + 8;
		int barWidth = width - labelWidth - valueWidth - 16;
		int top = y + margin;
		int barHeight = font.getFontHeight();
		if (label != null) {
			g.setColor(0xff000000);
			font.drawStringTo(g, label, x + 4, top);
		}
		g.setColor(0xe7eef8);
		g.fillRect(barX, top, barWidth, barHeight);
		g.setColor(0x405dab);
		g.fillRect(barX, top, barWidth * percent / 100, barHeight);
		if (value != null) {
			g.setColor(0xff000000);
			font.drawStringTo(g, value, x + width - valueWidth - 4, top);
		}
	}
}
