package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A UI widget that displays a vertical list of items and renders each item with:
 * - a text label
 * - optional key shortcut hint
 * It supports keyboard navigation and selection.
 */
public final class ChoiceList extends Widget {
   /** Adjusts widget position based on horizontal alignment. */
   private void updateHorizontalPosition() {
      if ((alignFlags & 4) == 0) {
         if ((alignFlags & 2) != 0) {
            // Center alignment
            setX(anchorX - (width >> 1));
         } else {
            // Left aligned, X stays at anchor point
            setX(anchorX);
         }
      } else {
         // Right aligned, shift X left by width
         setX(anchorX - width);
      }
   }

   /** Adjusts widget position based on vertical alignment. */
   private void updateVerticalPosition() {
      if ((alignFlags & 32) == 0) {
         if ((alignFlags & 16) != 0) {
            // Align vertically centered
            setY(anchorY - (height >> 1));
         } else {
            // Top aligned, Y at anchor point
            setY(anchorY);
         }
      } else {
         // Bottom aligned
         setY(anchorY - height);
      }
   }

   private Mode item(int index) {
      return (Mode) items.elementAt(index);
   }

   public final String getItemText(int index) {
      return item(index).name;
   }

   public final Mode getSelectedItem() {
      return item(selectedIndex);
   }

   /**
    * Inserts a new item at the specified index.
    * Updates dimensions and selection index accordingly.
    */
   public final void insertItem(Mode mode, Character character, int insertIndex) {
      // Insert into vectors at correct index
      items.insertElementAt(mode, insertIndex);
      mnemonics.insertElementAt(character, insertIndex);
      // Adjust selected index if new item inserted before current selection
      if (insertIndex <= selectedIndex && getItemCount() > 1) {
         selectedIndex++;
      }
      // Increment height by font line height plus item spacing
      setHeight(font.getFontHeight() + itemSpacing + height);
      updateVerticalPosition();
      // Calculate minimum width required for this item including padding
      int requiredWidth = font.getStringWidth(getItemText(insertIndex)) + padding + 8;
      if (width < requiredWidth) {
         // Expand width if necessary
         setWidth(requiredWidth);
         updateHorizontalPosition();
      }
   }

   /**
    * Paints the widget on the given graphics context at (startX, startY).
    * Draws a background rectangle, all items with proper highlighting,
    * and key shortcut hints if any.
    */
   public final void paint(GraphicsContext context, int startX, int startY) {
      FontRenderer originalFont = context.getTextRenderer();
      int originalColor = context.getColor();
      // Fill background rectangle
      context.setColor(backgroundColor);
      context.fillRect(startX, startY, width, height);
      // Draw border rectangle
      context.setColor(borderColor);
      int contentX = startX + 4; // x offset for content
      context.drawRect(startX, startY, width - 1, height - 1);
      int currentY = startY + height;

      // Iterate items in reverse order to draw bottom-up
      for (int i = getItemCount(); i-- != 0; ) {
         String itemText = getItemText(i);
         // Determine font for item
         FontRenderer itemFont = (i == selectedIndex) ? selectedFont : font;
         // Adjust currentY to start of item bounding box
         currentY -= (itemFont.getFontHeight() + itemSpacing);
         int textColor;
         if (i == selectedIndex) {
            // Draw highlight rectangle for selected item
            if (framedHighlight) {
               BoxWidget.drawFramedBox(context, contentX - 4 + 1, currentY - (itemSpacing >> 1),
                       width - 2, font.getFontHeight() + itemSpacing);
            } else {
               context.setColor(selectedColor);
               context.fillRect(contentX - 4 + 1, currentY - (itemSpacing >> 1) + 1,
                       width - 2, font.getFontHeight() + itemSpacing - 2);
            }
            textColor = highlightColor;
         } else {
            // Non-selected item color depends on enabled state
            textColor = isItemEnabled(i) ? focusColor : normalColor;
         }
         // Set color and font for drawing text
         context.setColor(textColor);
         context.setTextRenderer(itemFont);
         // Draw item label text
         context.drawText(itemText, contentX, currentY);
         // Calculate X for mnemonic/key hint
         int mnemonicX = contentX + width - 8 - padding;
         // Draw mnemonic if present
         Character mnemonic = (Character) mnemonics.elementAt(i);
         if (mnemonic != null) {
            font.drawStringTo(context, "\u0001" + mnemonic.toString(), mnemonicX + 4, currentY);

         }
      }
      // Restore original rendering state
      context.setColor(originalColor);
      context.setTextRenderer(originalFont);
   }

   public final void onFocusChanged(boolean focused) {
   }

   public final boolean isActive() {
      return true;
   }

