/*
 * Base for widgets that draw a label in a fixed font. The text width left is the width minus
 * padding, margin and 2 pixels, and a padding change re-runs onLabelChanged, which does nothing
 * here.
 */
package unnamed;

public abstract class LabeledItem extends Widget {
	public String label;
	public int padding;
	public final CanvasFont font;

	public int availableWidth() {
		return this.width - this.padding - this.margin - 2;
	}

	public final void setPadding(int padding) {
		if (this.padding != padding) {
			this.padding = padding;
			this.onLabelChanged(this.label);
		}

	}

	public String getLabel() {
		return this.label;
	}

	public int margin;

	/**
	 * 8 when LocationReporter reports enabled by default, else 2.
	 */
	public static int defaultPadding() {
		return LocationReporter.isEnabledByDefault() ? 8 : 2;
	}

	public int getWidthFor(int value) {
		return this.availableWidth();
	}

	public LabeledItem(int x, int y, int width, int height, int padding,
			int margin, CanvasFont font) {
		super(x, y, width, height);
		this.font = font;
		this.padding = padding;
		this.margin = margin;
	}

	public void onLabelChanged(String label) {
	}
}
