/*
 * Tracks a set of screens that are created lazily and each carry an active flag, and decides which
 * one receives input, painting and relayout. updateCurrentState scans the screens in a fixed
 * priority order and stores the first active one in currentScreen; the key, pointer, paint and
 * tick methods then forward to that screen. handleActiveState closes the top active screen and
 * returns an int code for the caller to act on. handleUserCommand and handleUrlCommand turn menu
 * tags and URL prefixes into showing or configuring screens. The get...State methods build each
 * screen on first use from the collaborators handed to the constructor.
 */
package unnamed;

import com.google.googlenav.GoogleNav;

import java.util.Vector;

public final class StateController {
	/**
	 * Collaborators from the constructor up to locationEnabled never change and are passed into
	 * the screens as they are created.
	 */
	private final ItemListMenu itemListMenu;
	private final Controller controller;
	private final LocationReporter primaryReporter;
	private final LocationHistoryPanel locationHistoryPanel;
	private final DirectionsPanel directionsPanel;
	private final LocationReporter secondaryReporter;
	private final MainCanvas mainCanvas;
	private final AppState appState;
	private final GoogleNav googleNav;
	private final SessionManager sessionManager;
	private final String name;
	private final boolean locationEnabled;
	/**
	 * Screen fields below start null and are filled on first use by the matching getter or start
	 * method; a null field counts as inactive everywhere.
	 */
	private SelectionWidget selectionWidget;
	private FormScreen formScreen;
	private MenuPanel menuPanel;
	private WaypointEditorPanel waypointEditorPanel;
	private WhatsNewScreen whatsNewScreen;
	private MenuButton menuButton;
	/**
	 * Screen paused by saveCurrentState, held until restoreSavedState resumes it and clears the
	 * field.
	 */
	private Screen savedScreen;
	private MemoryQueryStep memoryQueryStep;
	private DirectionsWizard directionsWizard;
	private RouteNavigationScreen routeNavigationScreen;
	private DiagnosticsPanel diagnosticsPanel;
	private LoginPage loginPage;
	private BrowserScreen browserScreen;
	private ConsentScreen consentScreen;
	private LoginForm loginForm;
	private FavoritesScreen favoritesState;
	private NumberInputPage numberInputPage;
	private InviteScreen inviteScreen;
	private OptionDialog optionDialog;
	private ChoiceScreen choiceScreen;
	private ServerListScreen serverListScreen;
	private ContactMenu contactMenu;
	/**
	 * A second ContactMenu, separate from contactMenu, created by getTrafficState.
	 */
	private ContactMenu detailPage;
	private RouteScreen routeEditScreen;
	private SelectionScreen selectionScreen;
	/**
	 * Public so other classes can read the screen directly; isNavigating compares currentScreen to
	 * it by identity.
	 */
	public HelpController helpController;
	public Screen rootScreen;
	/**
	 * Chosen by updateCurrentState; null when no screen is active.
	 */
	public Screen currentScreen;

	/**
	 * Dereferences currentScreen without a null check, so a NullPointerException is thrown unless
	 * a screen is active; hasCurrentState can be checked first.
	 */
	public final int keyPressed(KeyPress event) {
		return currentScreen.handleKey(event);
	}

	/**
	 * The result is whatever the current screen's getLayer returns for the released key.
	 */
	public final int keyReleased(KeyPress event) {
		return currentScreen.getLayer(event);
	}

	public final int pointerPressed(InputEvent event) {
		return currentScreen.onEvent(event);
	}

	/**
	 * getRouteState creates the MenuPanel on first use, so this works even before any menu was
	 * shown.
	 */
	public final void sendRouteDestination(Coordinate trailer) {
		this.getRouteState().startWithSource(trailer);
	}

	public final void addToList(Listener listener) {
		this.getListState().setListener(listener);
	}

	private void setDirectionsRequest(DateInputScreen directionsRequest) {
		this.getDirectionsState().setRequest(directionsRequest);
	}

	public final void addDirectionsStop(Route route) {
		this.getDirectionsState().applyRequestMode(route);
	}

	/**
	 * Only the route's getScrollBar value reaches the wizard, not the route itself.
	 */
	public final void removeDirectionsStop(Route route) {
		this.getDirectionsState().setPlace(route.getScrollBar());
	}

	public final void removeRerouteEntry(Route route) {
		this.getRerouteState().showWith(route);
	}

	public final void addRerouteEntry(Route route) {
		this.getRerouteState().restart(route);
	}

	/**
	 * The route is always stored on the screen, but the screen is shown only if the route is
	 * unfinished, dirty or of kind 3; for example, a finished, clean route of kind 1 is stored and
	 * stays hidden.
	 */
	public final void addRouteEntry(Route route) {
		this.getRouteSearchState().setRoute(route);
		if (!route.isFinished() || route.dirty || route.kind == 3) {
			this.getRouteSearchState().show();
		}

	}

