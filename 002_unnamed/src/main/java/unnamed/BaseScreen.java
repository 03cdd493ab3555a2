package unnamed;

public abstract class BaseScreen {
   public final TaskDispatcher host;
   public final MenuCanvas context;
   public final PageFactory ui;
   private long lastTick;
   public boolean active;

   public abstract int handleEvent(KeyPress eb);

   public abstract int handleKey(InputEvent event);

   public abstract boolean canLeave(boolean force);

   public abstract void onActivate();

   public abstract void onRefresh();

   public abstract void onDeactivate();

   public int eventPriority(KeyPress eb) {
      return 3;
   }

   public MenuCommand getActionCommand() {
      return null;
   }

   public MenuCommand getBackCommand() {
      return null;
   }

   public boolean isModal() {
      return false;
   }

   /** The frame the screen shows over the map, or null when it draws none. */
   public MarkerFrame frame() {
      return null;
   }

   public boolean isScrollable() {
      return false;
   }

   public boolean isDismissable() {
      return false;
   }

   /** The command on the left soft key: the screen's own action. */
   public MenuCommand leftCommand() {
      return getActionCommand();
   }

   /** The command on the right soft key: going back. */
   public MenuCommand rightCommand() {
      return getBackCommand();
   }

   public boolean allowsScrolling() {
      return isScrollable();
   }

   /**
    * One engine tick: the screen's own tick (canLeave) runs; true when the screen must be redrawn
    * (also a modal screen at each half second).
    */
   public boolean update(boolean timeReached) {
      return canLeave(timeReached) | (timeReached && isModal());
   }

   /** The screen is done (isModal): the engine's tick closes it and acts on its result. */
   public boolean isFinished() {
      return isModal();
   }

   public void onPause() {}

   public void onTaskResume() {}

   public BaseScreen(TaskDispatcher host, MenuCanvas context) {
      this.host = host;
      this.context = context;
      this.ui = PageFactory.getInstance();
   }

   /**
    * Passes the milliseconds since the previous call to the widget, then restarts the clock. It
    * returns true only if the widget had a cached rect. A null widget just restarts the clock.
    */
   public final boolean recordFrame(Widget widget) {
      long now = System.currentTimeMillis();
      boolean result = false;
      if(widget != null) {
         widget.onTick((int)(now - this.lastTick));
         this.lastTick = now;
         if(widget.takeCachedRect() != null) {
            result = true;
         }
      } else {
         this.lastTick = now;
      }

      return result;
   }

   public final void enter() {
      if(this.host != null) {
         this.host.getDataItems();
      }

      // active is set before onActivate so subclass start code sees the screen as active. The host
      // then records this screen before reselecting.
      this.active = true;
      this.onActivate();
      if(this.host != null) {
         this.host.lastTask = this;
         this.host.selectActiveTask();
      }

   }

   public final void exit() {
      // onDeactivate runs after active is cleared and before the host picks another task.
      this.active = false;
      this.onDeactivate();
      if(this.host != null) {
         this.host.selectActiveTask();
      }

   }
}
