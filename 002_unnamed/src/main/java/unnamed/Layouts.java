package unnamed;

/**
 * Builds the small framed menus shown over the map (the bubble of the selected item): one text
 * row per entry of a row list, laid out with the UI metrics of PageFactory.
 */
public final class Layouts {

	/**
	 * A frame at most half the content height, one row per entry in its font, as narrow as its
	 * widest row. The row at selected (none when -1) is cut to one line when the rows do not fit
	 * the frame, and gets the focus.
	 */
	public static MarkerFrame createMenu(MathUtil rows, int selected) {
		PageFactory ui = PageFactory.getInstance();
		MarkerFrame frame = new MarkerFrame(PageFactory.left, PageFactory.top, ui.getInnerWidth(),
				ui.getContentHeight(false) / 2, false);
		MenuList list = PageFactory.createPage(frame);
		WrappedText focus = null;
		int widest = 0;
		for (int i = 0; i < rows.size(); i++) {
			WrappedText row = new WrappedText(2, 0, list.getViewHeight(), rows.fontAt(i), rows.labelAt(i));
			list.addChild(row);
			widest = Math.max(widest, row.measureLines());
			if (i == selected) {
				focus = row;
			}
		}
		if (rows.size() == 0) {
			return frame;
		}
		// Rows taller than the list: the selected row is cut to one line.
		if (focus != null && list.childAt(list.childCount() - 1).getBottom() > list.height) {
			focus.setEllipsis(true);
			focus.setMaxLines(1);
		}
		list.fitHeightToContent();
		frame.expandToFit();
		int width = widest + (frame.width - list.getViewHeight()) + 4;
		if (width < frame.width) {
			frame.setWidth(width);
		}
		if (focus != null) {
			list.focusItem(focus);
		}
		return frame;
	}
}
