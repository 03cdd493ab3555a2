/*
 * Renders a directions result, kept in the inherited `state`, as a list of steps and as rows drawn
 * over the map, and keeps both in step with the map view and the keys. onStateSet stores the
 * state, registers this handler as the view listener and builds the route filters from the step
 * data. bindModel adds zoom and a first selected step. flushDisplay fills `screen` with the header
 * labels, one row or row group per step and the action buttons. openUrl and handleEvent turn the
 * selected row or a key into step changes, route requests or published step data. Their focus
 * calls use `screen`, which only flushDisplay assigns, and the row offsets it creates are undone
 * by findStepIndex and the '#' key.
 */
package unnamed;

public final class DirectionStepsView extends NavigationHandler
{
	/**
	 * Text resources read once when the class loads. Most are patterns for TextUtil.format.
	 * fmtRerouteLabel, keySelectedMark, keyDividerLine, rerouteCommand, backCommand and
	 * streetViewLabel also serve as button texts, and openUrl compares the selected row text
	 * against them to tell which button was chosen.
	 */
	private static final String fmtNameDistance = AppConfig.getString(483);
	private static final String fmtSecondaryName = AppConfig.getString(56);
	private static final String stepPrefixEnd = AppConfig.getString(534);
	private static final String keyDividerLine = AppConfig.getString(273);
	private static final String stepSeparatorEnd = AppConfig.getString(412);
	private static final String stepPrefixStart = AppConfig.getString(413);
	private static final String stepPrefixSingle = AppConfig.getString(532);
	private static final String newlineText = AppConfig.getString(14);
	private static final String untitledRoute = AppConfig.getString(77);
	private static final String untitledTransit = AppConfig.getString(580);
	private static final String emptyRouteSuffix = AppConfig.getString(539);
	private static final String fmtHeaderTitle = AppConfig.getString(479);
	private static final String fmtRerouteLabel = AppConfig.getString(411);
	private static final String fmtStepNote = AppConfig.getString(62);
	private static final String fmtRouteHeader = AppConfig.getString(535);
	private static final String fmtNameAndAddress = AppConfig.getString(530);
	private static final String fmtStepNameOnly = AppConfig.getString(487);
	private static final String fmtTransitNote = AppConfig.getString(484);
	private static final String fmtNameWithAlt = AppConfig.getString(488);
	private static final String fmtNameWithDetail = AppConfig.getString(485);
	private static final String fmtAltOnly = AppConfig.getString(486);
	private static final String fmtAltSeparator = AppConfig.getString(8);
	private static final String fmtFavoritePrefix = AppConfig.getString(410);
	private static final String lineBreakHtml = AppConfig.getString(414);
	private static final String transitPrefix = AppConfig.getString(415);
	private static final String fmtStopCount = AppConfig.getString(90);
	private static final String fmtStepDistance = AppConfig.getString(279);
	private static final String fmtTransferLabel = AppConfig.getString(51);
	private static final String rerouteCommand = AppConfig.getString(6);
	private static final String backCommand = AppConfig.getString(257);
	private static final String actionRemoveTag = AppConfig.getString(291);
	private static final String fmtWaitTime = AppConfig.getString(529);
	private static final String fmtUnknownTime = AppConfig.getString(293);
	private static final String fmtArrivalTime = AppConfig.getString(79);
	private static final String fmtTimeRange = AppConfig.getString(67);
	private static final String keySelectedMark = AppConfig.getString(459);
	private static final String fmtStepIndex = AppConfig.getString(60);
	private static final String fmtCurrentStep = AppConfig.getString(582);
	private static final String streetViewTag = AppConfig.getString(436);

	/**
	 * An icon glyph, a space and the street view tag. flushDisplay shows this exact string and
	 * openUrl compares against it, so both must use this one constant.
	 */
	private static final String streetViewLabel = new StringBuffer(String.valueOf(PageFactory.iconText('\ued3f'))).append(" ").append(DirectionStepsView.streetViewTag).toString();

	/**
	 * Pixel width of the widest leg description in titleFont, from updateRoute. buildStepRow uses
	 * it plus 1 for the number column, and flushDisplay uses it plus 8 to indent the marker
	 * buttons.
	 */
	private int maxDigitWidth;

	/**
	 * Stop count read in flushDisplay for a DirectionsRoute with transit, where -1 means unknown.
	 * hasPendingRoute reports a change when the route's count no longer matches it.
	 */
	private int lastStopCount;

	/**
	 * Set by openUrl after a leg flag or value changes, so that the next hasPendingRoute returns
	 * true once and clears the flag.
	 */
	private boolean skipNextSelect;

	/**
	 * The last button in the list, holding state.describe(). getUrl and hasPendingRoute compare
	 * against its text.
	 */
	public WrappedLabel headerLabel;

	/**
	 * Title label built from getCurrentTitle. hasPendingRoute rewrites it when the title changes.
	 */
	public WrappedText subtitleLabel;

	/** The list of steps shown under the map; it hides the metrics field of the same name. */
	private MenuList screen;
	/** The row to select again after a refresh. */
	private int ind;

	/** Shows route on the map, at its current leg and step. */
	public final void display(Directions route)
	{
		setStateAndReset(route);
	}

	/** True while the layer shows a route. */
	public final boolean isVisible()
	{
		return hasState();
	}

	public DirectionStepsView(Engine engine1, TileMapController c1, AppConfig app, SyncSession session)
	{
		super(engine1, c1, app, session);
		maxDigitWidth = 0;
		skipNextSelect = false;
	}

