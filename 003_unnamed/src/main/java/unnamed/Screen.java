/*
 * Base for the screens here. It holds the controller, the canvas, the UiHelper singleton and the
 * active flag. show sets active, runs onShow, then makes this the controller's current screen
 * before updateCurrentState. hide clears active, runs onHide and updates the state.
 */
package unnamed;

public abstract class Screen {

	public final StateController context;
	public final MainCanvas link;
	public final UiHelper ui;
	// The same three objects under the names the subclasses use.
	public final StateController stateController;
	public final MainCanvas mainCanvas;
	public final UiHelper uiHelper;
	public boolean active;
	private long lastTick;

	public abstract int handleKey(KeyPress keyEvent);

	public abstract boolean tick(boolean flag);

	public abstract int onEvent(InputEvent inputEvent);

	public abstract void paint(GraphicsCanvas graphicsCanvas);

	public abstract void onShow();

	public abstract void relayout();

	public abstract void onHide();

	public int getLayer(KeyPress keyEvent) {
		return 3;
	}

	public Tag getStyle() {
		return null;
	}

	public Tag getOverlayStyle() {
		return null;
	}

	public boolean isBusy() {
		return isStepActive();
	}

	public boolean isIdle() {
		return false;
	}

	public boolean isStepActive() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public Screen(StateController context, MainCanvas link) {
		this.context = context;
		this.link = link;
		this.ui = UiHelper.getInstance();
		this.stateController = context;
		this.mainCanvas = link;
		this.uiHelper = this.ui;
	}

	/**
	 * Passes the milliseconds since the last call to onSelect and returns whether takeCachedBounds
	 * is non-null; with no widget it only resets the clock. lastTick starts at 0, so the first
	 * delta is the current time cut to int.
	 */
	public final boolean recordElapsed(Widget maybeWidget) {
		long current = System.currentTimeMillis();
		int delta;
		if (maybeWidget != null) {
			delta = (int) (current - lastTick);
			maybeWidget.onSelect(delta);
			lastTick = current;
			return maybeWidget.takeCachedBounds() != null;
		}
		lastTick = current;
		return false;
	}

	/**
	 * getModelEntries runs before onShow, and currentScreen is set only once onShow has built the
	 * screen.
	 */
	public final void show() {
		if (context != null) {
			context.getModelEntries();
		}
		active = true;
		onShow();
		if (context != null) {
			context.currentScreen = this;
			context.updateCurrentState();
		}
	}

	public final void hide() {
		active = false;
		onHide();
		if (context != null) {
			context.updateCurrentState();
		}
	}
}
