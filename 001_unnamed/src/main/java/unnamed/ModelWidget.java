/*
 * Shows one ImageWrapper drawn at the paint origin, sized to the image, or to zero when there is
 * none.
 */
package unnamed;

/** Widget displaying an image. */
public class ModelWidget extends Widget {
  public ModelWidget(int x, int y, ImageWrapper model) {
    super(x, y, 0, 0);
    this.model = model;
    // The position is read back from the fields set by the superclass before the size is applied.
    x = this.x;
    y = this.y;
    if (this.model != null) {
      setBounds(x, y, this.model.getWidth(), this.model.getHeight());
    } else {
      setBounds(x, y, 0, 0);
    }
  }

  public ModelWidget(ImageWrapper model) {
    this.model = model;
  }

  public ImageWrapper model;

  public int getHeight() {
    return model != null ? model.getHeight() : 0;
  }

  public int getWidth() {
    return model != null ? model.getWidth() : 0;
  }

  public boolean hasModel() {
    return model != null;
  }

  /**
   * Returns true only when a different image is set; the bounds are not changed here.
   */
  public final boolean setModel(ImageWrapper wrapper) {
    if (wrapper == model) {
      return false;
    } else {
      model = wrapper;
      return true;
    }
  }

  public void paint(GraphicsContext g, int x, int y) {
    if (model != null) {
      g.drawImage(model, x, y);
    }
  }

  public final void onVerticalChange(int w, int h) {
    // Resizes to the current image, so a widget whose image was swapped takes on the new size
    // here.
    setSize(getWidth(), getHeight());
  }
}
