package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A timeout for a pending server exchange: after the given delay its owner is told, unless the
 * exchange finished first.
 */
public final class ServerTask extends TimerTask {

  private static Timer timer;

  private final ResultListener owner;
  private boolean done;

  public ServerTask(ResultListener owner) {
    this.owner = owner;
  }

  private static synchronized Timer getTimer() {
    if (timer == null) {
      timer = new Timer();
    }
    return timer;
  }

  /** Starts the timeout. */
  public void start(int millis) {
    getTimer().schedule(this, Math.max(0, millis));
  }

  public void setTimeout(int millis) {
    start(millis);
  }

  public void run() {
    boolean report;
    synchronized (this) {
      report = !done;
    }
    if (report) {
      owner.onResult(this);
    }
  }

  /** Stops the timeout; the owner is not told again. */
  public synchronized void finish() {
    done = true;
    cancel();
  }

  public void complete() {
    finish();
  }

  public synchronized boolean isDone() {
    return done;
  }
}
