/*
 * Builds and drives the map screen's options menu. The constructor fills an ordered list of Mode
 * entries based on sign-in, routing, traffic and platform flags. When native menus are on, the
 * entries become canvas soft keys through applyChange and releaseOptions. Otherwise rebuild lays
 * them out in a ChoiceList drawn over the map, and handleMouse and handleKey pass a chosen entry
 * to MapScreen.handleSoftKey. Each on/off pair is stored in one base form and swapped by
 * applyToggle to match MapScreen or AuthManager state. In list mode these swaps act on choiceList,
 * so rebuild has to create it first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ActionBar {
   /**
    * Menu entries in display order. Each toggle is held in its base form (trafficOnOption,
    * routingAltOption, termsOption). Its other variant appears only in the ChoiceList or as a soft
    * key, never in this vector.
    */
   private final Vector options;
   /**
    * The entries applyChange last set as soft keys, with each toggle in its current variant. The
    * next doneKey pass removes them from the canvas first.
    */
   private final Vector visibleOptions;
   /**
    * Sizes of options recorded at two points in the constructor. toggleSpecialOption shifts them
    * when the voice search entry is inserted or removed, so they keep marking the same boundaries.
    */
   private final Vector optionCounts;
   /**
    * Slot right after the location entry, which the constructor always adds first. The place and
    * voice search entries are inserted here later.
    */
   private final int insertIndex;
   private final MapScreen mapScreen;
   private final GameCanvas canvas;
   private final LocationReporter reporter;
   private ChoiceList choiceList;
   /**
    * Resolved once at class load. optionCodes is keyed by these same strings, and reportSelection
    * looks entries up through each option's name.
    */
   private static final String locationKey = LocationReporter.getStringById(424);
   private static final String placeKey = LocationReporter.getStringById(254);
   private static final String recordKey = LocationReporter.getStringById(417);
   private static final String routingAltOffKey = LocationReporter.getStringById(302);
   private static final String rerouteKey = LocationReporter.getStringById(37);
   private static final String trafficOnKey = LocationReporter.getStringById(458);
   private static final String trafficOffKey = LocationReporter.getStringById(272);
   private static final String starKey = LocationReporter.getStringById(103);
   private static final String satelliteKey = LocationReporter.getStringById(268);
   private static final String overviewKey = LocationReporter.getStringById(592);
   private static final String trafficKey = LocationReporter.getStringById(353);
   private static final String exitKey = LocationReporter.getStringById(102);
   private static final String aboutKey = LocationReporter.getStringById(461);
   private static final String helpKey = LocationReporter.getStringById(464);
   private static final String termsKey = LocationReporter.getStringById(135);
   private static final String termsAcceptedKey = LocationReporter.getStringById(134);
   private static final String settingsKey = LocationReporter.getStringById(18);
   private static final String voiceSearchKey;
   /**
    * Maps an entry name to the numeric code that reportSelection logs. Both terms keys map to 25,
    * so either state logs the same code, while the two traffic keys log 28 and 29.
    */
   private static final Hashtable optionCodes;
   private static final int optionType;
   /**
    * Digit or symbol shortcut per option. It is filled only when isAllowed is false; otherwise
    * every lookup in rebuild returns null.
    */
   private static final Hashtable shortcuts;
   public static final Mode locationOption;
   public static final Mode placeOption;
   public static Mode voiceSearchOption;
   public static final Mode termsOption;
   public static final Mode termsAcceptedOption;
   public static final Mode trafficOnOption;
   public static final Mode trafficOffOption;
   public static final Mode routingAltOption;
   public static final Mode routingAltOffOption;
   public static final Mode rerouteOption;
   public static final Mode starOption;
   public static final Mode overviewOption;
   public static final Mode trafficOption;
   public static final Mode satelliteOption;
   public static final Mode settingsOption;
   public static final Mode exitOption;

   /**
    * Returns a fresh Vector holding the same Mode objects, so callers can add or remove entries
    * without touching the internal list.
    */
   public final Vector getVisibleOptions() {
      Vector copy = new Vector();

      for(int i = 0; i < this.visibleOptions.size(); ++i) {
         copy.addElement(this.visibleOptions.elementAt(i));
      }

      return copy;
   }

   private Mode getOption(int index) {
      return (Mode)this.options.elementAt(index);
   }

   /**
    * When signed in, termsAcceptedOption is shown in place of termsOption.
    */
   public final void updateTermsOption() {
      this.applyToggle(AuthManager.isSignedIn(), termsAcceptedOption, termsOption);
      // The directions item follows a sign-in too (MapScreen.onRouteDone rebuilds the list next).
      if(AuthManager.isSignedIn() && !this.options.contains(placeOption)) {
         this.options.insertElementAt(placeOption, this.insertIndex);
      }
   }

   /**
    * termsAcceptedOption stands in for termsOption while signed in, and routingAltOffOption stands
    * in for routingAltOption while MapScreen reports alternate routing.
    */
   public final void updateRoutingOption() {
      this.applyToggle(this.mapScreen.isRoutingAlt(), routingAltOffOption, routingAltOption);
   }

   /**
    * While the map shows traffic, the entry offers trafficOffOption; otherwise it offers
    * trafficOnOption.
    */
   public final void updateTrafficOption() {
      this.applyToggle(this.mapScreen.hasTraffic(), trafficOffOption, trafficOnOption);
   }

   public final void draw(GraphicsContext graphics) {
      if(this.isVisible()) {
         this.choiceList.render(graphics, 0, 0);
      }

   }

   public final void hide() {
      if(this.choiceList != null) {
         this.choiceList.setVisible(false);
         this.choiceList.setSelectedIndex(0);
      }

   }

   public final boolean isVisible() {
      return this.choiceList != null && this.choiceList.visible;
   }

   public final boolean handleMouse(PointerEvent event) {
      if(this.choiceList == null || !this.choiceList.visible) {
         return false;
      } else {
         // Every event is consumed while the list is open. Results other than -1 and -3 need no
         // action here.
         int result = this.choiceList.handleMouse(event);
         if(result == -1) {
            // a press outside the list closes it
            if(event.isActiveState() && !this.choiceList.containsPoint(event.x - this.choiceList.x, event.y - this.choiceList.y)) {
               this.hide();
            }
         } else if(result == -3) {
            // an item was chosen
            this.mapScreen.handleSoftKey(this.choiceList.getSelectedItem());
            this.hide();
         }

         return true;
      }
   }

   public final boolean handleKey(KeyPress key) {
      if(this.choiceList != null && this.choiceList.visible) {
         // Target code 8 closes the list and logs an "a=c" record with an empty item code. Any
         // other key is matched against the list's shortcuts.
         if(key.targetCode == 8) {
            this.hide();
            EventLogger.recordEvent((short)16, "m", EventLogger.joinPipeDelimited(new String[]{"a=c", "i="}));
         } else if(this.choiceList.findKeyHit(key) == -3) {
            this.mapScreen.handleSoftKey(this.choiceList.getSelectedItem());
            this.hide();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Logs a selection only for options whose name is in optionCodes. For example, routingAltOption
    * is named with recordKey, so it logs code 3.
    */
   public static void reportSelection(Mode option) {
      Object code = optionCodes.get(option.name);
      if(code != null) {
         EventLogger.recordEvent((short)16, "m", EventLogger.joinPipeDelimited(new String[]{"a=s", "i=" + code}));
      }

   }

   /**
    * Stores the current size once; a size that is already recorded is not added again.
    */
   private void recordOptionCount() {
      Integer count = new Integer(this.options.size());
      if(!this.optionCounts.contains(count)) {
         this.optionCounts.addElement(count);
      }

   }

   public final void rebuildIfNeeded() {
      if(!LocationReporter.useNativeMenus) {
         this.rebuild();
      }

   }

   /**
    * Enables reroute only when the map has data. With native menus no list exists, so nothing is
    * changed.
    */
   public final void updateRerouteOption() {
      if(!LocationReporter.useNativeMenus) {
         if(this.mapScreen.hasData()) {
            this.choiceList.enableItem(rerouteOption);
         } else {
            this.choiceList.disableItem(rerouteOption);
         }
      }

   }

   /**
    * Shows onOption when state is true and offOption otherwise. With native menus, both soft keys
    * are removed before the current one is added, so only one variant is ever on the canvas. In
    * list mode the entry is replaced in place, which needs choiceList to exist.
    */
   private void applyToggle(boolean state, Mode onOption, Mode offOption) {
      Mode current = state?onOption:offOption;
      if(LocationReporter.useNativeMenus) {
         this.canvas.removeSoftKey(onOption);
         this.canvas.removeSoftKey(offOption);
         this.canvas.addSoftKey(current);
      } else if(state) {
         this.choiceList.replaceItem(offOption, onOption);
      } else {
         this.choiceList.replaceItem(onOption, offOption);
      }

   }

   /**
    * Entries are appended in a fixed order. Place and voice search sit right after location, and
    * the two recorded counts mark the ends of the first two groups. Location, terms, reroute,
    * star, satellite and exit are always added, so options never holds fewer than six entries.
    */
   public ActionBar(MapScreen mapScreen, GameCanvas canvas, boolean withTraffic, LocationReporter reporter) {
      this.options = new Vector();
      this.visibleOptions = new Vector(1);
      this.optionCounts = new Vector();
      this.mapScreen = mapScreen;
      this.canvas = canvas;
      this.reporter = reporter;
      this.options.addElement(locationOption);
      if(AuthManager.isSignedIn()) {
         this.options.addElement(placeOption);
      }

      if(reporter.hasCurrentSource() && !LocationReporter.isAllowed()) {
         this.options.addElement(voiceSearchOption);
      }

      this.insertIndex = 1;
      // Marks the end of the first group; with place and voice search both present, this records
      // 3.
      this.recordOptionCount();
      this.options.addElement(termsOption);
      if(withTraffic) {
         this.options.addElement(trafficOnOption);
      }

      if(AuthManager.isRoutingEnabled()) {
         this.options.addElement(routingAltOption);
      }

      this.recordOptionCount();
      this.options.addElement(rerouteOption);
      this.options.addElement(starOption);
      if(!LocationReporter.isAllowed()) {
         this.options.addElement(overviewOption);
      }

      this.options.addElement(satelliteOption);
      if(LocationReporter.isCompact()) {
         this.options.addElement(settingsOption);
      }

      this.options.addElement(exitOption);
   }

   /**
    * Recreates the ChoiceList from options while keeping its open state and selection. The new
    * list holds base variants only, so the four update calls at the end swap toggles to their
    * current state and set reroute's enabled state. With native menus the list is dropped instead.
    */
   public final void rebuild() {
      if(!LocationReporter.useNativeMenus) {
         FontFactory fontFactory = LocationReporter.getInstance().getFontFactory();
         UIHelper ui = UIHelper.getInstance();
         int anchor;
         // The anchor flips between 0x20|1 and 0x20|4 on reverseSoftkeys, with the opposite base
         // choice when isAllowed is false. alignLeft follows the same rule for the x position.
         if(LocationReporter.isAllowed()) {
            anchor = 0x20 | 1;
            if(LocationReporter.reverseSoftkeys) {
               anchor = 0x20 | 4;
            }
         } else {
            anchor = 0x20 | 4;
            if(LocationReporter.reverseSoftkeys) {
               anchor = 0x20 | 1;
            }
         }

         // Height left for rows above the footer.
         int available = ui.height - ui.footerHeight;
         FontRenderer font = fontFactory.createFontRenderer(1, false, false, 0, false);
         byte spacing = 4;
         if(LocationReporter.isAllowed()) {
            // Candidates run from largest to smallest size code. If none fits, the loop ends on
            // the last one, size 1.
            FontRenderer[] candidates = new FontRenderer[]{fontFactory.createFontRenderer(3, false, false, 0, false), fontFactory.createFontRenderer(2, false, false, 0, false), fontFactory.createFontRenderer(1, false, false, 0, false)};
            if(LocationReporter.isSupported()) {
               spacing = 13;
            }

            int i = 0;

            // take the largest font whose rows fit the available height
            while(true) {
               if(i >= candidates.length) {
                  break;
               }

               font = candidates[i];
               // Each row takes the font height plus spacing, with 4 pixels above and below. For
               // example, height 20, spacing 4 and 10 entries gives 24*10+8 = 248, which fits when
               // 300 pixels are available.
               if((font.getFontHeight() + spacing) * this.options.size() + 4 * 2 < available) {
                  break;
               }

               ++i;
            }
         }

         boolean wasOpen = false;
         int selected = 0;
         // Shrinks row spacing so all rows fit, with a floor of 0. For example, 200 available,
         // spacing 13, font height 16 and 10 entries give (200-(26+160))/10 = 1. The divisor is
         // never zero because options always holds at least six entries.
         spacing = (byte)Math.min(spacing, Math.max((available - (spacing * 2 + font.getFontHeight() * this.options.size())) / this.options.size(), 0));
         if(this.choiceList != null) {
            wasOpen = this.choiceList.visible;
            selected = this.choiceList.selectedIndex;
         }

         // Column width for shortcut labels: the width of one icon glyph plus 4 pixels.
         int keyWidth = ui.iconLayers.getCharWidth('\ued3e') + 4;
         boolean alignLeft = LocationReporter.isAllowed()?!LocationReporter.reverseSoftkeys:LocationReporter.reverseSoftkeys;
         this.choiceList = new ChoiceList(null, null, font, available, alignLeft?0:ui.width, anchor, spacing, keyWidth);

         for(int i = 0; i < this.options.size(); ++i) {
            Mode option = this.getOption(i);
            Character shortcut = (Character)shortcuts.get(option);
            this.choiceList.insertItem(option, shortcut, i);
         }

         // A rebuild while the menu is open leaves it open on the same row.
         this.choiceList.setVisible(wasOpen);
         this.choiceList.setSelectedIndex(selected);
         this.choiceList.highlightColor = -14006936;
         this.updateRoutingOption();
         this.updateTrafficOption();
         this.updateTermsOption();
         this.updateRerouteOption();
      } else {
         // Without a list, draw, handleMouse and handleKey do nothing and return false.
         this.choiceList = null;
      }

   }

   /**
    * Adds the voice search entry when the reporter has a current source and removes it when it has
    * none, then rebuilds. An existing list is always opened at the end, even when nothing changed.
    */
   public final void toggleSpecialOption() {
      int i;
      Mode option;
      int index;
      if(!this.reporter.hasCurrentSource()) {
         if(this.options.contains(voiceSearchOption)) {
            option = voiceSearchOption;
            if(this.options.contains(option)) {
               index = this.options.indexOf(option);
               this.options.removeElement(option);

               // shift the recorded group boundaries behind the removed entry
               for(i = 0; i < this.optionCounts.size(); ++i) {
                  int count = ((Integer)this.optionCounts.elementAt(i)).intValue();
                  // Recorded boundaries after the removed slot move back by one. For example,
                  // counts [3,6] with voice search at index 2 become [2,5]. A count that would
                  // fall from 1 to 0 is dropped, and i steps back so the element shifted into slot
                  // i is still checked.
                  if(count > index) {
                     if(count != 1) {
                        this.optionCounts.setElementAt(new Integer(count - 1), i);
                     } else {
                        this.optionCounts.removeElementAt(i);
                        --i;
                     }
                  }
               }
            }

            this.rebuild();
         }
      } else if(!this.options.contains(voiceSearchOption)) {
         // Inserts at slot 1, and boundaries beyond it grow by one, so [2,5] becomes [3,6]. A
         // boundary equal to 1 is left as it is.
         i = this.insertIndex;
         option = voiceSearchOption;
         index = i;
         this.options.insertElementAt(option, i);

         for(i = 0; i < this.optionCounts.size(); ++i) {
            int count = ((Integer)this.optionCounts.elementAt(i)).intValue();
            if(count > index) {
               this.optionCounts.setElementAt(new Integer(count + 1), i);
            }
         }

         this.rebuild();
      }

      if(this.choiceList != null) {
         this.choiceList.setVisible(true);
      }

   }

   /**
    * With doneKey, clears the previous soft keys and adds one per entry. Toggles go through their
    * update method, which adds the matching variant itself when native menus are on. The variant
    * that is shown is what gets recorded in visibleOptions, and duplicates are skipped. Any other
    * option is simply added as a soft key.
    */
   public final void applyChange(Mode option) {
      if(option == ConfigKeys.doneKey) {
         for(int i = 0; i < this.visibleOptions.size(); ++i) {
            this.canvas.removeSoftKey((Mode)this.visibleOptions.elementAt(i));
         }

         this.visibleOptions.removeAllElements();

         for(int i = 0; i < this.options.size(); ++i) {
            option = this.getOption(i);
            if(option.equals(routingAltOption)) {
               this.updateRoutingOption();
               option = this.mapScreen.isRoutingAlt()?routingAltOffOption:routingAltOption;
            } else if(option.equals(trafficOnOption)) {
               this.updateTrafficOption();
               option = this.mapScreen.hasTraffic()?trafficOffOption:trafficOnOption;
            } else if(option.equals(termsOption)) {
               this.updateTermsOption();
               option = AuthManager.isSignedIn()?termsAcceptedOption:termsOption;
            } else {
               this.canvas.addSoftKey(option);
            }

            if(!this.visibleOptions.contains(option)) {
               this.visibleOptions.addElement(option);
            }
         }

         Enumeration counts = this.optionCounts.elements();

         while(counts.hasMoreElements()) {
            counts.nextElement();
         }
      } else {
         this.canvas.addSoftKey(option);
      }

   }

   /**
    * options holds only base variants, so the three alternates are removed explicitly. Otherwise a
    * toggled-on variant could stay on the canvas.
    */
   public final void releaseOptions(Mode option) {
      if(option == ConfigKeys.doneKey) {
         for(int i = 0; i < this.options.size(); ++i) {
            this.canvas.removeSoftKey(this.getOption(i));
         }

         this.canvas.removeSoftKey(routingAltOffOption);
         this.canvas.removeSoftKey(trafficOffOption);
         this.canvas.removeSoftKey(termsAcceptedOption);
      } else {
         this.canvas.removeSoftKey(option);
      }

   }

   static {
      // With native menus the voice search label is formatted with an empty separator, and without
      // them with a generated one.
      String format = LocationReporter.getStringById(120);
      String separator;
      if(!LocationReporter.useNativeMenus) {
         separator = UIHelper.makeSeparator('L');
      } else {
         separator = "";
      }

      voiceSearchKey = TextUtil.formatOneArg(format, separator);
      optionCodes = new Hashtable();
      optionCodes.put(locationKey, new Integer(1));
      optionCodes.put(placeKey, new Integer(2));
      optionCodes.put(recordKey, new Integer(3));
      optionCodes.put(routingAltOffKey, new Integer(27));
      optionCodes.put(trafficOnKey, new Integer(28));
      optionCodes.put(trafficOffKey, new Integer(29));
      optionCodes.put(rerouteKey, new Integer(5));
      optionCodes.put(starKey, new Integer(14));
      optionCodes.put(voiceSearchKey, new Integer(17));
      optionCodes.put(satelliteKey, new Integer(19));
      optionCodes.put(overviewKey, new Integer(20));
      optionCodes.put(trafficKey, new Integer(21));
      optionCodes.put(exitKey, new Integer(22));
      optionCodes.put(aboutKey, new Integer(23));
      optionCodes.put(helpKey, new Integer(24));
      optionCodes.put(termsKey, new Integer(25));
      optionCodes.put(termsAcceptedKey, new Integer(25));
      optionCodes.put(settingsKey, new Integer(26));
      optionType = Mode.ITEM;
      separator = locationKey;
      int locationKind;
      // Location becomes a BACK command when isAllowed is false and a plain item otherwise.
      if(!LocationReporter.isAllowed()) {
         locationKind = Mode.BACK;
      } else {
         locationKind = Mode.ITEM;
      }

      locationOption = Mode.create(separator, locationKind, 3);
      // Each on/off pair is created with the same third argument: 8 for terms, 9 for traffic and
      // 10 for routing.
      placeOption = Mode.create(placeKey, optionType, 5);
      voiceSearchOption = Mode.create(voiceSearchKey, optionType, 7);
      termsOption = Mode.create(termsKey, optionType, 8);
      termsAcceptedOption = Mode.create(termsAcceptedKey, optionType, 8);
      trafficOnOption = Mode.create(trafficOnKey, optionType, 9);
      trafficOffOption = Mode.create(trafficOffKey, optionType, 9);
      routingAltOption = Mode.create(recordKey, optionType, 10);
      routingAltOffOption = Mode.create(routingAltOffKey, optionType, 10);
      rerouteOption = Mode.create(rerouteKey, optionType, 11);
      starOption = Mode.create(starKey, optionType, 20);
      overviewOption = Mode.create(overviewKey, optionType, 25);
      trafficOption = Mode.create(trafficKey, optionType, 30);
      satelliteOption = Mode.create(satelliteKey, Mode.HELP, 35);
      settingsOption = Mode.create(settingsKey, optionType, 40);
      Mode.create("Debug", optionType, 45);
      Mode.create(aboutKey, optionType, 48);
      Mode.create(helpKey, optionType, 49);
      exitOption = Mode.create(exitKey, Mode.EXIT, 50);
      shortcuts = new Hashtable();
      // Shortcuts are keyed by the base variants, which are the ones rebuild inserts into the
      // list.
      if(!LocationReporter.isAllowed()) {
         shortcuts.put(routingAltOption, new Character('2'));
         shortcuts.put(voiceSearchOption, new Character('0'));
         shortcuts.put(starOption, new Character('*'));
         shortcuts.put(trafficOnOption, new Character('7'));
      }

   }
}
