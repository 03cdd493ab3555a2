/*
 * A radio-style option: a round indicator is painted to the left of one WrappedText label child,
 * which it owns. The constructor registers it with a TextEntryScreen. toggle asks that manager to
 * select this button and marks it pressed, and only release clears the mark. Layout uses 4 px
 * padding around an icon whose size is the label font height minus 4; getWidth, getHeight, fitTo
 * and onSizeChanged all derive from that icon size.
 */
package unnamed;

public class ToggleButton extends WidgetContainer {

    private final WrappedText scrollBar;
    private final TextEntryScreen focusManager;
    private boolean pressed = false;
    private boolean enabled = true;
    public int checkColor;

    @Override
    public final boolean isFocusable() {
        return this.enabled;
    }

    @Override
    public final int findFirst(KeyPress name) {
        // Key code 7 toggles an enabled button and consumes the key; other keys go to the
        // container.
        if (this.enabled && name.code == 7) {
            this.toggle();
            return -2;
        }

        return super.findFirst(name);
    }

    @Override
    public final int hitTestChild(InputEvent event, int eventX, int eventY) {
        // A pointer down toggles; every other pointer event is reported unhandled (-1), so the
        // label child never sees pointer input.
        if (this.enabled && event.isPointerDown()) {
            this.toggle();
            return -2;
        }

        return -1;
    }

    @Override
    public final int getHeight() {
        int b = this.scrollBar.getHeight();
        // An unbounded label height stays unbounded; otherwise the taller of icon and label plus
        // 8. For example font 20 gives icon 16, and a label of 16 gives 24.
        return b != Integer.MAX_VALUE ? Math.max(this.getIconSize(), b) + 8 : Integer.MAX_VALUE;
    }

    @Override
    public final int getWidth() {
        int b = this.scrollBar.getWidth();
        // Padding, icon, padding, label and padding; for example icon 16 and label 100 give 128.
        return b != Integer.MAX_VALUE ? 4 + this.getIconSize() + 4 + b + 4 : Integer.MAX_VALUE;
    }

    @Override
    public final void paint(Painter target, int destX, int destY) {
        int size = this.getIconSize();
        int x = destX + 4;
        int y = destY + 4;
        boolean clicked = this.pressed;
        boolean active = this.enabled;
        boolean selected = this.isCurrent();
        target.setColor(-1);
        // A filled circle with three slightly offset 180-degree arcs starting at 45 degrees forms
        // a thicker outline on one side.
        target.fillRoundRect(x, y, size, size, size, size);
        target.setColor(-5000269);
        target.drawArc(x, y, size, size, 45, 180);
        target.drawArc(x - 1, y, size + 2, size, 45, 180);
        target.drawArc(x, y - 1, size, size + 2, 45, 180);
        if (selected) {
            FormBox.drawDoubleBevel(target, x, y, size, size, 1, -11103760, -8278800, -2759427);
        }

        if (clicked) {
            if (!active) {
                target.setColor(-7566196);
            } else {
                target.setColor(-16777216);
            }

            // Inner dot of diameter size/2 - 1 at offset size/4 + 1; for size 16 that is a 7 px
            // dot 5 px in. Its colour depends on whether the button is enabled.
            int radius = size / 2 - 1;
            target.fillRoundRect(x + size / 4 + 1, y + size / 4 + 1, radius, radius, radius, radius);
        }

        // The label colour is set just before the children paint, so it follows the current focus
        // state each frame.
        this.scrollBar.color = this.isCurrent() ? -11103760 : this.checkColor;
        super.paint(target, destX, destY);
    }

    public final void release() {
        this.pressed = false;
    }

    public final void toggle() {
        // Only the first toggle notifies the manager; later toggles while pressed just repaint.
        if (!this.pressed) {
            this.focusManager.select(this);
            this.pressed = true;
        }

        this.invalidate();
    }

    @Override
    public final void onSizeChanged(int newWidth, int newHeight) {
        int contentWidth = this.width - 4;
        int childSize = this.getIconSize();
        int childX = 4 + childSize + 4;
        // Centres the label's first text line on the icon's vertical centre.
        int childY = 4 + childSize / 2 - this.scrollBar.font.getFontHeight() / 2;
        int childWidth = contentWidth - (4 + childSize + 4);
        int childHeight = this.scrollBar.height;
        this.scrollBar.setBounds(childX, childY, childWidth, childHeight);
        int newHeightValue = 4 + childSize + 4;
        int requiredHeight = this.scrollBar.y + this.scrollBar.height;
        // The height covers whichever is lower: the icon row or the bottom of the label.
        this.setHeight(Math.max(newHeightValue, requiredHeight));
    }

    @Override
    public final void fitTo(int availableWidth, int availableHeight) {
        int childSize = this.getIconSize();
        int startX = 4 + childSize + 4;
        int startY = 4;
        // The label gets the width left after the icon column and 4 px of right padding, and the
        // height minus 8, each floored at 0.
        int childWidth = Math.max(0, availableWidth - 4 - startX);
        int childHeight = Math.max(0, availableHeight - 8);
        this.scrollBar.setPosition(startX, startY);
        this.scrollBar.fitTo(childWidth, childHeight);
        this.setSize(this.scrollBar.getRight() + 4, Math.max(this.scrollBar.height, childSize) + 8);
    }

    public final int getIconSize() {
        return this.scrollBar.font.getFontHeight() - 4;
    }

    public ToggleButton(TextPainter font, String label, TextEntryScreen manager) {
        super();
        this.scrollBar = new WrappedText(font, label);
        this.addChild(this.scrollBar);
        this.checkColor = -16777216;
        this.focusManager = manager;
        // Registration happens at construction, so the manager knows every button before any can
        // be toggled.
        manager.addItem(this);
    }
}
