/*
 * Draws a horizontal bar one font ascent tall inside the vertical padding, with optional text to
 * its left and right and a blue fill for the percentage. The constructor clamps the percentage to
 * the range 0 to 100.
 */
package unnamed;

public final class ProgressBar extends Widget {

	private CanvasFont font;
    private int verticalPadding;
	private int labelWidth;
    /** right padding */
	private int rightPadding;
	private String leftText;
	private String rightText;
	private int percent;

	public final void draw(GraphicsCanvas canvas, int xPos, int yPos) {
		canvas.setFont(font);
		final int barX = xPos + 4 + labelWidth + 4;
		final int barY = yPos + verticalPadding;
		// The bar width leaves room for the label column, the right padding and 16 pixels of
		// margins; width 200, label 40 and right padding 30 give 114.
		final int widgetWidth = width - labelWidth - rightPadding - 8 - 8;
		if (leftText != null) {
			canvas.setColor(0xFF000000); // black
			canvas.drawText(leftText, xPos + 4, barY);
		}
		canvas.setColor(0xE7EEF8);
		canvas.fillRect(barX, barY, widgetWidth, font.getAscent());
		canvas.setColor(0x405DAB); // blue
		// Integer division rounds the fill down, so a width of 114 at 50 percent fills 57.
		canvas.fillRect(barX, barY, widgetWidth * percent / 100, font.getAscent());
		if (rightText != null) {
			canvas.setColor(0xFF000000); // black
			canvas.drawText(rightText, xPos + width - rightPadding - 4, barY);
		}
	}

	public ProgressBar(int width, CanvasFont font, int verticalPadding, int labelWidth, int rightPadding, String leftText, String rightText, int percent) {
		super(0, 0, width, verticalPadding + font.getAscent() + verticalPadding);
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		this.font = font;
		this.verticalPadding = verticalPadding;
		this.labelWidth = labelWidth;
		this.rightPadding = rightPadding;
		this.leftText = leftText;
		this.rightText = rightText;
		this.percent = percent;
	}
}
