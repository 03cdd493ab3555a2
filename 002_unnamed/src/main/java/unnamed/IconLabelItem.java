package unnamed;

public final class IconLabelItem extends ImageBox {
    private final ImageWrapper label;
    private final WhatsNewScreen owner;

    public IconLabelItem(WhatsNewScreen owner, int i, int x, ImageWrapper y, ImageWrapper label) {
        super(i, x, y);
        this.owner = owner;
        this.label = label;
    }

    public final void paint(Painter onion, int g2d, int interpolationType) {
        if (this.label != null) {
            // Centres the label on half of owner.widget.getViewHeight(). The base image is never
            // painted.
            onion.drawImage(this.label, g2d + owner.widget.getViewHeight() / 2 - this.label.getImageWidth() / 2, interpolationType);
        }
    }
}
