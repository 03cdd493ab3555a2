/*
 * Shows one fixed text, string 398, in a scrollable page and takes no input: every key returns 4
 * and neither cursor is set.
 */
package unnamed;

public final class MessageScreen extends ContentScreen {
   public final void buildContent() {
      this.page = this.helper.createLayout(false, true);
      this.scrollPane = (ScrollPane)this.page.getFirstElement();
      TextLabel label = ItemListScreen.addLabel(this.scrollPane, LocationReporter.getStringById(398), this.bodyFont);
      label.alignment = 1;
      // Recomputes the scroll height after the label is added, so the pane covers it.
      this.scrollPane.updateContentHeight();
   }

   public MessageScreen(ScreenManager controller) {
      super(controller);
   }

   public final int handleEvent(KeyPress key) {
      return 4;
   }

   public final Mode getHoverCursor() {
      return null;
   }

   public final Mode getCursor() {
      return null;
   }
}
