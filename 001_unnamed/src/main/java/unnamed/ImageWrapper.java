/*
 * Thin wrapper over an LCDUI Image that exposes its size, its pixels and a GraphicsContext for
 * drawing. Cropping and scaling go through ImageLoader.resampleImage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWrapper {

	public final Image image;

	/**
	 * Wraps a new Graphics on each call; MIDP throws IllegalStateException here if the image is
	 * immutable.
	 */
	public GraphicsContext getGraphics() {
		return new GraphicsContext(this.image.getGraphics());
	}

	public int getHeight() {
		return this.image.getHeight();
	}

	public int getWidth() {
		return this.image.getWidth();
	}

	public void getRgb(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height) {
		this.image.getRGB(rgbData, offset, scanLength, x, y, width, height);
	}

	public ImageWrapper getSubImage(int x, int y, int width, int height, int outWidth, int outHeight) {
		return ImageLoader.resampleImage(this, x, y, width, height, outWidth, outHeight, 0);
	}

	public ImageWrapper(Image image) {
		this.image = image;
	}

	/**
	 * Both sizes must be positive. An unchanged size returns this: a 40x40 image asked for 40x40
	 * comes back as itself, while 20x20 resamples the whole image.
	 */
	public ImageWrapper scaleTo(int width, int height) {
		if(width > 0 && height > 0) {
			return this.getWidth() == width && this.getHeight() == height ? this : ImageLoader.resampleImage(this, 0, 0, this.getWidth(), this.getHeight(), width, height, 0);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/** A blank image of the given size, shown while the real one loads. */
	public static ImageWrapper getPlaceholder(int width, int height) {
		return LocationReporter.getInstance().getConverter().createImage(width, height);
	}
}
