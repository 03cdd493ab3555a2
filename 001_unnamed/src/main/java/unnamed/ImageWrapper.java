package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWrapper {

	public final Image image;

	public GraphicsContext getGraphics() {
		// A new wrapper comes back on each call. Under MIDP, getGraphics throws
		// IllegalStateException for an immutable image.
		return new GraphicsContext(this.image.getGraphics());
	}

	public int getHeight() {
		return this.image.getHeight();
	}

	public int getWidth() {
		return this.image.getWidth();
	}

	public void getRgb(int[] var1, int var2, int var3, int var4, int var5, int var6, int var7) {
		this.image.getRGB(var1, var2, var3, var4, var5, var6, var7);
	}

	public ImageWrapper getSubImage(int var1, int var2, int var3, int var4, int var5, int var6) {
		// The first four values pick the source region. The last two give the output size.
		return ImageLoader.resampleImage(this, var1, var2, var3, var4, var5, var6, 0);
	}

	public ImageWrapper(Image var1) {
		this.image = var1;
	}

	public ImageWrapper scaleTo(int var1, int var2) {
		// Sizes must both be positive, or IllegalArgumentException is thrown. A matching size
		// returns this without resampling.
		if(var1 > 0 && var2 > 0) {
			return this.getWidth() == var1 && this.getHeight() == var2 ? this : ImageLoader.resampleImage(this, 0, 0, this.getWidth(), this.getHeight(), var1, var2, 0);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/** A blank image of the given size, shown while the real one loads. */
	public static ImageWrapper getPlaceholder(int width, int height) {
		return LocationReporter.getInstance().getConverter().createImage(width, height);
	}
}
