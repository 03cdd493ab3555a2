package unnamed;

/**
 * The offer the map can show: stage 0 none asked for, 1 asked for, 2 arrived (data holds the
 * page), 3 shown. It takes the reply of its page request.
 */
public final class OfferState implements PageReceiver {
	public int stage;
	public byte[] data;
	/** The address of the offer page. */
	public String url;
	private Engine engine;

	/** Asks the server for the offer page (a page request, type 39) for the engine. */
	public void request(Engine engine) {
		this.engine = engine;
		stage = 1;
		String base = EmptyTile.getConfig().getBaseUrl();
		url = base.endsWith("/") ? base + "offers" : base + "/offers";
		TileMapController.getInstance().enqueue(new AppConfig(url, this));
	}

	public void onPage(String address, byte[] page) {
		data = page;
		stage = 2;
		if (engine != null) {
			engine.repaint();
		}
	}
}
