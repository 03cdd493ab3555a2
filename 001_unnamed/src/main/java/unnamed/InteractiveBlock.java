/*
 * Shape node whose current path can be set directly and whose state is copied only when cached.
 */
package unnamed;

public final class InteractiveBlock extends ShapeNode {

  public final void setLinkTarget(VectorPath shape) {
    this.currentPath = shape;
  }

  public final void copyStateTo(ShapeNode node) {
    if (this.cached) {
      super.copyStateTo(node);
    }
  }

}
