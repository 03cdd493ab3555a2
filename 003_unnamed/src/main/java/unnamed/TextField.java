package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * One class serves several unrelated roles, chosen by the constructor; each constructor fills only
 * the fields its role uses:
 * the native text entry dialog (a TextBox with OK and cancel commands that reports to a TagListener),
 * the group of round options (Checkbox) of which one is chosen,
 * the factory that turns canvas pointer callbacks into InputEvents,
 * the Motorola cell reader (getStyle),
 * and the friends list edit request, which sends id and name lists and reports a failed reply to
 * an Updatable on the UI thread.
 */
public final class TextField implements CommandListener, HasStyle, Storable, Runnable {

	/** Request type of the friends list edit. */
	public static final int KIND_FRIENDS_EDIT = 53;

	/** Input flags understood by setConstraints. */
	public static final int INPUT_CAPS_WORD = 2;
	public static final int INPUT_CAPS_SENTENCE = 4;
	public static final int INPUT_PHONE = 8;
	public static final int INPUT_PASSWORD = 65536;
	public static final int INPUT_MULTILINE = 16777216;

	// dialog
	private Display display;
	private TagListener listener;
	private String title;
	private Tag okTag;
	private Tag cancelTag;
	private Command okCommand;
	private Command cancelCommand;
	private TextBox box;
	private Displayable previous;
	private String text = "";
	private int constraints;
	private int maxLength = 256;
	private long openedAt;

	// option group
	private Vector options;
	private Checkbox selected;

	// pointer events
	private int pressX;
	private int pressY;

	// friends list edit request: the id lists of fields 1 and 4 to 8, the name lists of fields
	// 2 and 3, and the reply status
	private LongList[] idLists;
	private Vector names;
	private Vector extraNames;
	private MainCanvas canvas;
	private Updatable callback;
	private int status = -1;
	private int statusCode;

	/**
	 * The text entry dialog. The commands use the MIDP OK (4) and CANCEL (3) types, with labels and
	 * priorities taken from the tags.
	 */
	public TextField(Display display, TagListener listener, String title, Tag okTag, Tag cancelTag) {
		this.display = display;
		this.listener = listener;
		this.title = title;
		this.okTag = okTag;
		this.cancelTag = cancelTag;
		this.okCommand = new Command(okTag.label, 4, okTag.level);
		this.cancelCommand = new Command(cancelTag.label, 3, cancelTag.level);
	}

	/**
	 * A group of round options; the flag is not used.
	 */
	public TextField(boolean unused) {
		this.options = new Vector();
	}

	/**
	 * The friends list edit request. Any list may be null.
	 */
	public TextField(LongList ids, Vector names, Vector extraNames, LongList ids4, LongList ids5,
			LongList ids6, LongList ids7, LongList ids8, MainCanvas canvas, Updatable callback) {
		this.idLists = new LongList[] { ids, null, null, ids4, ids5, ids6, ids7, ids8 };
		this.names = names;
		this.extraNames = extraNames;
		this.canvas = canvas;
		this.callback = callback;
	}

	/**
	 * The pointer event factory.
	 */
	public TextField() {
	}

	/**
	 * The Motorola cell reader, see getStyle; the flags are not used.
	 */
	public TextField(boolean unusedA, boolean unusedB) {
	}

	/**
	 * The current cell from the CELLID, LAC, MCC and MNC system properties (decimal). Without a
	 * cell id the default key is used.
	 */
	public ResourceKey getStyle() {
		int cellId = PersistentStore.getIntProperty("CELLID", 10);
		if (cellId == -1) {
			ResourceKey.disableSource();
			return ResourceKey.getDefault();
		}
		int lac = PersistentStore.getIntProperty("LAC", 10);
		int mcc = PersistentStore.getIntProperty("MCC", 10);
		int mnc = PersistentStore.getIntProperty("MNC", 10);
		return ResourceKey.createNow(null, -1, cellId, lac, -1, mnc, mcc, -1, -1, -1);
	}

	// ----- dialog -----

	public final void setListener(TagListener listener) {
		this.listener = listener;
	}

	public final void setText(String text) {
		this.text = text == null ? "" : text;
	}

	/**
	 * The text as last confirmed, or as set.
	 */
	public final String getText() {
		return text;
	}

