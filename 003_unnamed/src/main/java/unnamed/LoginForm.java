/*
 * Form screen with two text fields, each edited in a dialog created by the reporter and shown as
 * three rows in a scroll pane: the name row, the secondary row and a submit row. Choosing a row
 * opens its field, and each edit comes back through onChange, which updates the row labels, moves
 * focus on and enables submit once both texts are set. Choosing submit with both texts starts an
 * IdleThread on this form and sets status 1, while key code 8 sets status 2. onShow and relayout
 * rebuild the rows, and onHide drops them and resets the status.
 */
package unnamed;

public final class LoginForm extends Screen implements TagListener {
   private String primaryText;
   private String secondaryText;
   private String displayName;
   private final TextField primaryField;
   private final TextField secondaryField;
   private MultiLineLabel nameItem;
   private MultiLineLabel secondaryItem;
   private MultiLineLabel submitItem;
   private final CanvasFont labelFont;
   private final CanvasFont headingFont;
   private ScrollPane scrollPane;
   /**
    * Selects the row that showActivePanel focuses: 1 is the name row, 2 the secondary row and 3
    * the submit row.
    */
   private int state = 1;
   /**
    * The value 3 means no result yet; handleKey sets 1 after starting the thread and 2 on key code
    * 8, and hasResult reports any value other than 3.
    */
   private int status = 3;
   private FramedPanel panel;

   /**
    * Creates a fresh panel and rows on each call, so the labels come from the stored texts, not
    * from the old rows.
    */
   private void buildWidgets() {
      this.panel = this.uiHelper.createLayout(false, true);
      this.scrollPane = (ScrollPane)this.panel.getContent();
      TextWidget heading = new TextWidget(4, 0, this.getPanelWidth(), this.headingFont, LocationReporter.getLocaleString(468));
      heading.color = -16777216;
      this.scrollPane.appendChild(heading);
      int itemHeight = TruncatedLabel.measureHint(this.labelFont);
      GlyphFont icons = this.uiHelper.glyphFont;
      this.nameItem = new MultiLineLabel(0, 0, this.scrollPane.getContentWidth(), itemHeight, 0, this.labelFont, this.displayName, true, icons);
      // The name row shows displayName, which setCredentials may take from inside the brackets,
      // rather than primaryText.
      this.nameItem.onLabelChanged(this.displayName);
      this.scrollPane.appendChild(this.nameItem);
      String secondaryLabel = this.secondaryText;
      if(StringUtil.isNullOrEmpty(this.secondaryText)) {
         secondaryLabel = LocationReporter.getLocaleString(448);
      }

      this.secondaryItem = new MultiLineLabel(0, 0, this.scrollPane.getContentWidth(), itemHeight, 0, this.labelFont, secondaryLabel, true, icons);
      this.scrollPane.appendChild(this.secondaryItem);
      this.submitItem = new MultiLineLabel(0, 0, this.scrollPane.getContentWidth(), itemHeight, 0, this.labelFont, LocationReporter.getLocaleString(449), false, icons);
      this.submitItem.enabled = this.hasCredentials();
      this.scrollPane.appendChild(this.submitItem);
      this.scrollPane.expandToContent();
      this.showActivePanel();
   }

   /**
    * A primary edit always moves focus to the secondary row. A secondary edit moves it to submit
    * only when non-empty; an empty one restores the placeholder label and leaves the state as it
    * is.
    */
   public void onChange(Tag tag, Object source) {
      if(tag.equals(StyleTable.TAG_TEXT_CHANGE)) {
         if(source.equals(this.primaryField)) {
            this.primaryText = this.primaryField.getText();
            this.nameItem.onLabelChanged(this.primaryText);
            this.displayName = this.primaryText;
            this.state = 2;
         } else if(source.equals(this.secondaryField)) {
            this.secondaryText = this.secondaryField.getText();
            if(StringUtil.isNullOrEmpty(this.secondaryText)) {
               this.secondaryItem.onLabelChanged(LocationReporter.getLocaleString(448));
            } else {
               this.secondaryItem.onLabelChanged(this.secondaryText);
               this.state = 3;
            }
         }

         this.submitItem.enabled = this.hasCredentials();
         this.showActivePanel();
      }

   }

   /**
    * The secondary field is cleared so the next show starts without the old text, while the
    * primary field keeps its text.
    */
   public void onHide() {
      this.panel = null;
      this.scrollPane = null;
      this.submitItem = null;
      this.status = 3;
      this.secondaryField.setText("");
   }

   /**
    * Makes the chosen row its parent's active child if that row is ready, scrolls it into view,
    * then syncs the pane's scroll position.
    */
   private void showActivePanel() {
      switch(this.state) {
      case 1:
         this.nameItem.closeIfReady();
         this.scrollPane.scrollToChild(this.nameItem);
         break;
      case 2:
         this.secondaryItem.closeIfReady();
         this.scrollPane.scrollToChild(this.secondaryItem);
         break;
      case 3:
         this.submitItem.closeIfReady();
         this.scrollPane.scrollToChild(this.submitItem);
      }

      this.scrollPane.syncScrollPosition();
   }

