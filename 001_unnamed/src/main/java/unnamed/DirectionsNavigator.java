/*
 * Screen component that shows one route as a list and switches between modes held in an integer
 * state: state 1 lists the origin, destination, clock, each leg with a step summary and extra
 * action rows, and state 2 lists route options as check boxes and choice groups. Every state
 * change goes through setState, which rebuilds the scroll pane from the current route, and
 * handleEvent maps the selected row index back to the action that row stands for. setRoute must
 * run before onShow or rebuildView, because both read the route and the option list it loads.
 * saveRoute and loadRoute serialize the route to and from a file store under a fixed key.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DirectionsNavigator extends UiComponent {
   private final DirectionStepsPanel directionStepsPanel;
   private static final String originLabelFormat;
   private static final String destinationLabelFormat;
   private static final String routeFailedEvent;
   private static final String routeFoundEvent;
   public static final String stepsHeader = LocationReporter.getStringById(306);
   private ChoiceGroup layout;
   private ScrollPane scrollPane;
   private static LocationReporter sharedReporter;
   public static final String titleLabel = LocationReporter.getStringById(35);
   public static final String toggleLabel;
   private TextLabel timeLabel;
   private long lastTimeUpdate;
   private static final String alternatePlacesLabel;
   public static final String avoidTollsLabel;
   public static final String avoidHighwaysLabel;
   /**
    * Option messages loaded in setRoute from the route cache for the route's extra flags; they
    * drive the state-2 rows, and an empty list hides the options row in state 1.
    */
   private Vector routeSteps = new Vector(0);
   public Directions route;
   /**
    * Route that was replaced by createAlternateRoute; setRoute chains the new result onto it when
    * the result arrives with state 6, then clears it.
    */
   private Directions previousRoute;
   /**
    * Values used here are 0 to 5; isWaiting and isLocked report which of them block input or show
    * progress.
    */
   public int state;
   /**
    * Key characters read from settings, with defaults 54 and 52, compared against keyChar in
    * handleEvent to request an alternate route.
    */
   private final int nextKeyCode;
   private final int prevKeyCode;
   public static final String timeFormat;
   /**
    * Row to reselect after a rebuild in state 1, counted with the alternate-places shift from
    * adjustIndex.
    */
   private int selectedStep;
   /**
    * Row to reselect after a rebuild in state 2.
    */
   private int selectedOption;
   private final LocationReporter locationReporter;
   private final MapScreen mapScreen;
   private final FontRenderer bodyFont;
   private final FontRenderer titleFont;
   private final FontRenderer boldFont;
   /**
    * One entry per option in routeSteps, filled in state 2 of rebuildView and read back by
    * syncSteps.
    */
   private GraphicsContext[] itemGraphics = null;
   /**
    * Number of option rows built in state 2; handleEvent treats the selected index equal to it as
    * the row after all the options.
    */
   private int stepCount = 0;

   private int getPanelWidth() {
      return this.scrollPane.getItemWidth();
   }

   private int getSelectedIndex() {
      return UIHelper.indexOfOption(this.scrollPane, this.scrollPane.getAttached());
   }

   /**
    * Drops the layout and pane; rebuildView creates them again, and render or handleEvent need
    * them present.
    */
   public final void onHide() {
      this.layout = null;
      this.scrollPane = null;
   }

   /**
    * Each state change rebuilds the view, and the rebuild does nothing while the component is
    * inactive.
    */
   private int setState(int newState) {
      this.state = newState;
      this.rebuildView();
      return newState;
   }

   /**
    * Enters state 4 and moves the route to the given leg before handing it to the steps panel, so
    * the panel sees the chosen leg.
    */
   private void selectAndSave(int legIndex) {
      this.setState(4);
      this.route.setLegIndex(legIndex);
      this.directionStepsPanel.setItemFromController(this.route);
   }

   /**
    * The reporter page is drawn after the layout, so it appears on top.
    */
   public final void render(GraphicsContext graphics) {
      this.layout.render(graphics, 0, 0);
      this.locationReporter.openPage(graphics);
   }

   private WrappedTextWidget addLabel(String text, boolean selectable) {
      return ItemListScreen.createTextField(this.scrollPane, text, selectable, this.helper.textStyle);
   }

   private static String formatTime() {
      return TextUtil.formatOneArg(timeFormat, TimeUtil.currentTimeString());
   }

   private static void logEvent(String value) {
      EventLogger.recordEvent((short)56, "ir", value);
   }

   private static void logStepEvent(String value) {
      EventLogger.recordEvent((short)4, "sa", value);
   }

   /**
    * The three values are prefixed with "a=", "o=" and "v=" and joined by
    * EventLogger.joinPipeDelimited under event code 4.
    */
   private static void logEventWithParams(String action, String option, String value) {
      EventLogger.recordEvent((short)4, "o", EventLogger.joinPipeDelimited(new String[]{"a=" + action, "o=" + option, "v=" + value}));
   }

   static {
      sharedReporter = LocationReporter.getInstance();
      String label;
      if (!LocationReporter.isAllowed()) {
         label = LocationReporter.getStringById(537);
      } else {
         label = LocationReporter.getStringById(549);
      }

      avoidTollsLabel = label;
      if (!LocationReporter.isAllowed()) {
         label = LocationReporter.getStringById(538);
      } else {
         label = LocationReporter.getStringById(550);
      }

      avoidHighwaysLabel = label;
      toggleLabel = LocationReporter.getStringById(560);
      timeFormat = LocationReporter.getStringById(38);
      originLabelFormat = LocationReporter.getStringById(479);
      destinationLabelFormat = LocationReporter.getStringById(90);
      routeFailedEvent = LocationReporter.getStringById(328);
      routeFoundEvent = LocationReporter.getStringById(331);
      alternatePlacesLabel = LocationReporter.getStringById(391);
   }

   /**
    * Starts in state 1 with no route, so setRoute has to follow before the component is shown.
    */
   public DirectionsNavigator(ScreenManager controller, DirectionStepsPanel stepsPanel, LocationReporter reporter, MapScreen mapScreen) {
      super(controller, null);
      this.locationReporter = reporter;
      this.mapScreen = mapScreen;
      this.nextKeyCode = sharedReporter.getIntSetting("NextKey", 54);
      this.prevKeyCode = sharedReporter.getIntSetting("PrevKey", 52);
      this.directionStepsPanel = stepsPanel;
      this.bodyFont = ColorFactory.createBodyStyle(false);
      this.titleFont = ColorFactory.createTitleStyle();
      this.boldFont = ColorFactory.createBoldBlackStyle(false);
      this.state = 1;
   }

   /**
    * Builds a copy of the current route that keeps its time info and offset and carries the
    * requested cost of -1 or 1. The original is kept in previousRoute so that setRoute can chain
    * the result onto it, and state 3 marks the request as waiting.
    */
   private void createAlternateRoute(int cost) {
      this.previousRoute = this.route;
      this.route = ((RecordItem)this.previousRoute).copy();
      this.route.timeInfo = this.previousRoute.timeInfo;
      this.route.offset = this.previousRoute.offset;
      this.route.cost = cost;
      this.setState(3);
   }

   /**
    * A route already on a leg (legIndex not -1) goes straight to that leg in state 4, remembering
    * its list row for later. A DirectionsResponse without a leg opens leg 0, and any other route
    * shows the list.
    */
   public final void onShow() {
      int legIndex = this.route.legIndex;
      if (legIndex != -1) {
         this.selectedStep = this.adjustIndex(legIndex);
         this.hide();
         this.selectAndSave(legIndex);
      } else if (!(this.route instanceof DirectionsResponse)) {
         this.setState(1);
      } else {
         this.hide();
         this.selectAndSave(0);
      }
   }

   /**
    * The selection is restored by index after the rebuild, so it lands on the same position even
    * though every row object is new.
    */
   public final void onRefresh() {
      if (this.active) {
         int selectedIndex = -1;
         if (this.scrollPane != null) {
            selectedIndex = this.scrollPane.indexOf(this.scrollPane.getSelected());
         }

         this.rebuildView();
         if (selectedIndex != -1) {
            this.scrollPane.selectAndReveal(this.scrollPane.getChild(selectedIndex));
         }

      }
   }

   /**
    * Row 0 uses selectFirstMatch instead of looking up a visible child by index.
    */
   private void selectRow(int row) {
      if (row != 0) {
         this.scrollPane.selectAndReveal(ItemListScreen.findVisibleChild(this.scrollPane, row));
      } else {
         this.scrollPane.selectFirstMatch();
      }

   }

   /**
    * In list state the clock label is refreshed at most once per 10 seconds; the absolute
    * difference also triggers a refresh if the clock moved backwards by more than that.
    */
   public final boolean update(boolean changed) {
      if (this.state == 1 && this.timeLabel != null && Math.abs(System.currentTimeMillis() - this.lastTimeUpdate) > 10000L) {
         this.lastTimeUpdate = System.currentTimeMillis();
         this.timeLabel.setText(formatTime());
      }

      return this.updateModel(this.layout);
   }

   /**
    * A layout result of -3 is replayed as a key press with code 7, -2 maps to 3 and anything else
    * to 4.
    */
   public final int pollEvent(PointerEvent pointerEvent) {
      switch(this.layout.handleMouse(pointerEvent)) {
      case -3:
         return this.handleEvent(KeyPress.createFromCode(7));
      case -2:
         return 3;
      default:
         return 4;
      }
   }

   /**
    * Caps the summed size of a run of type-2 steps; for example, width 300 and height 700 exceeds
    * it because the height passes 666.
    */
   private static boolean exceedsLimit(int width, int height) {
      return width > 480 || height > 666;
   }

   public final boolean isWaiting() {
      return this.state == 2 || this.state == 3;
   }

   public final boolean isLocked() {
      return this.state == 0 || this.state == 3 || this.state == 4 || this.state == 5;
   }

   /**
    * Shifts a leg index by one when the alternate-places row occupies option 0; for example, leg 2
    * becomes row 3.
    */
   private int adjustIndex(int index) {
      byte offset;
      if (this.route.hasAlternatePlaces()) {
         offset = 1;
      } else {
         offset = 0;
      }

      return index + offset;
   }

   public final Mode getCursor() {
      switch(this.state) {
      case 1:
      case 2:
         return ConfigKeys.normalMode;
      default:
         return null;
      }
   }

   public final Mode getHoverCursor() {
      switch(this.state) {
      case 2:
         return ConfigKeys.hoverMode;
      default:
         return !LocationReporter.isAllowed() ? ConfigKeys.fallbackMode : null;
      }
   }

   /**
    * When inactive and the steps panel has no model, it only calls exists on the key and writes
    * nothing. Otherwise the whole route is serialized into memory first, so the file store
    * receives one byte array. An IOException is caught with no action, and running out of memory
    * is logged as fatal.
    */
   public final void saveRoute() {
      FileStore store = sharedReporter.getStore();
      if (!this.active && !this.directionStepsPanel.hasModel()) {
         store.exists("PROTO_SAVED_DIRECTIONS_DB");
      } else {
         try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            this.route.write(new DataOutputStream(buffer));
            store.writeFile(buffer.toByteArray(), "PROTO_SAVED_DIRECTIONS_DB");
         } catch (IOException e) {
         } catch (OutOfMemoryError error) {
            EventLogger.logFatalError("UI-DL save", error);
         }

      }
   }

   /**
    * For a signed-in session the older SAVED_DIRECTIONS entry is stored as null before reading. A
    * DirectionsResponse is asked to reroute on load. The method returns null when there is no
    * stored file or the read fails, and a failure is logged.
    */
   public static Directions loadRoute(InputSource inputSource) {
      FileStore store = sharedReporter.getStore();
      if (AuthManager.getSession().isSignedIn()) {
         store.store("SAVED_DIRECTIONS", null);
         store.exists("SAVED_DIRECTIONS_DB");
      }

      DataInput input = PreferenceStore.openInputFrom(store, "PROTO_SAVED_DIRECTIONS_DB");
      if (input != null) {
         try {
            Directions directions = Directions.readDirections(input, inputSource);
            if (directions instanceof DirectionsResponse) {
               directions.requestReroute();
            }

            return directions;
         } catch (IOException e) {
            EventLogger.logError("UI-TDW", e);
            return null;
         }
      }

      return null;
   }

   /**
    * A result with state 6 while an alternate request is pending is chained onto the previous
    * route, which then stays the displayed route; the sign of its cost picks the found or failed
    * message. Each feature the route carries is logged, its options are loaded, and the selection
    * resets to the first leg row.
    */
   public final void setRoute(Directions directions) {
      if (directions.loaded) {
         this.mapScreen.setStatus(null);
      }

      if (directions.state == 6) {
         if (this.previousRoute != null) {
            directions.chainPrevious(this.previousRoute);
            directions = this.previousRoute;
         }

         if (directions.cost >= 0) {
            this.locationReporter.setSecondaryUrl(routeFoundEvent);
         } else {
            this.locationReporter.setSecondaryUrl(routeFailedEvent);
         }
      }

      this.previousRoute = null;
      this.route = directions;
      if (directions.hasExtensions()) {
         DirectionStepsPanel.logVariantAction("ha");
      }

      if (directions.fromAlternates != null) {
         logEvent("sa");
      }

      if (directions.toAlternates != null) {
         logEvent("ea");
      }

      if (directions.extraFlags.length > 0) {
         logEventWithParams("a", "", "");
      }

      this.routeSteps = AuthManager.getRouteCache().loadSteps(directions.extraFlags);
      this.selectedStep = this.adjustIndex(0);
      this.selectedOption = 0;
   }

   /**
    * Reads the current value from every option control and compares each key/value pair with the
    * route's saved messages through a hashtable. A new or different key logs "c" with that key and
    * value, and "nc" is logged when nothing changed. For example, saved {5:0} and current {5:1}
    * logs c, 5, 1. Keys that exist only in the saved set are not logged. The new messages then
    * replace the saved ones and the route is marked unloaded.
    */
   private void syncSteps() {
      WireMessage[] messages = new WireMessage[this.itemGraphics.length];

      int i;
      for(i = 0; i < messages.length; ++i) {
         messages[i] = this.itemGraphics[i].buildMessage();
      }

      boolean changed = false;
      WireMessage[] oldMessages = this.route.extraMessages;
      Hashtable oldValues = new Hashtable();

      for(i = 0; i < oldMessages.length; ++i) {
         WireMessage message = oldMessages[i];
         oldValues.put(new Integer(message.getInt(1)), new Integer(message.getInt(2)));
      }

      for(i = 0; i < messages.length; ++i) {
         WireMessage message = messages[i];
         Integer key = new Integer(message.getInt(1));
         Integer value = new Integer(message.getInt(2));
         if (!oldValues.containsKey(key) || !oldValues.get(key).equals(value)) {
            changed = true;
            logEventWithParams("c", key.toString(), value.toString());
         }
      }

      if (!changed) {
         logEventWithParams("nc", "", "");
      }

      this.route.extraMessages = messages;
      this.route.markUnloaded();
   }

   /**
    * Clears the secondary message and records the current row for the active state before acting
    * on the key.
    */
   public final int handleEvent(KeyPress keyPress) {
      this.locationReporter.setSecondaryUrl(null);
      int value = UIHelper.indexOfOption(this.scrollPane, this.scrollPane.getAttached());
      switch(this.state) {
      case 1:
         this.selectedStep = value;
         break;
      case 2:
         this.selectedOption = value;
      }

      // Back from the list goes to state 0 and returns 1; back from the options, or from any other
      // state, returns to the list and continues with the checks below.
      if (keyPress.targetCode == 8) {
         if (this.state != 2) {
            logStepEvent("b");
         } else {
            logEventWithParams("nc", "", "");
         }

         byte newState;
         switch(this.state) {
         case 1:
            newState = 0;
            break;
         case 2:
            newState = 1;
            break;
         default:
            newState = 1;
         }

         this.setState(newState);
         if (this.state == 0) {
            return 1;
         }
      }

      // Target code 6 in the options state commits the option values.
      if (keyPress.targetCode == 6 && this.state == 2) {
         this.syncSteps();
         return 1;
      } else {
         value = keyPress.keyChar;
         // The next and previous keys request an alternate route with cost 1 or -1, but only when
         // the route has leg nodes.
         if ((value == this.nextKeyCode || value == this.prevKeyCode) && this.route.hasLegNodes()) {
            String eventName;
            if (value == this.nextKeyCode) {
               eventName = "l";
            } else {
               eventName = "e";
            }

            logStepEvent(eventName);
            byte direction;
            if (value == this.nextKeyCode) {
               direction = 1;
            } else {
               direction = -1;
            }

            this.createAlternateRoute(direction);
            return 1;
         } else if (this.scrollPane.findKeyHit(keyPress) != -3) {
            return 3;
         } else {
            // List rows in order: the alternate-places row when present, one row per leg, two
            // action rows when the route has leg nodes, then the options row. Example with
            // alternate places, 3 legs and leg nodes: selected 4 gives 4-1=3, which is not below
            // 3, and 4 equals 3+1+0, so cost -1 is requested.
            int selected = this.getSelectedIndex();
            switch(this.state) {
            case 1:
               int legCount = this.route.legCount;
               byte offset;
               if (this.route.hasAlternatePlaces()) {
                  offset = 1;
               } else {
                  offset = 0;
               }

               if (this.route.hasAlternatePlaces() && selected == 0) {
                  logEvent("o");
                  this.setState(5);
                  return 1;
               }

               if (selected - offset < legCount) {
                  logStepEvent(String.valueOf(selected - offset));
                  this.selectAndSave(selected - offset);
                  return 1;
               }

               if (this.route.hasLegNodes() && selected == legCount + offset + 0) {
                  this.createAlternateRoute(-1);
                  return 1;
               }

               if (this.route.hasLegNodes() && selected == legCount + offset + 1) {
                  this.createAlternateRoute(1);
                  return 1;
               }

               // Without leg nodes the options row directly follows the legs, which matches the
               // two rows that rebuildView adds only when leg nodes exist.
               if (selected == legCount + offset + (this.route.hasLegNodes() ? 2 : 0)) {
                  logEventWithParams("od", "", "");
                  this.setState(2);
               }
               break;
            case 2:
               // The row after all option rows commits the values, like key code 6.
               if (this.getSelectedIndex() == this.stepCount) {
                  this.syncSteps();
                  return 1;
               }
            }

            return 3;
         }
      }
   }

   /**
    * Rebuilds only while active; the first element of the new layout is used as the scroll pane
    * for every row added below.
    */
   private void rebuildView() {
      if (this.active) {
         this.layout = this.helper.createLayout(false, true);
         this.scrollPane = (ScrollPane)this.layout.getFirstElement();
         switch(this.state) {
         case 1: {
            ItemListScreen.addLabelWithType(this.scrollPane, titleLabel, -16777216, this.titleFont);
            ItemListScreen.addTextBlock(this.scrollPane, TextUtil.formatOneArg(originLabelFormat, DirectionsWizard.placeLabel(this.route.fromPlace)), -16777216, this.bodyFont, true);
            ItemListScreen.addTextBlock(this.scrollPane, TextUtil.formatOneArg(destinationLabelFormat, DirectionsWizard.placeLabel(this.route.toPlace)), -16777216, this.bodyFont, true);
            if (this.route.hasAlternatePlaces()) {
               this.addLabel(alternatePlacesLabel, false);
            }

            this.timeLabel = ItemListScreen.addLabelWithType(this.scrollPane, formatTime(), -7566196, this.bodyFont);
            // Resetting the timestamp makes update wait another 10 seconds before touching the
            // fresh label.
            this.lastTimeUpdate = System.currentTimeMillis();
            String text = this.route.tag;
            if (!TextUtil.isEmpty(text)) {
               ItemListScreen.addLabelWithType(this.scrollPane, text, -65536, this.bodyFont);
            }

            // Legs are listed only when the route's state is 0; each iteration moves the route to
            // that leg and restores the saved leg index at the end.
            if (this.route.state == 0) {
               for(int leg = 0; leg < this.route.legCount; ++leg) {
                  int savedLegIndex = this.route.legIndex;
                  FlowLayout row = new FlowLayout(false, 4);
                  this.route.setLegIndex(leg);
                  text = this.route.getDescription();
                  // Walking legs get a separator glyph before their description.
                  if (this.route.getCurrentLeg().isWalkingRoute()) {
                     text = UIHelper.makeSeparator('\ued3f') + " " + text;
                  }

                  TextLabel descriptionLabel = new TextLabel(0, 0, this.getPanelWidth() - 12, this.boldFont, text);
                  descriptionLabel.color = -14006936;
                  if (!TextUtil.isEmpty(descriptionLabel.text)) {
                     row.add(descriptionLabel);
                  }

                  StringBuffer summary = new StringBuffer();
                  this.route.setLegIndex(leg);
                  long groupDuration = 0L;
                  int groupWidth = 0;
                  // Steps are read from index 0 up to pointCount-2, because the last point is not
                  // visited as a step.
                  int lastPoint = this.route.getPointCount() - 1;
                  int pointIndex = 0;
                  boolean hasEntries = false;
                  int groupHeight = 0;

                  // Steps of type 2 are summed into a group; other steps add their own duration and name
                  // until the group grows past the size limit.
                  do {
                     text = null;
                     long duration = 0L;
                     // A non-type-2 step closes the current run of type-2 steps. If the run is
                     // within the size limit, this step's own duration and name are emitted and
                     // the run's duration is dropped. If the run is too large, the run's duration
                     // is emitted without consuming the step, so the next pass handles the step.
                     // Example: two type-2 steps of width 300 and height 100 with duration 5, then
                     // a type-1 step "A" with duration 7. The third pass finds 600x200 within the
                     // limit and emits 7 with "A".
                     if (pointIndex < lastPoint) {
                        AuthManager step = this.route.getLegAt(pointIndex);
                        if (step.getStepType() != 2) {
                           if (!exceedsLimit(groupWidth, groupHeight)) {
                              duration = step.getDuration();
                              text = step.getName();
                              ++pointIndex;
                           } else {
                              duration = groupDuration;
                           }

                           groupWidth = 0;
                           groupHeight = 0;
                           groupDuration = 0L;
                        } else {
                           // Only the first duration of a run of type-2 steps is kept.
                           if (groupDuration == 0L) {
                              groupDuration = step.getDuration();
                           }

                           ++pointIndex;
                           groupHeight += step.getHeight();
                           groupWidth += step.getWidth();
                        }
                     } else {
                        // Past the last step, any pending run's duration is emitted.
                        duration = groupDuration;
                        groupHeight = 0;
                        groupWidth = 0;
                     }

                     // A zero duration emits nothing, so a step with duration 0 contributes
                     // neither a glyph nor its name.
                     if (duration != 0L) {
                        if (hasEntries) {
                           summary.append(" ");
                           summary.append(UIHelper.makeSeparator('\ued17'));
                           summary.append(" ");
                        } else {
                           hasEntries = true;
                        }

                        // The duration becomes a glyph through the input source's key lookup, and
                        // later entries are preceded by a spaced separator glyph.
                        summary.append(UIHelper.makeSeparator(this.helper.inputSource.getCharByKey(duration)));
                        if (!TextUtil.isEmpty(text)) {
                           summary.append(" ");
                           summary.append(text);
                        }
                     }
                  } while(pointIndex < lastPoint || (!hasEntries && groupDuration != 0L) || exceedsLimit(groupWidth, groupHeight));

                  text = summary.toString();
                  FontRenderer summaryFont = TrafficConnection.createWrapped(this.bodyFont, text, 1, 1);
                  TextLabel summaryLabel = new TextLabel(0, 0, this.getPanelWidth() - 12, summaryFont, text);
                  summaryLabel.color = -13599807;
                  row.add(summaryLabel);
                  ItemListScreen.createIconPanel(this.scrollPane, row);
                  ItemListScreen.createDivider(this.scrollPane);
                  // Restoring the saved leg index leaves the route on the same leg it had before
                  // the rebuild.
                  this.route.setLegIndex(savedLegIndex);
               }
            }

            // These two rows exist only with leg nodes, which matches the offsets handleEvent
            // uses.
            if (this.route.hasLegNodes()) {
               this.addLabel(avoidTollsLabel, false);
               this.addLabel(avoidHighwaysLabel, false);
            }

            if (!this.routeSteps.isEmpty()) {
               this.addLabel(stepsHeader, false);
            }

            this.scrollPane.updateContentHeight();
            break;
         }
         // Each option is shown by its type from field 3: type 0 becomes a check box, and type 1
         // becomes a bold label followed by one input row per sub-message under field 4. The value
         // comes from the saved message with the same key in field 1, falling back to the default
         // in field 7.
         case 2: {
            int rowCount = 0;
            boolean needsSpacer = false;
            int i = 0;
            ItemListScreen.addLabelWithType(this.scrollPane, stepsHeader, -16777216, this.titleFont);
            WireMessage[] savedMessages = this.route.extraMessages;
            this.itemGraphics = new GraphicsContext[this.routeSteps.size()];

            for(; i < this.routeSteps.size(); ++i) {
               WireMessage option = (WireMessage)this.routeSteps.elementAt(i);
               int type = option.getInt(3);
               int key = option.getInt(1);
               String title = option.getString(2);
               int j = 0;
               int defaultValue = option.getInt(7);
               int value;

               // Use the saved value for this key, or the option's default when none was saved
               while(true) {
                  if (j >= savedMessages.length) {
                     value = defaultValue;
                     break;
                  }

                  if (savedMessages[j].getInt(1) == key) {
                     value = savedMessages[j].getInt(2);
                     break;
                  }

                  ++j;
               }

               if (type == 0) {
                  // A spacer goes before a check box only when it directly follows a choice group.
                  if (needsSpacer) {
                     ItemListScreen.addSpacer(this.scrollPane, 4);
                  }

                  CheckBox checkBox = ItemListScreen.createHeader(this.scrollPane, title);
                  needsSpacer = false;
                  boolean checked;
                  if (value != 0) {
                     checked = true;
                  } else {
                     checked = false;
                  }

                  ++rowCount;
                  checkBox.setChecked(checked);
                  this.itemGraphics[i] = GraphicsContext.ofStateSource(key, checkBox);
               } else if (type == 1) {
                  ItemListScreen.addSpacer(this.scrollPane, 4);
                  j = 0;
                  ItemListScreen.addLabelWithType(this.scrollPane, title, -16777216, this.boldFont);
                  TextField choices = new TextField(false);
                  this.itemGraphics[i] = GraphicsContext.ofValueSource(key, choices);
                  type = option.getCount(4);
                  needsSpacer = true;

                  for(; j < type; ++j) {
                     ++rowCount;
                     ItemListScreen.createInputField(this.scrollPane, option.getMessageAt(4, j).getString(6), choices, this.bodyFont);
                  }

                  // A saved choice outside the available rows falls back to the default; for
                  // example, value 5 with 3 choices uses field 7.
                  if (value >= type || value < 0) {
                     value = defaultValue;
                  }

                  choices.getItem(value).open();
               }
            }

            ItemListScreen.addSpacer(this.scrollPane, 4);
            ItemListScreen.addToggle(this.scrollPane, toggleLabel);
            // The toggle added just above sits after all counted rows, at index stepCount.
            this.stepCount = rowCount;
            this.scrollPane.updateContentHeight();
            break;
         }
         default:
            break;
         }

         // The remembered row is reselected for states 1 and 2; other states leave the selection
         // alone.
         switch(this.state) {
         case 1:
            this.selectRow(this.selectedStep);
            return;
         case 2:
            this.selectRow(this.selectedOption);
         default:
         }
      }
   }
}
