/*
 * Creates fonts through GraphicsCanvas, but when the screen is taller than 18 lines of the
 * platform's small plain system font it raises size 1 to 2 and size 2 to 3.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class CompactFontProvider extends GraphicsCanvas {
   private final boolean remapSizes;

   public CompactFontProvider(int screenHeight) {
      boolean remap;
      if (screenHeight <= Font.getFont(0, 0, 8).getHeight() * 18) {
         remap = false;
      } else {
         remap = true;
      }

      this.remapSizes = remap;
   }

   public final CanvasFont createFont(int size, boolean bold, boolean italic, int face, boolean underlined) {
      if (this.remapSizes) {
         if (size != 1) {
            if (size == 2) {
               size = 3;
            }
         } else {
            size = 2;
         }
      }

      return super.createFont(size, bold, italic, face, underlined);
   }
}
