/*
 * Combines several unrelated roles in one class, and each constructor fills only the fields its
 * role uses. As a date picker, it builds a Form with a DateField on first show(), returns to the
 * previous screen on a command, and hands the chosen Mode to the Callback. As a request, it writes
 * a WireMessage tree with a length prefix and parses the RESPONSE into dataSource and metaSource,
 * which the getters then read. The image path creates a carrier instance in enqueue() whose run()
 * delivers the decoded image and title to the LocationPromptScreen on the canvas, and the
 * chat-panel handlers report results through the panel's reporter.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Display;

public final class DateFieldScreen implements Context, Persistable, DataStore, Runnable, javax.microedition.lcdui.CommandListener {

	/**
	 * Filled by readFrom from field 2 of the response; getImageData, getName and getCount read it,
	 * so they are valid only after a response has been read.
	 */
	public WireMessage dataSource;
	
	/**
	 * Filled by readFrom from field 3 of the response and read by getIndex.
	 */
	public WireMessage metaSource;

	public WireMessage wireMessage;

	public WireMessage response;

	private ChatListPanel chatListPanel;

	private PlayerSession session;

	public boolean isEditable() {
		return editable;
	}	

	/**
	 * Set only through the input-source constructors and read back by getMarker.
	 */
	public char marker;
	
	public Waypoint droppedNode;

	public Waypoint droppedBuilding;
	
	/**
	 * show() sets this to the current time, and commandAction drops commands that arrive within
	 * 1000 ms of it.
	 */
	public long timestamp;

	private SortPanel sortPanel;
	private LocationPromptScreen loader;
	/**
	 * The instance that called enqueue; run() reaches the loader through it, so it must be
	 * non-null on carrier instances.
	 */
	private DateFieldScreen source;
	public byte[] imageData;
	/**
	 * Cache for decodeImage, which fills it on the first call.
	 */
	public ImageWrapper decodedImage;
	public String title;
	
	private Display display;
	public boolean editable;
	
	public static char getMarker(DateFieldScreen field) {
		return field.marker;
	}

	private Mode positiveMode;
	private Mode negativeMode;
	private javax.microedition.lcdui.Command positiveCommand;
	private javax.microedition.lcdui.Command negativeCommand;

	private javax.microedition.lcdui.DateField dateField;
	public int inputMode;
	private javax.microedition.lcdui.Form form;
	/**
	 * The screen that was current before show(); commandAction restores it.
	 */
	private javax.microedition.lcdui.Displayable previousScreen;
	private Callback callback;
	private Date date;

	public boolean isVisible() {
		return true;
	}

	public boolean isSelectable() {
		return true;
	}	
	
	public Date getDate() {
		return date;
	}

	public final WireMessage getWireMessage() {
		return wireMessage;
	}

	public final Waypoint getDroppedNode() {
		return droppedNode;
	}

	public final Waypoint getDroppedBuilding() {
		return droppedBuilding;
	}

	public DateFieldScreen() {
	}

	/**
	 * Date-picker constructor: the date starts at the current time and the input mode starts at
	 * DATE_TIME until show() builds the form.
	 */
	public DateFieldScreen(Display display, Callback callback, String title, Mode primary, Mode secondary) {
		this.date = new Date();
		this.display = display;
		this.callback = callback;
		this.title = title;
		this.positiveMode = primary;
		this.negativeMode = secondary;
		this.inputMode = javax.microedition.lcdui.DateField.DATE_TIME;
		// The primary mode maps to an OK command and the secondary mode to a CANCEL command, each
		// with the mode's priority.
		this.positiveCommand = new javax.microedition.lcdui.Command(primary.name, javax.microedition.lcdui.Command.OK, primary.priority);
		this.negativeCommand = new javax.microedition.lcdui.Command(secondary.name, javax.microedition.lcdui.Command.CANCEL, secondary.priority);
	}	
	
	/**
	 * Builds an editable request tree: initTree adds the name fields, then the child from root
	 * field 2 is set back into field 2 and filled with the title, coordinate bits, flags, lines
	 * and AuthManager.isqrt(level) at fields 3 to 9.
	 */
	private DateFieldScreen(SortPanel sortPanel, String title, Coordinate coordinate, int level, int flags, String line2, String line3, String line4, String firstName, String lastName) {
		this.sortPanel = sortPanel;
		this.editable = true;
		this.wireMessage = new WireMessage(Protocol.TREE_ROOT);
		initTree(this.wireMessage, true, firstName, lastName);		
		WireMessage node = wireMessage.getChild(2);
		this.wireMessage.setMessage(2, node);
		node.setString(3, title);
		node.setMessage(4, coordinate.toBits());
		node.setInt(5, flags);
		node.setString(6, line2);
		node.setString(7, line3);
		node.setString(8, line4);
		node.setInt(9, AuthManager.isqrt(level));
	}

	/**
	 * Request without the name child (initTree with edit false), marked not editable so
	 * isPersistent reports false.
	 */
	private DateFieldScreen(SortPanel sortPanel) {
		this.sortPanel = sortPanel;
		this.wireMessage = new WireMessage(Protocol.TREE_ROOT);
		initTree(this.wireMessage, false, null, null);
		this.editable = false;
	}

	/**
	 * Carrier built by enqueue: it holds the image bytes and the title until run() executes on the
	 * canvas.
	 */
	public DateFieldScreen(DateFieldScreen field, byte[] imageData, String title) {
		this.source = field;
		this.imageData = imageData;
		this.title = title;
	}

	public DateFieldScreen(ChatListPanel chatListPanel, PlayerSession session) {
		this.chatListPanel = chatListPanel;
		this.session = session;
	}

	public DateFieldScreen(LocationPromptScreen loader) {
		this.loader = loader;
	}

	public DateFieldScreen(ChatListPanel chatListPanel) {
		this.chatListPanel = chatListPanel;
	}

	public DateFieldScreen(InputSource dataSource, byte[] bytes, long time, char marker, Widget widget) {
		this(dataSource, bytes, time, marker);
	}

	/**
	 * Keeps the given message so that encodeOptions returns it, unlike the two-argument form,
	 * which leaves wireMessage null.
	 */
	public DateFieldScreen(Waypoint droppedNode, Waypoint droppedBuilding, WireMessage message) {
		this(droppedNode, droppedBuilding);
		this.wireMessage = message;
	}


	public DateFieldScreen(Waypoint droppedNode, Waypoint droppedBuilding) {
		this.droppedNode = droppedNode;
		this.droppedBuilding = droppedBuilding;
	}

	private DateFieldScreen(InputSource dataSource, byte[] bytes, long time, char marker) {
		this.marker = marker;
		this.timestamp = time;
		this.imageData = bytes;
	}

	private DateFieldScreen(String title, int mode, byte[] imageData) {
		this.title = title;
		this.inputMode = mode;
		this.imageData = imageData;
	}
	
	/**
	 * Saves the previous screen only when the current one is not this form, so calling show()
	 * again while the form is displayed does not make it its own return target.
	 */
	public void show() {
		javax.microedition.lcdui.Displayable current = this.display.getCurrent();
		if (current != this.form) {
			this.previousScreen = current;
		}
	 	this.timestamp = System.currentTimeMillis();
		// The form and field are built once; setDate and setInputMode change the existing field
		// afterwards.
		if (this.form == null) {
			this.form = new javax.microedition.lcdui.Form(title);
			this.dateField = new javax.microedition.lcdui.DateField("", this.inputMode);
			this.dateField.setDate(this.date);
			this.form.append(this.dateField);
			this.form.addCommand(this.positiveCommand);
			this.form.addCommand(this.negativeCommand);
			this.form.setCommandListener(this);
		}
		this.display.setCurrent(this.form);
	}
	
	/**
	 * Before show() the date is only stored, and it is applied when the form is created.
	 */
	public void setDate(Date date) {
		this.date = date;
		if (this.dateField != null) {
			this.dateField.setDate(this.date);
		}
	}

	public void setInputMode(int mode) {
		this.inputMode = mode;
		if (this.dateField != null) {
			this.dateField.setInputMode(this.inputMode);
		}
	}

	/**
	 * Root field 1 gets a NODE whose field 1 is a LEAF with int field 16 set to 2; in edit mode,
	 * NODE field 2 also receives the first and last names at fields 3 and 4.
	 */
	private static void initTree(WireMessage message, boolean edit, String firstName, String lastName) {
		WireMessage node = new WireMessage(Protocol.NODE);
		message.setMessage(1, node);
		WireMessage leaf = new WireMessage(Protocol.LEAF);
		leaf.setInt(16, 2);
		node.setMessage(1, leaf);
		if (edit) {
			WireMessage child = node.getChild(2);
			node.setMessage(2, child);
			child.setString(3, firstName);
			child.setString(4, lastName);
		}
	}

	/**
	 * Needs source.loader, which is set only on carriers made by enqueue; the image and name are
	 * set only when bytes are present, but state 1 and notifyReady are applied either way.
	 */
	public void run() {
		if (this.imageData != null) {
			LocationPromptScreen.setImage(this.source.loader, LocationReporter.getInstance().getConverter().decode(imageData, 0, imageData.length));
			LocationPromptScreen.setName(this.source.loader, this.title);
		}
		LocationPromptScreen.setState(this.source.loader, 1);
		LocationPromptScreen.notifyReady(this.source.loader);
	}

	/**
	 * Decodes once and returns the cached wrapper afterwards; imageData must be non-null on the
	 * first call.
	 */
	public static ImageWrapper decodeImage(DateFieldScreen field) {
		if (field.decodedImage == null) {
			field.decodedImage = LocationReporter.getInstance().getConverter().decode(field.imageData, 0, field.imageData.length);
		}
		return field.decodedImage;
	}

	/**
	 * Example: if the form was shown at t=5000, a command at 5800 is dropped and one at 6001 is
	 * handled. The date is read back before the previous screen returns, and the CANCEL command
	 * maps to negativeMode while any other command maps to positiveMode.
	 */
	public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
		// ignore commands arriving within a second of showing the form
		if (System.currentTimeMillis() > this.timestamp + 1000) {
			this.date = this.dateField.getDate();
			this.display.setCurrent(this.previousScreen);
			this.callback.onAction(command == this.negativeCommand ? this.negativeMode : this.positiveMode, this);
		}
	}


	/**
	 * Code 7 selects string 205 and any other code selects string 154, both with argument 0;
	 * showError uses string 176 with 2.
	 */
	public void onResult(int data) {
		switch (data) {
			case 7:
				this.chatListPanel.reporter.setTargetUrl(LocationReporter.getStringById(205), 0);
				break;
			default:
				this.chatListPanel.reporter.setTargetUrl(LocationReporter.getStringById(154), 0);
		}
	}

	public void showError() {
		this.chatListPanel.reporter.setTargetUrl(LocationReporter.getStringById(176), 2);
	}

	/**
	 * Requires sortPanel, so only instances from create or createWithTree can read a response; the
	 * fields are filled before onResponse so the panel can use the getters. It always returns
	 * true.
	 */
	public boolean readFrom(DataInput input) throws IOException {
		this.response = Place.readMessage(Protocol.RESPONSE, input);
		this.dataSource = response.getMessage(2);
		this.metaSource = response.getMessage(3);
		this.sortPanel.onResponse(this);
		return true;
	}


	/**
	 * The bytes at field 3 of message 2 pass through AuthManager.decodeBytes before image
	 * decoding, and the result is decoded anew on each call, with no caching as in decodeImage.
	 */
	public ImageWrapper getImageData() {
		byte[] encoded = this.dataSource.getMessage(2).getBytes(3);
		byte[] decoded = AuthManager.decodeBytes(encoded);
		return LocationReporter.getInstance().getConverter().decode(decoded, 0, decoded.length);
	}

	public String getName() {
		return dataSource.getMessage(2).getString(4);
	}

	/**
	 * The long from field 1 (zero when absent) is narrowed to int by the cast.
	 */
	public int getCount() {
		return (int) Place.getLongOrZero(this.dataSource, 1);
	}

	public int getIndex() {
		return (int) Place.getLongOrZero(this.metaSource, 4);
	}

	public boolean isComplete() {
		return this.response.getBool(1);
	}

	/**
	 * Requires the chat-panel-and-session constructor: it renames the session's place, clears the
	 * alias, sets status 0, then refreshes the panel.
	 */
	public void applyName(String name) {
		session.place.setName(name);
		session.setAlias(null);
		session.setStatus(0);
		ChatListPanel.refreshInnerOf(this.chatListPanel);
	}

	public Coordinate[] getChildren() {
		return null;
	}

	/**
	 * Writes a 4-byte size prefix and then the message; the output must also be an OutputStream,
	 * or the cast throws ClassCastException.
	 */
	public void writeTo(DataOutput output) throws IOException {
		output.writeInt(this.wireMessage.computeSize());
		this.wireMessage.writeTo((java.io.OutputStream) output);
	}

	public void onAttach(Waypoint parent) {
	}

	public void onDetach(Waypoint parent) {
	}

	public int getType() {
		return 49;
	}

	/**
	 * Reached through putPayload; onMessage below is reached through putName in the same way.
	 */
	public void cancel() {
		throw new IllegalStateException();
	}

	public void onMessage(String message) {
		throw new IllegalStateException();
	}

	public int getValue(int index) {
		return 0;
	}

	public Overlay createOverlay(MapTileManager manager) {
		return null;
	}

	/**
	 * Requires loader; the new instance keeps this as its source so that run() on the canvas can
	 * find the loader.
	 */
	public void enqueue(byte[] data, String title) {
		this.loader.canvas.runLater(new DateFieldScreen(this, data, title));
	}

	public static DateFieldScreen create(SortPanel panel) {
		return new DateFieldScreen(panel);
	}

	public static DateFieldScreen createWithTree(SortPanel panel, String title, Coordinate coordinate, int level, int flags, String line2, String line3, String line4, String firstName, String lastName) {
		return new DateFieldScreen(panel, title, coordinate, level, flags, line2, line3, line4, firstName, lastName);
	}

	/**
	 * Field 1 gives the title, field 2 the input mode and optional field 3 the image bytes; when
	 * field 3 is absent, imageData is null.
	 */
	public static DateFieldScreen fromTree(WireMessage message) {
		String title = message.getString(1);		
		int mode = message.getInt(2);
		boolean hasBytes = message.has(3);
		return hasBytes ? new DateFieldScreen(title, mode, message.getBytes(3)) : new DateFieldScreen(title, mode, null);
	}	

    /**
     * These interface methods delegate to the getters above.
     */
    public int getTypeId() {
        return getType();
    }

    public boolean isEnabled() {
        return isVisible();
    }

    public boolean isExclusive() {
        return isSelectable();
    }

    public boolean isPersistent() {
        return isEditable();
    }

	public void putName(String name) {
		onMessage(name);
	}

	public void putLabel(String label) {
		applyName(label);
	}

	public void putPayload() {
		cancel();
	}

	public void putFailed(int code) {
		onResult(code);
	}

	public Waypoint getFromPlace() {
		return getDroppedNode();
	}

	public Waypoint getToPlace() {
		return getDroppedBuilding();
	}

	public WireMessage encodeOptions() {
		return getWireMessage();
	}

	/** Sends this request (again) through the dispatcher. */
	public void enqueueSelf() {
		MapTileManager.getInstance().submit(this);
	}
}