	public final void scheduleTimer() { }

	public final void pause() { }

	/**
	 * Appends a real newline and then the newlineText resource. publishSteps puts this after each
	 * step prefix on non-touch devices.
	 */
	private static void appendNewline(StringBuffer sb)
	{
		sb.append("\n").append(newlineText);
	}

	/**
	 * Logs an event of type 4 under tag "da" with the given id, for example "r" for the back
	 * action or "av" for sharing.
	 */
	public static void reportAction(String id)
	{
		EventLog.appendEvent((short) 4, "da", id);
	}

	public static void reportMode(String mode)
	{
		EventLog.appendEvent((short) 4, "al", mode);
	}

	/**
	 * Joins two fields into one type 4 event. For example, reportVerbose("m", "3") logs "v=m" and
	 * "s=3" together.
	 */
	private static void reportVerbose(String verbosity, String custom)
	{
		EventLog.appendEvent((short) 4, "v", EventLog.joinFields(new String[] {
			new StringBuffer("v=").append(verbosity).toString(), new StringBuffer("s=").append(custom).toString()
		}));
	}

	// Touch devices get the '8' key, others the '#' key.
	public final boolean onSelectKey()
	{
		if(AppConfig.isTouchDevice()) {
			handleInput(new KeyPress(56, 56, 13, false));
			return true;
		}
		handleInput(new KeyPress(35, 35, 13, false));
		return true;
	}

	public final MenuCommand getLeftAction()
	{
		// On a touch device without a keyboard, the left soft key becomes NAVIGATE while no route
		// is active and STOP_NAVIGATION while one is. Every other device keeps the inherited
		// action.
		if(AppConfig.isTouchDevice() && !AppConfig.hasKeyboard())
			return !isActiveRoute() ? ServiceTable.NAVIGATE : ServiceTable.STOP_NAVIGATION;
		else
			return super.getLeftAction();
	}

	/**
	 * Uses the formatted primary duration. Only when that comes out blank and the tile has an
	 * alternate name does it fall back to the alternate duration wrapped in fmtSecondaryName. The
	 * result may still be blank, so callers test it with isBlank.
	 */
	private static String buildStepTitle(EmptyTile et)
	{
		String name = DateFormatter.formatDuration(et.getDuration());
		return TextUtil.isBlank(name) && et.hasAltName() ? TextUtil.format(fmtSecondaryName, DateFormatter.formatDuration(et.getAltDuration())) : name;
	}

	/**
	 * Mirrors buildStepTitle for the secondary duration: if it is blank and an alternate time
	 * exists, the alternate time is formatted inside fmtAltSeparator.
	 */
	private static String buildStepSubtitle(EmptyTile et)
	{
		String val = DateFormatter.formatDuration(et.getSecondaryDuration());
		if(!TextUtil.isBlank(val) || !et.hasAltTime())
			return val;
		else
			return TextUtil.format(fmtAltSeparator, DateFormatter.formatDuration(et.getAltTime()));
	}

	/**
	 * Marker sizes depend only on the item kind, narrowed to a byte for the PageFactory size
	 * tables.
	 */
	public final int getItemWidth(Locatable item)
	{
		return PageFactory.getInstance().widthFor((byte) item.getKind());
	}

	public final int getItemHeight(Locatable item)
	{
		return PageFactory.getInstance().heightFor((byte) item.getKind());
	}

	/**
	 * The map point of the step at index. selectStep pans the view to it.
	 */
	private Item getItem(int index)
	{
		return state.getItemAt(index).getPoint();
	}

	/**
	 * Builds the map overlay row for the step at the cursor at full inner width with locus true.
	 * The ellipsis is switched to actionRemoveTag only while the row is built and is restored
	 * afterwards, so other layouts keep the previous one.
	 */
	public final MarkerFrame getLayer()
	{
		String elips = FormBox.getEllipsis();
		FormBox.setEllipsis(actionRemoveTag);
		state.getItem();
		MarkerFrame view = PageFactory.getInstance().createFrame(buildStepRow(state.getCursor(), PageFactory.getInstance().getInnerWidth(), true));
		FormBox.setEllipsis(elips);
		return view;
	}

	/**
	 * True when the current item, taken as a VectorPath, has text. Gates publishSteps and picks
	 * which wrapper line getWidth asks for.
	 */
	private boolean beginSession()
	{
		return ((VectorPath) state.getItem()).hasText();
	}

	public final ItemHost getState()
	{
		return state;
	}

	/**
	 * This and the next four helpers cast or test `state` as one Directions subtype. The casting
	 * ones throw ClassCastException unless the caller already knows the type.
	 */
	private ChoiceTextItem resetSelection()
	{
		return (ChoiceTextItem) state;
	}

	private Directions currentRoute()
	{
		return (Directions) state;
	}

	private DirectionsRoute getBottomY()
	{
		return (DirectionsRoute) state;
	}

	private boolean getCenterX()
	{
		return state instanceof ChoiceTextItem;
	}

	private boolean getInnerX()
	{
		return state instanceof DirectionsRoute;
	}

	/**
	 * True when the current leg is legacy. flushDisplay then adds a street view row above the
	 * steps, which shifts every step row down by one.
	 */
	private boolean getRightEdge()
	{
		return currentRoute().getLeg().isLegacy();
	}

