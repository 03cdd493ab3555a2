package unnamed;

public class CompositeElement extends ShapeNode {

    public int childCount;
    public ShapeNode[] children = new ShapeNode[4];
    /** The union of the children's boxes, as getExpandedBox last found it. */
    private ShapeNode expandedBox;

    public CompositeElement(boolean flag) {
        this();
        this.minY = 2;
        // The flag is not read. This constructor just applies fixed defaults.
        this.fillSource = new ShapeNode(-16777216);
        this.fillTarget = ShapeNode.defaultFill;
        this.maxX = 256;
        this.scale = 1;
        this.minX = 1;
        this.maxY = 1024;
        ObjectRegistry.getByName("Helvetica");
        this.transform = new AuthManager(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public CompositeElement() {
    }

    @Override
    public void copyStateTo(final ShapeNode shapeNode) {
        // A hidden composite (identity, true from the no-argument constructor, is the visible
        // flag; cached is the anti-alias one), or one with no children, contributes no state.
        // Empty slots are skipped.
        if (this.childCount == 0 || !this.identity) {
            return;
        }
        for (int i = 0; i < this.childCount; ++i) {
            final ShapeNode child = this.children[i];
            if (child != null) {
                child.copyStateTo(shapeNode);
            }
        }
    }

    public final ShapeNode getExpandedBox() {
        int i = 0;
        // A new box is made on each call. With no non-null children it stays the empty box.
        this.expandedBox = new ShapeNode(false, false, false, false);
        while (i < this.childCount) {
            final ShapeNode child = this.children[i];
            if (child != null) {
                final ShapeNode expandedBox = child.getExpandedBox();
                if (expandedBox != null) {
                    this.expandedBox.unionWith(expandedBox);
                }
            }
            ++i;
        }
        return this.expandedBox;
    }

    // An index of -1 appends the child at the end.
    public final void insertChild(final ShapeNode shapeNode, final int index) {
        // Valid indices are -1 or 0..childCount. Anything else is silently ignored.
        if (index > this.childCount || (index < 0 && index != -1)) {
            return;
        }
        if (this.childCount == this.children.length) {
            // Capacity doubles when full, for example from 4 to 8.
            final ShapeNode[] grown = new ShapeNode[this.childCount * 2];
            System.arraycopy(this.children, 0, grown, 0, this.childCount);
            this.children = grown;
        }
        if (index == -1 || index == this.childCount) {
            this.children[this.childCount++] = shapeNode;
        } else if (index != -1) {
            // Shifts the tail right by one. With count 3, inserting at 1 moves two entries.
            System.arraycopy(this.children, index, this.children, index + 1, this.childCount - index);
            this.children[index] = shapeNode;
            ++this.childCount;
        }
        shapeNode.parent = this;
    }
}
