/*
 * Draws a round selection box with a text label to its right and tracks whether it has been
 * picked. The constructor adds the label as a child and registers the widget with the given
 * TextField. While ready, key code 7 or an activation input event calls detach, which unregisters
 * once, sets the detached flag and recaches bounds. While detached, draw fills a dot inside the
 * box, and deselect clears the flag. Every layout and size method places the label after a 4-pixel
 * margin, the box and a 4-pixel gap.
 */
package unnamed;

public class Checkbox extends ContainerWidget {
   private final TextWidget label;
   private final TextField textField;
   /**
    * Set by detach and cleared by deselect; while true, draw paints the inner dot.
    */
   private boolean detached = false;
   /**
    * Gates key and pointer activation; when false the dot is drawn gray instead of black.
    */
   private boolean ready = true;
   public int color;

   public final boolean isReady() {
      return this.ready;
   }

   public final int getBoxSize() {
      // Box side is the label font's ascent minus 4, so an ascent of 16 gives a 12-pixel box.
      return this.label.font.getAscent() - 4;
   }

   /**
    * Both parameters are overwritten before use, so the values passed in have no effect.
    */
   public final void onLayoutChange(int innerWidth, int labelX) {
      innerWidth = this.width - 4;
      int boxSize = this.getBoxSize();
      int halfAscent = this.label.font.getAscent() / 2;
      // Centres the label's ascent on the box's middle: box 12 and ascent 16 give 4 + 6 - 8 = 2.
      int labelY = 4 + boxSize / 2 - halfAscent;
      TextWidget label = this.label;
      labelX = 4 + boxSize + 4;
      label.setBounds(labelX, labelY, innerWidth - labelX, this.label.height);
      innerWidth = 4 + boxSize + 4;
      // Height covers whichever reaches lower, the box with its top and bottom margins or the
      // label's bottom edge.
      this.setHeight(Math.max(innerWidth, this.label.yPos + this.label.height));
   }

   public final void onScroll(int availableWidth, int availableHeight) {
      byte margin = 4;
      int boxSize = this.getBoxSize();
      int labelX = margin + boxSize + 4;
      // Width left for the label drops its x offset and a right margin, clamped at 0: 100
      // available with a 12-pixel box gives 100 - 4 - 20 = 76.
      availableWidth = Math.max(0, availableWidth - 4 - labelX);
      availableHeight = Math.max(0, availableHeight - 8);
      this.label.setPosition(labelX, 4);
      this.label.onScroll(availableWidth, availableHeight);
      // Height follows the clamped available height rather than the label's own, never less than
      // the box, plus 8 for margins.
      int totalHeight = Math.max(availableHeight, boxSize) + 8;
      this.setSize(this.label.getRight() + 4, totalHeight);
   }

   public final void draw(GraphicsCanvas canvas, int x, int y) {
      int boxSize = this.getBoxSize();
      int boxY = y + 4;
      int boxX = x + 4;
      boolean detached = this.detached;
      boolean ready = this.ready;
      boolean active = this.isActiveChild();
      // White circular fill, then three grey half-circle arcs starting at 45 degrees and offset by
      // a pixel, which thicken the upper-left outline.
      canvas.setGraphicsColor(-1);
      canvas.fillRoundRect(boxX, boxY, boxSize, boxSize, boxSize, boxSize);
      canvas.setGraphicsColor(-5000269);
      canvas.drawArc(boxX, boxY, boxSize, boxSize, 45, 180);
      canvas.drawArc(boxX - 1, boxY, boxSize + 2, boxSize, 45, 180);
      canvas.drawArc(boxX, boxY - 1, boxSize, boxSize + 2, 45, 180);
      if (active) {
         HtmlBox.drawBevel(canvas, boxX, boxY, boxSize, boxSize, 1, -11103760, -8278800, -2759427);
      }

      if (detached) {
         if (!ready) {
            canvas.setGraphicsColor(-7566196);
         } else {
            canvas.setGraphicsColor(-16777216);
         }

         // Dot is half the box less one, inset a quarter plus one: a 12-pixel box gives a 5-pixel
         // dot inset 4.
         int dotSize = boxSize / 2 - 1;
         int dotOffset = boxSize / 4 + 1;
         canvas.fillRoundRect(boxX + dotOffset, boxY + dotOffset, dotSize, dotSize, dotSize, dotSize);
      }

      TextWidget label = this.label;
      int labelColor;
      // Label colour is set before super.draw so the label paints with it.
      if (this.isActiveChild()) {
         labelColor = -11103760;
      } else {
         labelColor = this.color;
      }

      label.color = labelColor;
      super.draw(canvas, x, y);
   }

   public final int handleEvent(KeyPress key) {
      if (this.ready && key.keyCode == 7) {
         this.detach();
         // -2 reports the key as consumed by detaching; other keys go to the container.
         return -2;
      }

      return super.handleEvent(key);
   }

   public final int optionAt(InputEvent event, int x, int y) {
      if (this.ready && event.isActivation()) {
         this.detach();
         return -2;
      } else {
         return -1;
      }
   }

   public final int getHeight() {
      int labelHeight = this.label.getHeight();
      // Integer.MAX_VALUE from the label passes through unchanged instead of being added to, which
      // would overflow.
      return labelHeight != Integer.MAX_VALUE ? Math.max(this.getBoxSize(), labelHeight) + 8 : Integer.MAX_VALUE;
   }

   public final int getWidth() {
      int labelWidth = this.label.getWidth();
      // Example: box 12 and label 50 give 4 + 12 + 4 + 50 + 4 = 74.
      return labelWidth != Integer.MAX_VALUE ? 4 + this.getBoxSize() + 4 + labelWidth + 4 : Integer.MAX_VALUE;
   }

   public final void detach() {
      // Guard limits unregister to one call, but bounds are recached on every call.
      if (!this.detached) {
         this.textField.unregister(this);
         this.detached = true;
      }

      this.cacheBounds();
   }

   public Checkbox(CanvasFont font, String text, TextField textField) {
      this.label = new TextWidget(font, text);
      this.appendChild(this.label);
      this.color = -16777216;
      this.textField = textField;
      textField.register(this);
   }

   public final void deselect() {
      // Only clears the flag; the widget is not re-registered with the TextField.
      this.detached = false;
   }
}
