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

  public final void run() {
    throw new IllegalStateException("not implemented");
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
