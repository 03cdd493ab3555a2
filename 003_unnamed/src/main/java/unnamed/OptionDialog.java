/*
 * Shows a two-button confirm or cancel dialog. configure stores the title, message, button labels
 * and listener before calling show. onShow and relayout both rebuild the scrollable layout:
 * optional title and message, two dividers, then the confirm and cancel buttons. handleKey records
 * result 1 only when the confirm button is selected, and onHide calls the listener's onConfirm
 * only for that result. Pointer hits on an option become key code 7 and are handled the same way.
 */
package unnamed;

public final class OptionDialog extends Screen {
   private OutlinedText outlined;
   private ScrollPane scrollFormScreen;
   private String title;
   private String message;
   private String confirmText;
   private String cancelText;
   private Listener listener;
   private MultiLineLabel confirmButton;
   private MultiLineLabel cancelButton;
   /**
    * 1 after choosing confirm, 0 after cancel or a close key; onHide reads it.
    */
   private int result = 0;

   public OptionDialog(StateController controller, MainCanvas canvas) {
      super(controller, canvas);
   }

   private void buildDialog() {
      // Each build replaces the layout and both button references, so selection checks compare
      // against the newest buttons.
      this.outlined = uiHelper.createLayout(false, true);
      this.scrollFormScreen = (ScrollPane)this.outlined.getContent();
      CanvasFont titleFont = StyleFactory.boldHeadingStyle();
      CanvasFont messageFont = StyleFactory.blackStyle(false);
      if (this.title != null) {
         FormScreen.addText(this.scrollFormScreen, this.title, titleFont);
      }

      if (this.message != null) {
         FormScreen.addText(this.scrollFormScreen, this.message, messageFont);
      }

      // The dividers separate text from buttons and are left out when there is neither title nor
      // message.
      if (this.message != null || this.title != null) {
         FormScreen.addDivider(this.scrollFormScreen, 4);
         FormScreen.addDivider(this.scrollFormScreen, 4);
      }

      this.confirmButton = FormScreen.addButton(this.scrollFormScreen, this.confirmText, false, 4, this.uiHelper.glyphFont);
      this.cancelButton = FormScreen.addButton(this.scrollFormScreen, this.cancelText, false, 4, this.uiHelper.glyphFont);
   }

   public final int handleKey(KeyPress key) {
      // Because && binds tighter than ||, key type 6 counts only when the pane exists, while key
      // code 7 always enters.
      if (this.scrollFormScreen != null && key.keyType == 6 || key.keyCode == 7) {
         Widget selected = this.scrollFormScreen.asTopLevel();
         if (selected != null) {
            if (selected == this.confirmButton) {
               this.result = 1;
               return 1;
            }

            if (selected == this.cancelButton) {
               this.result = 0;
               return 1;
            }
         }
      }

      int action;
      // Key types 5 and 8 close as cancel and return 1; any other key goes to the layout and
      // returns 3.
      if (key.keyType != 5 && key.keyType != 8) {
         this.outlined.handleEvent(key);
         action = 3;
      } else {
         this.result = 0;
         action = 1;
      }

      return action;
   }

   public final void onHide() {
      if (this.result == 1) {
         // The listener must be non-null whenever result is 1.
         this.listener.onConfirm();
      }

      // Dropping the listener means configure must supply a new one before the next show.
      this.listener = null;
   }

   public final int onEvent(InputEvent event) {
      // Only a hit that returns -3 is acted on, as if key code 7 had been pressed on the current
      // selection.
      return this.outlined.findOptionAt(event) == -3 ? this.handleKey(KeyPress.ofKeyCode(7)) : 3;
   }

   public final void paint(GraphicsCanvas canvas) {
      this.outlined.paintAt(canvas, 0, 0);
   }

   public final boolean tick(boolean force) {
      return this.recordElapsed(this.outlined);
   }

   public final void configure(String title, String message, String confirmLabel, String cancelLabel, Listener listener) {
      this.title = title;
      this.message = message;
      // Button texts come from the passed labels, or from locale strings when none is given.
      this.confirmText = confirmLabel != null ? confirmLabel : LocationReporter.getLocaleString(345);
      this.cancelText = cancelLabel != null ? cancelLabel : LocationReporter.getLocaleString(23);
      this.listener = listener;
      // Fields are assigned before show() so a later onShow or relayout builds from them.
      this.show();
   }

   public final void onShow() {
      this.buildDialog();
   }

   public final void relayout() {
      this.buildDialog();
   }

   public final Tag getOverlayStyle() {
      return StyleTable.OVERLAY;
   }

   public final Tag getStyle() {
      return StyleTable.BASE;
   }
}
