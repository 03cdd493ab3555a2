/*
 * Wraps one child in a 4-pixel inset as a selectable group, draws its box only when root, and
 * reports -3 on an active pointer event or, when root, on a key code 7 that no child handled.
 */
package unnamed;

public final class ButtonWidget extends WidgetGroup {
    public int resolveStatus(PointerEvent event) {
        return !event.isActiveState() ? -1 : -3;
    }

    public boolean isSelectable() {
        return true;
    }

    /** A button takes the selection as a whole. */
    public boolean isActive() {
        return isSelectable();
    }

    public ButtonWidget(int x, int y, int w, Widget child) {
        // Height adds 4 above and 4 below the child, so a 12-high child makes a 20-high button.
        super(x, y, w, child.height + 8);
        child.setX(4);
        child.setY(4);
        add(child);
    }

    public void paint(GraphicsContext g, int x, int y) {
        if (isRoot()) {
            BoxWidget.drawBox(g, x, y, this);
        }
        super.paint(g, x, y);
    }

    public int findKeyHit(KeyPress keypress) {
        int hit = super.findKeyHit(keypress);
        if (hit == -1) {
            if (isRoot()) {
                switch (keypress.targetCode) {
                case 7:
                    return -3;
                }
            }
            return -1;
        } else {
            return hit;
        }
    }
}
