/*
 * Accepts children only while attached, dropping them otherwise, and lets its path be set
 * directly.
 */
package unnamed;

public final class RowItem extends Component {
    public final void setParent(VectorPath path) {
        this.path = path;
    }

    public final void addChild(Component child) {
        if (this.attached) {
            super.addChild(child);
        }

    }
}