	/**
	 * Several screens can be active at once, so the order of this chain decides which one gets
	 * input: with optionDialog and menuPanel both active, optionDialog wins. A new screen must be
	 * placed in the chain by priority or it never becomes current.
	 */
	public final void updateCurrentState() {
		Screen currentScreen;
		if (this.optionDialog != null && this.optionDialog.active) {
			currentScreen = this.optionDialog;
		} else if (this.browserScreen != null && this.browserScreen.active) {
			currentScreen = this.browserScreen;
		} else if (this.helpController != null && this.helpController.active) {
			currentScreen = this.helpController;
		} else if (this.diagnosticsPanel != null && this.diagnosticsPanel.active) {
			currentScreen = this.diagnosticsPanel;
		} else if (this.memoryQueryStep != null && this.memoryQueryStep.active) {
			currentScreen = this.memoryQueryStep;
		} else if (this.choiceScreen != null && this.choiceScreen.active) {
			currentScreen = this.choiceScreen;
		} else if (this.directionsWizard != null && this.directionsWizard.active) {
			currentScreen = this.directionsWizard;
		} else if (this.loginPage != null && this.loginPage.active) {
			currentScreen = this.loginPage;
		} else if (this.loginForm != null && this.loginForm.active) {
			currentScreen = this.loginForm;
		} else if (this.routeNavigationScreen != null && this.routeNavigationScreen.active) {
			currentScreen = this.routeNavigationScreen;
		} else if (this.selectionWidget != null && this.selectionWidget.active) {
			currentScreen = this.selectionWidget;
		} else if (this.serverListScreen != null && this.serverListScreen.active) {
			currentScreen = this.serverListScreen;
		} else if (this.contactMenu != null && this.contactMenu.active) {
			currentScreen = this.contactMenu;
		} else if (this.detailPage != null && this.detailPage.active) {
			currentScreen = this.detailPage;
		} else if (this.routeEditScreen != null && this.routeEditScreen.active) {
			currentScreen = this.routeEditScreen;
		} else if (this.formScreen != null && this.formScreen.active) {
			currentScreen = this.formScreen;
		} else if (this.numberInputPage != null && this.numberInputPage.active) {
			currentScreen = this.numberInputPage;
		} else if (this.favoritesState != null && this.favoritesState.active) {
			currentScreen = this.favoritesState;
		} else if (this.consentScreen != null && this.consentScreen.active) {
			currentScreen = this.consentScreen;
		} else if (this.inviteScreen != null && this.inviteScreen.active) {
			currentScreen = this.inviteScreen;
		} else if (this.selectionScreen != null && this.selectionScreen.active) {
			currentScreen = this.selectionScreen;
		} else if (this.menuPanel != null && this.menuPanel.active) {
			currentScreen = this.menuPanel;
		} else if (this.waypointEditorPanel != null && this.waypointEditorPanel.active) {
			currentScreen = this.waypointEditorPanel;
		} else if (this.whatsNewScreen != null && this.whatsNewScreen.active) {
			currentScreen = this.whatsNewScreen;
		} else if (this.menuButton != null && this.menuButton.active) {
			currentScreen = this.menuButton;
		} else {
			// With nothing active, currentScreen becomes null and keyPressed, keyReleased and
			// pointerPressed must not be called until a screen is shown.
			currentScreen = null;
		}

		this.currentScreen = currentScreen;
	}

