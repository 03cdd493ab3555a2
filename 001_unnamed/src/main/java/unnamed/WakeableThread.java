package unnamed;

public final class WakeableThread extends Thread {
  private final Identifiable identifiable;
  private boolean started = false;
  private boolean stopped = false;
  private long wakeTime;

  public final synchronized void wakeUp() {
    notifyAll();
  }

  public final synchronized void requestStop() {
    stopped = true;
    notifyAll();
  }

  public WakeableThread(Identifiable identifiable) {
    this.identifiable = identifiable;
  }

  /**
   * Waits wakeTime ms (or until wakeUp), then calls the owner's onWake, and again after each
   * further wait, until requestStop. The owner is called outside the lock.
   */
  public final void run() {
    while (true) {
      synchronized (this) {
        if (!stopped) {
          try {
            wait(wakeTime);
          } catch (InterruptedException e) {
          }
        }
        if (stopped)
          return;
      }
      identifiable.onWake(this);
    }
  }

  /**
   * Thread.start may run only once, so the first call starts the thread. Later calls store the new
   * time and wake any waiter.
   */
  public final synchronized void schedule(long newTime) {
    wakeTime = newTime;
    if (!started) {
      started = true;
      start();
    } else
      notifyAll();
  }
}
