/*
 * Background loop that holds the reporter's lock while its worker flag stays set. On each wake-up
 * it checks whether more than 2400000 ms have passed since the stored expiry time; if so, it
 * restamps that time and dispatches a LocationCommandHandler request through AppState. wait
 * releases the lock for up to 60 seconds, or until notified. Interrupts are ignored, and on exit
 * the reporter's worker is cleared.
 */
package unnamed;

public final class KeepAliveThread extends Thread {
	private final LocationReporter reporter;
	
	private final Interactable interactable;
	
	public final void run() {
		synchronized (LocationReporter.getLock(reporter))
		{
			while (LocationReporter.isWorkerRunning(reporter))
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					if (currentTime - LocationReporter.getExpiryTime(reporter) > 2400000L)
					{
						LocationReporter.setExpiryTime(reporter, currentTime);
						LocationCommandHandler clientRequest = new LocationCommandHandler(interactable, LocationReporter.getRequestQueue(reporter), true);
						AppState.getInstance().dispatchDataRequest(clientRequest);
					}
					
					LocationReporter.getLock(reporter).wait(60000);
				}
				catch (InterruptedException interruptedException)
				{
				}
			}
			
			LocationReporter.setWorker(reporter, null);
		}
	}
	
	public KeepAliveThread(LocationReporter loadListener, Interactable loadHandler) {
		super();
		this.reporter = loadListener;
		this.interactable = loadHandler;
	}
}