	/**
	 * Returns 2 when the route needs no refresh, which means no extra line. Otherwise it returns 0
	 * if the current item has text and 1 if not, and wrapWithIcon turns that into its second line.
	 * For example, needsRefresh true with text gives 0 and the titleFont line.
	 */
	private int getWidth()
	{
		return currentRoute().needsRefresh() ? !beginSession() ? 1 : 0 : 2;
	}

	/**
	 * Scans every item's leg description and keeps the widest pixel width. An empty state yields
	 * 0.
	 */
	private int updateRoute()
	{
		int max = 0;
		for(int i = 0; i < state.size(); i++) {
			int w = titleFont.stringWidth(currentRoute().describeLeg(i, PageFactory.getInstance().icons));
			if(w > max)
				max = w;
		}

		return max;
	}

	/**
	 * If the current location maps to a step, that step becomes the cursor without panning.
	 * Otherwise the state drops to mode 0. A null state is left alone.
	 */
	public final void onDeactivated()
	{
		if(state != null) {
			int initial = findNearestIndex(engine.getLocation());
			if(initial >= 0)
				selectStep(initial, false, false);
			else
				state.setMode((byte) 0);
		}
	}

	/**
	 * Clears the chosen leg for a ChoiceTextItem, detaches the state from the view and unhooks the
	 * listener. Methods that read `state` will throw after this, so it must come last.
	 */
	public final void rewind()
	{
		if(state instanceof ChoiceTextItem)
			currentRoute().setLegIndex(-1);
		view.detach((ComponentHost) state);
		view.setListener(null);
		state = null;
	}

	public final MenuCommand getRightAction()
	{
		// Only mode 3 gets a right soft key, BACK_TO_LIST.
		return state.getMode() != 3 ? null : ServiceTable.BACK_TO_LIST;
	}

	/**
	 * A URL exists only while the selected row text equals state.describe(), which is the header
	 * button added last by flushDisplay. The result is "favorite:" followed by the label. A null
	 * state gives null.
	 */
	public final String getUrl()
	{
		TreeNode ti;
		String selected = getSelectedText();
		if((ti = (TreeNode) state) != null && ti.describe().equals(selected))
			return new StringBuffer("favorite:").append(ti.getLabel()).toString();
		else
			return null;
	}

	/**
	 * Stacks the widget above one text line in a zero-gap grid sized to width s with unbounded
	 * height. When r2 is 0 the line uses titleFont and a resource that depends on the device;
	 * otherwise it uses a muted paint and a fixed resource.
	 */
	private Widget wrapWithIcon(Widget widget, int s, int r2)
	{
		GridLayout tw = GridLayout.withGap(0);
		tw.addChild(widget);
		WrappedText icon;
		if(r2 == 0)
			icon = new WrappedText(0, 0, s, titleFont, AppConfig.getString(AppConfig.isTouchDevice() ? 542 : 125));
		else
			icon = new WrappedText(0, 0, s, PaintFactory.mutedPaint(false), AppConfig.getString(506));
		tw.addChild(icon);
		tw.fitTo(s, 0x7fffffff);
		return tw;
	}

	/**
	 * Builds the text in front of step i. For example, with three steps: step 0 gets only the
	 * start prefix because the buffer is empty, step 1 gets the line break and then three spaces
	 * and stepSeparatorEnd, and step 2 gets only the end prefix. The end prefix depends on whether
	 * the state is a DirectionsRoute.
	 */
	private void appendSeparator(StringBuffer buf, int i)
	{
		boolean istail = i == state.size() - 1;
		if(i > 0)
			buf.append(istail ? !getInnerX() ? stepPrefixEnd : transitPrefix : lineBreakHtml);
		if(!istail)
			if(buf.length() > 0) {
				buf.append("   ");
				buf.append(stepSeparatorEnd);
			} else {
				buf.append(getInnerX() ? stepPrefixStart : stepPrefixSingle);
			}
	}

	/**
	 * First copies the current title and describe() text into the header and subtitle labels when
	 * either differs. It then returns true once after skipNextSelect was set, clearing the flag,
	 * or whenever a DirectionsRoute's stop count has moved since flushDisplay read it.
	 */
	public final boolean hasPendingRoute()
	{
		boolean rt = false;
		if(state != null && headerLabel != null) {
			TreeNode ti;
			// An empty title gets no subtitle label (createLabelOn), so there is none to keep.
			if(!(ti = (TreeNode) state).describe().equals(headerLabel.getText()) || subtitleLabel != null && !getCurrentTitle().equals(subtitleLabel.lines)) {
				headerLabel.onTextChanged(ti.describe());
				if(subtitleLabel != null)
					subtitleLabel.setText(getCurrentTitle());
			}
		}
		if(!skipNextSelect) {
			if(state instanceof DirectionsRoute)
			{
				DirectionsRoute route = getBottomY();
				if(route.getStopCount() != lastStopCount)
					rt = true;
			}
		} else {
			skipNextSelect = false;
			rt = true;
		}
		return rt;
	}

