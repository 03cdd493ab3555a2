/*
 * Sprite component that, when it has an icon, draws it horizontally centred across the screen's
 * scroll-pane content width.
 */
package unnamed;

public final class IconLabel extends SpriteComponent {
   private final GameImage icon;
   private final WhatsNewScreen screen;

   public IconLabel(WhatsNewScreen screen, int x, int y, GameImage image, GameImage icon) {
      super(x, y, image);
      this.screen = screen;
      this.icon = icon;
   }

   public final void draw(GraphicsCanvas canvas, int x, int y) {
      if(this.icon != null) {
         // A content width of 200 and an icon width of 40 put the icon at x + 80.
         canvas.drawImage(this.icon, x + this.screen.scrollPane.getContentWidth() / 2 - this.icon.getWidth() / 2, y);
      }

   }
}
