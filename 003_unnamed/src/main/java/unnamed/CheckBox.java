/*
 * Draws a check box square followed by a text label child, and toggles its checked state on key
 * code 7 or on an activation event while enabled. The box side is the label font ascent minus 4,
 * and a 4-pixel margin surrounds the box and the label. layoutLabel places the label after the box
 * and sizes the widget to the taller of box and label. setColor and setChecked call cacheBounds
 * after they change state.
 */
package unnamed;

public class CheckBox extends ContainerWidget {

    public boolean checked;
    public boolean enabled;
    private final TextWidget label;
    private int color;

    public final void setColor(int color) {
        this.color = color;
        cacheBounds();
    }

    public final void setChecked(boolean value) {
        checked = value;
        cacheBounds();
    }

    public final void draw(GraphicsCanvas bitmap, int xOffset, int yOffset) {
        final int boxSize = getBoxSize();
        final int oldX = xOffset;
        xOffset += 4;
        yOffset += 4;
        HtmlBox.drawCheckbox(bitmap, xOffset, yOffset, boxSize, checked, enabled);
        if (isActiveChild()) {
            HtmlBox.drawDoubleBorder(bitmap, xOffset, yOffset, boxSize, boxSize);
        }
        // The label is grey when disabled, uses a fixed highlight color while this is the active
        // child, and otherwise uses the color from setColor.
        label.color = enabled ? (!isActiveChild() ? color : 0xFF5691F0) : 0xFF8C8C8C;
        // Passes the unshifted origin, so the label's own position from layoutLabel supplies its
        // offset inside the widget.
        super.draw(bitmap, oldX, yOffset - 4);
    }

    private void toggle() {
        setChecked(!checked);
    }

    public final int handleEvent(KeyPress input) {
        // Returns -2 after toggling; any other key is passed on to the container.
        if (enabled && input.keyCode == 7) {
            toggle();
            return -2;
        }
        return super.handleEvent(input);
    }

    public final int optionAt(InputEvent event, int x, int y) {
        if (enabled && event.isActivation()) {
            toggle();
            return -2;
        }
        return -1;
    }

    public final int getHeight() {
        int height = label.getHeight();
        // Integer.MAX_VALUE from the label means unbounded, so it is passed through unchanged
        // instead of being added to, which would overflow.
        if (height != Integer.MAX_VALUE) {
            return Math.max(getBoxSize(), height) + 8;
        }
        return Integer.MAX_VALUE;
    }
    public final int getWidth() {
        int lblWidth = label.getWidth();
        if (lblWidth != Integer.MAX_VALUE) {
            return 4 + getBoxSize() + 4 + lblWidth + 4;
        }
        return Integer.MAX_VALUE;
    }

    private void layoutLabel(int initialWidth) {
        int leftPadding = 4 + getBoxSize() + 4;
        // Example: width 100 with a box of 10 gives a left padding of 18 and a label width of 78;
        // any width under 22 clamps the label to 0.
        int labelWidth = Math.max(0, initialWidth - 4 - leftPadding);
        label.setPosition(leftPadding, 4);
        label.setWidth(labelWidth);
        setSize(initialWidth, Math.max(getBoxSize(), label.height) + 8);
    }

    public CheckBox(CanvasFont font, String text) {
        super();
        this.checked = false;
        this.enabled = true;
        this.label = new TextWidget(font, text);
        appendChild(this.label);
        color = 0xFF000000;
    }

    public final int getBoxSize() {
        return label.font.getAscent() - 4;
    }

    public final boolean isReady() {
        return enabled;
    }

    public final void onLayoutChange(int newHeight, int newWidth) {
        layoutLabel(width);
    }

    public final void onScroll(int newWidth, int oldWidth) {
        layoutLabel(newWidth);
    }
}