   private int getPanelWidth() {
      return this.scrollPane.getContentWidth();
   }

   public boolean hasResult() {
      return this.status != 3;
   }

   // Accepts "name[display]"; without brackets the whole text is used for both.
   public void setCredentials(String credentials) {
      // For example, "ab[Cd]" gives primary "ab" and display "Cd", while "x]y[" has the close
      // before the open, so the whole text fills both.
      int open = credentials.indexOf(91);
      int close = credentials.indexOf(93);
      if(open >= 0 && close > open) {
         this.primaryText = credentials.substring(0, open);
         this.displayName = credentials.substring(open + 1, close);
      } else {
         this.primaryText = credentials;
         this.displayName = credentials;
      }

      // The secondary text is always cleared, so new credentials need a new secondary entry before
      // submit is enabled.
      this.secondaryText = null;
   }

   public Tag getStyle() {
      return StyleTable.STYLE_MAIN;
   }

   public Tag getOverlayStyle() {
      return LocationReporter.hasSoftKeys()?null:StyleTable.STYLE_OVERLAY;
   }

   public int onEvent(InputEvent event) {
      int option = this.panel.findOptionAt(event);
      // A pointer event that the panel maps to -3 is handled as a press of key code 7; every other
      // event yields 4.
      return option == -3?this.handleKey(KeyPress.ofKeyCode(7)):4;
   }

   public boolean tick(boolean force) {
      return this.recordElapsed(this.panel);
   }

   public void onShow() {
      this.secondaryText = null;
      // Each show starts with focus on the secondary row and an empty secondary text.
      this.state = 2;
      this.buildWidgets();
   }

   public final void relayout() {
      this.buildWidgets();
   }

   public int handleKey(KeyPress key) {
      // The pane handles the key first. Key code 8 sets status 2 whatever the pane returned;
      // otherwise -3 or -4 act on the selected row, and -2 maps to 3.
      int result = this.scrollPane.handleEvent(key);
      if(key.keyCode == 8) {
         this.status = 2;
         return this.status;
      } else if(result == -3 || result == -4) {
         // The top-level child is compared by identity with the rows, so any row other than the
         // two field rows acts as submit.
         MultiLineLabel selected = (MultiLineLabel)this.scrollPane.asTopLevel();
         if(selected == this.nameItem) {
            if(!StringUtil.isNullOrEmpty(this.primaryText)) {
               this.primaryField.setText(this.primaryText);
            }

            this.primaryField.show();
            return 4;
         }

         if(selected == this.secondaryItem) {
            if(!StringUtil.isNullOrEmpty(this.secondaryText)) {
               this.secondaryField.setText(this.secondaryText);
            }

            this.secondaryField.show();
            return 4;
         }

         // Submit does nothing and returns 4 until both texts are non-empty.
         if(StringUtil.isNullOrEmpty(this.secondaryText) || StringUtil.isNullOrEmpty(this.primaryText)) {
            return 4;
         }

         (new IdleThread(this)).start();
         EventLogger.logEvent((short)7);
         this.status = 1;
         return this.status;
      } else if(result == -2) {
         return 3;
      }

      return 4;
   }

   /** The number the message goes to. */
   String getNumber() {
      return this.primaryText;
   }

   /** The message text. */
   String getText() {
      return this.secondaryText;
   }

   /**
    * True only when both texts are non-empty; this decides whether the submit row is enabled.
    */
   private boolean hasCredentials() {
      return !StringUtil.isNullOrEmpty(this.primaryText) && !StringUtil.isNullOrEmpty(this.secondaryText);
   }

   public void paint(GraphicsCanvas canvas) {
      this.panel.paintAt(canvas, 0, 0);
   }

   public LoginForm(StateController controller, MainCanvas canvas, LocationReporter reporter) {
      super(controller, canvas);
      // Both fields are created once and reused across shows; the secondary field accepts at most
      // 140 characters.
      this.primaryField = reporter.createDialog(this, LocationReporter.getLocaleString(470), StyleTable.TAG_TEXT_CHANGE, StyleTable.STYLE_MAIN);
      this.primaryField.setConstraints(8);
      this.secondaryField = reporter.createDialog(this, LocationReporter.getLocaleString(466), StyleTable.TAG_TEXT_CHANGE, StyleTable.STYLE_MAIN);
      this.secondaryField.setConstraints(16777216);
      this.secondaryField.setMaxLength(140);
      this.labelFont = StyleFactory.blackStyle(false);
      this.headingFont = StyleFactory.boldHeadingStyle();
   }
}
