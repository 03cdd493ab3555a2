/*
 * An LCDUI Canvas that passes painting, errors and init steps to a MapCanvas built around it, and
 * gives that controller repaint and the screen size.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {

    private final MapCanvas controller;

    
    public MainCanvas() {
        controller = new MapCanvas(this);
    }
	
    public final void paint(Graphics g)
    {
        // A new Painter wraps each Graphics, since a Canvas Graphics is valid only during paint.
        controller.paintSplash(new Painter(g));
    }
    
    public final void reportError(Exception e)
    {
        controller.recordError(e);
    }
    
    public final void refresh()
    {
    		controller.advanceInitStage();
    }
    
    public final void requestRepaint()
    {
        repaint();
    }
    
    public final int screenHeight()
    {
        return getHeight();
    }
    
    public final int screenWidth()
    {
        return getWidth();
    }
}
