package unnamed;

// Widget whose active state is taken from an attached target widget when one is set.
public final class DelegatingWidget extends CheckBox implements Scrollable
{
   private Widget target;

   public DelegatingWidget( CanvasFont font )
   {
      super(font, "");
   }

   /**
    * Passing null detaches, so isActiveChild falls back to the checkbox's own state.
    */
   public final void attach( Widget targetWidget )
   {
      target = targetWidget;
   }

   public final void detach()
   {
      target = null;
   }

   public final boolean isActiveChild()
   {
      return target == null ? super.isActiveChild() : target.isActiveChild();
   }

   public final int getCount()
   {
      return getBoxSize();
   }
}
