/*
 * Wraps an LCDUI Image for pixel reads, size queries, drawing, and scaling or cropping through
 * PreviewController.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWrapper {

    public final Image image;
    
    public ImageWrapper(Image image)
    {
        this.image = image;
    }

    public void readPixels(int[] pixels, int i, int j, int k, int l, int i1, int j1)
    {
        // The arguments follow Image.getRGB: offset, scan length, then x, y, width and height.
        image.getRGB(pixels, i, j, k, l, i1, j1);
    }
    
    public int getImageWidth()
    {
        return image.getWidth();
    }
    
    public int getImageHeight()
    {
        return image.getHeight();
    }

    public ImageWrapper scale(int new_width, int new_height)
    {
        // Non-positive sizes throw. An unchanged size returns this same wrapper, so the result is
        // not always a new image.
        if(new_width <= 0 || new_height <= 0)
            throw new IllegalArgumentException();
        if(getImageWidth() == new_width && getImageHeight() == new_height)
            return this;
        else
            return PreviewController.transformBitmap(this, 0, 0, getImageWidth(), getImageHeight(), new_width, new_height, 0);
    }

    public ImageWrapper crop(int left, int top, int width, int height, int width2, int height2)
    {
        return PreviewController.transformBitmap(this, left, top, width, height, width2, height2, 0);
    }

    public Painter createGraphics()
    {
        // Image.getGraphics works only on mutable images.
        return new Painter(image.getGraphics());
    }

	
}
