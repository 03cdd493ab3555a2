/*
 * One class that serves several roles, each selected by the constructor that fills its fields. It
 * sends two id lists as a length-prefixed proto request and reacts to the response, and it orders
 * history entries for a panel. It also applies a new label or a chosen source string to listeners,
 * and it queues itself on the canvas to set the reporter's source. Each method expects the
 * instance to have been built by the constructor that sets the fields that method reads.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class MenuTask implements ObjectComparator, Storable, Callback,
		Updatable, Runnable {

	private Listener target;

	private DateInputScreen dateInput;

	private LongList secondaryIds;

	private LongList primaryIds;

	private MainCanvas canvas;

	private Listener source;

	private LocationHistoryPanel viewPanel;

	private LocationHistoryPanel historyPanel;

	private LocationReporter reporter;

	/**
	 * The delegated constructor sets historyPanel; viewPanel is then set to the same panel, so
	 * compare and compareByDistance work on one panel.
	 */
	public MenuTask(String str1, LocationHistoryPanel panel) {
		this(str1, panel, "ds");

		viewPanel = panel;
	}

	public static DateInputScreen getDateInput(MenuTask task) {
		return task.dateInput;
	}

	
	/**
	 * Reverses natural order: (2, 5) gives 1 and (5, 2) gives -1, so sorting with it puts larger
	 * values first.
	 */
	public static int compareLongs(long first, long second) {
		if (first <= second) {
			if (first >= second) {
				return 0;
			}

			return 1;
		}

		return -1;
	}

	/**
	 * Both strings are ignored; only historyPanel is set.
	 */
	public MenuTask(String str1, LocationHistoryPanel panel, String str2) {
		historyPanel = panel;

	}

	public MenuTask(LongList ds, LongList ds1, MainCanvas gmapsmidlet,
			DateInputScreen datescreen) {

		primaryIds = ds;

		secondaryIds = ds1;

		canvas = gmapsmidlet;

		dateInput = datescreen;

	}

	public MenuTask(MainCanvas gmapsmidlet, LocationReporter srm) {

		canvas = gmapsmidlet;

		reporter = srm;
	}

	public MenuTask(Listener sourceListener, Listener targetListener) {

		source = sourceListener;

		target = targetListener;
	}

	/**
	 * Reached through runCallback, which queues this instance on the canvas instead of running it
	 * immediately.
	 */
	public void run() {
		reporter.setSource(LocationReporter.getLocaleString(176), 2);
	}

	public void refresh() {
		throw new IllegalStateException();
	}

	public int getKind() {
		return 54;
	}

	public void setTooltip(String str) {
		throw new IllegalStateException();
	}

	public boolean isActive() {
		return false;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isVisible() {
		return true;
	}

	/**
	 * Renames the target's place under both names, resets its rating to 0 and rebuilds the
	 * source's history panel so that the change is shown.
	 */
	public void setLabel(String str) {
		target.place.setNameText(str);

		target.setSecondaryName(str);

		target.place.setRating(0);
		LocationHistoryPanel.rebuildView(Listener.getHistoryPanel(source));

	}

	/**
	 * Indexes 3 and 7 pick their own locale strings, any other index picks string 151, and every
	 * case passes 0.
	 */
	public void setIndex(int i) {
		switch (i) {
		case 3:
			Listener.getHistoryPanel(source).locationReporter.setSource(LocationReporter
					.getLocaleString(178), 0);
			break;
		case 7:
			Listener.getHistoryPanel(source).locationReporter.setSource(LocationReporter
					.getLocaleString(205), 0);
			break;
		default:

			Listener.getHistoryPanel(source).locationReporter.setSource(LocationReporter
					.getLocaleString(151), 0);

		}

	}

	private static Coordinate getWorldOf(Listener listener) {
		if (listener != null && listener.place != null && listener.place.getLocation() != null) {
			return listener.place.getLocation();
		}
		return null;
	}

	
	/**
	 * Field 1 of the response is the status and field 1 of nested message 2 is a status code; each
	 * defaults to -1 when absent. Returns true in every case.
	 */
	public boolean readFrom(DataInput di) {
		ProtoMessage response = Place.readNode(MessageDescriptors.DESCRIPTOR_1142,
				di);
		int status = Place.getIntOrDefault(response, 1, -1);
		ProtoMessage statusMessage = response.getMessage(2);
		int statusCode = Place.getIntOrDefault(statusMessage, 1, -1);

		switch (status) {
		// Success: when a date screen is attached, a CloseTask is queued on the canvas.
		case 0:
			if (dateInput != null) {
				canvas.runLater(new CloseTask(this));
			}

			return true;
        // Any other status, including a missing one (-1), queues a Shape when a date screen is
        // attached and always reports the status code through SessionManager.
        default:

			if (dateInput != null) {
				canvas.runLater(new Shape(this));
			}

			SessionManager.sendStatus(statusCode, canvas);
			return true;

		}
	}

	public void runCallback() {
		canvas.runLater(this);
	}

	
	/**
	 * Primary ids become repeated field 1 and secondary ids field 2, and a null list is skipped.
	 * The serialized size is written as a 4-byte int ahead of the message bytes.
	 */
	public void writeTo(DataOutput dout) throws IOException {
		ProtoMessage msg = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1141);

		if (primaryIds != null) {
			for (int i = 0, len = primaryIds.size; i < len; i++) {
				msg.addLong(1, primaryIds.getAt(i));
			}
		}

		if (secondaryIds != null) {
			for (int i = 0, len = secondaryIds.size; i < len; i++) {
				msg.addLong(2, secondaryIds.getAt(i));
			}
		}

		dout.writeInt(msg.getSerializedSize());
		// The cast requires dout to also be an OutputStream, such as a DataOutputStream.
		msg.writeTo((OutputStream) dout);
	}

	/**
	 * Entries with a location sort before those without. Two located entries are ordered by
	 * approximate distance to the view panel's first entry, nearer first, and fall back to name
	 * order on ties or when that entry has no location. Two unlocated entries are ordered by name.
	 */
	public int compareByDistance(Listener c1, Listener c2) {
		Coordinate lastLandmark = getWorldOf(viewPanel.getFirstEntry());

		Coordinate loc1 = getWorldOf(c1);

		Coordinate loc2 = getWorldOf(c2);

		if (loc1 == null || loc2 == null) {
			if (loc1 != null) {
				return -1;
			}

			if (loc2 != null) {
				return 1;
			}

			return c1.place.getName().compareTo(c2.place.getName());
		}

		if (lastLandmark != null) {
			long dist1 = loc1.approxDistance(lastLandmark);
			long dist2 = loc2.approxDistance(lastLandmark);

			if (dist1 < dist2) {
				return -1;
			}

			if (dist1 > dist2) {
				return 1;
			}
		}

		return c1.place.getName().compareTo(c2.place.getName());
	}

	
	/**
	 * Orders Integer entry ids: id 0 first, then hidden entries by distance, then visible ones by
	 * name.
	 */
	public final int compare(Object o1, Object o2) {
		int firstId = ((Integer) o1).intValue();
		int secondId = ((Integer) o2).intValue();

		if (firstId == 0) {
			return -1;
		}

		if (secondId == 0) {
			return 1;
		}

		Listener firstItem = historyPanel.getEntry(firstId);

		Listener secondItem = historyPanel.getEntry(secondId);

		if (firstItem.isHidden()) {

			if (secondItem.isHidden()) {
				return compareByDistance(firstItem, secondItem);
			}

			return -1;
		}

		if (secondItem.isHidden()) {
			return 1;
		}

		return firstItem.place.getName().compareTo(secondItem.place.getName());
	}

}
