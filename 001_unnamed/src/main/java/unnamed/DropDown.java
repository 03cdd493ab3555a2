/*
 * Draws a selectable entry made of a round marker and a text label, and registers itself with a
 * TextField that records the selected entry. The marker is a square whose side is the font height
 * minus 4, and the label sits to its right with 4-pixel padding on every side. open marks the
 * entry as selected through the TextField and sets isOpen, which paint draws as an inner dot;
 * reset clears the flag.
 */
package unnamed;

public class DropDown extends WidgetGroup {

    private final TextLabel label;
    private final TextField textField;
    /**
     * Only open sets this flag and only reset clears it.
     */
    private boolean isOpen = false;
    private boolean enabled = true;
    public int colour;

    public DropDown(FontRenderer font, String text, TextField textField) {
        this.label = new TextLabel(font, text);
        add(this.label);
        // Opaque black; paint uses it for the label except on a root entry, which is drawn in a
        // fixed colour.
        this.colour = 0xff000000;
        this.textField = textField;
        textField.addItem(this);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /** An enabled entry takes the selection. */
    public boolean isActive() {
        return isEnabled();
    }

    /**
     * Gives the marker side, which also sets the label's offset; a 16-pixel font gives a 12-pixel
     * marker.
     */
    public final int getLabelWidth() {
        return this.label.font.getFontHeight() - 4;
    }

    @Override
    public final void onHorizontalChange(int width, int height) {
        width = this.width - 4;
        height = this.getLabelWidth();
        // The label is centred on the marker: with side 12 and font height 16 its y is 4 + 6 - 8 =
        // 2.
        this.label.setBounds(4 + height + 4, 4 + height / 2 - this.label.font.getFontHeight() / 2, width - (4 + height + 4), this.label.height);
        this.setHeight(Math.max(4 + height + 4, this.label.y + this.label.height));
    }

    @Override
    public final void onVerticalChange(int maxW, int maxH) {
        int h = this.getLabelWidth();
        int x = 4 + h + 4;
        // Available space shrinks by the label's left offset and the padding, and is clamped at 0.
        maxW = Math.max(0, maxW - 4 - x);
        maxH = Math.max(0, maxH - 8);
        this.label.setPosition(x, 4);
        this.label.onVerticalChange(maxW, maxH);
        this.setSize(this.label.getRight() + 4, Math.max(this.label.height, h) + 8);
    }

    @Override
    public final void paint(final GraphicsContext iGraphics, int x, int y) {
        int h = this.getLabelWidth();
        final int y2 = y + 4;
        // y is reused as the marker's left edge; y2 is its top.
        y = x + 4;
        final boolean isOpen = this.isOpen;
        final boolean enabled = this.enabled;
        final boolean isRoot = this.isRoot();
        iGraphics.setColor(-1);
        iGraphics.fillRoundRect(y, y2, h, h, h, h);
        iGraphics.setColor(-5000269);
        iGraphics.drawArc(y, y2, h, h, 45, 180);
        // The two extra arcs, shifted by one pixel, thicken the marker's edge.
        iGraphics.drawArc(y - 1, y2, h + 2, h, 45, 180);
        iGraphics.drawArc(y, y2 - 1, h, h + 2, 45, 180);
        if (isRoot) {
            BoxWidget.drawRingBorder(iGraphics, y, y2, h, h, 1, -11103760, -8278800, -2759427);
        }
        if (isOpen) {
            int c;
            if (!enabled) {
                c = -7566196;
            } else {
                c = -16777216;
            }
            iGraphics.setColor(c);
            c = h / 2 - 1;
            // With side 12 the dot is 5 pixels wide and inset by 4.
            iGraphics.fillRoundRect(h / 4 + 1 + y, h / 4 + 1 + y2, c, c, c, c);
        }
        final TextLabel label = this.label;
        int color;
        if (this.isRoot()) {
            color = -11103760;
        } else {
            color = this.colour;
        }
        label.color = color;
        // y2 - 4 restores the original y, because y was overwritten above.
        super.paint(iGraphics, x, y2 - 4);
    }

    @Override
    public final int findKeyHit(final KeyPress keyEvent) {
        if (this.enabled && keyEvent.targetCode == 7) {
            this.open();
            return -2;
        }
        return super.findKeyHit(keyEvent);
    }

    @Override
    public final int childHit(final PointerEvent pointerEvent, final int x, final int y) {
        if (this.enabled && pointerEvent.isActiveState()) {
            this.open();
            return -2;
        }
        // Pointer input that does not open the entry is not passed on to the label.
        return -1;
    }

    @Override
    public final int getHeight() {
        int minHeight = this.label.getHeight();
        // The unbounded value is returned as it is, so adding the padding cannot overflow.
        if (minHeight == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        minHeight = Math.max(this.getLabelWidth(), minHeight);
        return 8 + minHeight;
    }

    @Override
    public final int getWidth() {
        int minWidth = this.label.getWidth();
        if (minWidth == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        minWidth = 4 + this.getLabelWidth() + 4 + minWidth + 4;
        return minWidth;
    }

    public final void open() {
        // The TextField is told only on the first open; the redraw happens every time.
        if (!this.isOpen) {
            this.textField.setSelectedItem(this);
            this.isOpen = true;
        }
        this.invalidate(true);
    }

    public final void reset() {
        this.isOpen = false;
    }
}
