/*
 * Shows a popup menu over the map for the current position. On show it starts two lookups at once:
 * a ServerConnection for the position and a VectorShape data request sent through the global
 * AppState. Rows stand in for the lookups' results until they answer. Each answer, in handle or
 * onUpdate, clears its own flag and queues a rebuild, and the menu is rebuilt only when both are
 * done. Choosing a row sets mode and logs an event. tick hides the screen as soon as the position
 * differs from the one it opened at.
 */
package unnamed;

public final class SelectionScreen extends ContentScreen implements ClickListener {
   /**
    * The labels are looked up once, when the class loads.
    */
   public static final String label1 = LocationReporter.getLocaleString(64);
   public static final String label2 = LocationReporter.getLocaleString(63);
   public static final String label3 = LocationReporter.getLocaleString(420);
   public static final String label4 = LocationReporter.getLocaleString(431);
   public static final String label5 = LocationReporter.getLocaleString(554);
   public static final String label6 = LocationReporter.getLocaleString(294);
   public static final String label7 = LocationReporter.getLocaleString(503);
   public static final String label8 = LocationReporter.getLocaleString(31);
   public static final String label9 = LocationReporter.getLocaleString(507);
   public static final String label10 = LocationReporter.getLocaleString(179);
   private final Object lock = new Object();
   private final AppState appState;
   /**
    * True from onShow until this connection's answer comes to handle.
    */
   private boolean requesting;
   private Coordinate lastPosition;
   private String selectedName;
   private boolean hasName;
   private VectorShape shape;
   private ServerConnection connection;
   /**
    * The widest row text plus 8, in pixels, gathered by addItem during buildContent.
    */
   private int listWidth;
   private boolean dirty;
   /**
    * True from onShow until onUpdate sees the shape change.
    */
   private boolean fetching;
   public int mode;
   /** Label of the item chosen last. */
   private String currentLabel;
   /** The items, told apart by widget: their labels may be alike. */
   private MultiLineLabel item1, item2, item3, item4, item7, item10;

   /**
    * Rebuilds only once both lookups are done. It shares the lock with paint, so a paint never
    * sees a half-built panel. dirty makes tick request a redraw. The lookups answer on the HTTP
    * thread; the panel is rebuilt on the UI thread, between its keys and ticks.
    */
   private void refreshIfReady() {
      javax.microedition.lcdui.Display.getDisplay(LocationReporter.getInstance().getMidlet())
            .callSerially(new Runnable() {
               public void run() {
                  rebuildIfReady();
               }
            });
   }

   private void rebuildIfReady() {
      synchronized(this.lock) {
         if(!this.requesting && !this.fetching) {
            this.buildContent();
            this.dirty = true;
         }
      }

   }

   public final void paint(GraphicsCanvas canvas) {
      synchronized(this.lock) {
         // dirty is cleared inside the lock, so a rebuild that finishes after this paint sets it
         // again and the next tick asks for another paint.
         this.dirty = false;
         this.uiHelper.drawRedX(canvas, this.uiHelper.width >> 1, this.uiHelper.selectedIndex >> 1);
         super.paint(canvas);
      }
   }

   public final void onShow() {
      EventLogger.appendEvent((short)16, "c", EventLogger.joinFields(new String[]{"a=o", "i="}));
      this.mode = 0;
      // The position is saved here so tick can tell when it has moved.
      this.lastPosition = this.appState.getPosition();
      this.dirty = false;
      this.selectedName = null;
      this.hasName = false;
      this.shape = null;
      this.connection = null;
      AppState global = AppState.getInstance();
      this.connection = null;
      this.shape = null;
      this.fetching = false;
      this.requesting = false;
      // Both flags are set before either request is sent, so an early answer to one cannot rebuild
      // the menu while the other is still pending.
      this.requesting = true;
      Coordinate requestPosition = this.appState.getPosition();
      this.connection = new ServerConnection(this, requestPosition);
      this.fetching = true;
      Coordinate shapePosition = this.appState.getPosition();
      int viewWidth = this.appState.getViewWidth();
      int viewHeight = this.appState.getViewHeight();
      int zoom = this.appState.getMapView().zoom;
      this.shape = new VectorShape(shapePosition, viewWidth, viewHeight, zoom);
      this.shape.listener = this;
      if(this.connection != null) {
         // broken is cleared before the connection is sent.
         this.connection.broken = false;
      }

      if(this.connection != null) {
         this.connection.dispatchOrRelease();
      }

      if(this.shape != null) {
         global.dispatchDataRequest(this.shape);
      }

      super.onShow();
   }

   public final int handleKey(KeyPress key) {
      // Key code 8 returns 1 without choosing a row.
      if(key.keyCode == 8) {
         return 1;
      } else if(this.scrollPane.handleEvent(key) != -3) {
         return 4;
      } else {
         this.currentLabel = ((MultiLineLabel)this.scrollPane.getActiveChild()).getLabel();
         int eventId = -1;
         // The focused item is matched by its widget, since two labels may have the same text.
         Widget active = this.scrollPane.getActiveChild();
         if(active == this.item1) {
            this.mode = 2;
            eventId = 30;
         } else if(active == this.item2) {
            this.mode = 1;
            eventId = 31;
         } else if(active == this.item3) {
            this.mode = 3;
            eventId = 33;
         } else if(active == this.item7) {
            eventId = 32;
            this.mode = 5;
            FixedVector.notifyParent();
         } else if(active == this.item10) {
            this.mode = 6;
         } else if(active == this.item4) {
            this.mode = 4;
            eventId = 41;
         }

         if(eventId != -1) {
            EventLogger.appendEvent((short)16, "c", EventLogger.joinFields(new String[]{"a=s", "i=" + eventId}));
         }

         return 1;
      }
   }