	/**
	 * Turns the row index from getRouteIndex back into a step index. The street view row and the
	 * offline reroute button come off first, and -1 means a row above the steps. A marker step
	 * (kind 4, limit 1) also uses up its button row, plus a second step row when not paused,
	 * matching flushDisplay. For example, row 2 with no extra rows or markers gives pos 2.
	 */
	private int findStepIndex()
	{
		int lin = getRouteIndex();
		lin -= !getRightEdge() ? 0 : 1;
		lin -= !NavigationHandler.isOfflineMode() ? 0 : 1;
		if(lin < 0)
			return -1;
		int pos;
		for(pos = 0; pos < state.size(); pos++) {
			VectorPath stp = (VectorPath) currentRoute().getItemAt(pos);
			if(stp.isKind4() && stp.limit == 1 && lin > 0) {
				lin--;
				if(!stp.paused)
					lin--;
			}
			if(lin <= 0)
				break;
			lin--;
		}

		return pos;
	}

	/**
	 * Selects the step under the list selection, with animation and without a transition, then
	 * resumes the state. With strict, the step's renderer must also be selectable. Returns false
	 * when the index is out of range or the state is null.
	 */
	private boolean onVisibilityChanged(boolean strict)
	{
		boolean rt = false;
		int lin = findStepIndex();
		if(state != null) {
			int sz = state.size();
			if(lin >= 0 && lin < sz && (!strict || ((VectorPath) state.getItemAt(lin)).renderer.isSelectable())) {
				reportVerbose("m", String.valueOf(lin));
				selectStep(lin, true, false);
				resumeState();
				rt = true;
			}
		}
		return rt;
	}

	/**
	 * Pans only for an in-range index with animate set. With transition, it animates across the
	 * distance between the old and new item when their measured sizes differ, and just shows the
	 * point otherwise. A cursor of -1 leaves both sizes at 0, so the view just shows the point.
	 * The cursor is set and refresh runs in every case.
	 */
	private void selectStep(int index, boolean animate, boolean transition)
	{
		ComponentHost ti = (ComponentHost) state;
		if(index >= 0 && index < state.size() && animate)
		{
			if(transition)
			{
				int lastIndex = state.getCursor();
				int lssr = 0;
				int slc = 0;
				if(lastIndex != -1) {
					lssr = ti.measureSize(lastIndex);
					slc = ti.measureSize(index);
				}
				if(lssr != slc)
					view.animate(ti.getItems(), lssr, slc, Math.abs(lastIndex - index));
				else
					view.show(getItem(index));
			} else {
				view.show(getItem(index));
			}
			EventLog.appendEvent((short) 18, "dd", String.valueOf(index));
		}
		state.setCursor(index);
		refresh();
	}

	/**
	 * Acts on the text of the selected row. Any text that matches none of the buttons first
	 * selects the step under that row and then falls through to the inherited handler.
	 */
	public final void openUrl()
	{
		String selected = getSelectedText();
		if(!fmtRerouteLabel.equals(selected)) {
			if(!keySelectedMark.equals(selected)) {
				int ind;
				if(!keyDividerLine.equals(selected)) {
					if(!rerouteCommand.equals(selected)) {
						if(!streetViewLabel.equals(selected)) {
							// Builds a request with start and end swapped and the same start info,
							// wrapped in the same Directions subtype, and a ChoiceTextItem keeps
							// its legFrom and legTo. The listener and state are cleared before the
							// new route is added so this handler lets go of the old one.
							if(backCommand.equals(selected)) {
								reportAction("r");
								Directions tc = (Directions) state;
								DateInputForm geo = new DateInputForm(tc.end, tc.start, tc.startInfo);
								Directions dest;
								if(tc instanceof ChoiceTextItem) {
									dest = new ChoiceTextItem(geo, PageFactory.getInstance().icons);
									dest.legFrom = tc.legFrom;
									dest.legTo = tc.legTo;
								}
								else if(!(tc instanceof Separator))
									dest = new DirectionsRoute(geo);
								else
									dest = new Separator(geo);
								view.setListener(null);
								state = null;
								view.add((ComponentHost) dest, true);
							} else {
								onVisibilityChanged(false);
								super.openUrl();
							}
						} else {
							reportMode("va");
							view.delete(currentRoute());
						}
					} else {
						reportAction("av");
						view.share(currentRoute());
					}
				} else {
					// Changing a leg flag rebuilds the list. skipNextSelect makes the next
					// hasPendingRoute report the change, and the row index read before refresh
					// puts the focus back on the same position.
					resetSelection().setLegFlag(findStepIndex());
					skipNextSelect = true;
					ind = getRouteIndex();
					refresh();
					screen.focusItem(MapScreen.findNth(screen, ind));
				}
			} else {
				resetSelection().setLegValue(findStepIndex());
				ind = getRouteIndex();
				skipNextSelect = true;
				refresh();
				screen.focusItem(MapScreen.findNth(screen, ind));
			}
		} else {
			reportVerbose("m", "#");
			resumeState();
			refresh();
		}
	}

	/**
	 * For a ChoiceTextItem the title is fmtRouteHeader with the label and a space, or
	 * emptyRouteSuffix when there are no children, and a one-based index, then trimmed. Index 0
	 * shows as "1". Other types show their label or an untitled text.
	 */
	private String getCurrentTitle()
	{
		if(state instanceof ChoiceTextItem) {
			ChoiceTextItem header = resetSelection();
			return TextUtil.format(fmtRouteHeader, !header.hasChildren() ? emptyRouteSuffix : new StringBuffer(String.valueOf(header.getLabel())).append(" ").toString(), String.valueOf(resetSelection().index + 1)).trim();
		}
		if(!(state instanceof Separator)) {
			DirectionsRoute fil = getBottomY();
			return fil.hasChildren() ? fil.getLabel() : untitledRoute;
		} else {
			Separator file = (Separator) state;
			return file.hasChildren() ? file.getLabel() : untitledTransit;
		}
	}

