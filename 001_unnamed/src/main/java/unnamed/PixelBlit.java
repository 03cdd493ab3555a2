/*
 * Before the inherited state copy to a shape node, refills the supplied int array from the image
 * via getRgb over its full width and height.
 */
package unnamed;

public final class PixelBlit extends CompositeElement
{
  private final int[] pixels;

  private final ImageWrapper image;

  public final void copyStateTo(ShapeNode dst)
  {
    image.getRgb(pixels, 0, image.getWidth(), 0, 0, image.getWidth(),
                 image.getHeight());

    super.copyStateTo(dst);
  }

  public PixelBlit(ImageWrapper image, int[] pixels)
  {
    super(false);
    this.image=image;
    this.pixels=pixels;
  }
}
