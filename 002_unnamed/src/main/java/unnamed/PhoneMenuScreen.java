/*
 * Lists each stop of a route once, with its icon and name, an optional call line and an optional
 * link. Choosing a call line dials through the engine, and choosing a link opens it. The layout is
 * rebuilt on activate and refresh and dropped on deactivate; setItems must give the route before
 * the screen is entered.
 */
package unnamed;

public final class PhoneMenuScreen extends BaseScreen {
	private static final TextPainter bodyFont = PaintFactory
			.blackPaint(false);
	private static final TextPainter titleFont = PaintFactory
			.smallBoldPaint();

	// strings
	private static final String callLabel = AppConfig
			.getString(22);
	private static final String headerLabel = AppConfig
			.getString(5);

	private Engine engine;
	private Directions items;

	private MenuList form;
	private OutlinedPanel screen;

	public final void onActivate() {
		buildLayout();
	}

	public final void onDeactivate() {
		screen = null;
		form = null;
	}

	public final void onRefresh() {
		buildLayout();
	}

	private void buildLayout() {
		// Skipped while inactive, so setItems rebuilds only through enter().
		if (!active) {
			return;
		}

		screen = this.ui.createPanel(false, true);
		form = (MenuList) screen.getContent();

		// Each stop is listed only once.
		boolean[] seen = new boolean[items.getStopCount()];

		MapScreen.addLabel(form, headerLabel, titleFont);
		for (int n = 0; n < items.getStepCount(); n++) {
			int stop = items.getLegAt(n).getStopIndex();
			AppConfig info = items.getStop(stop);
			// A stop without info is skipped without being marked, so a later leg is checked
			// again.
			if (info == null) {
				continue;
			}

			if (seen[stop]) {
				continue;
			}
			seen[stop] = true;

			String label = PageFactory
					.iconText(this.ui.icons.charForKey(items.getLegAt(n)
							.getStep()));

			TextPainter font = CaptchaLoader.wrapSpec(bodyFont, label, 1, 1);
			String details = label + " " + info.name;

			// The form's view height is taken before the row is added.
			form.addChild(new WrappedText(4, 0, getRowId(), font, details));

			label = info.description;
			if (!TextUtil.isEmpty(label)) {
				label = TextUtil.format(callLabel, label);
				MapScreen.addDefaultTextLine(form, label, false, this.ui.icons);
			}

			label = info.anchor;
			if (!TextUtil.isEmpty(label)) {
				if (!label.toLowerCase().startsWith("http:")
						&& !label.toLowerCase().startsWith("https:")) {
					label = "http://" + label;
				}
				String[] ar = PlaceLinkHandler.parseHttpUrl(label);

				LabelledField item = new LabelledField(4, 0, getRowId(), bodyFont,
						ar[1], ar[0], 4);
				item.hovered = true;
				form.attachChild(item);
			}

			MapScreen.addSpacer(form, 4);
		}

		form.selectFirstSelectable();
	}

	private int getRowId() {
		return form.getViewHeight();
	}

	public final int handleEvent(KeyPress event) {
		// Select reads the active widget's text and dials if it starts with the call prefix;
		// otherwise a link row opens its path. Select also falls through to findFirst, while code
		// 8 returns 1.
		switch (event.code) {
			case 7: 
				Widget selection = ((WidgetContainer) screen.getContent()).getActiveWidget();
				String phone = "";
				if (selection instanceof PaddedItem) {
					phone = ((PaddedItem) selection).getText();
				}

				selection = form.getActiveChild();
				String prefix = callLabel.substring(0, callLabel.length() - 4);

				if (phone.startsWith(prefix)) {
					DirectionStepsView.reportAction("ac");
					engine.openUrl("tel:"
							+ Address.toDialString(phone));
				} else if (selection instanceof LabelledField) {
					LabelledField item = (LabelledField) selection;

					DirectionStepsView.reportAction("al");
					engine.openUrl(item.path);
				}
				break;
			case 8:
				return 1;
		}
		screen.findFirst(event);
		return 3;
	}

	public final int handleKey(InputEvent pointer) {
		int action = screen.hitTest(pointer);
		switch (action) {
			case -3:
				return handleEvent(KeyPress
						.ofCode(7));
			case -2:
				return 3;
		}
		// Hits other than select (-3) and -2 return 4.
		return 4;
	}

	public final MenuCommand getBackCommand() {
		// Touch screens get no back command.
		return AppConfig.isTouchScreen() ? null : ServiceTable.BACK;
	}

	public final MenuCommand getActionCommand() {
		return ServiceTable.SELECT;
	}

	public final boolean canLeave(boolean dispatchKeys) {
		return recordFrame(screen);
	}

	public final void setItems(Directions items) {
		this.items = items;
		super.enter();
	}

	public PhoneMenuScreen(TaskDispatcher c, Engine controller) {
		super(c, null);
		engine = controller;
	}
}
