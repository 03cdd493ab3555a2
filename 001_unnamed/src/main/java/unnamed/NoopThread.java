package unnamed;

/**
 * Thread whose run returns at once; the owner argument is not stored.
 */
public final class NoopThread extends Thread {
   public final void run() {
   }

   public NoopThread(LoginPanel owner) {
   }
}
