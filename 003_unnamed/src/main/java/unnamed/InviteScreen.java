/*
 * Steps through a vector of invites one at a time, records the user's choice for each, and reports
 * the results to a listener. start stores the invites and listener and shows the screen; onShow
 * loads the stored id list and renders the first invite. The next button adds the selection to
 * pending and moves on. After the last invite, or on key type 5 or 8, finishInvites sorts the
 * choices by kind, queues one TextField task and delivers the affected targets. onHide writes the
 * id list back to storage.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class InviteScreen extends Screen {

	/**
	 * -1 while hidden and 0 while showing invites; relayout rebuilds only in stage 0.
	 */
	private int stage;
	private OutlinedText panel;
	private ScrollPane scrollPane;
	private Vector invites;
	private Listener listener;
	private int inviteIndex; //当前展示邀请的索引：即第几个邀请
	/**
	 * Ids from the FRIENDS_INVITE_REJECTED file; choice kind 2 adds an id, and kinds 0 and 1
	 * remove it.
	 */
	private LongList friendIds;
	/**
	 * Option group shared by the choice rows; its selected index becomes the kind recorded for the
	 * invite.
	 */
	private TextField textField;
	private ButtonWidget nextButton;
	/**
	 * One Listener per confirmed invite, holding the invite and its chosen index until
	 * finishInvites.
	 */
	private Vector pending;

	public InviteScreen(StateController gpscontext, MainCanvas networklink) {
		super(gpscontext, networklink);
		stage = -1;
	}

	public final Tag getOverlayStyle() {
		return null;
	}

	public final Tag getStyle() {
		return StyleTable.STYLE_FULL;
	}

	public final void onShow() {
		// A missing or unreadable file starts an empty list instead of failing.
		byte rejectedInvites[] = LocationReporter.getInstance().getStorage()
				.readFile("FRIENDS_INVITE_REJECTED");
		if (rejectedInvites == null)
			friendIds = new LongList();
		else {
			try {
				friendIds = LongList.fromBytes(rejectedInvites);
			} catch (IOException ioexception) {
				friendIds = new LongList();
			}
		}
		stage = 0;
		inviteIndex = 0;
		pending = new Vector();
		showCurrentInvite();
		return;
	}

	/**
	 * Saving is best effort: an IOException is ignored and the list is dropped either way.
	 */
	public final void onHide() {
		stage = -1;
		panel = null;
		scrollPane = null;
		pending = null;
		inviteIndex = 0;
		invites = new Vector();
		try {
			byte abyte0[] = friendIds.toBytes();
			LocationReporter.getInstance().getStorage()
					.writeFile("FRIENDS_INVITE_REJECTED", abyte0);
		} catch (IOException _ex) {
		}
		friendIds = null;
	}

	/**
	 * Kinds 0 to 3 each fill their own id list, and any other kind is skipped. Example: kinds 0
	 * and 2 for ids 7 and 9 give lists [7], [], [9], [], and both targets are delivered. With no
	 * counted kind, nothing is queued or delivered, but the listener is still cleared.
	 */
	private void finishInvites() {
		Vector vector = new Vector();
		LongList longlist = new LongList();
		LongList longlist1 = new LongList();
		LongList longlist2 = new LongList();
		LongList longlist3 = new LongList();
		boolean flag = false;
		int i = pending.size();
		for (int j = 0; j < i; j++) {
			Listener invite = (Listener) pending
					.elementAt(j);
			long l = invite.target.getId();
			switch (invite.kind) {
			case 0:
				flag = true;
				longlist.add(l);
				vector.addElement(invite.target);
				friendIds.removeValue(l);
				break;

			case 1:
				longlist1.add(l);
				vector.addElement(invite.target);
				flag = true;
				friendIds.removeValue(l);
				break;

			case 2:
				longlist2.add(l);
				vector.addElement(invite.target);
				flag = true;
				if (!friendIds.containsValue(l))
					friendIds.add(l);
				break;

			case 3:
				longlist3.add(l);
				flag = true;
				vector.addElement(invite.target);
				break;
			}
		}

		if (flag) {
			TextField textfield = new TextField(longlist, null, null,
					longlist1, longlist2, longlist3, null, null, link,
					null);
			AppState.getInstance().enqueue(textfield);
			listener.deliver(vector);
		}
		inviteIndex = 0;
		listener = null;
	}

	/**
	 * Rebuilds the whole layout for invites[inviteIndex]: a heading with the position and count,
	 * or a single-invite heading when there is exactly one, then the invite text, the choice rows
	 * and a button.
	 */
	private void showCurrentInvite() {
		panel = ui.createLayout(false, false);
		scrollPane = (ScrollPane) panel.getContent();
		CanvasFont font = StyleFactory.boldHeadingStyle();//获取字体样式
		CanvasFont font1 = StyleFactory.blackStyle(false);
		if (invites.size() != 1)
			FormScreen.addText(
					scrollPane,
					StringUtil
							.formatMessage(LocationReporter
									.getLocaleString(191),
									new String[] {
											(new StringBuffer())
													.append("")
													.append(inviteIndex + 1)
													.toString(),
											(new StringBuffer())
													.append("")
													.append(invites.size())
													.toString() }), font);
		else
			FormScreen.addText(scrollPane, LocationReporter
					.getLocaleString(222), font);
		Listener invite = (Listener) invites
				.elementAt(inviteIndex);
		String invitename = invite.target.getName();
		FormScreen.addText(scrollPane, StringUtil.formatMessage(LocationReporter
				.getLocaleString(193), new String[] { invitename,
				invite.getSource() }), font1);
		textField = new TextField(false);
		Checkbox checkbox = addMenuItem(scrollPane, LocationReporter
				.getLocaleString(195), textField, font1);
		addMenuItem(scrollPane, LocationReporter.getLocaleString(196),
				textField, font1);
		addMenuItem(scrollPane, LocationReporter.getLocaleString(197),
				textField, font1);
		// The extra option appears only when this invite's id is already in the stored list.
		if (friendIds.containsValue(invite.getId()))
			addMenuItem(scrollPane, LocationReporter.getLocaleString(192),
					textField, font1);
		checkbox.detach();
		checkbox.closeIfReady();

		// This is the last invite when inviteIndex >= size-1, as with index 2 of 3; that invite
		// gets a different button label.
		if (inviteIndex >= invites.size() - 1 )
			nextButton = FormScreen.addEnabledButton(scrollPane, LocationReporter
					.getLocaleString(141));
		else
			nextButton = FormScreen.addEnabledButton(scrollPane, LocationReporter
					.getLocaleString(189));
		scrollPane.expandToContent();
	}

	public final int handleKey(KeyPress keyEvent) {
		// Ends at once with the choices made so far; the choice on the invite being shown is not
		// recorded.
		if (keyEvent.keyType == 5 || keyEvent.keyType == 8)
		{
			finishInvites();
			return 1;
		} else {
			Widget widget = panel.asTopLevel();
			if (keyEvent.keyType == 7 && widget == nextButton)
			{
				Listener current = (Listener) invites
						.elementAt(inviteIndex);
				pending.addElement(new Listener(current,
						textField.getSelectedIndex()));
				inviteIndex++;
				if (inviteIndex < invites.size())
					showCurrentInvite();
				else {
					finishInvites();
					return 1;
				}
			} else {
				panel.handleEvent(keyEvent);
			}
			return 3;
		}
	}

	public final int onEvent(InputEvent inevent) {
		// Option -3 goes to handleKey as KeyPress.ofKeyCode(7); every other result returns 3.
		int k = panel.findOptionAt(inevent);
		if (k == -3)
			return handleKey(KeyPress.ofKeyCode(7));
		else {
			return 3;
		}
	}

	public final boolean tick(boolean flag) {
		return recordElapsed(panel);
	}

	public final void paint(GraphicsCanvas graphics) {
		panel.paintAt(graphics, 0, 0);
	}

	public final void start(Vector vector, Listener listener1) {
		invites = vector;
		listener = listener1;
		show();
	}

	private static Checkbox addMenuItem(ScrollPane rootpane, String s,
			TextField textfield, CanvasFont font) {
		Checkbox checkbox = FormScreen.addTextInput(rootpane, s, textfield,
				font);
		checkbox.setWidth(rootpane.getContentWidth());
		return checkbox;
	}

	/**
	 * Notes the index of the active child, rebuilds, then scrolls to the child at that same index
	 * in the new pane.
	 */
	public final void relayout() {
		if (active) {
			int i = -1;
			if (scrollPane != null)
				i = scrollPane.indexOfChild(scrollPane.getActiveChild());
			switch (stage) {
			case 0:
				showCurrentInvite();
				break;
			}
			if (i != -1)
				scrollPane.tryScrollToChild(scrollPane.getChild(i));
		}
	}
}
