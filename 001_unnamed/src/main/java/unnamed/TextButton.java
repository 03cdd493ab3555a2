/*
 * A clickable widget drawn in one of two styles: the text constructor gives style 1, a gradient
 * box with a centred label, and the glyph constructor gives style 0, a glyph from the helper's
 * touch icons picked by enabled. findHit sets hovered for some pointer kinds, while reset and the
 * start of each dispatchMouse clear it before the base class dispatches, so the hover look lasts
 * only while the pointer keeps hitting the button.
 */
package unnamed;

public final class TextButton extends Widget {
   private Alignment glyphs;
   private FontRenderer font;
   private char enabledChar;
   private char disabledChar;
   private String label;
   private boolean hovered;
   private int style;
   public boolean enabled;

   public TextButton(int x, int y, int width, int height, String label) {
      super(x, y, width, height);
      this.label = label;
      // Uses the same colour value as the resting text and border colour in paint.
      this.font = LocationReporter.getInstance().getFontFactory().createFontRenderer(1, true, false, -11842741, false);
      this.enabled = true;
      this.style = 1;
   }

   public TextButton(int x, int y, char enabledChar, char disabledChar) {
      // Sized from the helper's icon size and touch-icon height, the same values paint uses to
      // centre the highlight.
      super(x, y, UIHelper.getInstance().getIconSize(), UIHelper.getInstance().getTouchIconHeight());
      this.hovered = false;
      this.enabledChar = enabledChar;
      this.disabledChar = disabledChar;
      this.glyphs = UIHelper.getInstance().touchIcons;
      this.enabled = true;
      this.style = 0;
   }

   public final void reset() {
      this.hovered = false;
   }

   /**
    * Returns 3 only for an event whose kind is not none, whose state is active and while enabled;
    * otherwise -2. A disabled button can still become hovered, but style 0 draws the highlight
    * only when enabled.
    */
   public final int findHit(PointerEvent state) {
      if(!state.isKindSingle() && !state.isKindQuad()) {
         this.hovered = true;
      }

      boolean pressed;
      if(!state.isKindNone() && state.isActiveState() && this.enabled) {
         pressed = true;
      } else {
         pressed = false;
      }

      return pressed?3:-2;
   }

   public final int dispatchMouse(PointerEvent state, int x, int y) {
      this.hovered = false;
      return super.dispatchMouse(state, x, y);
   }

   public final void paint(GraphicsContext g, int x, int y) {
      switch(this.style) {
      case 0:
         UIHelper helper = UIHelper.getInstance();
         if(this.hovered && this.enabled) {
            // Centres the highlight glyph over the icon box: a glyph 10 pixels wider than the icon
            // moves x 5 pixels left.
            int highlightX = x - (this.glyphs.getCharWidth('\ued3d') - helper.getIconSize()) / 2;
            int highlightY = y - (this.glyphs.getCharHeight('\ued3d') - helper.getTouchIconHeight()) / 2;
            this.glyphs.drawChar('\ued3d', g, highlightX, highlightY);
         }

         Alignment glyphSet = this.glyphs;
         char glyph;
         if(this.enabled) {
            glyph = this.enabledChar;
         } else {
            glyph = this.disabledChar;
         }

         glyphSet.drawChar(glyph, g, x + helper.getTouchIconY(), y + UIHelper.getIconSize());
         break;
      case 1:
         if(!this.hovered) {
            BoxWidget.drawVerticalGradient(g, 16382715, 13160156, x, y, this.width, this.height);
            // The text colour set here also draws the border below.
            g.setColor(-11842741);
         } else {
            BoxWidget.drawVerticalGradient(g, 8104929, 155334, x, y, this.width, this.height);
            g.setColor(-1);
         }

         g.drawRect(x, y, this.width, this.height);
         // Centres the label: width 100 with string width 40 moves x right by 30, and y is centred
         // the same way with the font height.
         x += (this.width - this.font.getStringWidth(this.label)) / 2;
         y += (this.height - this.font.getFontHeight()) / 2;
         TextLayout.drawText(g, this.font, this.label, x, y, new int[2], UIHelper.getInstance().iconLayers);
      }

   }
}
