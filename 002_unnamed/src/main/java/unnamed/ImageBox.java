package unnamed;

/**
 * A widget that shows a single image.
 *
 * @see ImageWrapper
 */
public class ImageBox extends Widget {

    /** The image to be displayed */
    public ImageWrapper image;

    /** Returns the image height, or 0 if no image is set */
    public int getHeight() {
        return image != null ? this.image.getImageHeight() : 0;
    }

    /** Returns the image width, or 0 if no image is set */
    public int getWidth() {
        return image != null ? this.image.getImageWidth() : 0;
    }

    /** Returns true if an image is attached */
    public boolean hasImage() {
        if (this.image != null) {
            return true;
        } else {
            return false;
        }
    }

    /** Sets the image for display; returns true only when the stored image actually changed. */
    public final boolean setImage(ImageWrapper image) {
        // This compares by reference. Bounds are not updated here; fitTo resizes the box.
        if (image == this.image) {
            return false;
        } else {
            this.image = image;
            return true;
        }
    }

    /** Draws the image at the given position when one is attached. */
    public void paint(Painter painter, int x, int y) {
        if (this.image != null) {
            painter.drawImage(this.image, x, y);
        }

    }

    /** Creates a box at the given position, sized to the image (or empty without one). */
    public ImageBox(int x, int y, ImageWrapper image) {
        super(x, y, 0, 0);
        this.image = image;
        // Position is read back after the superclass constructor set it. Without an image the box
        // is 0×0.
        int left = this.x;
        int top = this.y;
        if (this.image != null) {
            this.setBounds(left, top, this.image.getImageWidth(), this.image.getImageHeight());
        } else {
            this.setBounds(left, top, 0, 0);
        }

    }

    /** Creates a box for the given image without setting its bounds. */
    public ImageBox(ImageWrapper image) {
        // Bounds are left to the Widget default constructor.
        this.image = image;
    }

    /** Resizes the box to the image's size. */
    public final void fitTo(int x, int y) {
        // Position arguments are ignored. The size follows the image, or becomes 0×0 when there is
        // none.
        this.setSize(this.getWidth(), this.getHeight());
    }
}
