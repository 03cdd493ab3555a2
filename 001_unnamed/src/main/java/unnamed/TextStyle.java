/*
 * An empty-labelled check box that takes its isRoot answer from a delegate when one is set,
 * reports its box size as its available width, and ignores release.
 */
package unnamed;

public final class TextStyle extends CheckBox implements Container {

   private Widget delegate;


   public TextStyle(FontRenderer font) {
      super(font, "");
   }

   public final void setDelegate(Widget delegate) {
      this.delegate = delegate;
   }

   public final boolean isRoot() {
      return this.delegate == null?super.isRoot():this.delegate.isRoot();
   }

   public final int getAvailableWidth() {
      return this.getBoxSize();
   }

   public void onRelease() {}
}
