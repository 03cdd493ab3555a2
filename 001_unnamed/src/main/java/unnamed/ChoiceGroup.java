/*
 * Draws a bordered box around its children and can resize its height to fit the first child. When
 * a highlight point lies below the box, it also draws a pointer from the bottom edge to that
 * point. paint fits the height first, then fills the background and draws the border rings and the
 * pointer, and finally lets the parent class paint the children.
 */
package unnamed;

public final class ChoiceGroup extends BorderedWidget {

   /**
    * Holds the height given to the constructor, or 0 when unbounded. fitToChild treats it as the
    * height limit and does nothing when it is 0.
    */
   private final int borderWidth;
   /**
    * A value of -1 in either coordinate means there is no highlight, and paint then skips the
    * pointer.
    */
   private int highlightX = -1;
   private int highlightY = -1;

   public final void replaceWith(Widget widget) {
      this.clearAll();
      this.append(widget);
   }

   public final void setHighlight(int x, int y) {
      this.highlightX = x;
      this.highlightY = y;
   }

   public final int getHighlightX() {
      return this.highlightX;
   }

   public final int getHighlightY() {
      return this.highlightY;
   }

   public static int innerSize(int size) {
      return size - BORDER_WIDTH * 2;
   }

   public final int getInnerWidth() {
      return this.width - BORDER_WIDTH * 2;
   }

   public final int getContentHeight() {
      return innerSize(this.height);
   }

   public final int getInsetY() {
      return BORDER_WIDTH;
   }

   public final Widget getFirstElement() {
      return this.getChildCount() > 0?this.getChild(0):null;
   }

   public final void fitToChild() {
      if(this.borderWidth != 0 && this.getChildCount() != 0) {
         Widget widget = this.getChild(0);
         int h = widget.height;
         if(h != this.getContentHeight()) {
            // The new height is the child's height plus both borders, capped at the stored limit,
            // so a 40-pixel child under a cap of 30 gives a height of 30.
            this.setHeight(Math.min(h + BORDER_WIDTH * 2, this.borderWidth));
         }
      }
   }

   public ChoiceGroup(int x, int y, int width, int height, boolean unbounded) {
      super(x, y, width, height);
      if(unbounded) {
         height = 0;
      }

      this.borderWidth = height;
   }

   public final void paint(GraphicsContext g, int originX, int originY) {
      this.fitToChild();
      g.setColor(outlineColors[BORDER_WIDTH]);
      g.fillRect(originX, originY, this.width, this.height);

      int i;
      // Ring i is inset by i pixels on every side and uses outlineColors[i]. The fill beneath the
      // rings uses the entry just past them.
      for(i = 0; i < BORDER_WIDTH; ++i) {
         g.setColor(outlineColors[i]);
         g.drawRect(originX + i, originY + i, this.width - i * 2, this.height - i * 2);
      }

      if(this.highlightX != -1 && this.highlightY != -1 && this.highlightY > this.getBottom()) {
         // The pointer is drawn only when the point lies below getBottom(). Its base is one eighth
         // of the inner width and ends near the right edge, and the filled strip covers the bottom
         // border between the two base points.
         int arrowSize = this.getInnerWidth() / 8;
         int tipX = this.getInnerWidth() - arrowSize + originX;
         g.setColor(-1);
         g.fillRect(tipX - arrowSize + BORDER_WIDTH, this.getBottom() - BORDER_WIDTH, arrowSize - BORDER_WIDTH * 2, BORDER_WIDTH);
         g.setColor(-1);
         g.fillTriangle(this.highlightX, this.highlightY, tipX, this.getBottom(), tipX - arrowSize, this.getBottom());

         for(i = BORDER_WIDTH - 1; i >= 0; --i) {
            g.setColor(outlineColors[i]);
            g.drawLine(this.highlightX + i, this.highlightY - i, tipX - i, this.getBottom() - i);
            g.drawLine(this.highlightX + i, this.highlightY - i, tipX - arrowSize + i, this.getBottom() - i);
         }
      }

      super.paint(g, originX, originY);
   }
}
