/*
 * Asks the user to settle the two ends of a Directions request for which alternatives may exist.
 * open or reopen binds the request and notes which ends have alternatives, then enter runs build,
 * which lays out a header, one line for each end and a footer item in a new panel. Key and touch
 * input both end in handleEvent, which stores the outcome in the public choice field and returns
 * 1. The back key also restores the saved ends. The panel and list exist only between onActivate
 * and onDeactivate.
 */
package unnamed;

public final class ConfirmScreen extends BaseScreen {
   private static final String headerText;
   private static final String footerText;
   private static final String questionText;
   private static final String descriptionText;
   private OutlinedPanel panel;
   private MenuList widget;
   /**
    * True when target.startAlternatives is non-null. It decides both how the start line is drawn
    * and which list position selects it.
    */
   private boolean hasPrimary;
   private boolean hasSecondary;
   /**
    * Outcome read by the caller: 0 unset, 1 start line, 2 end line, 3 any other activated item, 4
    * back.
    */
   public int choice = 0;
   public Directions target;

   public final MenuCommand getActionCommand() {
      return ServiceTable.DEFAULT_THEME;
   }

   public final MenuCommand getBackCommand() {
      return ServiceTable.BACK_THEME;
   }

   /** The choice among the places found for the route's ends, drawn over the map. */
   public final MarkerFrame frame() {
      return (MarkerFrame)this.panel;
   }

   private WrappedLabel addText(String text, TextPainter paint) {
      return MapScreen.addTextLineWithFont(this.widget, text, false, paint, this.ui.icons);
   }

   public ConfirmScreen(TaskDispatcher dispatcher, MenuCanvas canvas) {
      super(dispatcher, canvas);
   }

   public final void onActivate() {
      this.build();
   }

   public final void onDeactivate() {
      this.panel = null;
      this.widget = null;
   }

   private static void logEvent(String action) {
      EventLog.appendEvent((short)56, "ir", action);
   }

   public final void open(Directions directions) {
      this.bindTarget(directions);
      this.enter();
   }

   /**
    * Unlike open, this resets choice and has the Directions save its current ends first; the back
    * branch of handleEvent later restores them.
    */
   public final void reopen(Directions directions) {
      this.choice = 0;
      directions.saveEnds();
      this.bindTarget(directions);
      this.enter();
   }

   /**
    * Advances the panel's timing and reports true when the panel holds a cached rectangle to
    * redraw.
    */
   public final boolean canLeave(boolean force) {
      return this.recordFrame(this.panel);
   }

   public final int handleKey(InputEvent event) {
      // A hit returning -3 is handled as the activation key code 7, -2 yields 3, and anything else
      // yields 4.
      switch(this.panel.hitTest(event)) {
      case -3:
         return this.handleEvent(KeyPress.ofCode(7));
      case -2:
         return 3;
      default:
         return 4;
      }
   }

   public final void onRefresh() {
      if(this.active) {
         // The selection is mapped through handleNavigation before build replaces the list, so the
         // same item can be refocused in the new one. -1 means there is nothing to restore.
         int selected = -1;
         if(this.widget != null) {
            MenuList list = this.widget;
            int current = this.widget.getSelectedIndex();
            selected = list.handleNavigation(current);
         }

         this.build();
         if(selected != -1) {
            this.widget.focusItem(this.widget.childAt(selected));
         }

      }
   }

   private void bindTarget(Directions directions) {
      this.target = directions;
      boolean primary;
      if(directions.startAlternatives != null) {
         primary = true;
      } else {
         primary = false;
      }

      this.hasPrimary = primary;
      boolean secondary;
      if(directions.endAlternatives != null) {
         secondary = true;
      } else {
         secondary = false;
      }

      this.hasSecondary = secondary;
   }

   private void build() {
      // A new panel and list are made on each build, so onActivate and onRefresh both start from
      // an empty layout.
      this.panel = this.ui.createPanel(false, true);
      this.widget = (MenuList)this.panel.getContent();
      TextPainter headerPaint = PaintFactory.smallBoldPaint();
      TextPainter textPaint = PaintFactory.blackPaint(true);
      PaintFactory.blackPaint(true);
      WrappedText header = new WrappedText(0, 0, this.widget.getViewHeight(), Integer.MAX_VALUE, headerPaint, headerText);
      header.opaque = true;
      header.color = -16777216;
      this.widget.addChild(header);
      MapScreen.addSpacer(this.widget, 4);
      String question = TextUtil.format(questionText, DirectionsWizard.formatPoint(this.target.start));
      // With no start alternatives the start line is a fixed-size label; otherwise addText makes a
      // wrapped line using the icon font.
      if(!this.hasPrimary) {
         MapScreen.addSizedLabel(this.widget, question, -16777216, textPaint, true);
      } else {
         this.addText(question, textPaint);
      }

      String description = TextUtil.format(descriptionText, DirectionsWizard.formatPoint(this.target.end));
      if(this.hasSecondary) {
         this.addText(description, textPaint);
      } else {
         MapScreen.addSizedLabel(this.widget, description, -16777216, textPaint, true);
      }

      MapScreen.addSpacer(this.widget, 4);
      // The footer item comes last, so activating any item that is neither end line gives choice 3
      // in handleEvent.
      MapScreen.addProgress(this.widget, footerText);
      this.widget.fitHeightToContent();
      this.widget.selectFirstSelectable();
   }

   public final int handleEvent(KeyPress eb) {
      // Code 8 is handled before any panel lookup, and its branch always reports choice 4.
      if(eb.code != 8) {
         // Only a -3 result from the panel ends the screen; any other key is left to the panel and
         // yields 3.
         if(this.panel.findFirst(eb) == -3) {
            int position = this.widget.indexOf(this.widget.getActiveWidget());
            // the editable lines come first, so their positions depend on which ones exist
            int primaryPosition;
            if(this.hasPrimary) {
               primaryPosition = 0;
            } else {
               primaryPosition = -1;
            }

            if(position == primaryPosition) {
               logEvent("s");
               this.choice = 1;
               return 1;
            }

            int secondaryPosition;
            // Example: with both alternatives the end line sits at position 1, and with only end
            // alternatives it sits at 0. -1 stands for a line that is absent.
            if(this.hasSecondary) {
               if(!this.hasPrimary) {
                  secondaryPosition = 0;
               } else {
                  secondaryPosition = 1;
               }
            } else {
               secondaryPosition = -1;
            }

            if(position == secondaryPosition) {
               logEvent("s");
               this.choice = 2;
               return 1;
            }

            logEvent("c");
            this.choice = 3;
            return 1;
         }

         return 3;
      }

      logEvent("b");
      // The ends saved by reopen are put back, and the request is marked unloaded, before choice 4
      // is reported.
      this.target.restoreEnds();
      this.target.markUnloaded();
      this.choice = 4;
      return 1;
   }

   static {
      // The texts are fetched from AppConfig by fixed ids once, when the class loads.
      headerText = AppConfig.getString(392);
      footerText = AppConfig.getString(560);
      questionText = AppConfig.getString(480);
      descriptionText = AppConfig.getString(91);
   }
}
