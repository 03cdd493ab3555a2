/*
 * A Checkbox with an empty label that reports its box size as its count and, once a widget is
 * attached, takes its active state from that widget instead of its own.
 */
package unnamed;

public final class TextInput extends Checkbox implements Scrollable {

	private Widget attachedWidget;

	public final void attach(Widget widget) {
		attachedWidget = widget;
	}

	public TextInput(CanvasFont font, TextField field) {
		super(font, "", field);
	}

	public final int getCount() {
		return getBoxSize();
	}

	public final boolean isActiveChild() {
		if (attachedWidget != null) {
			return attachedWidget.isActiveChild();
		} else {
			return super.isActiveChild();
		}
	}
}
