/*
 * Wraps a MIDP Image, exposing its size, a GraphicsCanvas for drawing on it, raw ARGB pixel reads,
 * and scaled or cropped copies produced through MapTileLoader.scaleImage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GameImage {
	public final Image image;
	
	public GameImage(Image image) {
		this.image = image;
	}
	
	public int getHeight() {
		return image.getHeight();
	}
	
	public int getWidth() {
		return image.getWidth();
	}
	
	public GraphicsCanvas createGraphics() {
		return new GraphicsCanvas(image.getGraphics());
	}

	public GameImage scaleTo(int width, int height) {
		// Non-positive sizes throw. A request for the current size, such as 32x32 to 32x32,
		// returns this same object without copying.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}
		
		if (getWidth() == width && getHeight() == height) {
			return this;
		}
		return MapTileLoader.scaleImage(this, 0, 0, getWidth(), getHeight(), width, height, 0);
	}
	
	public GameImage createSubImage(int offsetX, int offsetY, int regionWidth, int regionHeight, int x, int y) {
		// Scales the region at (offsetX, offsetY) of regionWidth x regionHeight to a result of x
		// by y.
		return MapTileLoader.scaleImage(this, offsetX, offsetY, regionWidth, regionHeight, x, y, 0);
	}
	
	public void readPixels(int[] dst, int offset, int stride, int x, int y, int length, int height) {
		image.getRGB(dst, offset, stride, x, y, length, height);
	}
}
