package unnamed;

public interface Scrollable {
	void attach(Widget widget);
	void detach();
	int getCount();
	/**
	 * Returns an action code whose meaning is defined by the caller.
	 */
	int handleEvent(KeyPress event);
	void paintAt(GraphicsCanvas graphics, int x, int y);
}
