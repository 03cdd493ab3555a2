/*
 * Draws a check box beside a wrapped label and flips its checked state on the select key or a
 * pointer press while enabled. The box is as wide as the label font height less 4 and sits 4
 * pixels in; the label starts 4 pixels past it. Width and height are built from these sizes plus
 * 4-pixel margins, and an unbounded label size stays unbounded.
 */
package unnamed;

public class ToggleControl extends WidgetContainer {
    private final WrappedText label;
    private int color;
    /**
     * When disabled, the control takes no focus and ignores keys and presses.
     */
    public boolean checked = false, enabled = true;

    public final void setColor(int newColor) {
        this.color = newColor;
        this.invalidate();
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        this.invalidate();
    }

    public final void paint(Painter g, int x, int y) {
        boolean pressed = this.isCurrent();
        int size = this.getContentWidth(), cx = x + 4, cy = y + 4;
        FormBox.drawDropShadow(g, cx, cy, size, this.checked, this.enabled);
        if (pressed) {
            FormBox.drawOutline(g, cx, cy, size, size);
        }

        // Disabled uses a fixed grey, the current control a fixed highlight, otherwise the color
        // set by setColor.
        this.label.color = this.enabled ? (pressed ? -11103760 : this.color) : -7566196;
        super.paint(g, x, y);
    }

    private void toggle() {
        this.setChecked(!this.checked);
    }

    public final int findFirst(KeyPress event) {
        if (this.enabled && event.code == 7) {
            this.toggle();
            return -2;
        } else {
            return super.findFirst(event);
        }
    }

    public final int hitTestChild(InputEvent event, int x, int y) {
        if (this.enabled && event.isPointerDown()) {
            this.toggle();
            return -2;
        } else {
            return -1;
        }
    }

    public final int getHeight() {
        int labelH = this.label.getHeight();
        // Font height 16 gives a box of 12; a label 20 high gives 20 + 8 = 28.
        return labelH == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(this.getContentWidth(), labelH) + 8;
    }

    public final int getWidth() {
        int labelW = this.label.getWidth();
        // A box of 12 and a label 50 wide give 4 + 12 + 4 + 50 + 4 = 74.
        return labelW == Integer.MAX_VALUE ? Integer.MAX_VALUE : 4 + this.getContentWidth() + 4 + labelW + 4;
    }

    private void layoutContent(int w) {
        int textX = 4 + getContentWidth() + 4;
        this.label.setPosition(textX, 4);
        // With a box of 12 the text starts at 20, so width 100 leaves the label 76; narrow widths
        // clamp to 0.
        this.label.setWidth(Math.max(0, w - 4 - textX));
        this.setSize(w, Math.max(this.getContentWidth(), this.label.height) + 8);
    }

    public ToggleControl(TextPainter font, String text) {
        this.label = new WrappedText(font, text);
        this.addChild(this.label);
        this.color = -16777216;
    }

    public final int getContentWidth() {
        return this.label.font.getFontHeight() - 4;
    }

    public final boolean isFocusable() {
        return this.enabled;
    }

    public final void onSizeChanged(int w, int h) {
        this.layoutContent(this.width);
    }

    public final void fitTo(int w, int h) {
        this.layoutContent(w);
    }
}
