package unnamed;

public final class CloseTask implements Runnable {
   private final MenuTask menuTask;

   public CloseTask(MenuTask menuTask) {
      this.menuTask = menuTask;
   }

   /**
    * Refreshes the panel waiting on menuTask once the server accepted it.
    */
   public final void run() {
      MenuTask.getDateInput(this.menuTask).refresh();
   }
}