	/**
	 * Empty when the step has no renderer. Kind 3 steps show their summary. Others show their
	 * name, with the distance in the route's unit system when it is positive.
	 */
	private String getStepText(VectorPath step)
	{
		String text = "";
		EmptyTile renderer = step.renderer;
		if(renderer != null) {
			StringBuffer buf = new StringBuffer();
			if(!step.isKind3()) {
				if(renderer.getDistance() > 0) {
					int type = currentRoute().typeCode;
					buf.append(TextUtil.format(fmtStepDistance, renderer.getName(), Units.formatDistance(renderer.getDistance(), type)));
				} else {
					buf.append(renderer.getName());
				}
			} else {
				buf.append(renderer.getSummary());
			}
			text = buf.toString();
		}
		return text;
	}

	/**
	 * cut is true only from publishSteps. It drops the distance and time lines and the step number
	 * prefix.
	 */
	private String getStepDetail(VectorPath vp, boolean cut)
	{
		EmptyTile rd = vp.renderer;
		if(rd != null) {
			StringBuffer tl;
			if(!vp.paused) {
				// The alternative layouts apply only to kind 1 and kind 2 steps of a
				// ChoiceTextItem under a locale starting with "ja". Every other case uses the
				// general builder.
				boolean jpost = getCenterX() && AppConfig.getLocale().startsWith("ja");
				if(!jpost || !vp.isKind1() && !vp.isKind2())
				{
					boolean condensed = !cut;
					EmptyTile rdl = vp.renderer;
					StringBuffer buf = new StringBuffer();
					if(vp.isKind1() || vp.isKind0() || vp.isKind4()) {
						if(!TextUtil.isBlank(rdl.getSummary()) && vp.isKind1()) {
							buf.append(TextUtil.format(fmtNameAndAddress, rdl.getName(), rdl.getSummary()));
						} else {
							buf.append(rdl.getName());
						}
						if(!TextUtil.isBlank(rdl.getNote())) {
							buf.append('\n');
							buf.append(TextUtil.format(fmtStepNote, rdl.getNote()));
						}
					}
					// default covers kinds 0 and any not listed. It adds the alternate time if
					// present, or the distance if positive. Kind 2 adds a transit note or a
					// distance, and then the detail after a newline only when the buffer already
					// has text.
					switch(vp.kind) {
					default:
						if(condensed) {
							if(!rdl.hasAltTime()) {
								if(rdl.getDistance() > 0) {
									buf.append('\n');
									buf.append(Units.formatDistance(rdl.getDistance(), currentRoute().typeCode));
								}
							} else {
								buf.append('\n');
								buf.append(DateFormatter.formatDuration(rdl.getAltTime()));
							}
						}
						break;

					case 4:
						if(vp.isNumbered() && rdl.getDistance() > 0 && condensed) {
							buf.append(" - ");
							buf.append(Units.formatDistance(rdl.getDistance(), currentRoute().typeCode));
						}
						break;

					case 3:
						buf.append(rdl.getSummary());
						break;

					case 1:
						String name = buildStepTitle(rdl);
						if(!TextUtil.isBlank(name)) {
							buf.append('\n');
							buf.append(TextUtil.format(fmtStepNameOnly, name));
						}
						break;

					case 2:
						String sub = buildStepSubtitle(rdl);
						if(!TextUtil.isBlank(sub)) {
							buf.append(TextUtil.format(fmtTransitNote, sub));
						}
						else if(rdl.getDistance() > 0 && condensed)
							buf.append(Units.formatDistance(rdl.getDistance(), currentRoute().typeCode));
						if(buf.length() > 0)
							buf.append('\n');
						buf.append(rdl.getDetail());
						break;
					}
					tl = buf;
				} else
				if(vp.isKind1()) {
					EmptyTile rdl = vp.renderer;
					StringBuffer detail = new StringBuffer();
					detail.append(rdl.getName());
					if(!TextUtil.isBlank(rdl.getNote())) {
						detail.append('\n');
						detail.append(TextUtil.format(fmtStepNote, rdl.getNote()));
					}
					detail.append('\n');
					String stime = buildStepTitle(rdl);
					if(!TextUtil.isBlank(stime))
					{
						detail.append(TextUtil.format(fmtNameWithAlt, stime, rdl.getSummary()));
					} else {
						detail.append(TextUtil.format(fmtAltOnly, rdl.getSummary()));
					}
					tl = detail;
				} else
				if(vp.isKind2()) {
					EmptyTile rdl = vp.renderer;
					StringBuffer buf = new StringBuffer();
					String stime = buildStepSubtitle(rdl);
					if(TextUtil.isBlank(stime))
					{
						buf.append(TextUtil.format(fmtNameDistance, rdl.getDetail()));
						if(rdl.getDistance() > 0) {
							buf.append('\n');
							buf.append(Units.formatDistance(rdl.getDistance(), currentRoute().typeCode));
						}
					} else {
						buf.append(TextUtil.format(fmtNameWithDetail, stime, rdl.getDetail()));
					}
					tl = buf;
				} else {
					tl = new StringBuffer();
				}
				// Uncut numbered steps get their limit in front through fmtStepIndex. For example,
				// limit 3 passes "3" and the built text.
				if(vp.isNumbered() && !cut)
					return TextUtil.format(fmtStepIndex, (new StringBuffer()).append(vp.limit).toString(), tl.toString());
			} else {
				// Paused steps show the summary in fmtCurrentStep and then the duration from
				// width, or else the distance from level when that is positive.
				tl = new StringBuffer(TextUtil.format(fmtCurrentStep, rd.getSummary()));
				if(vp.width > 0) {
					tl.append('\n');
					tl.append(DateFormatter.formatDuration(vp.width));
				} else
				if(vp.level > 0) {
					tl.append('\n');
					tl.append(Units.formatDistance(vp.level, currentRoute().typeCode));
				}
			}
			return tl.toString();
		} else {
			return "";
		}
	}

