/*
 * Wraps a MultiLineLabel around a Scrollable that it attaches to itself on construction. Drawing
 * paints the label and then the scroller at the same point. Key events reach the scroller before
 * the label, whose result is returned, and advance detaches the scroller.
 */
package unnamed;

public final class AnimatedEntity extends MultiLineLabel {

	private final Scrollable scroller;

	public final void draw(GraphicsCanvas g, int x, int y) {
		super.draw(g, x, y);
		scroller.paintAt(g, x, y);
	}

	public final void advance() {
		scroller.detach();
	}

	public final int handleEvent(KeyPress keyPress) {
		scroller.handleEvent(keyPress);

		return super.handleEvent(keyPress);
	}

	public AnimatedEntity(int x, int y, int width, CanvasFont textFont,
			String label, GlyphFont path, CanvasFont[] icons,
			Scrollable content, int gap) {
		// The fourth argument grows with the content: 8 plus its count.
		super(x, y, width, 8 + content.getCount(), 0, textFont, label, false,
				path, gap, icons, null);

		scroller = content;
		scroller.attach(this);
	}
}
