/*
 * Paints a filled background and a rectangle outline in two fixed colors, then lets FlowLayout
 * draw its children on top.
 */
package unnamed;

public final class OutlinedBox extends FlowLayout {

    @Override
    public final void paint(GraphicsContext g, int x, int y) {
        g.setColor(0xffe9f0f8);
        g.fillRect(x, y, width, height);
        g.setColor(0xffeef2fb);
        g.drawRect(x, y, width, height);
        super.paint(g, x, y);
    }

    public OutlinedBox(UIHelper context, final boolean vertical, final int padding) {
        super(vertical, padding);
    }
}
