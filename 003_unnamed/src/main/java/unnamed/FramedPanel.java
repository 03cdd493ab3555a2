/*
 * Draws a filled, outlined frame around its content and, when a mark point below the bottom edge
 * is set, a pointer triangle from that edge to the mark. The first child is the content;
 * updateScroll sets the panel's height to the content's height plus the outline on both sides,
 * capped by the height given at construction, unless the panel was built scrollable. draw runs
 * updateScroll first, then the frame and pointer, then OutlinedText's drawing.
 */
package unnamed;

public final class FramedPanel extends OutlinedText
{
   /**
    * Height cap for updateScroll; zero for scrollable panels, which turns resizing off.
    */
   private final int maxScroll;
   private int markX = -1;
   private int markY = -1;

   public final void setSingleChild( Widget child )
   {
      // Clearing first leaves the given widget as child 0, which getContent and updateScroll read.
      removeAllChildren();
      appendChild(child);
   }

   public final void setMark( int x, int y )
   {
      markX = x;
      markY = y;
   }

   public static int getInnerSize( int size )
   {
      // Removes one outline thickness from each side: with LAST_OUTLINE_INDEX 2, a size of 40
      // gives 36.
      return size - LAST_OUTLINE_INDEX * 2;
   }

   public final int getInnerWidth()
   {
      return width - LAST_OUTLINE_INDEX * 2;
   }

   public final int getOutlineMode()
   {
      return getInnerSize(height);
   }

   public final int getPaddingY()
   {
      return LAST_OUTLINE_INDEX;
   }

   public final Widget getContent()
   {
      return getChildCount() > 0 ? getChild(0) : null;
   }

   public final void updateScroll()
   {
      if (maxScroll != 0 && getChildCount() != 0)
      {
         Widget child = getChild(0);
         int contentHeight = child.height;
         if (contentHeight != getOutlineMode())
         {
            // With outline 2 and cap 100, content 30 tall gives height 34, while content 200 tall
            // is capped at 100.
            setHeight(Math.min(contentHeight + LAST_OUTLINE_INDEX * 2, maxScroll));
         }

      }
   }

   public FramedPanel( int x, int y, int width, int maxHeight, boolean scrollable )
   {
      super(x, y, width, maxHeight);
      if (scrollable)
      {
         maxHeight = 0;
      }

      maxScroll = maxHeight;
   }

   public final void draw( GraphicsCanvas g, int scrollX, int scrollY )
   {
      updateScroll();
      g.setGraphicsColor(outlineColors[LAST_OUTLINE_INDEX]);
      // The colour at LAST_OUTLINE_INDEX fills the background, then each lower index draws one
      // inset ring.
      g.fillRect(scrollX, scrollY, width, height);

      int i;
      for (i = 0; i < LAST_OUTLINE_INDEX; ++i)
      {
         g.setGraphicsColor(outlineColors[i]);
         g.drawRect(scrollX + i, scrollY + i, width - i * 2, height - i * 2);
      }

      // The pointer is drawn only when both mark coordinates are set and the mark lies below the
      // bottom edge.
      if (markX != -1 && markY != -1 && markY > getBottom())
      {
         int triangleSize = getInnerWidth() / 8;
         int iconWidth = getInnerWidth() - triangleSize + scrollX;
         g.setGraphicsColor(-1);
         g.fillRect(iconWidth - triangleSize + LAST_OUTLINE_INDEX, getBottom() - LAST_OUTLINE_INDEX, triangleSize - LAST_OUTLINE_INDEX * 2, LAST_OUTLINE_INDEX);
         g.setGraphicsColor(-1);
         g.fillTriangle(markX, markY, iconWidth, getBottom(), iconWidth - triangleSize, getBottom());

         for (i = LAST_OUTLINE_INDEX - 1; i >= 0; --i)
         {
            g.setGraphicsColor(outlineColors[i]);
            g.drawLine(markX + i, markY - i, iconWidth - i, getBottom() - i);
            g.drawLine(markX + i, markY - i, iconWidth - triangleSize + i, getBottom() - i);
         }
      }

      super.draw(g, scrollX, scrollY);
   }
}
