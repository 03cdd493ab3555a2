package unnamed;

/**
 * Builds the small framed menus shown over the map: one text row per entry of a row list.
 */
public final class Layouts {

	/**
	 * A framed menu of the rows, each in its own font; the row at selected gets the focus
	 * (none when selected is -1).
	 */
	public static MarkerFrame createMenu(MathUtil rows, int selected) {
		MarkerFrame frame = PageFactory.getInstance().createPanel(false, false);
		MenuList list = (MenuList) frame.getContent();
		Widget focus = null;
		for (int i = 0; i < rows.size(); i++) {
			WrappedText row = new WrappedText(2, 0, list.getViewHeight(), rows.fontAt(i), rows.labelAt(i));
			list.addChild(row);
			if (i == selected) {
				focus = row;
			}
		}
		if (rows.size() > 0) {
			list.fitHeightToContent();
			frame.expandToFit();
		}
		if (focus != null) {
			list.focusItem(focus);
		}
		return frame;
	}
}
