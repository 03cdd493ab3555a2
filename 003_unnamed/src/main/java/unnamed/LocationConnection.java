/*
 * Serves several roles, each set up by a different constructor. It can wrap an HttpConnection and
 * delegate streams, headers and the response code to it. It can wrap a CanvasFont and pass every
 * string through CharsetUtil.normalize before measuring or drawing. It can act as a location
 * source with a coordinate, cost and timestamp kept between runs. open throttles connection setup
 * on the shared lock and timestamp, while writeTo and readFrom exchange length-prefixed
 * ProtoMessage records that carry the platform key, cell data, kind and coordinate.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class LocationConnection implements Runnable, Storable, HasStyle, CanvasFont {

	private HttpConnection connection;
	public FileStore store;

	static {
		String[] protocols = { "TLS", "SSL" };
	}

	public boolean isSecure() {
		return false;
	}

	public boolean isStreaming() {
		return false;
	}

	public boolean isVisible() {
		return false;
	}

	public boolean isActive() {
		return false;
	}

	public boolean isReady() {
		return true;
	}

	private CanvasFont f;

	public String getCharset() {
		return null;
	}

	public DataInputStream openInputStream() throws IOException {
		return this.connection.openDataInputStream();
	}

	public DataOutputStream openOutputStream() throws IOException {
		return this.connection.openDataOutputStream();
	}

	public int getResponseCode() throws IOException {
		return this.connection.getResponseCode();
	}

	public int getDescent() {
		return this.f.getDescent();
	}

	public int getAscent() {
		return this.f.getAscent();
	}

	public int getLineHeight() {
		return this.f.getLineHeight();
	}

	public void close() throws IOException {
		connection.close();
	}

	public long getLength() {
		return connection.getLength();
	}

	public String getContentType() throws IOException {
		return connection.getHeaderField("Content-Type");
	}

	public void setRequestHeader(String key, String value) throws IOException {
		this.connection.setRequestProperty(key, value);
	}

	/**
	 * For a running source, startIfEnabled clears it before starting run and finish sets it back;
	 * checkSaved instead uses it to mark that the saved-networks file has been read.
	 */
	public volatile boolean enabled;
	/** True while the source can deliver fixes. */
	public volatile boolean available;
	/** Set by abort; a disabled source drops its updates. */
	public volatile boolean disabled;
	/** True once the source delivered a fix of its own. */
	public boolean finalFix;
	/** Time of the last fix handed to the reporter. */
	public long lastUpdate;
	public long lastFixTime;
	private LocationReporter reporter;
	private String requestKey;
	public Coordinate location;
	private ResourceKey resourceKey;
	/**
	 * 99999 marks no usable cached location; hasCache and getTtl compare against it.
	 */
	private int cost;

	public int kind;
	public boolean saved;
	public boolean overridden;
	/**
	 * 2 routes open through the gateway; the value is written into requests when above 0.
	 */
	public int mode;
	private NetworkInfo networkInfo;
	/**
	 * Time of the current fix, and also the earliest moment open may start its next connection; 0
	 * lets open proceed at once.
	 */
	public long timestamp;
	public Object lock;

	private LocationConnection(Coordinate location, int mode, int kind, ResourceKey resourceKey,
			NetworkInfo networkInfo, LocationReporter reporter, String requestKey, int cost, boolean enabled) {
		this.location = location;
		this.mode = mode;
		this.kind = kind;
		this.resourceKey = resourceKey;
		this.networkInfo = networkInfo;
		this.reporter = reporter;
		this.requestKey = requestKey;
		this.cost = cost;
		this.enabled = enabled;
		this.timestamp = System.currentTimeMillis();
	}

	public LocationConnection(Coordinate location, int mode, int kind, ResourceKey resourceKey,
			NetworkInfo networkInfo, LocationReporter reporter, String requestKey, int cost, boolean enabled,
			VectorShape owner) {
		this(location, mode, kind, resourceKey, networkInfo, reporter, requestKey, cost, enabled);
	}

	public static void requestCells(LocationReporter reporter) {
		dispatch(3, reporter, null, 0, reporter.getLocation(), 0, false);
	}

	public static void requestLocation(LocationReporter reporter, boolean force) {
		dispatch(4, reporter, null, 0, reporter.getLocation(), 0, force);
	}

	public static void requestUpdate(Coordinate location, int cost) {
		dispatch(7, null, null, 0, location, cost, false);
	}

	public static void requestCellsFor(String requestKey, int value, Coordinate location, int cost) {
		dispatch(2, null, requestKey, value, location, cost, false);
	}

	/**
	 * Acts only while enabled is false, as after startIfEnabled. It re-enables, wakes waiters on
	 * lock and adjusts mode, and when a cached cost exists it writes timestamp, cost and
	 * coordinate in the order the three-argument constructor reads them back. An IOException skips
	 * the save.
	 */
	public final synchronized void finish() {
		FileStore pS;
		if (!this.enabled) {
			this.enabled = true;
			synchronized (this.lock) {
				this.lock.notifyAll();
			}
			this.adjustMode();
			if (this.hasCache()) {
				ByteArrayOutputStream mS = new ByteArrayOutputStream();
				DataOutputStream dS = new DataOutputStream(mS);
				try {
					dS.writeLong(this.timestamp);
					dS.writeInt(this.cost);
					Coordinate.writeTo(this.location, dS);
					pS = LocationReporter.getInstance().getStorage();
					pS.writeFile(this.lastLocationKey(), mS.toByteArray());
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The request runs on the caller's thread; no new thread is started here.
	 */
	private static void dispatch(int type, LocationReporter reporter, String requestKey, int value,
			Coordinate location, int cost, boolean force) {
		VectorShape ref = new VectorShape(reporter, location, cost, type, requestKey, value, force);
		ref.run();
	}

	public void writeTo(DataOutput output) throws IOException {
		ProtoMessage msg1 = new ProtoMessage(RecordFormats.primaryFormat);
		msg1.setInt(1, 1);
		ProtoMessage msg2 = new ProtoMessage(MessageSchemas.schema1101);
		msg1.setMessage(2, msg2);
		ProtoMessage msg3 = new ProtoMessage(MessageSchemas.schema1092);
		String platformKey = PlatformKeyStore.getPlatformKey();
		if (!StringUtil.isNullOrEmpty(platformKey)) {
			msg3.setString(3, platformKey);
		}

		if (this.resourceKey.hasVersion()) {
			msg3.setMessage(6, this.resourceKey.toConfigNode());
		}

		if (this.networkInfo.isUnset()) {
			msg3.setMessage(7, this.networkInfo.buildIdentity());
		}

		msg2.setMessage(1, msg3);

		ProtoMessage msg5 = new ProtoMessage(MessageSchemas.schema1093);
		msg5.setInt(3, this.kind);
		String key;
		// Kind 2 requests also carry the cost and the request key, with an empty string when the
		// key is null, so field 5 is set for every such request.
		if (this.kind == 2) {
			msg5.setInt(4, this.cost);
			if (this.requestKey == null) {
				key = "";
			} else {
				key = this.requestKey;
			}

			msg5.setString(5, key);
		}

		if (this.mode > 0) {
			msg5.setInt(6, this.mode);
		}

		msg2.addMessage(2, msg5);

		ProtoMessage msg6 = new ProtoMessage(MessageSchemas.schema1089);
		if (this.resourceKey.hasVersion()) {
			msg6.setMessage(1, this.resourceKey.toFullNode());
		}

		if (this.networkInfo.isUnset()) {
			msg6.setMessage(2, this.networkInfo.buildReport());
		}

		ProtoMessage msg7 = new ProtoMessage(MessageSchemas.schema1088);
		if (this.reporter != null) {
			msg7.setString(2, this.reporter.getSourceName());
			msg7.setInt(3, this.reporter.getAccuracy());
			msg7.setLong(6, this.timestamp);
			msg7.setInt(12, this.reporter.getCellMnc());
			msg7.setInt(13, this.reporter.getCellLac());
		}

		ProtoMessage point = new ProtoMessage(MessageSchemas.schema1105);
		// Coordinates are sent scaled by ten, so a latitude of 5123456 goes out as 51234560.
		point.setInt(1, this.location.latitude * 10);
		point.setInt(2, this.location.longitude * 10);
		msg7.setMessage(1, point);
		boolean noReporter;

		if (this.reporter == null) {
			noReporter = true;
		} else {
			noReporter = false;
		}

		// Field 8 is 1 when there is no reporter, and in that case the source name, accuracy, time
		// and cell fields above are absent.
		msg7.setInt(8, noReporter ? 1 : 0);
		msg6.setMessage(3, msg7);
		msg2.addMessage(4, msg6);
		// An int size prefix comes before the message; readFrom reads the same framing.
		output.writeInt(msg1.getSerializedSize());
		msg1.writeTo((OutputStream) output);
	}

	private static int getNetProperty(String name, int radix) {
		return PersistentStore.getIntProperty("com.lge.net." + name, radix);
	}

	/**
	 * Builds a cell key from the LG network properties: cell id and area code are read as hex,
	 * country and network codes as decimal. A GSM radio type gives 3, any other value gives 5, and
	 * an absent one gives -1. When the cell id reads as -1, the source is disabled and the default
	 * key is returned.
	 */
	public ResourceKey getStyle() {
		int cellId = getNetProperty("cellid", 16);
		if (cellId != -1) {
			String rat = System.getProperty("com.lge.net.rat");
			byte radioType = -1;
			if (rat != null) {
				if ("GSM".equals(rat)) {
					radioType = 3;
				} else {
					radioType = 5;
				}
			}

			int lac = getNetProperty("lac", 16);
			int homeMnc = getNetProperty("hmnc", 10);
			int currentMnc = getNetProperty("cmnc", 10);
			int homeMcc = getNetProperty("hmcc", 10);
			return ResourceKey.createNow(null, radioType, cellId, lac, -1, getNetProperty("cmcc", 10), currentMnc,
					homeMcc, homeMnc, -1);
		} else {
			ResourceKey.disableSource();
			return ResourceKey.getDefault();
		}
	}

	public LocationConnection(HttpConnection connection, boolean post) throws IOException {
		this.connection = connection;
		String method;
		if (post) {
			method = "POST";
		} else {
			method = "GET";
		}

		connection.setRequestMethod(method);
	}

	/**
	 * In trial builds, until persistNetworks sets overridden, each call flips mode: 2 becomes 1
	 * and any other value becomes 2, so 0 becomes 2.
	 */
	public void adjustMode() {
		if (LocationReporter.isTrialBuild() && !this.overridden) {
			int newMode;
			if (this.mode == 2) {
				newMode = 1;
			} else {
				newMode = 2;
			}

			this.mode = newMode;
		}

	}

	/**
	 * Reads the NetWorks file once; setting enabled then keeps the result in saved for later
	 * calls.
	 */
	public boolean checkSaved() {
		if (!this.enabled) {
			boolean found;
			if (this.store.readFile("NetWorks") == null) {
				found = false;
			} else {
				found = true;
			}

			this.enabled = true;
			this.saved = found;
		}

		return this.saved;
	}

	/**
	 * Marks the choice as overridden so adjustMode stops flipping. Returns false without writing
	 * when networks were already saved and force is false; otherwise it writes a one-byte marker
	 * and returns true.
	 */
	public synchronized boolean persistNetworks(boolean force) {
		boolean result = true;
		this.overridden = true;
		if (this.checkSaved() && !force) {
			result = false;
		} else {
			this.saved = true;
			this.store.writeFile("NetWorks", new byte[] { 0 });
		}

		return result;
	}

	public LocationConnection open(String url, boolean post) throws IOException {
		HttpConnection hC;
		synchronized (this.lock) {
			// Sleeps while holding lock, so every other open queues behind it until timestamp
			// passes; an interrupt just re-checks the loop.
			while (System.currentTimeMillis() < this.timestamp) {
				try {
					Thread.sleep(this.timestamp - System.currentTimeMillis());
				} catch (InterruptedException e) {
				}
			}

			long start = System.currentTimeMillis();
			if (this.mode == 2) {
				// connect through the 10.0.0.172 gateway and pass the real host in X-Online-Host
				int hostStart = url.indexOf("//") + 2;
				int pathStart = url.indexOf("/", hostStart);
				// With no path after the host, the host runs to the end of the url and the
				// rewritten url has an empty path.
				if (pathStart == -1) {
					pathStart = url.length();
				}
				String host = url.substring(hostStart, pathStart);
				url = url.substring(0, hostStart) + "10.0.0.172" + ":" + 80 + url.substring(pathStart);
				hC = (HttpConnection) Connector.open(url, 3, true);
				// A host without its own port gets :80 in the header; a host given as h:8080 keeps
				// its port.
				if (host.indexOf(":") == -1) {
					host = host + ":" + 80;
				}

				hC.setRequestProperty("X-Online-Host", host);
			} else {
				hC = (HttpConnection) Connector.open(url, 3, true);
			}

			// a slow connect delays the next one by 4 seconds
			if (System.currentTimeMillis() - start > 250L) {
				// For example, a connect taking 300 ms pushes timestamp to now plus 4000 ms, so
				// the next open sleeps about four seconds.
				this.timestamp = System.currentTimeMillis() + 4000L;
			}
		}

		return new LocationConnection(hC, post);
	}

	/**
	 * Reads an int length and parses that many bytes. When status field 1 is 0 and the body holds
	 * field 3, that value is stored as the new platform key. Other statuses are ignored, and true
	 * is returned whenever parsing does not throw.
	 */
	public boolean readFrom(DataInput input) throws IOException {
		ProtoMessage msg1 = new ProtoMessage(RecordFormats.secondaryFormat);
		int length = input.readInt();
		msg1.parseFrom((InputStream) input, length);

		switch (msg1.getInt(1)) {
		case 0:
			if (msg1.hasField(2)) {
				ProtoMessage body = msg1.getMessage(2);
				if (body.hasField(3)) {
					PlatformKeyStore.setPlatformKey(body.getString(3));
				}
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Includes the runtime class name, so each subclass keeps its own cached location.
	 */
	private String lastLocationKey() {
		return new StringBuffer().append("LastLocation_").append(getClass().getName()).toString();
	}

	/**
	 * Synchronizing on the reporter serializes status reports with the location updates from
	 * relocate.
	 */
	public void reportStatus(int status) {
		synchronized (this.reporter) {
			this.reporter.notifyStatus(status, this);
		}
	}

	/**
	 * A SecurityException from execute becomes status 3 for the reporter; execute is empty in this
	 * class and can be overridden.
	 */
	public void run() {
		try {
			this.execute();
		} catch (SecurityException e) {
			this.reportStatus(3);
		}
	}

	public void execute() {
	}

	/**
	 * Only the ja locale gets the normalizing wrapper; other locales use the font as given.
	 */
	public static CanvasFont wrapForLocale(CanvasFont f) {
		return "ja".equals(LocationReporter.getLocale()) ? new LocationConnection(f) : f;
	}

	public final void resetCost() {
		this.cost = 99999;
	}

	public final boolean hasCache() {
		return this.getTtl() < 99999;
	}

	/**
	 * Restores the location saved by finish. The time is read first, and cost and coordinate are
	 * read only when still fresh; otherwise timestamp stays 0. The stored entry is then written as
	 * null whether or not it was fresh.
	 */
	public LocationConnection(LocationReporter reporter, boolean saved, boolean overridden) {
		this.enabled = true;
		this.lock = new Object();
		this.reporter = reporter;
		this.saved = saved;
		this.overridden = overridden;
		this.resetCost();
		this.location = new Coordinate(0, 0);
		this.timestamp = 0L;
		DataInput input = PersistentStore.openInput(lastLocationKey());
		if (input != null) {
			try {
				long savedAt = input.readLong();
				// the stored location is only reused while it is younger than 12 minutes
				if (System.currentTimeMillis() - savedAt < 720000L) {
					int savedCost = input.readInt();
					this.location = Coordinate.readFrom(input);
					this.timestamp = savedAt;
					this.cost = savedCost;
				}
			} catch (IOException e) {
			}

			LocationReporter.getInstance().getStorage().writeFile(lastLocationKey(), null);
		}

	}

	/**
	 * Gets the storage through this(false), then uses mode 1. enabled starts false, so the first
	 * checkSaved reads the file.
	 */
	public LocationConnection() {
		this(false);
		this.lock = new Object();
		this.mode = 1;
	}

	/**
	 * For example, a saved fix with cost 150 reports 150 until 12 minutes after its timestamp,
	 * after which cost is reset to 99999 for good; an unsaved source reports 99999.
	 */
	public int getTtl() {
		if (this.saved && System.currentTimeMillis() - this.timestamp > 720000L) {
			this.resetCost();
		}
		return this.saved ? this.cost : 99999;
	}

	public final synchronized void startIfEnabled() {
		if (this.enabled) {
			this.enabled = false;
			new Thread(this).start();
		}
	}

	/**
	 * Takes a new fix as saved and final, stamping now into timestamp, lastUpdate and lastFixTime,
	 * then hands the reporter the previous coordinate together with this source.
	 */
	public final void relocate(Coordinate location, int mode, int kind, int cost) {
		Coordinate previous = this.location;
		this.location = location;
		this.mode = mode;
		this.kind = kind;
		this.cost = cost;
		this.timestamp = System.currentTimeMillis();
		this.saved = true;
		this.finalFix = true;
		this.lastUpdate = this.timestamp;
		this.lastFixTime = this.timestamp;
		synchronized (this.reporter) {
			this.reporter.notifyLocation(previous, this);
		}
	}

	private LocationConnection(CanvasFont font) {
		this.f = font;
	}

	public LocationConnection(boolean flag) {
		this.store = LocationReporter.getInstance().getStorage();
	}

	public LocationConnection(boolean flag, boolean flag2) {
	}

	public int stringWidth(String text) {
		return this.f.stringWidth(CharsetUtil.normalize(text));
	}

	public int measureWrapped(String text, int start, int len) {
		return this.f.stringWidth(CharsetUtil.normalize(text.substring(start, start + len)));
	}

	public int charWidth(char c) {
		return this.f.stringWidth(CharsetUtil.normalize(String.valueOf(c)));
	}

	public void drawString(GraphicsCanvas g, String text, int x, int y) {
		this.f.drawString(g, CharsetUtil.normalize(text), x, y);
	}

	/**
	 * Draws the same slice through drawString, so normalization applies there.
	 */
	public void drawStringAligned(GraphicsCanvas g, String text, int start, int len, int x, int y) {
		this.drawString(g, text.substring(start, start + len), x, y);
	}

	public void setColor(int color) {
		this.f.setColor(color);
	}

	public String getHeaderKey(int index) throws IOException {
		return this.connection.getHeaderFieldKey(index);
	}

	public String getHeaderValue(int index) throws IOException {
		return this.connection.getHeaderField(index);
	}

	/** Stops the source: later updates are dropped and it is no longer available. */
	public void abort() {
		this.disabled = true;
		this.available = false;
	}

	public final LocationReporter getReporter() {
		return this.reporter;
	}

	public boolean isSaved() {
		return saved;
	}

	public boolean isOverridden() {
		return overridden;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getKind() {
		return 41;
	}
}
