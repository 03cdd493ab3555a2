/*
 * Base for menu screens whose content a subclass builds in rebuild, filling view and widget.
 * Activation, and each refresh while the screen is active, calls rebuild. Deactivation drops both
 * references, so rebuild must create them again.
 */
package unnamed;

public abstract class MenuListScreen extends BaseScreen {
   public final TextPainter titleStyle = PaintFactory.smallBoldPaint();
   public final TextPainter bodyStyle;
   public final TextPainter footerStyle;
   public MarkerFrame view;
   public MenuList widget;
   public String title;
   public int selectedIndex;

   public abstract void rebuild();

   public MarkerFrame frame() {
      return this.view;
   }

   public MenuCommand getActionCommand() {
      return ServiceTable.DEFAULT_THEME;
   }

   public final WrappedLabel createText(String text, int style) {
      return MapScreen.addTextLine(this.widget, text, false, style, this.ui.icons);
   }

   public boolean canLeave(boolean force) {
      return this.recordFrame(this.view);
   }

   public int handleKey(InputEvent event) {
      int result;
      // Touch hits -4 and -3 both act as the activation key code 7; -2 gives 3 and anything else
      // gives 4.
      switch(this.view.hitTest(event)) {
      case -4:
      case -3:
         result = this.handleEvent(KeyPress.ofCode(7));
         break;
      case -2:
         result = 3;
         break;
      default:
         result = 4;
      }

      return result;
   }

   public MenuListScreen(TaskDispatcher dispatcher) {
      super(dispatcher, (MenuCanvas)null);
      this.bodyStyle = PaintFactory.blackPaint(true);
      this.footerStyle = PaintFactory.blackBoldPaint(true);
   }

   public void onDeactivate() {
      this.widget = null;
      this.view = null;
   }

   public void onActivate() {
      this.rebuild();
   }

   public void onRefresh() {
      if(this.active) {
         this.rebuild();
      }

   }

   public MenuCommand getBackCommand() {
      MenuCommand theme;
      // A back soft key is offered only outside touch mode.
      if(!AppConfig.isTouchMode()) {
         theme = ServiceTable.BACK_THEME;
      } else {
         theme = null;
      }

      return theme;
   }
}
