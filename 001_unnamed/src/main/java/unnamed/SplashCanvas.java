/*
 * An LCDUI canvas that forwards painting, error display and init progress to a NavController built
 * with itself, wrapping each paint's Graphics in a fresh GraphicsContext, and that exposes repaint
 * and screen size through its own methods.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashCanvas extends Canvas {
  private final NavController navController = new NavController(this);

  public final void paint(Graphics g) {
    navController.paintSplash(new GraphicsContext(g));
  }

  public final void onError(Exception e) {
    navController.showError(e);
  }

  public final void startGame() {
    navController.advanceInit();
  }

  public final void requestRepaint() {
    repaint();
  }

  public final int getScreenHeight() {
    return getHeight();
  }

  public final int getScreenWidth() {
    return getWidth();
  }
}
