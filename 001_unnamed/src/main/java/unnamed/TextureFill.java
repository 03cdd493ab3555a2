package unnamed;

/**
 * A shape node whose area is painted with an image texture. Like InteractiveBlock it is a leaf
 * that draws something, which is what ShapeNode.containsShape looks for.
 */
public class TextureFill extends ShapeNode {
}