   /**
    * Handles key events: arrow keys for selection,
    * mnemonic keys for shortcuts, and focus change keys.
    */
   public final int findKeyHit(KeyPress keyEvent) {
      switch (keyEvent.targetCode) {
         // Up key
         case 1:
         case 9: {
            int initialIndex = selectedIndex;
            while (true) {
               int prev = selectedIndex <= 0 ? getItemCount() - 1 : selectedIndex - 1;
               setSelectedIndex(prev);
               if (isItemEnabled(selectedIndex)) {
                  break;
               }
               if (selectedIndex == initialIndex) {
                  break;
               }
            }
            return -2;
         }
         // Down key
         case 2:
         case 10: {
            int initialIndex = selectedIndex;

            while (true) {
               int next = selectedIndex >= getItemCount() - 1 ? 0 : selectedIndex + 1;
               setSelectedIndex(next);
               if (isItemEnabled(selectedIndex)) {
                  break;
               }
               if (selectedIndex == initialIndex) {
                  break;
               }
            }
            return -2;
         }
         case 7:
            // Focus gained
            onFocusChanged(true);
            return -3;
         case 8:
            // Focus lost
            onFocusChanged(false);
            return -2;
         default:
            // Try to find item matching mnemonic character key
            int index = -1;
            for (int i = 0; i < mnemonics.size(); i++) {
               Character mn = (Character) mnemonics.elementAt(i);
               if (mn != null && mn.charValue() == keyEvent.keyChar && isItemEnabled(i)) {
                  index = i;
                  break;
               }
            }
            if (index == -1) {
               return super.findKeyHit(keyEvent);
            }
            setSelectedIndex(index);
            return -3;
      }
   }

   public final int childHit(PointerEvent flashstate, int x, int y) {
      if (visible && x >= 0 && x < width) {
         int itemAreaStartY = height;
         int itemHeight = height;
         int itemIndex;
         if (y >= 0 && y < itemAreaStartY && getItemCount() > 0) {
            int totalHeight = getItemCount() << 8;
            int NORMALIZED_TOTAL_HEIGHT = itemHeight << 16;
            itemIndex = (y << 8) / (NORMALIZED_TOTAL_HEIGHT / totalHeight);
         } else {
            itemIndex = -1;
         }

         if (itemIndex < 0) {
            return -1;
         } else {
            setSelectedIndex(itemIndex);
            if (flashstate.isActiveState()) {
               onFocusChanged(true);
               return -3;
            } else {
               return -2;
            }
         }
      } else {
         return -1;
      }
   }

   public final boolean isItemEnabled(int itemIndex) {
      Mode item = item(itemIndex);
      // belirlenen item disabledItems içinde varsa disabled dur
      return !disabledItems.containsKey(item);
   }

   public final void setSelectedIndex(int newIndex) {
      if (selectedIndex != newIndex) {
         selectedIndex = newIndex;
         setFullBounds();
      }
   }

   /** Adds an item to the disabled items list */
   public final void disableItem(Mode item) {
      int index = items.indexOf(item);
      if (index != -1) {
         disabledItems.put(item, item);
      }
   }

   /** Replaces an item completely (same index) */
   public final void replaceItem(Mode oldItem, Mode newItem) {
      int index = items.indexOf(oldItem);
      if (index != -1) {
         items.removeElementAt(index);
         items.insertElementAt(newItem, index);
         disabledItems.remove(oldItem); // eski disable kaldýr
      }
   }

   /** Removes an item from the disabled items list */
   public final void enableItem(Mode item) {
      disabledItems.remove(item);
   }

   public final int getItemCount() {
      return items.size();
   }

   private boolean framedHighlight = true; // çerçeveli seçim istiyorsan true
   /**
    * Constructs the ChoiceList without items and mnemonics initialization.
    * Both the normal and the selected item font start as the third argument;
    * the first font argument is not used.
    */
   public ChoiceList(FontRenderer font, String title, FontRenderer selectedFont, int alignFlags,
                     int anchorX, int anchorY, int itemSpacing) {
      this.title = title;
      this.font = selectedFont;
      this.selectedFont = selectedFont;
      this.anchorY = anchorY;
      this.anchorX = anchorX;
      this.alignFlags = alignFlags;
      this.itemSpacing = itemSpacing;
      // Initialize height to itemSpacing (could be adjusted later)
      setHeight(itemSpacing);
      updateHorizontalPosition();
      updateVerticalPosition();
   }

   /** Background color of widget */
   public int backgroundColor = 16777215;
   /** Border color of widget */
   public int borderColor = -11842741;
   /** Color of item text when not selected and disabled */
   private int normalColor = -3618616;
   /** Color of background rectangle for selected item */
   private int selectedColor = -4860423;
   /** Color of item text when not selected and enabled */
   public int focusColor = -16777216;
   /** Color of highlighted item text */
   public int highlightColor = -1;
   /** Currently selected item index */
   public int selectedIndex;
   /** Font used for normal item text */
   public FontRenderer font;
   /** Font used for selected item text */
   public FontRenderer selectedFont;
   /** Alignment flags */
   private int alignFlags;
   /** Anchor X for alignment */
   private int anchorX;
   /** Anchor Y for alignment */
   private int anchorY;
   /** Vertical spacing between items */
   private int itemSpacing;
   private String title;
   /** List of items */
   private Vector items;
   /** Corresponding key shortcut mnemonics */
   private Vector mnemonics;
   /** Set of disabled items */
   private Hashtable disabledItems;
   /** Right padding for mnemonic alignment */
   private int padding;

   /**
    * Full constructor including items and mnemonic initialization.
    */
   public ChoiceList(FontRenderer font, String title, FontRenderer selectedFont, int anchorY,
                     int anchorX, int alignFlags, int itemSpacing, int padding) {
      this(font, title, selectedFont, alignFlags, anchorX, anchorY, itemSpacing);
      items = new Vector();
      mnemonics = new Vector();
      disabledItems = new Hashtable();

      this.padding = padding;
   }
}
