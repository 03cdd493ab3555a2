/*
 * Base for each screen managed by a ScreenManager. show and hide switch the active flag, call the
 * subclass hooks onShow and onHide, and ask the manager to reselect its state. updateModel drives
 * widget timing with the time elapsed since its previous call.
 */
package unnamed;

public abstract class UiComponent
{

    public abstract boolean update(boolean flag);

    public abstract int pollEvent(PointerEvent flashstate);

    public abstract int handleEvent(KeyPress keypress);

    public abstract void render(GraphicsContext g);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onRefresh();

    public int handleKeyRelease(KeyPress event)
    {
        return 3;
    }

    public Mode getCursor()
    {
        return null;
    }

    public Mode getHoverCursor()
    {
        return null;
    }

    public boolean isBusy()
    {
        return isInteractive();
    }

    public boolean isLocked()
    {
        return false;
    }

    public boolean isInteractive()
    {
        return false;
    }

    public boolean isModal()
    {
        // A shown screen covers the map and takes the keys; GameScreen narrows this to full screen.
        return active;
    }

    public void onFocusLost()
    {
    }

    public void onFocusGained()
    {
    }

    public UiComponent(ScreenManager owner, GameCanvas canvas)
    {
        active = false;
        navController = owner;
        this.canvas = canvas;
        helper = UIHelper.getInstance();
    }

    public final boolean updateModel(Widget w)
    {
        // Passes the milliseconds since the last call to the widget and reports whether it then
        // has cached bounds; the timestamp also advances for a null widget, so the next delta does
        // not span the idle time.
        long now = System.currentTimeMillis();
        if(w != null)
        {
            w.onFlagChange((int)(now - lastUpdate));
            lastUpdate = now;
            return w.takeCachedBounds() != null;
        } else
        {
            lastUpdate = now;
            return false;
        }
    }

    public final void show()
    {
        // Any active screen is closed first; active is set before onShow so hooks that check it,
        // such as onRefresh, work while showing, and the manager records this screen only after
        // onShow has built it.
        if(navController != null)
            navController.closeActiveScreen();
        active = true;
        onShow();
        if(navController != null)
        {
            navController.activeScreen = this;
            navController.selectActiveState();
        }
    }

    public final void hide()
    {
        active = false;
        onHide();
        if(navController != null)
            navController.selectActiveState();
    }

    public final ScreenManager navController;
    public final GameCanvas canvas;
    public final UIHelper helper;
    private long lastUpdate = System.currentTimeMillis();
    public boolean active;
}
