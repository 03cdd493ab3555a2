/*
 * List item whose height grows with the attached scrollable's count; it draws the scrollable over
 * itself and hands every key to it first.
 */
package unnamed;

public final class TooltipButton extends SelectableItemWidget {
   private final Scrollable scrollable;

   public TooltipButton(int x, int y, int width, CanvasFont font, String text, GlyphFont icons, CanvasFont[] fonts, Scrollable scrollable, int flags) {
      super(x, y, width, 8 + scrollable.getCount(), 0, font, text, icons, flags, fonts, null);
      this.scrollable = scrollable;
      scrollable.attach(this);
   }

   public final void draw(GraphicsCanvas canvas, int x, int y) {
      super.draw(canvas, x, y);
      this.scrollable.paintAt(canvas, x, y);
   }

   public final int handleEvent(KeyPress key) {
      this.scrollable.handleEvent(key);
      // The scrollable's own result is ignored, so the caller sees only the item's result.
      return super.handleEvent(key);
   }
}