	/**
	 * A ChoiceTextItem gets a number column of width maxDigitWidth + 1 beside a stack of text.
	 * Other routes get one text of the leg description and the step text, 12 pixels narrower than
	 * width.
	 */
	private Widget buildStepRow(int index, int width, boolean locus)
	{
		if(state instanceof ChoiceTextItem) {
			Directions trc = resetSelection();
			VectorPath first = (VectorPath) trc.getItemAt(index);
			String maxlabel = resetSelection().describeItem(index, PageFactory.getInstance().icons, locus);
			int m = maxDigitWidth + 1;
			WidgetContainer col = new FlowLayout(true, 4);
			WidgetContainer vert = new FlowLayout(false, 4);
			WrappedText head = new WrappedText(0, 2, m, titleFont, maxlabel);
			head.alignment = 2;
			col.addChild(head);
			boolean timed = false;
			// For example, width 240 and maxDigitWidth 20 give m = 21 and a text width of 203.
			int lc = width - 16 - m;
			// A kind 1 step with field 17 adds a line above the detail: the icon glyph and value 1
			// of the linked record, or value 2 when value 1 is missing.
			if(first.isKind1() && first.renderer.data.hasField(17))
			{
				timed = true;
				String iconText = new StringBuffer(String.valueOf(PageFactory.iconText('\ued3f'))).append(" ").toString();
				DataRecord ce = trc.getBlob(first.renderer.data.getIndex(17, 0));
				if(ce.hasValue(1))
					iconText = new StringBuffer(String.valueOf(iconText)).append(ce.getValue(1)).toString();
				else
					iconText = new StringBuffer(String.valueOf(iconText)).append(ce.getValue(2)).toString();
				TextPainter acf = CaptchaLoader.wrapSpec(PaintFactory.blackPaint(false), iconText, 1, 1);
				WrappedText steps = new WrappedText(0, 1, lc, acf, iconText, true);
				steps.color = -5636096;
				vert.addChild(steps);
			}
			int fl = 2;
			WrappedText steps = new WrappedText(0, 1, lc, titleFont, getStepDetail(first, false));
			// Only the map layer passes locus true. Lines are limited to content height divided by
			// font height, one less for the wrapper line and one less for the timed line. For
			// example, 200 / 20 = 10, then 9, then 8.
			if(locus) {
				int maxs = PageFactory.getInstance().getContentHeight(false);
				int bw = maxs / titleFont.getFontHeight();
				fl = getWidth();
				if(fl != 2)
					bw--;
				if(timed)
					bw--;
				steps.setMaxLines(bw);
			}
			steps.fitWidth(steps.measureLines());
			if(!first.isKind2())
				steps.color = -14006936;
			else
				steps.color = -7566196;
			vert.addChild(steps);
			col.addChild(vert);
			if(fl != 2)
				return wrapWithIcon(col, width, fl);
			else
				return col;
		} else
		{
		int fetched;
		VectorPath first = (VectorPath) state.getItemAt(index);
		int wdth = width - 12;
		String maxlabel = currentRoute().describeLeg(index, PageFactory.getInstance().icons);
		WrappedText steps = new WrappedText(0, 0, wdth, titleFont, (new StringBuffer(String.valueOf(maxlabel))).append(" ").append(getStepText(first)).toString());
		if(locus) {
			fetched = PageFactory.getInstance().getContentHeight(false);
			int bw = fetched / titleFont.getFontHeight();
			fetched = getWidth();
			if(fetched != 2)
				bw--;
			steps.setMaxLines(bw);
		} else {
			fetched = 2;
		}
		steps.fitWidth(steps.measureLines());
		steps.color = -14006936;
		if(fetched != 2)
			return wrapWithIcon(steps, wdth, fetched);
		else
			return steps;
		}
	}

