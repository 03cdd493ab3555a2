package unnamed;

/**
 * Passes a callback on to a directions task when run.
 */
public final class CallbackTask implements Measurable, Runnable {
  private CallbackTask next;
  public final void run() {
    next.dispatcher.handleRequest(request);
  }
  private Callback request;
  private AppContext context;
  private DirectionsTask dispatcher;
  public final boolean isReady() {
    return true;
  }
  public final int getOrder() {
    return 58;
  }
  public CallbackTask(AppContext c, DirectionsTask ui) {
    context = c;
    dispatcher = ui;
  }
}
