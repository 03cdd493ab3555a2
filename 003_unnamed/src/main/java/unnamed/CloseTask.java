package unnamed;

public final class CloseTask implements Runnable {
   private final MenuTask menuTask;

   public CloseTask(MenuTask menuTask) {
      this.menuTask = menuTask;
   }

   /**
    * Runs run2 on the dialog of menuTask.
    */
   public final void run() {
      MenuTask.getDialog(this.menuTask).run2();
   }
}
