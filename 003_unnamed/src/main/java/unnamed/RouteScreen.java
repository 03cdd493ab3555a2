/*
 * Shows a route's start and end places plus a restart button, and reports the pick in the public
 * state field: 1 start, 2 end, 3 restart or other, 4 back. A start or end row is a selectable
 * button only when the route has alternatives for it, and plain text otherwise. showWith loads a
 * route as is; restart first resets state and saves the endpoints.
 */
package unnamed;

public final class RouteScreen extends Screen {

	private OutlinedText panel;
	private ScrollPane scrollPane;
	/**
	 * Locale strings are resolved once, when the class loads.
	 */
	private static final String routeLabel = LocationReporter
			.getLocaleString(392);
	private static final String restartLabel = LocationReporter
			.getLocaleString(560);
	private static final String startLabel = LocationReporter
			.getLocaleString(480);
	private static final String endLabel = LocationReporter
			.getLocaleString(91);
	public Route route;
	/**
	 * 0 until a choice; handleKey sets a value from 1 to 4 before it returns 1.
	 */
	public int state;
	private boolean hasStartPlaces; //开始时是否有站点选择
	private boolean hasEndPlaces; //结束时是否有站点选择

	public final Tag getStyle() {
		return StyleTable.STYLE_DEFAULT;
	}

	public final Tag getOverlayStyle() {
		return StyleTable.STYLE_OVERLAY;
	}

	private MultiLineLabel addOptionButton(String s, CanvasFont font) {
		return FormScreen.addStyledButton(scrollPane, s, false, font, ui.glyphFont);
	}

	public RouteScreen(StateController gpscontext, MainCanvas networklink) {
		super(gpscontext, networklink);
		state = 0;
	}

	public final void onShow() {
		build();
	}

	public final void onHide() {
		panel = null;
		scrollPane = null;
	}

	public final void paint(GraphicsCanvas graphics) {
		panel.paintAt(graphics, 0, 0);
	}

	private static void logState(String s) {
		EventLogger.appendEvent((short) 56, "ir", s);
	}

	public final void showWith(Route route) {
		loadData(route);
		super.show();
	}

	/**
	 * The saved endpoints are what handleKey's key code 8 later restores with restoreEndpoints.
	 */
	public final void restart(Route route) {
		state = 0;
		route.saveEndpoints();
		loadData(route);
		super.show();
	}

	public final boolean tick(boolean flag) {
		return recordElapsed(panel);
	}

	public final int onEvent(InputEvent inevent) {
		switch (panel.findOptionAt(inevent)) {
		case -3: 
			return handleKey(KeyPress.ofKeyCode(7));

		case -2: 
			return 3;
		}
		return 4;
	}

	public final void relayout() {
		if (active) {
			int i = -1;
			if (scrollPane != null)
				i = scrollPane.indexOfChild(scrollPane.getActiveChild());
			build();
			if (i != -1)
				scrollPane.tryScrollToChild(scrollPane.getChild(i));
		}
	}

	private void loadData(Route route) {
		this.route = route;
		// The flags decide which rows become buttons, and with them which button index handleKey
		// maps to start or end.
		hasStartPlaces = route.startAlternatives != null;
		hasEndPlaces = route.endAlternatives != null;
		return;
	}

	private void build() {
		panel = ui.createLayout(false, true);
		scrollPane = (ScrollPane) panel.getContent();
		CanvasFont headingfont = StyleFactory.boldHeadingStyle();
		CanvasFont disablefont = StyleFactory.blackStyle(true);
		StyleFactory.blackStyle(true);
		TextWidget tx = new TextWidget(0, 0, scrollPane.getContentWidth(),
				0x7fffffff, headingfont, routeLabel);
		tx.clampWidth = true;
		tx.color = 0xff000000;
		scrollPane.appendChild(tx);
		FormScreen.addDivider(scrollPane, 4);
		String startplacelabel = StringUtil.formatMessage(startLabel,
				DirectionsWizard.placeLabel(route.startPoint));
		if (hasStartPlaces)
			addOptionButton(startplacelabel, disablefont);
		else
			FormScreen.addWrappedText(scrollPane, startplacelabel, 0xff000000,
					disablefont, true);
		String endplacelabel = StringUtil.formatMessage(endLabel,
				DirectionsWizard.placeLabel(route.endPoint));
		if (hasEndPlaces)
			addOptionButton(endplacelabel, disablefont);
		else
			FormScreen.addWrappedText(scrollPane, endplacelabel, 0xff000000,
					disablefont, true);
		FormScreen.addDivider(scrollPane, 4);
		FormScreen.addEnabledButton(scrollPane, restartLabel);
		scrollPane.expandToContent();
		scrollPane.scrollToTop();
		return;
	}

	public final int handleKey(KeyPress keyEvent) {
		if (keyEvent.keyCode == 8) {
			logState("b");
			route.restoreEndpoints();
			route.markDirty();
			state = 4;
			return 1;
		}
		// A result of -3 means an item was activated; i is the index UiHelper.countKindOneBefore
		// gives for it.
		if (panel.handleEvent(keyEvent) == -3) {
			Widget widget = scrollPane.asTopLevel();
			int i = UiHelper.countKindOneBefore(scrollPane, widget);
			if (i == (hasStartPlaces ? 0 : -1)) {
				logState("s");
				state = 1;
			} else if (i == (hasEndPlaces ? !hasStartPlaces ? 0 : 1 : -1)) {
				logState("s");
				state = 2;
			} else {
				logState("c");
				state = 3;
			}return 1;
		}return 3;
	}
}
