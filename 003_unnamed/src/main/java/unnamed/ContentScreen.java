/*
 * Base for screens whose content buildContent rebuilds on every show and on each relayout while
 * active. tick, paint, onEvent and addLabel read panel and scrollPane, so buildContent must set
 * them; onHide sets both to null.
 */
package unnamed;

public abstract class ContentScreen extends Screen {

	public FramedPanel panel;
	public ScrollPane scrollPane;
	public String title;
	public int delay;
	public final CanvasFont headingFont;
	public final CanvasFont bodyFont;
	public final CanvasFont boldBodyFont;

	public abstract void buildContent();

	public Tag getStyle() {
		return StyleTable.STYLE_DEFAULT;
	}

	public final MultiLineLabel addLabel(String s, int i) {
		return FormScreen.addButton(scrollPane, s, false, i, ui.glyphFont);
	}

	public boolean tick(boolean flag) {
		return recordElapsed(panel);
	}

	public void paint(GraphicsCanvas graphics) {
		panel.paintAt(graphics, 0, 0);
	}

	public int onEvent(InputEvent inevent) {
		// Options -4 and -3 become a key press of code 7 through handleKey; -2 returns 3, and
		// anything else returns 4.
		switch (panel.findOptionAt(inevent)) {
		case -4: 
		case -3: 
			return handleKey(KeyPress.ofKeyCode(7));

		case -2: 
			return 3;
		}
		return 4;
	}

	public ContentScreen(StateController gpscontext) {
		super(gpscontext, null);
		headingFont = StyleFactory.boldHeadingStyle();
		bodyFont = StyleFactory.blackStyle(true);
		boldBodyFont = StyleFactory.boldBlackStyle(true);
	}

	public void onHide() {
		scrollPane = null;
		panel = null;
	}

	public void onShow() {
		buildContent();
	}

	public void relayout() {
		if (active)
			buildContent();
	}

	public Tag getOverlayStyle() {
		if (!LocationReporter.hasSoftKeys())
			return StyleTable.STYLE_OVERLAY;
		else
			return null;
	}
}
