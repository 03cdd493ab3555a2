/*
 * Keeps an ordered list of child components in a growable array. addChild either appends or
 * inserts at a position and makes the group the child's parent. applyToChildren passes a component
 * down to every non-null child, but only while the group is visible and not empty. The no-argument
 * constructor creates the initial four-slot array, and the boolean constructor calls it first so
 * that the array exists before the display defaults are filled in.
 */
package unnamed;

public class ComponentGroup extends Component {

    public int count;
    public Component[] children;

    public ComponentGroup(boolean isFilter) {
        this();
        this.kind = 2;
        this.background = new Component(-16777216);
        this.style = Component.defaultStyle;
        this.preferredWidth = 256;
        this.columns = 1;
        this.rows = 1;
        this.preferredHeight = 1024;
        FontRegistry.find("Helvetica");
        this.placeholder = new EmptyTile(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public ComponentGroup() {
        // Starts with four slots, so growth by doubling in addChild never starts from a zero
        // length.
        this.children = new Component[4];
    }

    public void applyToChildren(Component component) {
        // An empty or hidden group stops the walk here, so none of its descendants receive the
        // component.
        if (this.count != 0 && this.visible) {
            int index = 0;

            for (int count = this.count; index < count; ++index) {
                Component child = this.children[index];
                if (child != null) {
                    child.applyToChildren(component);
                }
            }
        }

    }

    public final void addChild(Component child, int position) {
        // Only -1 or 0..count are accepted; any other position makes the call a silent no-op, and
        // the child's parent is left untouched.
        if (position <= this.count && (position >= 0 || position == -1)) {
            // A full array doubles before the write, for example count 4 in a 4-slot array becomes
            // 8 slots with the first 4 copied.
            if (this.count == this.children.length) {
                Component[] grown = new Component[this.count * 2];
                System.arraycopy(this.children, 0, grown, 0, this.count);
                this.children = grown;
            }

            if (position != -1 && position != this.count) {
                // Shifts the tail up by one before the write, for example count 3 and position 1
                // move slots 1..2 into 2..3 and then fill slot 1.
                System.arraycopy(this.children, position, this.children, position + 1, this.count - position);
                this.children[position] = child;
                this.count++;
            } else {
                this.children[this.count++] = child;
            }

            child.parent = this;
        }
    }

    /** Appends (position -1) or inserts a child; see addChild. */
    public final void add(Component child, int position) {
        addChild(child, position);
    }
}
