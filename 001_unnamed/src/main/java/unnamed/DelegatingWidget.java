/*
 * Drop-down that reports its label width as available width and takes root status from a delegate
 * widget when one is set.
 */
package unnamed;

public final class DelegatingWidget extends DropDown implements Container {
  private Widget delegate;

  public final void setDelegate(Widget widget) {
    delegate = widget;
  }

  public DelegatingWidget(FontRenderer font, TextField textField) {
    super(font, "", textField);
  }

  public final int getAvailableWidth() {
    return getLabelWidth();
  }

  public final boolean isRoot() {
    return delegate != null ? delegate.isRoot() : super.isRoot();
  }
}