	/**
	 * Only when the current item has text. Writes "streetview_directionstep:" and the cursor, then
	 * for each step a '\003' separator and a serialized MapCanvas. Each holds the point, the text,
	 * the cut detail, the prefix on non-touch devices, and the route items on either side of its
	 * pointIndex. Those neighbours are null at index 0 and at the last item.
	 */
	private boolean publishSteps()
	{
		if(beginSession()) {
			EmptyTile.reset();
			StringBuffer buf = new StringBuffer();
			buf.append("streetview_directionstep:");
			buf.append((new StringBuffer()).append(state.getCursor()).toString());
			Item steps[] = currentRoute().getItems();
			int sz = state.size();
			for(int i = 0; i < sz; i++) {
				buf.append('\003');
				VectorPath v = (VectorPath) state.getItemAt(i);
				int w = v.pointIndex;
				Item before = null;
				Item after = null;
				if(w + 1 < steps.length)
					after = steps[v.pointIndex + 1];
				if(w - 1 >= 0)
					before = steps[v.pointIndex - 1];
				StringBuffer sb = new StringBuffer();
				if(!AppConfig.isTouchDevice())
				{
					appendSeparator(sb, i);
					appendNewline(sb);
				}
				new MapCanvas(v.point, v.text, getStepDetail(v, true), sb.toString(), before, after).serialize(buf);
			}

			view.data = buf.toString();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * '#' outside mode 3 finds the menu row of the cursor, the reverse of findStepIndex. Marker
	 * steps up to and including the cursor add their extra rows, except a paused marker at the
	 * cursor itself, whose second row doesn't exist.
	 */
	public final boolean handleEvent(KeyPress key)
	{
		if(key.asChar() == '#') {
			if(state.getMode() != 3) {
				reportVerbose("l", "#");
				stop();
				int rsct = state.getCursor() + (!getRightEdge() ? 0 : 1);
				rsct += !NavigationHandler.isOfflineMode() ? 0 : 1;
				for(int i = 0; i <= state.getCursor(); i++) {
					VectorPath stp = (VectorPath) currentRoute().getItemAt(i);
					if(stp.isKind4() && stp.limit == 1 && (i != state.getCursor() || !stp.paused)) {
						rsct++;
						if(!stp.paused)
							rsct++;
					}
				}

				screen.focusItem(MapScreen.findNth(screen, rsct));
				return true;
			} else {
				reportVerbose("m", "#");
				if(!onVisibilityChanged(false)) {
					resumeState();
					refresh();
				}
				return true;
			}
		}
		// In mode 3, '8' publishes only after a strict selection succeeds. Otherwise it falls
		// through, and since the mode is 3 the method returns false.
		if(key.asChar() == '8')
		{
			if(state.getMode() != 3)
				return publishSteps();
			if(onVisibilityChanged(true))
				return publishSteps();
		} else
		if(!isActiveRoute() && findNearestIndex(engine.getLocation()) >= 0 && key.code == 7)
			return true;
		int kc;
		// Next and previous keys move one step, clamped at the ends, but only in route mode.
		// Otherwise the same index is selected again. For example, with 5 steps, next at index 4
		// stays at 4.
		if(state.getMode() != 3 && ((kc = key.character) == nextKeyCode || kc == prevKeyCode)) {
			int index = state.getCursor();
			if(isRouteMode()) {
				if(kc == nextKeyCode)
					index = Math.min(index + 1, state.size() - 1);
				else
					index = Math.max(index - 1, 0);
			}
			selectStep(index, true, true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Binding the current state again while a canvas exists only refreshes. An empty model clears
	 * the view selection and nothing else.
	 */
	public final void bindModel(ItemHost ti)
	{
		if(ti == state && view.getCanvas() != null) {
			refresh();
		} else {
			view.selection = null;
			Directions tc = (Directions) ti;
			if(ti.size() != 0) {
				// The first step is selected by default. Coming from a collapsed DirectionsRoute,
				// the selection instead starts at the step nearest the current location, and none
				// is selected when that search returns -1.
				boolean slideover = true;
				if(state instanceof DirectionsRoute)
					slideover = ((DirectionsRoute) state).isExpanded();
				setStateAndReset(ti);
				int sel = 0;
				if(!slideover)
					sel = findNearestIndex(engine.getLocation());
				ComponentHost tia = (ComponentHost) ti;
				ZoomLevel bounds = tia.resolveView(engine);
				// The view zooms to the route bounds when they match the current zoom or when the
				// zoom is below 14.
				boolean isbb = engine.getZoomLevel().zoom < 14;
				if(bounds.matches(engine.getZoomLevel()) || isbb)
					engine.setZoom(bounds);
				// A pending step index wins over the default selection and is then reset to -1 so
				// it is used only once.
				int cq = tc.pendingStepIndex;
				if(cq != -1) {
					resumeState();
					selectStep(cq, slideover, false);
				} else
				if(sel >= 0) {
					selectStep(sel, slideover, true);
				}
				tc.pendingStepIndex = -1;
			}
		}
	}

	public final void onStateSet(ItemHost ts)
	{
		// A null state only clears the field. The listener and the filters stay as they were.
		state = ts;
		if(ts != null) {
			view.setListener(this);
			refresh();
			layoutOverlays();
			maxDigitWidth = updateRoute();
			RouteData segs[];
			// A ChoiceTextItem gets one segment per pair of neighbouring steps, coloured and
			// limited by that leg's flag. For example, 4 steps give segments 0–1, 1–2 and 2–3.
			// Other routes get a single tile.
			if(getCenterX())
			{
				ChoiceTextItem dc = (ChoiceTextItem) state;
				if(dc != null) {
					int sc = dc.getStepCount();
					segs = new RouteData[sc - 1];
					for(int i = 0; i < sc - 1; i++) {
						segs[i] = new VectorPath(dc, VectorPath.colorFor(dc.isLegFlag(i)), i, i + 1);
						((VectorPath) segs[i]).limit = VectorPath.toInt(dc.isLegFlag(i));
					}
				} else {
					segs = null;
				}
			} else
			if(state instanceof Separator)
			{
				Separator tsi = (Separator) state;
				EmptyTile td = new EmptyTile(tsi);
				td.width = 1;
				td.color = -1475408113;
				segs = (new RouteData[] {
					td
				});
			} else {
				DirectionsRoute en = (DirectionsRoute) state;
				RouteData td = new EmptyTile(en);
				segs = (new RouteData[] {
					td
				});
			}
			routeSource.setFilters(segs);
			// Without a pending step, stop() runs here, and bindModel later uses the pending index
			// when one is set.
			if(((Directions) ts).pendingStepIndex == -1)
				stop();
		}
	}

	public final void flushDisplay()
	{
		maxDigitWidth = updateRoute();
		currentItem = PageFactory.getInstance().createLayout(false, true, AppConfig.hasKeyboard());
		screen = (MenuList) currentItem.getContent();
		currentContext = screen;
		Directions tc = (Directions) state;
		// Labels are added in display order: title, start and end come first, then the summary
		// labels.
		subtitleLabel = addLabel(PaintFactory.smallBoldPaint(), getCurrentTitle(), screen);
		addLabel(TextUtil.format(fmtHeaderTitle, DirectionsWizard.formatPoint(tc.start)), screen);
		addLabel(TextUtil.format(fmtStopCount, DirectionsWizard.formatPoint(tc.end)), screen);
		MenuList sc = screen;
		if(!getCenterX()) {
			String distanceText = null;
			String stepTime = null;
			Directions cro = currentRoute();
			// When isLegToll, the value of getLegDuration is formatted with Units.formatDistance,
			// and it is paired with the arrival time in fmtTimeRange when both exist.
			if(cro.isLegToll()) {
				int dist = cro.getLegDuration();
				int rype = cro.typeCode;
				distanceText = Units.formatDistance(dist, rype);
			}
			if(cro.hasLegTransit()) {
				int lct = cro.getLegDistance();
				stepTime = TextUtil.format(fmtArrivalTime, DateFormatter.formatDuration(lct));
			}
			if(distanceText != null) {
				if(stepTime != null)
					addLabel(TextUtil.format(fmtTimeRange, distanceText, stepTime), sc);
				else
					addLabel(distanceText, sc);
			} else
			if(stepTime != null)
				addLabel(stepTime, sc);
			// The wait label shows only for a count of 60 or more, as the count plus
			// getLegDistance formatted as a duration, for example 90 + 600 gives
			// formatDuration(690). A count of -1 shows "..." in fmtUnknownTime.
			if(cro.hasLegTransit() && getInnerX()) {
				lastStopCount = getBottomY().getStopCount();
				if(lastStopCount != -1) {
					if(lastStopCount >= 60) {
						int delay = lastStopCount + cro.getLegDistance();
						String delaya = DateFormatter.formatDuration(delay);
						addLabel(TextUtil.format(fmtWaitTime, delaya), sc);
					}
				} else {
					String timeapp = TextUtil.format(fmtUnknownTime, "...");
					addLabel(TextUtil.format(fmtWaitTime, timeapp), sc);
				}
			}
		} else {
			Directions cro = resetSelection();
			String lab = cro.describeRoute();
			addLabel(lab, sc);
			DataRecord date = cro.getLegInfo();
			if(date != null && DateFormatter.isDifferentDay(date)) {
				String accc = TextUtil.format(fmtTransferLabel, DateFormatter.formatDate(date));
				addLabel(bodyFont, accc, sc);
			}
		}
		// These two optional rows come before the steps. findStepIndex and handleEvent subtract or
		// add one for each of them.
		if(getRightEdge()) {
			TextPainter acf = CaptchaLoader.wrapSpec(PaintFactory.blackPaint(true), streetViewLabel, 1, 1);
			WrappedLabel streetview = MapScreen.addTextLineWithFont(screen, streetViewLabel, false, acf, PageFactory.getInstance().icons);
			streetview.setWrapping(true);
			streetview.setColors(-5636096, -5636096);
			streetview.setLeftMargin(4);
		}
		if(NavigationHandler.isOfflineMode()) {
			WrappedLabel but = createButton(fmtRerouteLabel, screen);
			but.setColors(-5636096, -5636096);
			but.setLeftMargin(4);
		}
		MenuList titling = screen;
		int istim = maxDigitWidth + 8;
		for(int i = 0; i < state.size(); i++) {
			VectorPath pred = (VectorPath) state.getItemAt(i);
			if(i != 0)
				state.getItemAt(i - 1);
			// A marker step is first drawn in its paused form, then its paused flag is restored.
			// An unpaused marker then gets a divider button and its full row, three rows in all. A
			// paused one gets the selected mark button, two rows in all.
			if(pred.limit == 1 && state instanceof ChoiceTextItem) {
				boolean attemptAudio = pred.paused;
				pred.pause();
				Widget steps = buildStepRow(i, MapScreen.getWidth(titling), false);
				NavigationHandler.createImage(steps, titling);
				if(!attemptAudio)
					pred.unpause();
				if(!pred.paused) {
					addButton(keyDividerLine, titling, istim);
					steps = buildStepRow(i, MapScreen.getWidth(titling), false);
					NavigationHandler.createImage(steps, titling);
				} else {
					addButton(keySelectedMark, titling, istim);
				}
			} else
			{
				Widget steps = buildStepRow(i, MapScreen.getWidth(titling), false);
				NavigationHandler.createImage(steps, titling);
			}
		}
		if(((Directions) state).hasTimedLeg())
			createButton(rerouteCommand, screen);
		createButton(backCommand, screen);
		headerLabel = createButton(((TreeNode) state).describe(), screen);
		// Selection starts at the first selectable row, and the list height is fitted only after
		// every row has been added.
		screen.selectFirstSelectable();
		screen.fitHeightToContent();
	}
}
