/*
 * A platform Canvas that passes painting, error reports and start requests to a NavigationView
 * built around itself, and exposes its size and repaint to that view.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	private final NavigationView navigationView;

	@Override
	public final void paint(Graphics g) {

		// Each paint wraps the platform Graphics in a new GraphicsCanvas.
		navigationView.paintSplash(new GraphicsCanvas(g));

	}

	public final void reportError(Exception e) {
		navigationView.recordError(e);
	}

	public final void startGame() {
		navigationView.advanceInitStage();
	}

	public final void requestRepaint() {
		repaint();
	}

	public final int getViewHeight() {
		return getHeight();
	}

	public final int getViewWidth() {
		return getWidth();
	}

	public GameCanvas() {
		navigationView = new NavigationView(this);
	}
}