	/**
	 * True when the menu panel is active and not in compact mode; otherwise true only if the
	 * directions wizard is active at step 1 or 2, or the choice screen is active.
	 */
	public final boolean isRouteActive() {
		if (this.menuPanel == null || !this.menuPanel.active
				|| this.menuPanel.isCompactMode()) {
			// Example: a compact menu panel with the wizard at step 3 and the choice screen closed
			// yields false.
			if (this.directionsWizard != null && this.directionsWizard.active) {
				int step = this.directionsWizard.getStep();
				if (step == 1 || step == 2) {
					return true;
				}
			}

			if (this.choiceScreen == null || !this.choiceScreen.active) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Identity comparison with helpController; the null checks stop two null fields from counting
	 * as a match.
	 */
	public final boolean isNavigating() {
		Screen currentScreen = this.currentScreen;
		return currentScreen != null && this.helpController != null
				&& currentScreen == this.helpController;
	}

	/**
	 * A null current screen gives false even when serverListScreen is also null.
	 */
	public final boolean isStreetViewActive() {
		Screen currentScreen = this.currentScreen;
		return currentScreen != null && currentScreen == this.serverListScreen;
	}

	public final boolean isCurrentStateBusy() {
		Screen currentScreen = this.currentScreen;
		return currentScreen != null && currentScreen.isBusy();
	}

	/**
	 * True when no screen is current or the current one reports idle.
	 */
	public final boolean isCurrentStateCancelable() {
		Screen currentScreen = this.currentScreen;
		if (currentScreen != null && !currentScreen.isIdle()) {
			return false;
		}
		return true;
	}

	public final boolean canStartNavigation() {
		// The cast holds because isNavigating has just confirmed that currentScreen is
		// helpController; startLocationOrNavigation sets firstRun.
		if (this.isNavigating() && ((HelpController) this.currentScreen).firstRun) {
			return false;
		}
		return true;
	}

	public final boolean hasCurrentState() {
		return this.currentScreen != null;
	}

	/**
	 * Needs a current screen with an active step and a key that matches one of four cases: key
	 * type 6, the character 42 ('*'), or key code 7 or 8.
	 */
	public final boolean isCurrentStateMovable(KeyPress keyPress) {
		Screen currentScreen = this.currentScreen;
		return currentScreen != null && currentScreen.isStepActive()
				&& (keyPress.keyType == 6 || keyPress.keyChar == 42
						|| keyPress.keyCode == 7 || keyPress.keyCode == 8);
	}

	public final void forwardToCurrentState(GraphicsCanvas graphics) {
		Screen currentScreen = this.currentScreen;
		if (currentScreen != null) {
			currentScreen.paint(graphics);
		}

	}

	/**
	 * Only acts once the route navigation screen exists; it is never created here.
	 */
	public final void stopRouteSearch() {
		if (this.routeNavigationScreen != null) {
			this.routeNavigationScreen.saveRoute();
		}
	}

	/**
	 * isRouteActive can also be true because of the wizard or the choice screen, so the menu
	 * panel's buttons may be released while the panel itself is not active.
	 */
	public final void stopRouteDisplay() {
		if (this.menuPanel != null && this.isRouteActive()) {
			this.menuPanel.releaseButtons();
		}
	}

	/**
	 * Calling this twice without restoreSavedState overwrites the first saved screen without
	 * resuming it; with no current screen it clears the saved one.
	 */
	public final void saveCurrentState() {
		this.savedScreen = this.currentScreen;
		if (this.savedScreen != null) {
			this.savedScreen.onPause();
		}
	}

	public final void restoreSavedState() {
		if (this.savedScreen != null) {
			try {
				this.savedScreen.onResume();
			} finally {
				this.savedScreen = null;
			}
		}
	}

	/**
	 * Closes the top active screen, checked roughly in updateCurrentState's order, and returns a
	 * code for the caller: 0 is plain close, 1 follows starting a load or route, and other values
	 * ask the caller for follow-up work.
	 */
	public final int handleActiveState() {
		if (this.optionDialog != null && this.optionDialog.active) {
			this.optionDialog.hide();
			return 0;
		}

		if (this.helpController != null && this.helpController.active) {
			// A null result opens the diagnostics panel and returns 0; true returns 2 and false
			// returns 3. The help screen is hidden in every case.
			Boolean pendingResult = this.helpController.takePendingResult();
			int result = 0;
			if (pendingResult == null) {
				if (this.diagnosticsPanel == null) {
					// Built on first use with the platform id and the reporter version.
					this.diagnosticsPanel = new DiagnosticsPanel(this,
							this.googleNav.getPlatformId(),
							LocationReporter.getInstance().getVersion(),
							this.appState);
				}

				this.diagnosticsPanel.show();
			} else if (pendingResult) {
				result = 2;
			} else {
				result = 3;
			}

			this.helpController.hide();
			return result;
		}

		if (this.diagnosticsPanel != null && this.diagnosticsPanel.active) {
			this.diagnosticsPanel.hide();
			return 0;
		}

		if (this.memoryQueryStep != null && this.memoryQueryStep.active) {
			// An incomplete step sends its input as a load request and returns 1; a complete one
			// logs the share message and returns 0.
			if (!this.memoryQueryStep.isComplete()) {
				this.controller.load(this.memoryQueryStep.getInput(), 2, 0,
						this.memoryQueryStep.getPriority(), null,
						this.memoryQueryStep.text, null);
				this.memoryQueryStep.hide();
				return 1;
			}

			this.showShareMessage();
			this.memoryQueryStep.hide();
			return 0;
		}

		if (this.directionsWizard != null && this.directionsWizard.active) {
			// The wizard's built request is started before the wizard hides, so the request still
			// sees the wizard's fields.
			this.controller.startRoute(this.directionsWizard.buildRequest(), true);
			this.directionsWizard.hide();
			return 1;
		}

		if (this.loginPage != null && this.loginPage.active) {
			this.loginPage.buildContent();
			this.loginPage.hide();
			return 0;
		}

		if (this.loginForm != null && this.loginForm.active) {
			this.loginForm.hide();
			return 0;
		}

		if (this.routeNavigationScreen != null && this.routeNavigationScreen.active) {
			this.routeNavigationScreen.hide();
			// State is read after hide; state 5 returns 12. Any other state does not return, so
			// the checks below still run and may close another screen in the same call.
			int state = this.routeNavigationScreen.state;
			if (state == 5) {
				return 12;
			}

			// An inactive route in state 0 goes back to the directions wizard as a snapshot with
			// mode 2; an active route is started at once.
			if (!this.routeNavigationScreen.isRouteActive()) {
				if (state == 0) {
					this.getDirectionsState().restoreRequest(
							this.routeNavigationScreen.route.createSnapshot(), 2);
				}
			} else {
				Route route = this.routeNavigationScreen.route;
				this.controller.startRoute(route, true);
			}
		}

		if (this.routeEditScreen != null && this.routeEditScreen.active) {
			this.routeEditScreen.hide();
			// States 1 and 2 return 13 and 14; state 3 starts the route with true and state 4 with
			// false, then the method carries on.
			int state = this.routeEditScreen.state;
			if (state == 1) {
				return 13;
			}

			if (state == 2) {
				return 14;
			}

			if (state != 3) {
				if (state == 4) {
					this.controller.startRoute(this.routeEditScreen.route, false);
				}
			} else {
				this.controller.startRoute(this.routeEditScreen.route, true);
			}
		}

		if (this.serverListScreen != null && this.serverListScreen.active) {
			// The screen is not hidden here; unless its third item is selected, its title is
			// loaded with the screen's state and codec and 0 is returned, otherwise 6.
			if (!this.serverListScreen.thirdSelected) {
				this.controller.load(this.serverListScreen.getTitle(),
						this.serverListScreen.state, 1, -1,
						this.serverListScreen.helper.codec, "o", null);
				return 0;
			}

			return 6;
		}

		if (this.contactMenu != null && this.contactMenu.active) {
			this.contactMenu.hide();
			return 0;
		}

		if (this.detailPage != null && this.detailPage.active) {
			this.detailPage.hide();
			return 0;
		}

		// From here on the chain is exclusive: only the first active screen found is handled.
		if (this.routeEditScreen != null && this.routeEditScreen.active) {
			this.routeEditScreen.hide();
		} else if (this.selectionWidget != null && this.selectionWidget.active) {
			this.selectionWidget.hide();
			// The widget's message is handed to the secondary reporter before the code is chosen:
			// 5 when not done by default, 18 otherwise.
			this.secondaryReporter.setSource(this.selectionWidget.message, 2);
			if (!this.selectionWidget.isDoneDefault()) {
				return 5;
			}
			return 18;
		} else if (this.formScreen != null && this.formScreen.active) {
			this.formScreen.hide();
			return 0;
		} else if (this.numberInputPage != null && this.numberInputPage.active) {
			this.numberInputPage.hide();
			return 0;
		} else if (this.favoritesState != null && this.favoritesState.active) {
			this.favoritesState.hide();
			return 0;
		} else if (this.consentScreen != null && this.consentScreen.active) {
			this.consentScreen.hide();
			// Dropping the instance lets startTextInput build a fresh consent screen next time,
			// since it acts only while the field is null.
			this.consentScreen = null;
			return 0;
		} else if (this.choiceScreen != null && this.choiceScreen.active) {
			this.choiceScreen.hide();
			return 0;
		} else if (this.inviteScreen != null && this.inviteScreen.active) {
			this.inviteScreen.hide();
			return 0;
		} else if (this.selectionScreen != null && this.selectionScreen.active) {
			this.selectionScreen.hide();
			// Modes 1, 2, 3, 5 and 6 map to codes 7, 8, 9, 11 and 15; mode 4 opens the share
			// screen with "c" and returns 0; any other mode falls through to 0.
			switch (this.selectionScreen.mode) {
				case 1:
					return 7;
				case 2:
					return 8;
				case 3:
					return 9;
				case 4:
					this.setShareText("c");
					return 0;
				case 5:
					return 11;
				case 6:
					return 15;
				default:
					break;
			}
		} else {
			// Menu panel and waypoint editor are both hidden if active; neither returns early, so
			// the what's-new check still runs.
			if (this.menuPanel != null && this.menuPanel.active) {
				this.menuPanel.hide();
			}

			if (this.waypointEditorPanel != null && this.waypointEditorPanel.active) {
				this.waypointEditorPanel.hide();
			}

			if (this.whatsNewScreen != null && this.whatsNewScreen.active) {
				this.whatsNewScreen.hide();
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Returns true when the tag is handled here and false for other tags; the sign-in tags return
	 * true even when nothing happens because the session manager is busy.
	 */
	public final boolean handleUserCommand(Tag tag, ProtoMessage item) {
		if (tag.equals(ItemListMenu.COMMAND_SHARE)) {
			this.setShareText("m");
			return true;
		} else if (tag.equals(ItemListMenu.COMMAND_SET_PLACE)) {
			// The selected item goes into the directions wizard as a place.
			this.getDirectionsState().setPlace(item);
			return true;
		} else if (tag.equals(ItemListMenu.COMMAND_HELP)) {
			this.getNavigationState().show();
			return true;
		} else if (tag.equals(ItemListMenu.COMMAND_SELECTION_DEFAULT)) {
			this.getPromptState().showDefaultMode();
			return true;
		} else if (!tag.equals(ItemListMenu.COMMAND_SIGN_IN)
				&& !tag.equals(ItemListMenu.COMMAND_SIGN_IN_ALT)) {
			if (tag.equals(ItemListMenu.COMMAND_CHECK_LENGTH)) {
				// Always throws a NullPointerException.
				int length = ((Object[]) null).length;
			}

			return false;
		} else {
			if (!SessionManager.isBusy()) {
				// Before the terms are accepted, the sign-in tags open the login page, built on
				// first use, instead of the friends list.
				if (!MapScreen.areTermsAccepted()) {
					if (this.loginPage == null) {
						this.loginPage = new LoginPage(this, this.sessionManager, this.mainCanvas,
								LocationReporter.getInstance().getChild());
					}

					this.loginPage.show();
					return true;
				}

				// The friends list is asked for each time; with none yet it is shown when it comes.
				boolean shown = this.locationHistoryPanel.hasModel();
				this.locationHistoryPanel.requestList();
				if (!shown) {
					return true;
				}

				this.locationHistoryPanel.openSettings();
				this.locationHistoryPanel.enterListMode();
			}

			return true;
		}
	}

	/**
	 * Maps a URL prefix to an action and returns true when it was handled; only the dirfrom, dirto
	 * and gmm cases read the URL itself, and the other prefixes take their data from trailer.
	 */
	public final boolean handleUrlCommand(String url, String trailer) {
		DateInputScreen request;
		if (url.startsWith("dirfrom:") || url.startsWith("dirto:")) {
			String target = url.substring(url.indexOf(':') + 1);
			Waypoint waypoint;
			// Fields are split on character 3: parts[0] is a coordinate, parts[1] goes to
			// fromFullFields, parts[2] is an optional title, parts[3] equal to "1" marks a place,
			// and a non-empty parts[4] is extra.
			if (target.indexOf((char) 3) != -1) {
				String[] parts = StringUtil.split(target, (char) 3);
				String title = parts.length > 2 ? parts[2] : null;
				boolean isPlace = parts.length > 3 && "1".equals(parts[3]);
				String extra = parts.length > 4 && !StringUtil.isNullOrEmpty(parts[4]) ? parts[4] : null;

				if (isPlace) {
					waypoint = Waypoint.fromPlace(new Place(
							Coordinate.parse(parts[0]), title, (byte) 0));
				} else {
					waypoint = Waypoint.fromFullFields(
							parts[1], Coordinate.parse(parts[0]), null, title,
							extra);
				}
			} else {
				// Without a separator the whole target is a free-text query; for example,
				// "dirto:Paris" yields a request with no origin and a destination built from the
				// query "Paris".
				waypoint = Waypoint.fromQueryAndCoordinates(target, null);
			}

			// dirfrom fills the origin slot and dirto the destination slot of the request.
			if (!url.startsWith("dirto:")) {
				request = new DateInputScreen(waypoint, null);
			} else {
				request = new DateInputScreen(null, waypoint);
			}
		} else {
			request = null;
		}

		if (request == null) {
			if (url.startsWith("favorite:")) {
				this.addFavorite();
				return true;
			}

			if (url.startsWith("nearby:")) {
				this.setShareText("o");
				return true;
			}

			if (url.startsWith("sendsms:")) {
				this.getSmsState().setCredentials(trailer);
				this.getSmsState().show();
				return true;
			}

			if (url.startsWith("search:")) {
				this.loadUrl(trailer, 2, 0);
				return true;
			}

			if (url.startsWith("kmlload:")) {
				this.loadUrl(trailer, 2, 3);
				return true;
			}

			if (url.startsWith("modifysearch:")) {
				// Integer.parseInt throws NumberFormatException for a trailer that is not a
				// number; the value is narrowed to a byte.
				this.setStreetViewMode((byte) Integer.parseInt(trailer));
				return true;
			}

			// A gmm: URL is passed whole, prefix included, to the browser screen.
			if (!url.startsWith("gmm:")) {
				if (url.startsWith("streetview_latlon:")) {
					this.sendRouteDestination(Coordinate.parse(trailer));
					return true;
				}

				if (url.startsWith("streetview_panoid:")) {
					String[] parts = StringUtil.split(trailer, (char) 3);
					// Fewer than two fields, that is no coordinate after the id, returns false.
					if (parts.length < 2) {
						return false;
					}

					String panoramaId = parts[0];
					Coordinate coordinate = Coordinate.parse(parts[1]);
					this.getRouteState().startWithName(panoramaId, coordinate);
					return true;
				}

				if (url.startsWith("streetview_directionstep:")) {
					String[] parts = StringUtil.split(trailer, (char) 3);
					// The first field is the step index and the rest are views; for example,
					// fields "2", "x", "", "y" give index 2 and three views with the middle one
					// left null.
					int count = parts.length - 1;
					// A trailer with only the index gives count 0 and falls through to return
					// false.
					if (count >= 1) {
						int index = Integer.parseInt(parts[0]);
						NavigationView[] views = new NavigationView[count];

						for (int i = 0; i < count; ++i) {
							String part = parts[i + 1];
							if (!StringUtil.isNullOrEmpty(part)) {
								views[i] = NavigationView.deserialize(part);
							}
						}

						this.getRouteState().startWithItems(index, views);
						return true;
					}
				}

				return false;
			}

			this.searchNavigationText(url);
			return true;
		} else {
			this.getDirectionsState().setRequest(request);
			return true;
		}
	}

	/**
	 * If from has type 4, from stays unset and to is resolved unless it is also type 4; otherwise
	 * only from is resolved and to stays unset.
	 */
	public final void dispatchRouteEvent(FixedVector from, FixedVector to,
										 NavigationView value, ProtoMessage extra) {
		int fromType = from.type;
		int toType = to.type;
		DateInputScreen request = new DateInputScreen();
		if (fromType == 4) {
			if (toType != 4) {
				request.to = value.resolveLocation(to);
			}
		} else {
			request.from = value.resolveLocation(from);
		}

		// The extra message rides along on the request given to the directions wizard.
		request.request = extra;
		this.setDirectionsRequest(request);
	}

	/**
	 * The invite screen is reused across calls; start receives the items and callback each time.
	 */
	public final void startKmlOverlay(Vector items, Listener callback) {
		if (this.inviteScreen == null) {
			this.inviteScreen = new InviteScreen(this, this.mainCanvas);
		}
		this.inviteScreen.start(items, callback);
	}

	public final void startWalkthrough(Listener callback) {
		if (this.numberInputPage == null) {
			this.numberInputPage = new NumberInputPage(this, this.mainCanvas);
		}
		this.numberInputPage.setCallback(callback);

	}

	public final void startFeedback(Route route) {
		if (this.contactMenu == null) {
			this.contactMenu = new ContactMenu(this, this.controller);
		}
		this.contactMenu.setItems(route);
	}

	/**
	 * Does nothing while a consent screen exists; handleActiveState clears the field when one
	 * closes, which allows the next call.
	 */
	public final void startTextInput(MapScreen screen) {
		if (this.consentScreen == null) {
			if (this.consentScreen == null) {
				this.consentScreen = new ConsentScreen(this, this.mainCanvas);
			}
			this.consentScreen.acceptTermsFor(screen);
		}
	}

	/**
	 * All five arguments go to the dialog's configure, in the order given.
	 */
	public final void startModalDialog(String msg, String hint,
										 String title, String pendingResults,
										 Listener timeoutMs) {
		if (this.optionDialog == null) {
			this.optionDialog = new OptionDialog(this, this.mainCanvas);
		}
		this.optionDialog.configure(msg, hint, title, pendingResults, timeoutMs);
	}

	public final void startVoiceGuidance() {
		if (this.selectionScreen == null) {
			this.selectionScreen = new SelectionScreen(this, this.appState);
		}
		this.selectionScreen.show();
	}

	/**
	 * Getters from here on create their screen on first use and then keep returning that same
	 * instance.
	 */
	public final RouteScreen getRerouteState() {
		if (this.routeEditScreen == null) {
			this.routeEditScreen = new RouteScreen(this, this.mainCanvas);
		}
		return this.routeEditScreen;
	}

	public final FormScreen getListState() {
		if (this.formScreen == null) {
			this.formScreen = new FormScreen(this, this.mainCanvas);
		}
		return this.formScreen;
	}

	public final ContactMenu getTrafficState() {
		if (this.detailPage == null) {
			this.detailPage = new ContactMenu(this, this.controller);
		}
		return this.detailPage;
	}

	private BrowserScreen getSearchResultState() {
		if (this.browserScreen == null) {
			this.browserScreen = new BrowserScreen(this, this.mainCanvas, this.controller);
		}
		return this.browserScreen;
	}

	public final MemoryQueryStep getShareState() {
		if (this.memoryQueryStep == null) {
			this.memoryQueryStep = new MemoryQueryStep(this, this.mainCanvas,
					this.itemListMenu);
		}
		return this.memoryQueryStep;
	}

	private HelpController getNavigationState() {
		if (this.helpController == null) {
			this.helpController = new HelpController(
					this, this.name, this.primaryReporter);
		}
		return this.helpController;
	}

	private LoginForm getSmsState() {
		if (this.loginForm == null) {
			this.loginForm = new LoginForm(
					this, this.mainCanvas,
					LocationReporter.getInstance().getChild());
		}
		return this.loginForm;
	}

	public final void startPlacesSearch() {
		if (this.waypointEditorPanel == null) {
			this.waypointEditorPanel = new WaypointEditorPanel(
					this, this.secondaryReporter,
					LocationReporter.getInstance().getChild());
		}
		this.waypointEditorPanel.show();
	}

	public final void showOverlay() {
		if (this.menuButton == null) {
			this.menuButton = new MenuButton(this);
		}
		this.menuButton.show();
	}

	public final SelectionWidget getPromptState() {
		if (this.selectionWidget == null) {
			this.selectionWidget = new SelectionWidget(this);
		}
		return this.selectionWidget;
	}

	/**
	 * The what's-new screen is built and shown only when WhatsNewScreen.shouldShowWhatsNew allows
	 * it.
	 */
	public final void startLocationTracking() {
		if (WhatsNewScreen.shouldShowWhatsNew()) {
			if (this.whatsNewScreen == null) {
				this.whatsNewScreen = new WhatsNewScreen(this);
			}
			this.whatsNewScreen.show();
		}
	}

	/**
	 * With location enabled only the what's-new check runs; otherwise the event is logged and the
	 * help screen is flagged as first run, which makes canStartNavigation false while it is
	 * current.
	 */
	public final void startLocationOrNavigation() {
		if (this.locationEnabled) {
			this.startLocationTracking();
			return;
		}
		EventLogger.logEvent((short) 10, "i");
		this.getNavigationState().setFirstRun();
		this.getNavigationState().show();
	}

	private MenuPanel getRouteState() {
		if (this.menuPanel == null) {
			this.menuPanel = new MenuPanel(this, this.mainCanvas, this.appState,
					this.secondaryReporter, this.controller);
		}
		return this.menuPanel;
	}

	public final RouteNavigationScreen getRouteSearchState() {
		if (this.routeNavigationScreen == null) {
			this.routeNavigationScreen = new RouteNavigationScreen(
					this, this.directionsPanel,
					this.secondaryReporter, this.controller);
		}
		return this.routeNavigationScreen;
	}

	public final DirectionsWizard getDirectionsState() {
		if (this.directionsWizard == null) {
			this.directionsWizard = new DirectionsWizard(this, this.appState,
					this.primaryReporter, this.mainCanvas,
					this.secondaryReporter, this.itemListMenu,
					DirectionsWizard.availableModes());
		}
		return this.directionsWizard;
	}

	/**
	 * A RecordEntry shows the route search screen; a TrailerMessage goes back to the wizard with
	 * mode 4; anything else is cast to DirectionsData with mode 1, and a ClassCastException
	 * follows if it is not one.
	 */
	public final void dispatchFeedItem(LayoutHost item) {
		if (!(item instanceof RecordEntry)) {
			if (!(item instanceof TrailerMessage)) {
				this.getDirectionsState().restoreRequest(
						((DirectionsData) item).createSnapshot(), 1);
				return;
			}
			this.getDirectionsState().restoreRequest(
					((TrailerMessage) item).createSnapshot(), 4);
			return;
		}
		this.getRouteSearchState().show();
	}

	public final void addToFavorites(Listener listener) {
		if (this.favoritesState == null) {
			this.favoritesState = new FavoritesScreen(this);
		}
		this.favoritesState.setSource(listener);
	}

	/**
	 * The share message is logged before hiding while the share step is active; currentScreen is
	 * not recomputed here.
	 */
	public final void resumeCurrentState() {
		Screen currentScreen = this.currentScreen;
		if (currentScreen != null) {
			if (this.memoryQueryStep != null && this.memoryQueryStep.active) {
				this.showShareMessage();
			}
			currentScreen.hide();
		}
	}

	public final void tickCurrentState() {
		Screen currentScreen = this.currentScreen;
		if (currentScreen != null) {
			currentScreen.relayout();
		}

	}

	public final void startSelectedRoute() {
		// The second argument to startRoute is true only for a DirectionsData route.
		Route route = RouteNavigationScreen.loadSavedRoute(UiHelper.getInstance().iconCache);
		if (route != null) {
			this.controller.startRoute(route, route instanceof DirectionsData);
		}
	}

	public final void handleAsteriskKey(KeyPress keyPress) {
		// Does nothing if the selection widget is already active, so repeated '*' presses do not
		// reopen it.
		if (keyPress.getChar() == '*' && !this.getPromptState().active) {
			this.getPromptState().showDefaultMode();
		}
	}

	private void showShareMessage() {
		if (this.memoryQueryStep != null) {
			// Only the s= field carries the share step's text; the other fields are sent empty.
			EventLogger.appendEvent((short) 2, "", EventLogger.joinFields(new String[]{
					"q=", "t=", "s=" + this.memoryQueryStep.text, "c=c"}));
		}

	}

	/**
	 * Calls showAddMode, which creates the selection widget if needed.
	 */
	public final void clearPrompt() {
		this.getPromptState().showAddMode();
	}

	/**
	 * Stars the place shown on the active panel (not on the favourites' own FavoritesPanel), else the
	 * route of the directions panel, else the map centre; the new favourite is kept and the list
	 * offers to rename, move or delete it.
	 */
	private void addFavorite() {
		MapScreen panel = this.controller.navigation.getActivePanel();
		Locatable item = panel != null ? panel.getCurrentItem() : null;
		TreeNode node;
		// Places on the favourites panel itself are excluded so that an existing favourite is not
		// added again.
		if (item instanceof Place && !(panel instanceof FavoritesPanel)) {
			Place place = (Place) item;
			node = Place.create(place.getLocation(), place.getTitle());
			node.setText(place.getTitle());
		} else if (panel instanceof DirectionsPanel && this.controller.getRoute() != null) {
			// The route node itself is inserted, not a copy.
			node = this.controller.getRoute();
		} else {
			// The map centre's text form serves as both title and display text.
			Coordinate centre = this.appState.getCenter();
			node = Place.create(centre, centre.toString());
			node.setText(centre.toString());
		}
		TreeNode favorites = TreeNode.getInstance();
		// Saving and the prompt happen only when insertChild accepts the node.
		if (favorites.insertChild(node)) {
			favorites.save();
			this.clearPrompt();
		}
	}

	public final Vector getModelEntries() {
		return this.itemListMenu.getSelectedItems();
	}

	public final byte getStreetViewMode() {
		// Reads serverListScreen directly, so startStreetView must have run first or a
		// NullPointerException follows; setStreetViewMode needs the same.
		return this.serverListScreen.mode;
	}

	public final boolean isRouteSearchPrimary() {
		return this.rootScreen instanceof RouteNavigationScreen;
	}

	/**
	 * Same request as loadUrl, but with a handler attached.
	 */
	public final void requestLoad(String query, int city, int intent,
								  LocationCommandHandler handler) {
		this.controller.load(query, city, intent, -1, null, "o", handler);
	}

	private void loadUrl(String query, int city, int intent) {
		this.controller.load(query, city, intent, -1, null, "o", null);
	}

	public final void setStreetViewMode(byte city) {
		this.serverListScreen.mode = city;
		this.serverListScreen.show();
	}

	public final void searchNavigationText(String query) {
		// The screen is shown before the query is loaded into it.
		this.getSearchResultState().show();
		this.getSearchResultState().loadUrl(query);
	}

	public final void setShareText(String text) {
		// Text is set before show so the screen opens with it.
		this.getShareState().text = text;
		this.getShareState().show();
	}

	public final void showHelpTopic(String topic) {
		// Shows help first, then opens the topic page.
		this.getNavigationState().show();
		this.getNavigationState().openPage(topic, true);
	}

	public final void startStreetView(UiHelper uiHelper) {
		// Builds a new screen on each call, replacing any earlier one.
		this.serverListScreen = new ServerListScreen(this, uiHelper);
	}

	public final void startTraceDisplay(Listener trace, Listener callback, String trailer) {
		// Each call builds a new choice screen and drops the previous one.
		choiceScreen = new ChoiceScreen(
				this, this.mainCanvas,
				secondaryReporter, appState,
				primaryReporter, itemListMenu);
		choiceScreen.start(ChoiceScreen.getScreenId(),
				callback, trailer, trace);
	}

	public final void queueRouteRequest(Waypoint origin, Waypoint dest, ProtoMessage protoMessage) {
		this.setDirectionsRequest(new DateInputScreen(origin, dest, protoMessage));
	}

	/**
	 * The SessionManager arrives as controller, the Controller as requestId and the name string as
	 * timeoutMs.
	 */
	public StateController(MainCanvas canvas, ItemListMenu itemListMenu,
						   SessionManager controller, AppState appState,
						   LocationReporter secondaryReporter, LocationReporter primaryReporter,
						   GoogleNav navigator, String timeoutMs,
						   DirectionsPanel panel, boolean locationEnabled,
						   LocationHistoryPanel locationHistoryPanel, Controller requestId) {
		this.itemListMenu = itemListMenu;
		this.locationHistoryPanel = locationHistoryPanel;
		this.controller = requestId;
		this.primaryReporter = primaryReporter;
		this.directionsPanel = panel;
		this.secondaryReporter = secondaryReporter;
		this.mainCanvas = canvas;
		this.appState = appState;
		this.googleNav = navigator;
		this.sessionManager = controller;
		this.name = timeoutMs;
		this.locationEnabled = locationEnabled;
		// Registers this controller on the history panel; the sign-in path of handleUserCommand
		// calls the panel without a null check, so it needs a non-null panel.
		if (locationHistoryPanel != null) {
			locationHistoryPanel.stateController = this;
		}

	}
}