	public final void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (box != null)
			box.setMaxSize(maxLength);
	}

	/**
	 * Takes the INPUT_ flags: capitalised words or sentences, phone number, password and
	 * multi-line text.
	 */
	public final void setConstraints(int flags) {
		this.constraints = flags;
		if (box != null)
			box.setConstraints(toLcduiConstraints());
	}

	private int toLcduiConstraints() {
		int mode;
		if ((constraints & INPUT_PHONE) != 0)
			mode = javax.microedition.lcdui.TextField.PHONENUMBER;
		else
			mode = javax.microedition.lcdui.TextField.ANY;
		if ((constraints & INPUT_PASSWORD) != 0)
			mode |= javax.microedition.lcdui.TextField.PASSWORD;
		if ((constraints & INPUT_CAPS_WORD) != 0)
			mode |= javax.microedition.lcdui.TextField.INITIAL_CAPS_WORD;
		if ((constraints & (INPUT_CAPS_SENTENCE | INPUT_MULTILINE)) != 0)
			mode |= javax.microedition.lcdui.TextField.INITIAL_CAPS_SENTENCE;
		return mode;
	}

	/**
	 * Opens the dialog with the current text (as set by setText), for the user to edit and confirm.
	 */
	public final void commit() {
		show();
	}

	/**
	 * Puts the current text into the open dialog.
	 */
	private void putText() {
		if (box != null) {
			if (text.length() > box.getMaxSize())
				box.setMaxSize(text.length());
			box.setString(text);
		}
	}

	/**
	 * Opens the dialog with the current text, remembering the screen to return to.
	 */
	public final void show() {
		Displayable current = display.getCurrent();
		if (current != box || box == null)
			previous = current;
		openedAt = System.currentTimeMillis();
		if (box == null) {
			box = new TextBox(title, "", Math.max(maxLength, text.length()), toLcduiConstraints());
			box.addCommand(okCommand);
			box.addCommand(cancelCommand);
			box.setCommandListener(this);
		} else {
			box.setConstraints(toLcduiConstraints());
		}
		putText();
		display.setCurrent(box);
	}

	/**
	 * OK keeps the typed text, cancel drops it. The previous screen comes back before the listener
	 * is told, so the listener can show another screen. Commands within a second of opening are
	 * ignored.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (System.currentTimeMillis() <= openedAt + 1000L)
			return;
		Tag tag;
		if (command == cancelCommand) {
			tag = cancelTag;
		} else {
			tag = okTag;
			text = box.getString();
		}
		display.setCurrent(previous);
		if (listener != null)
			listener.onChange(tag, this);
	}

	// ----- option group -----

	public final void register(Checkbox option) {
		options.addElement(option);
	}

	/**
	 * Called by an option when it is chosen: it becomes the selection and every other option is
	 * cleared.
	 */
	public final void unregister(Checkbox option) {
		selected = option;
		for (int i = 0; i < options.size(); i++) {
			Checkbox other = (Checkbox) options.elementAt(i);
			if (other != option)
				other.deselect();
		}
	}

	public final Checkbox getOption(int index) {
		return (Checkbox) options.elementAt(index);
	}

	/**
	 * Index of the chosen option, or -1 when none is chosen.
	 */
	public final int getSelectedIndex() {
		return selected == null ? -1 : options.indexOf(selected);
	}

	public final void clear() {
		options.removeAllElements();
		selected = null;
	}

	// ----- pointer events -----

	/**
	 * type 0 is a press, 1 a release and 2 a drag. The event carries the point where the current
	 * press started, so drags and releases can tell how far the pointer moved.
	 */
	public final InputEvent toPointerEvent(int type, int x, int y) {
		if (type == 0) {
			pressX = x;
			pressY = y;
		}
		int phase = type == 0 ? 0 : type == 1 ? 2 : 1;
		// A press is kind 2, drags and releases are plain pointer events (kind 1).
		int kind = type == 0 ? 2 : 1;
		return new InputEvent(phase, kind, x, y, System.currentTimeMillis(), new Point(pressX, pressY));
	}

	// ----- friends list edit request -----

	public int getKind() {
		return KIND_FRIENDS_EDIT;
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isActive() {
		return false;
	}

	public void writeTo(DataOutput out) throws IOException {
		ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1133);
		for (int field = 1; field <= idLists.length; field++) {
			LongList list = idLists[field - 1];
			if (list != null) {
				for (int i = 0; i < list.size; i++)
					message.addLong(field, list.getAt(i));
			}
		}
		addStrings(message, 2, names);
		addStrings(message, 3, extraNames);
		out.writeInt(message.getSerializedSize());
		message.writeTo((OutputStream) out);
	}

	private static void addStrings(ProtoMessage message, int field, Vector values) {
		if (values != null) {
			for (int i = 0; i < values.size(); i++)
				message.addString(field, (String) values.elementAt(i));
		}
	}

	/**
	 * Reply: field 1 the status (0 is success) and field 2 a message whose field 1 is the error
	 * code. A failure is shown through SessionManager and handed to the callback on the UI thread.
	 */
	public boolean readFrom(DataInput in) throws IOException {
		ProtoMessage response = Place.readNode(MessageDescriptors.DESCRIPTOR_1134, in);
		status = Place.getIntOrDefault(response, 1, -1);
		statusCode = Place.getIntOrDefault(response.getMessage(2), 1, -1);
		if (status != 0) {
			SessionManager.sendStatus(statusCode, canvas);
			if (callback != null)
				canvas.runLater(new DeferredRunner(this));
		}
		return true;
	}

	/**
	 * The Runnable that hands the reply of this request to its callback.
	 */
	public static Runnable getCallback(TextField request) {
		return request;
	}

	/**
	 * Tells the callback the error code of a failed reply.
	 */
	public void run() {
		if (callback != null && status != 0)
			callback.setIndex(statusCode);
	}
}
