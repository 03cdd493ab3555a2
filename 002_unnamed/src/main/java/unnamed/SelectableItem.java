/*
 * Frames a single child inset by 4 pixels, drawing the focus frame while current, and reports
 * select (-3) on pointer down or on key code 7 once no child has handled it.
 */
package unnamed;

public final class SelectableItem extends WidgetContainer {
	public SelectableItem(int x, int y, int w, Widget child) {
		// The extra 8 pixels leave a 4-pixel margin above and below the child.
		super(x, y, w, child.height + 8);
		child.setX(4);
		child.setY(4);
		addChild(child);
	}

	public final void paint(Painter g2d, int tx, int ty) {
		if (isCurrent()) {
			FormBox.drawFrameFor(g2d, tx, ty, this);
		}
		super.paint(g2d, tx, ty);
	}

	public final int hitTestSelf(InputEvent pointer) {
		return pointer.isPointerDown() ? -3 : -1;
	}

	public final boolean isFocusable() {
		return true;
	}

	public final int findFirst(KeyPress event) {
		int result = super.findFirst(event);
		if (result != -1) {
			return result;
		}

		if (isCurrent()) {
			int key = event.code;
			switch (key) {
				case 7: 
					return -3;
			}
		}

		return -1;
	}
}
