package unnamed;

public final class ConsentScreen extends BaseScreen {
	private static final int STATE_MAIN = 0;
	private static final int STATE_TEXT_ENTRY = 1;

	private MenuList form;
	private NavigationHandler callback;

	private OutlinedPanel panel;

	private WrappedLabel cmdPrimary;
	private WrappedLabel cmdDone;
	private WrappedLabel cmdPrivacy;

	private int state = STATE_MAIN;

	/**
	 * The layout is rebuilt on start and refresh, so the cmd fields always point at the newest
	 * items.
	 */
	public final void onActivate() {
		buildLayout();
	}

	public final void onDeactivate() {
		// Leaving from text entry shows the splash; otherwise the display is flushed. The callback
		// is then cleared, so setListener must run again before reuse.
		if (state != STATE_TEXT_ENTRY) {
			// Once the consent is recorded, a consent screen still open (asked again by a repeated
			// sharing-state reply) is closed by the session start (NavigationHandler.beginSession,
			// on the HTTP thread, under the navigation's lock) and by the friends layer on the UI
			// thread: flushing then would sign out again and take AuthSession's lock under the
			// navigation's, the reverse of notifyResume's order (a deadlock with the UI thread).
			if (!NavigationHandler.isTermsAccepted()) {
				callback.flushDisplay();
			}
		} else {
			callback.showSplash();
		}
		callback = null;
	}

	public final void onRefresh() {
		buildLayout();
	}

	private void buildLayout() {
		panel = this.ui.createPanel(false, true);
		form = (MenuList) panel.getContent();

		WrappedText label = MapScreen.addLabel(form, AppConfig.getString(202),
				PaintFactory.smallBoldPaint());
		label.alignment = 1;
		label.color = -16777216;
		MapScreen.addLabel(form,
				AppConfig.getString(200),
				PaintFactory.blackPaint(true));
		cmdPrimary = MapScreen.addDefaultTextLine(form,
				AppConfig.getString(199),
				false,
				this.ui.icons);
		cmdDone = MapScreen.addDefaultTextLine(form,
				AppConfig.getString(140),
				false,
				this.ui.icons);
		cmdPrivacy = MapScreen.addDefaultTextLine(form,
				AppConfig.getString(201),
				false,
				this.ui.icons);

		form.handleScrollKey(2);

		form.syncScroll();
	}

	public final int handleEvent(KeyPress event) {
		int id = form.findFirst(event);

		// -3 is activation of the selected item; items are matched by identity.
		if (id == -3) {
			WrappedLabel selection = (WrappedLabel) panel.getActiveWidget();

			if (selection == cmdPrimary) {
				state = STATE_TEXT_ENTRY;
				return 1;

			} else if (selection == cmdDone) {
				state = STATE_MAIN;
				return 1;

			} else if (selection == cmdPrivacy) {
				// The privacy link returns 3 rather than 1 like the other items.
				this.host.openUrl("http://m.google.com/privacy");
				return 3;
			}
			return 1;
		} else {
			int key = event.action;
			// Actions 6 and 8 return to the main state.
			if (key == 6 || key == 8) {
				state = STATE_MAIN;
				return 1;
			}
		}
		return 3;
	}

	public final int handleKey(InputEvent pointer) {
		int id = panel.hitTest(pointer);

		if (id == -3) {
			// A pointer activation is handled as key code 7, the same path as the select key.
			return handleEvent(KeyPress
					.ofCode(7));
		}
		return 3;
	}

	public final MenuCommand getBackCommand() {
		return ServiceTable.OK;
	}

	/** The sharing consent, drawn over the map. */
	public final MarkerFrame frame() {
		return (MarkerFrame) panel;
	}

	public final MenuCommand getActionCommand() {
		return ServiceTable.BACK;
	}

	public final boolean canLeave(boolean dispatchKeys) {
		return recordFrame(panel);
	}

	public final void setListener(NavigationHandler c) {
		this.callback = c;
		enter();
	}

	public ConsentScreen(TaskDispatcher c, MenuCanvas canvas) {
		super(c, canvas);
	}
}
