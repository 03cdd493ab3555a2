package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ListBox extends Widget {
    private Vector items;
    private Vector shortcuts;
    private Hashtable hiddenItems;

    private String title;
    private int anchorX, anchorY;
    private int alignFlags;

    public TextPainter font, selectedFont;
    public int textColor = 16777215, borderColor = -11842741,
               shadowColor = -16777216, focusColor = -1;

    private int lineGap, hPadding;
    private int normalColor = -3618616;
    private int selectedColor = -4860423;
    private boolean wrapping = true;

    public int cursorIndex;

    // Intentionally does nothing.
    public final void setWrapping(final boolean b) {
    }

    public final boolean isFocusable() {
        return true;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final void insertItem(final MenuCommand command, final Character shortcut, final int index) {
        this.items.insertElementAt(command, index);
        this.shortcuts.insertElementAt(shortcut, index);
        if (index <= this.cursorIndex && this.getItemCount() > 1) {
            ++this.cursorIndex;
        }
        this.setHeight(this.font.getFontHeight() + this.lineGap + super.height);
        this.alignHorizontal();
        final int neededWidth = this.font.stringWidth(this.getItemText(index)) + this.hPadding + 8;
        if (super.width < neededWidth) {
            this.setWidth(neededWidth);
            this.alignVertical();
        }
    }

    public final void paint(final Painter painter, final int x, int y) {
        final TextPainter previousFont = painter.getDelegate();
        final int color = painter.getColor();
        final int textX = x + 4;
        int lineY = y + super.height;
        painter.setColor(this.textColor);
        painter.fillRect(x, y, super.width, super.height);
        painter.setColor(this.borderColor);
        painter.drawRect(x, y, super.width - 1, super.height - 1);
        for (int j = this.getItemCount(); j != 0; --j) {
            final String itemText = this.getItemText(j - 1);
            final TextPainter lineFont = (j - 1 != this.cursorIndex) ? this.font : this.selectedFont;
            lineY -= lineFont.getFontHeight() + this.lineGap;
            int itemColor;
            if (j - 1 == this.cursorIndex) {
                if (!this.wrapping) {
                    painter.setColor(this.selectedColor);
                    painter.fillRect(textX - 4 + 1, lineY - (this.lineGap >> 1) + 1, super.width - 2, this.font.getFontHeight() + this.lineGap - 2);
                }
                else {
                    FormBox.drawFrame(painter, textX - 4 + 1, lineY - (this.lineGap >> 1), super.width - 2, this.font.getFontHeight() + this.lineGap);
                }
                itemColor = this.focusColor;
            }
            else {
                itemColor = (this.isEnabledAt(j - 1) ? this.shadowColor : this.normalColor);
            }
            painter.setColor(itemColor);
            painter.setDelegate(lineFont);
            painter.drawString(itemText, textX, lineY);
            int shortcutX = textX + super.width - 8 - this.hPadding;
            final Character c = (Character)this.shortcuts.elementAt(j - 1);
            if (c != null) {
                this.font.drawStringTo(painter, new StringBuffer(String.valueOf('\u0001')).append(c.toString()).toString(), shortcutX + 4, lineY);
            }
        }
        final String title = this.title;
        painter.setColor(color);
        painter.setDelegate(previousFont);
    }

    public final int findFirst(final KeyPress keyPress) {
        switch (keyPress.code) {
            case 9: {
                final int start = this.cursorIndex;
                int cursorIndex;
                do {
                    cursorIndex = ((this.cursorIndex > 0) ? (this.cursorIndex - 1) : (this.getItemCount() - 1));
                    this.setCursor(cursorIndex);
                    if (this.isEnabledAt(this.cursorIndex)) {
                        return -2;
                    }
                } while (this.cursorIndex != start);
                return -2;
            }
            case 1: {
                final int start = this.cursorIndex;
                int cursorIndex2;
                do {
                    cursorIndex2 = ((this.cursorIndex > 0) ? (this.cursorIndex - 1) : (this.getItemCount() - 1));
                    this.setCursor(cursorIndex2);
                    if (this.isEnabledAt(this.cursorIndex)) {
                        return -2;
                    }
                } while (this.cursorIndex != start);
                return -2;
            }
            case 2: {
                final int start = this.cursorIndex;
                int cursorIndex3;
                do {
                    cursorIndex3 = ((this.cursorIndex >= this.getItemCount() - 1) ? 0 : (this.cursorIndex + 1));
                    this.setCursor(cursorIndex3);
                    if (this.isEnabledAt(this.cursorIndex)) {
                        return -2;
                    }
                } while (this.cursorIndex != start);
                return -2;
            }
            case 10: {
                final int start = this.cursorIndex;
                int cursorIndex4;
                do {
                    cursorIndex4 = ((this.cursorIndex >= this.getItemCount() - 1) ? 0 : (this.cursorIndex + 1));
                    this.setCursor(cursorIndex4);
                } while (!this.isEnabledAt(this.cursorIndex) && this.cursorIndex != start);
                return -2;
            }
            case 7: {
                this.setWrapping(true);
                return -3;
            }
            case 8: {
                this.setWrapping(false);
                return -2;
            }
            default: {
                int index = 0;
                while (true) {
                    if (index >= this.shortcuts.size()) {
                        index = -1;
                        break;
                    }
                    final Character c = (Character)this.shortcuts.elementAt(index);
                    if (c != null && c.charValue() == keyPress.character) {
                        break;
                    }
                    ++index;
                }
                if (index == -1) {
                    return super.findFirst(keyPress);
                }
                this.setCursor(index);
                return -3;
            }
        }
    }

    public final int hitTestChild(final InputEvent inputEvent, final int x, final int y) {
        if (!this.visible || x < 0 || x >= super.width) {
            return -1;
        }
        final int height = super.height;
        final String title = this.title;
        final int index = (y < 0 || y >= super.height || this.getItemCount() == 0) ? -1 : ((y << 8) / ((height << 16) / (this.getItemCount() << 8)));
        if (index < 0) {
            return -1;
        }
        this.setCursor(index);
        if (!inputEvent.isPointerDown()) {
            return -2;
        }
        this.setWrapping(true);
        return -3;
    }

    public final boolean isEnabledAt(final int index) {
        return !this.hiddenItems.containsKey(this.getItemAt(index));
    }

    public final void setCursor(final int cursorIndex) {
        if (this.cursorIndex != cursorIndex) {
            this.cursorIndex = cursorIndex;
            this.invalidate();
        }
    }

    public final void disableItem(final MenuCommand command) {
        if (this.items.indexOf(command) != -1) {
            this.hiddenItems.put(command, command);
        }
    }

    public final void replaceItem(final MenuCommand oldCommand, final MenuCommand newCommand) {
        final int index = this.items.indexOf(oldCommand);
        if (index != -1) {
            this.items.removeElementAt(index);
            this.items.insertElementAt(newCommand, index);
            this.hiddenItems.remove(oldCommand);
        }
    }

    public final void enableItem(final MenuCommand command) {
        this.hiddenItems.remove(command);
    }

    private MenuCommand getItemAt(final int index) {
        return (MenuCommand) this.items.elementAt(index);
    }

    public final String getItemText(final int index) {
        return this.getItemAt(index).label;
    }

    public final MenuCommand getSelectedItem() {
        return this.getItemAt(this.cursorIndex);
    }

    private void alignVertical() {
        if ((this.alignFlags & 0x4) == 0x0) {
            if ((this.alignFlags & 0x2) != 0x0) {
                this.setX(this.anchorY - (super.width >> 1));
            }
            else {
                this.setX(this.anchorY);
            }
        }
        else {
            this.setX(this.anchorY - super.width);
        }
    }

    private void alignHorizontal() {
        if ((this.alignFlags & 0x20) == 0x0) {
            if ((this.alignFlags & 0x10) != 0x0) {
                this.setY(this.anchorX - (super.height >> 1));
            }
            else {
                this.setY(this.anchorX);
            }
        }
        else {
            this.setY(this.anchorX - super.height);
        }
    }

    public ListBox(final TextPainter titleFont, final String title, final TextPainter font, final int alignFlags, final int anchorY, final int anchorX, final int lineGap) {
        super();
        this.title = title;
        this.font = font;
        this.selectedFont = font;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.alignFlags = alignFlags;
        this.lineGap = lineGap;
        this.setHeight(lineGap);
        this.alignVertical();
        this.alignHorizontal();
    }

    public ListBox(final TextPainter titleFont, final String title, final TextPainter font, final int anchorX, final int anchorY, final int alignFlags, final int lineGap, final int hPadding) {
        this(titleFont, title, font, alignFlags, anchorY, anchorX, lineGap);
        this.items = new Vector();
        this.shortcuts = new Vector();
        this.hiddenItems = new Hashtable();
        this.hPadding = hPadding;
    }
}
