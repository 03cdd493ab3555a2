/*
 * Base list-row widget that holds a font, text and left and right padding, from which subclasses
 * get the width left for text; changing the left padding calls onTextChanged so a subclass can lay
 * out again.
 */
package unnamed;

public abstract class ListItemBase extends Widget {

	public final FontRenderer font;
	public String text;
	public int leftPad;
	public int rightPad;

	public final void setLeftPad(int value) {

		if (leftPad != value) {

			leftPad = value;
			onTextChanged(text);
		}
	}

	public static int getDefaultPad() {

		return LocationReporter.isSupported() ? 8 : 2;
	}

	// hook for subclasses, called with the current text after the left padding changes
	public void onTextChanged(String s) {
	}

	public int getAvailableWidth() {

		// Example: a width of 100 with pads of 8 and 8 leaves 82.
		return width - leftPad - rightPad - 2;
	}

    public String getText() {

        return text;
    }
	
	public int getWidth(int size) {

		return getAvailableWidth();
	}

	public ListItemBase(int x, int y, int width, int height, int leftPad, int rightPad, FontRenderer font) {

		super(x, y, width, height);
		this.font = font;
		this.leftPad = leftPad;
		this.rightPad = rightPad;
	}
}