   public final void buildContent() {
      int selected;
      if(this.scrollPane != null) {
         // The focused row's index is kept so focus can return to the same position after the
         // rebuild.
         selected = this.scrollPane.indexOfChild(this.scrollPane.getActiveChild());
      } else {
         selected = -1;
      }

      this.listWidth = 0;
      // For example, a width of 240 gives a panel 192 wide. The height is half of selectedIndex
      // minus the tab size, minus the margin and 4, because the shift binds more loosely than the
      // minus.
      int panelWidth = this.uiHelper.width * 80 / 100;
      int panelHeight = (this.uiHelper.selectedIndex - UiHelper.getTabSize() >> 1) - UiHelper.verticalMargin - 4;
      this.panel = new FramedPanel(0, UiHelper.verticalMargin, panelWidth, panelHeight, false);
      this.scrollPane = UiHelper.createPanel(this.panel);
      this.panel.setSingleChild(this.scrollPane);
      String title;
      // While the shape lookup runs, the title is label6; after it, the title is the first
      // result's name, or label5 when there was none.
      if(!this.fetching) {
         if(this.selectedName != null) {
            title = this.selectedName;
         } else {
            title = label5;
         }
      } else {
         title = label6;
      }

      TextWidget header = new TextWidget(this.bodyFont, title);
      header.setWidth(FormScreen.getContainerWidth(this.scrollPane));
      FormScreen.attach(this.scrollPane, header);
      if(FixedVector.isSupported()) {
         this.item1 = this.addItem(label1, true);
         this.item2 = this.addItem(label2, true);
      }

      // While the server request runs, a row that cannot be chosen shows label8; after it, item7
      // appears only if the server returned a name, else label9 shows and cannot be chosen.
      if(!this.requesting) {
         if(!this.hasName) {
            this.addItem(label9, false);
         } else {
            this.item7 = this.addItem(label7, true);
         }
      } else {
         this.addItem(label8, false);
      }

      if(MapScreen.areTermsAccepted()) {
         this.item10 = this.addItem(label10, true);
      }

      this.item3 = this.addItem(label3, true);
      this.item4 = this.addItem(label4, true);
      this.scrollPane.notifyParent();
      // The pane is widened to the panel's inner width when room is left after the widest row, its
      // margin and 8 pixels.
      if(this.scrollPane.width - 8 - this.scrollPane.margin - this.listWidth > 0) {
         this.scrollPane.setWidth(this.panel.getInnerWidth());
      }

      int markX = this.uiHelper.width + UiHelper.getRowGap() >> 1;
      int markY = this.uiHelper.selectedIndex - UiHelper.getTabSize() >> 1;
      // Centres the panel: a width of 240 and a panel 192 wide give x = 24.
      this.panel.setX(this.uiHelper.width - this.panel.width >> 1);
      this.panel.setMark(markX, markY);
      if(selected >= 0) {
         Widget child = this.scrollPane.getChild(selected);
         child.closeIfReady();
         this.scrollPane.tryScrollToChild(child);
      } else {
         this.panel.updateScroll();
      }

   }

   public final void onUpdate() {
      // The shape is read only while the screen is active and the shape reports a change; its
      // first result supplies the name.
      if(this.active && this.shape != null && this.shape.dirty) {
         this.fetching = false;
         if(this.shape.size() > 0) {
            this.selectedName = this.shape.getResult(0).getName();
         }

         this.refreshIfReady();
      }
   }

   public final void handle(ServerConnection connection) {
      // Answers from a connection that a later onShow replaced, or that arrive while the screen is
      // inactive, are ignored.
      if(this.active && connection == this.connection) {
         this.requesting = false;
         this.hasName = connection.hasName();
         this.refreshIfReady();
      }

   }

   public final boolean tick(boolean force) {
      // Any move away from the saved position closes the menu, because its contents belong to that
      // spot.
      if(!this.appState.getPosition().equals(this.lastPosition)) {
         this.hide();
         return false;
      } else {
         return super.tick(force) || this.dirty;
      }
   }

   private MultiLineLabel addItem(String text, boolean selectable) {
      MultiLineLabel item = this.addLabel(text, 4);
      // ready marks the row as one that can be chosen.
      item.ready = selectable;
      MultiLineLabel result = item;
      // Rows that cannot be chosen count toward the width too.
      this.listWidth = Math.max(this.listWidth, this.bodyFont.stringWidth(text) + 8);
      return result;
   }

   public final Tag getStyle() {
      return StyleTable.screenStyle;
   }

   public final void onHide() {
      super.onHide();
      EventLogger.appendEvent((short)16, "c", EventLogger.joinFields(new String[]{"a=c", "i="}));
   }

   public SelectionScreen(StateController context, AppState appState) {
      super(context);
      this.appState = appState;
   }
}
