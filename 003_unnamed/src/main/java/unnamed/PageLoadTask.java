/*
 * Fetches icon data for a list of ids, five at a time. A request-form task writes up to five ids
 * starting at pageIndex in writeTo, with one size entry per icon size, and readFrom parses the
 * reply. On result code 0 the reply is wrapped in a second task and queued on the MainCanvas; that
 * task's run decodes the returned entries into IconEntry objects for the loader and, while ids
 * remain, dispatches a request task for the next five. Any other result code reports the detail
 * code through SessionManager.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class PageLoadTask implements Storable, Runnable {

	/**
	 * parent and message are set only by the reply-form constructor; pageIndex, pageList, loader
	 * and queue only by the request form.
	 */
	private PageLoadTask parent;

	// Widgets of the friends page, kept by the holder that LocationHistoryPanel builds with
	// PageLoadTask(null) so that its key handling can tell which item is focused.
	public MultiLineLabel saveButton;
	public MultiLineLabel debugButton;
	public MultiLineLabel titleLabel;
	public MultiLineLabel entryButton;
	public MultiLineLabel privacyNotice;
	public MultiLineLabel favoritesButton;
	public MultiLineLabel pickerButton;
	public MultiLineLabel resetButton;
	public AnimatedEntity shareAllButton;
	public AnimatedEntity traceButton;
	public AnimatedEntity hideButton;
	/**
	 * First position in pageList that this request covers.
	 */
	private int pageIndex;
	private LongList pageList;
	private ProtoMessage message;
	private MainCanvas queue;
	private LocationHistoryPanel loader;
	public MultiLineLabel textWidget1;
	public MultiLineLabel textWidget2;
	public MultiLineLabel textWidget3;
	public AnimatedEntity animation1;
	public AnimatedEntity animation2;
	public AnimatedEntity animation3;
	public MultiLineLabel textWidget5;
	public MultiLineLabel textWidget6;
	public MultiLineLabel textWidget7;
	public MultiLineLabel textWidget8;
	public MultiLineLabel textWidget4;

	public int getKind() {
		return 48;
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

	public static int getPageIndex(PageLoadTask task) {
		return task.pageIndex;
	}

	public static MainCanvas getQueue(PageLoadTask task) {
		return task.queue;
	}

	public static LocationHistoryPanel getLoader(PageLoadTask task) {
		return task.loader;
	}

	public static LongList getPageList(PageLoadTask task) {
		return task.pageList;
	}

	public PageLoadTask(int pageIndex, LongList pageList, LocationHistoryPanel loader,
			MainCanvas queue, PageLoadTask previous) {
		this(pageIndex, pageList, loader, queue);
	}

	public PageLoadTask(LongList pageList, LocationHistoryPanel loader, MainCanvas queue) {
		this(0, pageList, loader, queue);
	}

	private PageLoadTask() {
	}

	public PageLoadTask(LabeledRow row) {
		this();
	}

	public PageLoadTask(PageLoadTask parent, ProtoMessage message) {
		this.parent = parent;
		this.message = message;
	}

	private PageLoadTask(int pageIndex, LongList pageList, LocationHistoryPanel loader,
			MainCanvas queue) {
		this.pageIndex = pageIndex;
		this.pageList = pageList;
		this.loader = loader;
		this.queue = queue;
	}

	/**
	 * Always returns true, whatever the result code; decoding is left to run, once the reply task
	 * comes off the queue.
	 */
	public boolean readFrom(DataInput input) {
		ProtoMessage reply = Place.readNode(MessageDescriptors.DESCRIPTOR_1145, input);
		int resultCode = Place.getIntOrDefault(reply, 1, -1);
		int detailCode = Place.getIntOrDefault(reply.getMessage(2), 1, -1);
		switch (resultCode) {
			case 0:
				queue.runLater(new PageLoadTask(this, reply));
				break;

			default:
				SessionManager.sendStatus(detailCode, queue);
		}

		return true;
	}

	public void writeTo(DataOutput output) throws IOException {
		int count = 0;
		ProtoMessage request = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1144);
		int width2 = UiHelper.getInstance().getStatusIconWidth(2);
		int height2 = UiHelper.getInstance().getStatusIconHeight(2);
		int width1 = UiHelper.getInstance().getStatusIconWidth(1);
		int height1 = UiHelper.getInstance().getStatusIconHeight(1);
		int width0 = UiHelper.getInstance().getStatusIconWidth(0);
		int height0 = UiHelper.getInstance().getStatusIconHeight(0);

		// count rises once per id, so one request holds at most five ids. Each id gives two
		// entries, or three when highRes adds the size 2 entry first; run expects this order of
		// size 2, then 1, then 0.
		for (int index = pageIndex; count < 5 && index < pageList.size; ++index) {
			ProtoMessage entry;
			if (UiHelper.highRes) {
				entry = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1143);
				entry.setLong(1, pageList.getAt(index));
				entry.setInt(2, width2);
				entry.setInt(3, height2);
				request.addMessage(1, entry);
			}

			entry = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1143);
			entry.setLong(1, pageList.getAt(index));
			entry.setInt(2, width1);
			entry.setInt(3, height1);
			request.addMessage(1, entry);
			++count;
			entry = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1143);
			entry.setLong(1, pageList.getAt(index));
			entry.setInt(2, width0);
			entry.setInt(3, height0);
			request.addMessage(1, entry);
		}

		// The message is written as its size, a four-byte int, followed by its bytes.
		output.writeInt(request.getSerializedSize());
		request.writeTo((OutputStream) output);
	}

	public void run() {
		int valueCount = message.countValues(3);
		byte entriesPerItem;
		if (!UiHelper.highRes) {
			entriesPerItem = 2;
		} else {
			entriesPerItem = 3;
		}

		// each item consumes two or three consecutive values of field 3
		for (int i = 0; i < valueCount; ++i) {
			ProtoMessage extraEntry = null;
			// i / entriesPerItem maps a value position to an id offset from the parent's
			// pageIndex; with three entries per item, positions 3 to 5 belong to the id at
			// pageIndex + 1. The i++ steps below advance i inside the body, so each pass consumes
			// a whole item.
			long id = parent.pageList.getAt(parent.pageIndex + i / entriesPerItem);
			if (UiHelper.highRes) {
				extraEntry = message.getMessageAt(3, i++);
			}

			IconEntry iconEntry = IconEntry.decodeEntry(id, extraEntry, message
					.getMessageAt(3, i++), message.getMessageAt(3, i));
			// An entry is kept only when both sprites decoded and, in high resolution, the extra
			// icon did as well.
			if ((!UiHelper.highRes || iconEntry.getIcon() != null)
					&& iconEntry.sprite1 != null && iconEntry.sprite0 != null) {
				parent.loader.addEntry(iconEntry);
			}
		}

		// Pages follow in steps of five, the same cap as in writeTo; with 12 ids, requests start
		// at 0, 5 and 10, and the one at 10 starts no more because 15 is not below 12.
		if (parent.pageIndex + 5 < parent.pageList.size) {
			AppState.getCurrent().dispatchDataRequest(new PageLoadTask(getPageIndex(parent) + 5,
					getPageList(parent), getLoader(parent), getQueue(parent), null));
		}
	}
}
