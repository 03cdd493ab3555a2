package unnamed;

public final class DirectionsPanel extends MapScreen {

   private static final String FORMAT_ALT_TIME = LocationReporter.getLocaleString(483);
   private static final String FORMAT_ESTIMATED = LocationReporter.getLocaleString(56);
   private static final String FORMAT_ETA = LocationReporter.getLocaleString(8);
   private static final String TEXT_NO_ROUTE = LocationReporter.getLocaleString(410);
   private static final String SEPARATOR_MID = LocationReporter.getLocaleString(414);
   private static final String SEPARATOR_LAST = LocationReporter.getLocaleString(415);
   private static final String SEPARATOR_FINAL;
   private static final String SEPARATOR_CLOSE;
   private static final String PREFIX_LEAD;
   private static final String PREFIX_PLAIN;
   private static final String LINE_BREAK;
   private static final String TITLE_UNKNOWN;
   private static final String TITLE_UNKNOWN_TRAILER;
   private static final String TITLE_UNNAMED;
   private static final String LABEL_START;
   private static final String LABEL_END;
   private static final String FORMAT_DISTANCE_TIME;
   private static final String FORMAT_DATE = LocationReporter.getLocaleString(51);
   private static final String TARGET_STEP_LIST;
   private static final String ACTION_VIEW;
   private static final String ACTION_EDIT;
   private static final String TRUNCATION_NONE;
   private static final String FORMAT_WAIT;
   private static final String FORMAT_ELLIPSIS;
   private static final String FORMAT_ARRIVAL;
   private static final String FORMAT_LEG_DETAIL;
   private static final String ACTION_ENTER_FORWARD;
   private static final String ACTION_ENTER_BACK;
   private static final String FORMAT_NOTE = LocationReporter.getLocaleString(62);
   private static final String FORMAT_STEP_NUMBER;
   private static final String FORMAT_STOP_TITLE;
   private static final String FORMAT_SELECTED_STEP;
   private static final String FORMAT_NAME_VALUE;
   private static final String FORMAT_TIME = LocationReporter.getLocaleString(487);
   private static final String FORMAT_DURATION = LocationReporter.getLocaleString(484);
   private static final String FORMAT_TIME_VALUE = LocationReporter.getLocaleString(488);
   private static final String FORMAT_DURATION_VALUE = LocationReporter.getLocaleString(485);
   private static final String FORMAT_VALUE = LocationReporter.getLocaleString(486);
   private static final String ICON_LABEL;
   private static final String ICON_SYMBOL = LocationReporter.getLocaleString(436);
   private int maxStepWidth;

   static {
      SEPARATOR_FINAL = LocationReporter.getLocaleString(534);
      SEPARATOR_CLOSE = LocationReporter.getLocaleString(412);
      PREFIX_LEAD = LocationReporter.getLocaleString(413);
      PREFIX_PLAIN = LocationReporter.getLocaleString(532);
      LINE_BREAK = LocationReporter.getLocaleString(14);
      TITLE_UNKNOWN = LocationReporter.getLocaleString(77);
      TITLE_UNKNOWN_TRAILER = LocationReporter.getLocaleString(580);
      TITLE_UNNAMED = LocationReporter.getLocaleString(539);
      LABEL_START = LocationReporter.getLocaleString(479);
      LABEL_END = LocationReporter.getLocaleString(90);
      FORMAT_DISTANCE_TIME = LocationReporter.getLocaleString(279);
      TARGET_STEP_LIST = LocationReporter.getLocaleString(411);
      ACTION_VIEW = LocationReporter.getLocaleString(6);
      ACTION_EDIT = LocationReporter.getLocaleString(257);
      TRUNCATION_NONE = LocationReporter.getLocaleString(291);
      FORMAT_WAIT = LocationReporter.getLocaleString(79);
      FORMAT_ELLIPSIS = LocationReporter.getLocaleString(293);
      FORMAT_ARRIVAL = LocationReporter.getLocaleString(529);
      FORMAT_LEG_DETAIL = LocationReporter.getLocaleString(67);
      ACTION_ENTER_FORWARD = LocationReporter.getLocaleString(459);
      ACTION_ENTER_BACK = LocationReporter.getLocaleString(273);
      FORMAT_STEP_NUMBER = LocationReporter.getLocaleString(60);
      FORMAT_STOP_TITLE = LocationReporter.getLocaleString(535);
      FORMAT_SELECTED_STEP = LocationReporter.getLocaleString(582);
      FORMAT_NAME_VALUE = LocationReporter.getLocaleString(530);
      ICON_LABEL = "" + UiHelper.markChar('\uED3F') + " " + ICON_SYMBOL;
   }
   public MultiLineLabel titleWidget;
   public TextWidget subtitleWidget;


   private int waitSeconds;
   private boolean pendingSelection = false;


   public DirectionsPanel(
      final Controller controller,
      final AppState config,
      final LocationReporter resources,
      final Listener view
   ) {
      super(controller, config, resources, view);
      this.maxStepWidth = 0;
   }

   /** Route blue, as the route's line is drawn over the map tiles. */
   public static final int ROUTE_COLOR = 0xff0000ff;

   /**
    * The route's line over the map: the points of the current leg joined in order, an open line
    * (never closed back to its start) five pixels wide; fewer than two points draw nothing.
    */
   public final void drawAllItems( final GraphicsCanvas canvas ) {
      final Coordinate[] line = this.model instanceof Route ? ( (Route) this.model ).getLines() : null;
      if (line == null || line.length < 2) {
         return;
      }
      canvas.setGraphicsColor( ROUTE_COLOR );
      final Point from = new Point();
      final Point to = new Point();
      this.appState.toScreen( line[0], from );
      for (int i = 1; i < line.length; ++i) {
         this.appState.toScreen( line[i], to );
         final boolean flat = Math.abs( to.x - from.x ) >= Math.abs( to.y - from.y );
         for (int d = -2; d <= 2; ++d) {
            canvas.drawLine( from.x + (flat ? 0 : d), from.y + (flat ? d : 0),
               to.x + (flat ? 0 : d), to.y + (flat ? d : 0) );
         }
         from.x = to.x;
         from.y = to.y;
      }
   }

   public final void queueTimer() {}
   
   public final void enterDetailsMode() {}

   private static void appendLineBreak( final StringBuffer sb ) {
      sb.append( "\n" ).append( LINE_BREAK );
   }

   public static void logAction( final String action ) {
      EventLogger.appendEvent( (short) 4, "da", action );
   }

   public static void logViewAction( final String action ) {
      EventLogger.appendEvent( (short) 4, "al", action );
   }

   private static void logFormattedEvent( final String key, final String value ) {
      EventLogger.appendEvent((short) 4, "v", EventLogger.joinFields(new String[]{
         "v=" + key,
         "s=" + value
      }));
   }

   /** True while the panel shows no directions that could be kept. */
   /** True while the panel shows a route, which the route screen then saves. */
   public final boolean hasRouteModel() {
      return this.model instanceof Route;
   }

   public final boolean confirmSelection() {
      if (LocationReporter.hasSoftKeys()) {
         this.handleKeyPress(new KeyPress(56, 56, 13, false));
      } else {
         this.handleKeyPress(new KeyPress(35, 35, 13, false));
      }

      return true;
   }

   public final Tag getStatusA() {
      if (!LocationReporter.hasSoftKeys() || LocationReporter.requiresSignIn()) {
         return super.getStatusA();
      } else {
         return !this.isRouting()? StyleTable.TAG_DEFAULT_ROUTE : StyleTable.TAG_ALT_ROUTE;
      }
   }

   private static String getStopNameOrDuration( final FixedVector stop ) {
      final String formatted = TimeUtil.formatTime( stop.getScheduledTime() );

      if (StringUtil.isNullOrEmpty( formatted ) && stop.hasEstimate()) {
         return StringUtil.formatMessage(FORMAT_ESTIMATED, TimeUtil.formatDuration(stop.getDelay()));
      } else {
         return formatted;
      }
   }

   private static String getStopNameOrTime( final FixedVector stop ) {
      final String formatted = TimeUtil.formatTime( stop.getActualTime() );

      if (StringUtil.isNullOrEmpty( formatted ) && stop.hasActualTime()) {
         return StringUtil.formatMessage(FORMAT_ETA, TimeUtil.formatDuration(stop.getActualDuration()));
      } else {
         return formatted;
      }
   }

   public final int getOffsetX(final Locatable m) {
      return this.getWidthOf(m) / 3;
   }

   public final int getOffsetY(final Locatable m) {
      return -this.getHeightOf(m) / 2;
   }

   public final int getWidthOf( final Locatable point ) {
      return this.uiHelper.getMarkerWidth( point.getFlags() );
   }

   public final int getHeightOf( final Locatable point ) {
      return this.uiHelper.getMarkerHeight( point.getFlags() );
   }
   
   private Coordinate getStepPoint( final int stepIndex ) {
      return this.model.getItem( stepIndex ).getLocation();
   }

   public final FramedPanel createRouteLayer() {
      final String savedSuffix = HtmlBox.getTruncationSuffix();
      HtmlBox.setTruncationSuffix(TRUNCATION_NONE);

      this.model.getFirstItem();

      final Widget contentWidget = this.buildStepRow(
         this.model.getCount(),
         this.uiHelper.getInnerWidth(),
         true
      );
      final FramedPanel result = this.uiHelper.createMenuFor( contentWidget );
      HtmlBox.setTruncationSuffix( savedSuffix );
      return result;
   }

   private boolean isLastStepSelected() {
      return ( (VectorShape) this.model.getFirstItem() ).hasText();
   }

   public final Sizable getModel() {
      return this.model;
   }

   private RecordEntry getRecordEntry() {
      return (RecordEntry) this.model;
   }

   private Route getDirectionsRoute() {
      return (Route) this.model;
   }

   private DirectionsData getStopRoute() {
      return (DirectionsData) this.model;
   }

   private boolean isStreetViewRoute() {
      return this.model instanceof RecordEntry;
   }

   private boolean isStopRoute() {
      return this.model instanceof DirectionsData;
   }

   private boolean hasStartMarker() {
      return ( (Route) this.model ).getCurrentLeg().hasEndPlace();
   }

   private int getSelectionState() {
      if (this.getDirectionsRoute().hasNamedEndpoint()) {
         return !this.isLastStepSelected()? 1 : 0;
      } else {
         return 2;
      }
   }

   private int computeBottomY() {
      int maxWidth = 0;

      for (int i = 0; i < this.model.getWidth(); ++i) {
         final String code = this.getDirectionsRoute().getDirectionCode( i, this.uiHelper.iconCache );
         final int glyphWidth = this.defaultFont.stringWidth( code );

         if (glyphWidth > maxWidth) {
            maxWidth = glyphWidth;
         }
      }

      return maxWidth;
   }

   public final void onHide() {
      if (this.model != null) {
         final int nearestIndex = this.findNearestIndex(this.appState.getPosition());

         if (nearestIndex >= 0) {
            this.selectStep( nearestIndex, false, false );
         } else {
            this.model.setFlags((byte)0);
         }
      }
   }

   public final void reloadView() {
      if (this.model instanceof RecordEntry) {
         ( (Route) this.model ).setLegIndex( -1 );
      }

      this.controller.detach( (LayoutHost) this.model );
      this.controller.setActiveScreen( null );
      this.model = null;
   }
   
   public final void drawSelectedItem(final GraphicsCanvas canvas) {
      final Locatable selectedPoint = this.model.getFirstItem();

      if (selectedPoint != null && this.model.getFlags() == 1 && selectedPoint.getFlags() != 0) {
         this.drawCallout( canvas, selectedPoint );
      }
   }

   public final Tag getStatusB() {
      return this.model.getFlags() == 3? StyleTable.TAG_FOCUS: null;
   }

   public final String getUrl() {
      final String savedUrl = this.getTargetLabel();
      final TreeNode node = (TreeNode) this.model;

      if (node != null && node.getStatusLabel().equals(savedUrl)) {
         return "favorite:" + node.getText();
      } else {
         return null;
      }
   }

   public final String getSubtitle() {
      if (!LocationReporter.hasSoftKeys()) {
         final StringBuffer sb = new StringBuffer();

         if (this.model.getFlags() != 0) {
            if (this.model.getFlags() == 3) {
               return null;
            }

            this.appendStepConnector( sb, this.model.getCount() );
         } else {
            sb.append( TEXT_NO_ROUTE );
         }

         appendLineBreak(sb);
         return sb.toString();
      }

      return null;
   }

   private Widget wrapWithIndicator(final Widget contents, final int width, final int focusType) {
      final GridLayout wrapper = GridLayout.withSpacing(0);
      wrapper.appendChild( contents );
      final TextWidget statusIndicator;

      if (focusType == 0) {
         final CanvasFont font = this.defaultFont;
         String label;

         if (LocationReporter.hasSoftKeys()) {
            label = LocationReporter.getLocaleString(542);
         } else {
            label = LocationReporter.getLocaleString(125);
         }

         statusIndicator = new TextWidget(0, 0, width, font, label);
      } else {
         statusIndicator = new TextWidget(0, 0, width, StyleFactory.darkStyle(false),
                 LocationReporter.getLocaleString(506));
      }

      wrapper.appendChild( statusIndicator );
      wrapper.onScroll( width, Integer.MAX_VALUE );
      return wrapper;
   }

   private void appendStepConnector( final StringBuffer sb, final int stepIndex ) {
      final boolean isLast = stepIndex == this.model.getWidth() - 1;

      if (stepIndex > 0) {
         String separator;

         if (isLast) {
            if (!this.isStopRoute()) {
               separator = SEPARATOR_FINAL;
            } else {
               separator = SEPARATOR_LAST;
            }
         } else {
            separator = SEPARATOR_MID;
         }

         sb.append( separator );
      }

      if (!isLast) {
         if (sb.length() > 0) {
            sb.append( "   " );
            sb.append( SEPARATOR_CLOSE );
         } else {
            String lead;

            if (this.isStopRoute()) {
               lead = PREFIX_LEAD;
            } else {
               lead = PREFIX_PLAIN;
            }

            sb.append( lead );
         }
      }
   }

   public final boolean isEmbedded() {
      if (this.model != null && this.titleWidget != null) {
         final TreeNode node = (TreeNode) this.model;

         if (!node.getStatusLabel()
                 .equals(this.titleWidget.getLabel())
                 || this.subtitleWidget != null
                 && !this.getStopTitle().equals(this.subtitleWidget.text)) {
            this.titleWidget.onLabelChanged(node.getStatusLabel());
            // An empty title gets no label (createLabel), so there may be none to update.
            if (this.subtitleWidget != null) {
               this.subtitleWidget.setText(this.getStopTitle());
            }
         }
      }

      if (!this.pendingSelection) {
         if (!(this.model instanceof DirectionsData)) {
            return false;
         }

         if (getStopRoute().getDirectionsCount() == this.waitSeconds) {
            return false;
         }
      } else {
         this.pendingSelection = false;
      }

      return true;
   }

   private int getSelectedStepIndex() {
      int startIndex = this.getTargetIndex();

      if (this.hasStartMarker()) {
         --startIndex;
      }

      if (this.isOffline()) {
         --startIndex;
      }

      int j;

      if (startIndex >= 0) {
         for (j = 0; j < this.model.getWidth(); ++j) {
            final VectorShape step = (VectorShape) this.getDirectionsRoute().getItem(j);

            if (step.isType4() && step.kind == 1 && startIndex > 0) {
               --startIndex;

               if (!step.expanded) {
                  --startIndex;
               }
            }

            if (startIndex <= 0) {
               break;
            }

            --startIndex;
         }
      } else {
         j = -1;
      }

      return j;
   }

   private boolean advanceStep(final boolean force) {
      final int stepIndex = this.getSelectedStepIndex();

      if (this.model != null) {
         final int stepCount = this.model.getWidth();

         if (stepIndex >= 0 && stepIndex < stepCount
                 && (!force || ( (VectorShape) this.model.getItem( stepIndex ) ).hasText())) {
            logFormattedEvent("m", String.valueOf(stepIndex));
            this.selectStep( stepIndex, true, false );
            this.enterMapMode();
            return true;
         }
      }

      return false;
   }

   private void selectStep( final int stepIndex, final boolean updateMap, final boolean animate ) {
      final LayoutHost route = (LayoutHost) this.model;

      if (stepIndex >= 0 && stepIndex < this.model.getWidth() && updateMap) {
         if (animate) {
            final int curIndex = this.model.getCount();
            int startWidth = 0;
            int endWidth = 0;

            if (curIndex != -1) {
               startWidth = route.getLineWidth(curIndex);
               endWidth = route.getLineWidth(stepIndex);
            }

            if (startWidth != endWidth) {
               this.controller.animateTo(route.getLines(), startWidth, endWidth, Math.abs(curIndex - stepIndex));
            } else {
               this.controller.moveTo(this.getStepPoint(stepIndex));
            }
         } else {
            this.controller.moveTo( this.getStepPoint( stepIndex ) );
         }

         EventLogger.appendEvent( (short) 18, "dd", String.valueOf( stepIndex ) );
      }

      this.model.setSpacing( stepIndex );
      this.updateState();
   }

   public final void openUrlFromTarget() {
      final String targetLabel = this.getTargetLabel();

      if (TARGET_STEP_LIST.equals(targetLabel)) {
         logFormattedEvent("m", "#");
         this.enterMapMode();
         this.updateState();
      } else if (ACTION_ENTER_FORWARD.equals(targetLabel)) {
         final int entryStep = this.getSelectedStepIndex();
         this.getRecordEntry().collapseStep( entryStep );
         final int targetIndex = this.getTargetIndex();
         this.pendingSelection = true;
         this.updateState();
         this.currentScroll.tryScrollToChild( FormScreen.findNthSelectable( this.currentScroll, targetIndex ) );
      } else if (ACTION_ENTER_BACK.equals(targetLabel)) {
         final int entryStep = this.getSelectedStepIndex();
         this.getRecordEntry().expandStep( entryStep );
         this.pendingSelection = true;
         final int targetIndex = this.getTargetIndex();
         this.updateState();
         this.currentScroll.tryScrollToChild( FormScreen.findNthSelectable( this.currentScroll, targetIndex ) );
      } else if (ACTION_VIEW.equals(targetLabel)) {
         logAction("av");
         this.controller.beginDrag( (Route) this.model );
      } else if (ICON_LABEL.equals(targetLabel)) {
         logViewAction("va");
         this.controller.endDrag( (Route) this.model );
      } else if (ACTION_EDIT.equals(targetLabel)) {
         logAction("r");
         final Route currentRoute = (Route) this.model;
         final DateInputScreen endpoints = new DateInputScreen(
                 currentRoute.endPoint, currentRoute.startPoint,
                 currentRoute.metadata);
         final Route newRoute;

         if (currentRoute instanceof RecordEntry) {
            newRoute = new RecordEntry(endpoints, this.uiHelper.iconCache);
            newRoute.date = currentRoute.date;
            newRoute.revision = currentRoute.revision;
         } else if (!(currentRoute instanceof TrailerMessage)) {
            newRoute = new DirectionsData( endpoints );
         } else {
            newRoute = new TrailerMessage( endpoints );
         }

         this.controller.setActiveScreen( null );
         this.model = null;
         this.controller.replaceEntry( newRoute, true );
      } else {
         this.advanceStep( false );
         super.openUrlFromTarget();
      }
   }

   private String getStopTitle() {
      String title;
      if (this.model instanceof RecordEntry) {
         final RecordEntry poi = this.getRecordEntry();
         final String format = FORMAT_STOP_TITLE;
         final String placeName;
         if (poi.hasTitle()) {
            placeName = poi.getText() + " ";
         } else {
            placeName = TITLE_UNNAMED;
         }
         title = StringUtil.formatMessage(
                 format, placeName,
                 String.valueOf(this.getRecordEntry().legIndex + 1)).trim();
      } else if (!(this.model instanceof TrailerMessage)) {
         final DirectionsData selectedStop = this.getStopRoute();

         if (selectedStop.hasTitle()) {
            title = selectedStop.getText();
         } else {
            title = TITLE_UNKNOWN;
         }
      } else {
         final TrailerMessage trailer = (TrailerMessage) this.model;

         if (trailer.hasTitle()) {
            title = trailer.getText();
         } else {
            title = TITLE_UNKNOWN_TRAILER;
         }
      }

      return title;
   }

   private String getStepText( final VectorShape row ) {
      final FixedVector item = row.template;

      if (item != null) {
         final StringBuffer sb = new StringBuffer();

         if (!(row.isType3())) {
            if (item.getDistance() > 0) {
               final int unitCode = this.getDirectionsRoute().unitCode;
               final String distance = DistanceFormat
                       .formatDistance(item.getDistance(), unitCode);
               sb.append(StringUtil.formatMessage(FORMAT_DISTANCE_TIME,
                       item.getName(), distance));
            } else {
               sb.append(item.getName());
            }
         } else {
            sb.append(item.getValue());
         }

         return sb.toString();
      } else {
         return "";
      }
   }

   private String getStepLabel(final VectorShape row,
                               final boolean shortText) {
      final FixedVector item = row.template;

      if (item != null) {
         String stepText = null;

         if (!row.expanded) {
            // Japanese locale gets its own layout for type 1 and type 2 rows
            final boolean isRecordEntry = this.isStreetViewRoute()
                    && LocationReporter.getLocale().startsWith("ja");
            if (isRecordEntry && (row.isType1() || row.isType2())) {
               stepText = buildJapaneseStepText(shortText, row);
            } else {
               stepText = buildStandardStepText(row, shortText, item);
            }

            if (row.needsLoad() && !shortText) {
               return StringUtil.formatMessage(FORMAT_STEP_NUMBER, ""
                       + row.kind, stepText);
            }
         } else {
            stepText = StringUtil.formatMessage(FORMAT_SELECTED_STEP,
                    item.getValue());

            if (row.slope > 0) {
               return stepText + '\n' + TimeUtil.formatDuration(row.slope);
            }

            if (row.fixedX > 0) {
               final int unitCode = ((RecordEntry) this.model).unitCode;
               return stepText + '\n'
                       + DistanceFormat.formatDistance(row.fixedX, unitCode);
            }
         }

         return stepText;
      } else {
         return "";
      }
   }

   private String buildJapaneseStepText(final boolean shortText,
                                        final VectorShape row) {
      String stepText;
      final FixedVector item = row.template;
      final StringBuffer sb = new StringBuffer();
      if (row.isType1()) {
         sb.append(item.getName());
         if (!StringUtil.isNullOrEmpty(item.getNote())) {
            sb.append('\n');
            sb.append(StringUtil.formatMessage(FORMAT_NOTE, item
                    .getNote()));
         }

         sb.append('\n');
         final String time = getStopNameOrDuration(item);
         if (!StringUtil.isNullOrEmpty(time)) {
            sb.append(StringUtil.formatMessage(FORMAT_TIME_VALUE,
                    time, item.getValue()));
         } else {
            sb.append(StringUtil.formatMessage(FORMAT_VALUE, item
                    .getValue()));
         }
      } else if (row.isType2()) {
         final String time = getStopNameOrTime(item);
         if (StringUtil.isNullOrEmpty(time)) {
            sb.append(StringUtil.formatMessage(FORMAT_ALT_TIME,
                    item.getDetail()));
            if (item.getDistance() > 0) {
               final int unitCode = ((RecordEntry) this.model).unitCode;
               sb.append('\n');
               sb.append(DistanceFormat.formatDistance(item
                       .getDistance(), unitCode));
            }
         } else {
            sb.append(StringUtil.formatMessage(FORMAT_DURATION_VALUE,
                    time, item.getDetail()));
         }
      }

      stepText = sb.toString();
      return stepText;
   }

   private String buildStandardStepText(final VectorShape row,
                                        final boolean shortText,
                                        final FixedVector item) {
      String stepText;
      boolean showMetadata = !shortText;
      final StringBuffer sb = new StringBuffer();
      if (row.isType1() || row.isType0() || row.isType4()) {
         if (!StringUtil.isNullOrEmpty(item.getValue()) && row.isType1()) {
            sb.append(StringUtil.formatMessage(FORMAT_NAME_VALUE, item
                    .getName(), item.getValue()));
         } else {
            sb.append(item.getName());
         }

         if (!StringUtil.isNullOrEmpty(item.getNote())) {
            sb.append('\n');
            sb.append(StringUtil.formatMessage(FORMAT_NOTE, item
                    .getNote()));
         }
      }

      switch (row.type) {
         case 1:
            final String estimate = getStopNameOrDuration(item);
            if (!StringUtil.isNullOrEmpty(estimate)) {
               sb.append('\n');
               sb.append(StringUtil.formatMessage(FORMAT_TIME, estimate));
            }
            break;
         case 2:
            final String eta = getStopNameOrTime(item);
            if (StringUtil.isNullOrEmpty(eta)) {
               if (item.getDistance() > 0 && showMetadata) {
                  final int unitCode = ((RecordEntry) this.model).unitCode;
                  sb.append(DistanceFormat.formatDistance(item.getDistance(),
                          unitCode));
               }
            } else {
               sb.append(StringUtil.formatMessage(FORMAT_DURATION, eta));
            }

            if (sb.length() > 0) {
               sb.append('\n');
            }

            sb.append(item.getDetail());
            break;
         case 3:
            sb.append(item.getValue());
            break;
         case 4:
            if (row.needsLoad()) {
               if (item.getDistance() > 0 && showMetadata) {
                  sb.append(" - ");
                  final int unitCode = ((RecordEntry) this.model).unitCode;
                  sb.append(DistanceFormat.formatDistance(item.getDistance(),
                          unitCode));
               }
            }
            break;
         default:
            if (showMetadata) {
               if (!item.hasActualTime()) {
                  if (item.getDistance() > 0) {
                     sb.append('\n');
                     final int unitCode = ((RecordEntry) this.model).unitCode;
                     sb.append(DistanceFormat.formatDistance(item.getDistance(),
                             unitCode));
                  }
               } else {
                  sb.append('\n');
                  sb.append(TimeUtil.formatDuration(item.getActualDuration()));
               }
            }
      }

      stepText = sb.toString();
      return stepText;
   }

   private Widget buildStepRow(
      final int stepIndex,
      final int rowWidth,
      final boolean fitToScreen
   ) {
      if (this.model instanceof RecordEntry) {
         final RecordEntry points = this.getRecordEntry();
         final VectorShape stepWidget = (VectorShape) points.getItem( stepIndex );
         final String stepCode = this.getRecordEntry().describeItem(
            stepIndex, this.uiHelper.iconCache, fitToScreen );
         final int codeWidth = this.maxStepWidth + 1;
         final BoxLayoutPanel stepLayout = new BoxLayoutPanel( true, 4 );
         final BoxLayoutPanel textColumn = new BoxLayoutPanel( false, 4 );
         final TextWidget codeWidget = new TextWidget( 0, 2, codeWidth, this.defaultFont, stepCode );
         codeWidget.align = 2;
         stepLayout.appendChild( codeWidget );
         boolean hasCamera = false;
         final int textWidth = rowWidth - 16 - codeWidth;

         if (stepWidget.isType1() && stepWidget.template.fields.hasField(17)) {
            hasCamera = true;
            final String prefix = "" + UiHelper.markChar('\uED3F') + " ";
            final ProtoMessage camera = points.getExtra(stepWidget.template.fields.getIntAt(17, 0));
            String cameraText;
            if (camera.hasField(1)) {
               cameraText = prefix + camera.getString(1);
            } else {
               cameraText = prefix + camera.getString(2);
            }

            final CanvasFont cameraFont = TrafficSession.wrap( StyleFactory.blackStyle( false ), cameraText, 1, 1 );
            final TextWidget cameraWidget = new TextWidget( 0, 1, textWidth, cameraFont, cameraText, true );
            cameraWidget.color = -5636096;
            textColumn.appendChild( cameraWidget );
         }

         int selectionState = 2;
         final TextWidget labelWidget = new TextWidget( 0, 1, textWidth, this.defaultFont, this.getStepLabel( stepWidget, false ) );
         if (fitToScreen) {
            int maxLines = this.uiHelper.getTileHalfWidth() / this.defaultFont.getAscent();
            selectionState = this.getSelectionState();
            if (selectionState != 2) {
               --maxLines;
            }
            if (hasCamera) {
               --maxLines;
            }
            labelWidget.setMaxLines( maxLines );
         }

         labelWidget.setWidth( labelWidget.getTextWidth() );

         if (!stepWidget.isType2()) {
            labelWidget.color = -14006936;
         } else {
            labelWidget.color = -7566196;
         }

         textColumn.appendChild( labelWidget );
         stepLayout.appendChild( textColumn );

         if (selectionState != 2) {
            return this.wrapWithIndicator( stepLayout, rowWidth, selectionState );
         }
         return stepLayout;
      }

      int selectionState = 2;
      final VectorShape step = (VectorShape) this.model.getItem( stepIndex );
      final int textWidth = rowWidth - 12;
      final String code = this.getDirectionsRoute().getDirectionCode( stepIndex, this.uiHelper.iconCache );
      final TextWidget textWidget = new TextWidget( 0, 0, textWidth, this.defaultFont, code + " " + this.getStepText( step ) );
      if (fitToScreen) {
         int maxLines = this.uiHelper.getTileHalfWidth() / this.defaultFont.getAscent();
         selectionState = this.getSelectionState();
         if (selectionState != 2) {
            --maxLines;
         }
         textWidget.setMaxLines( maxLines );
      }

      textWidget.setWidth( textWidget.getTextWidth() );
      textWidget.color = -14006936;

      if (selectionState != 2) {
         return this.wrapWithIndicator( textWidget, textWidth, selectionState );
      }
      return textWidget;
   }

   private boolean publishStepList() {
      boolean hasMarker = false;

      if (this.isLastStepSelected()) {
         FixedVector.flushCache();
         final StringBuffer sb = new StringBuffer();
         sb.append( "streetview_directionstep:" );
         sb.append( this.model.getCount() + "" );
         final Coordinate[] lines = ( (Route) this.model ).getLines();
         final int width = this.model.getWidth();

         for (int index = 0; index < width; ++index) {
            sb.append( '\u0003' );
            final VectorShape step = (VectorShape) this.model.getItem( index );
            final int stepWidth = step.width;
            Coordinate nextPoint = null;
            Coordinate prevPoint = null;

            if (stepWidth + 1 < lines.length) {
               nextPoint = lines[step.width + 1];
            }

            if (stepWidth - 1 >= 0) {
               prevPoint = lines[step.width - 1];
            }

            final StringBuffer extraText = new StringBuffer();

            if (!LocationReporter.hasSoftKeys()) {
               this.appendStepConnector(extraText, index);
               DirectionsPanel.appendLineBreak(extraText);
            }

            new NavigationView(
               step.origin, step.label, this.getStepLabel( step, true ), extraText.toString(), prevPoint, nextPoint )
               .serialize( sb );
         }

         this.controller.stepList = sb.toString();
         hasMarker = true;
      }

      return hasMarker;
   }

   public final boolean handleAction( final KeyPress actionCode ) {
      if (actionCode.getChar() == '#') {
         if (this.model.getFlags() != 3) {
            logFormattedEvent("l", "#");
            this.enterListMode();
            final int current = this.model.getCount();
            int index = current;

            if (this.hasStartMarker()) {
               ++index;
            }

            if (this.isOffline()) {
               ++index;
            }

            for (int i = 0; i <= current; ++i) {
               final VectorShape step = (VectorShape) this.getDirectionsRoute().getItem( i );
               if (step.isType4() && step.kind == 1 && (i != current || !step.expanded)) {
                  ++index;

                  if (!step.expanded) {
                     ++index;
                  }
               }
            }

            this.currentScroll.tryScrollToChild( FormScreen.findNthSelectable( this.currentScroll, index ) );
            return true;
         }

         logFormattedEvent("m", "#");
         if (!this.advanceStep( false )) {
            this.enterMapMode();
            this.updateState();
         }

         return true;
      } else if (actionCode.getChar() == '8') {
         if (this.model.getFlags() != 3) {
            return this.publishStepList();
         } else if (this.advanceStep( true )) {
            return this.publishStepList();
         }
      } else if (!this.isRouting() && this.findNearestIndex( this.appState.getPosition() )
         >= 0 && actionCode.keyCode == 7) {
         return true;
      }

      if (this.model.getFlags() != 3) {
         final int keyChar = actionCode.keyChar;

         if (keyChar == this.nextKeyCode || keyChar == this.prevKeyCode) {
            int index = this.model.getCount();

            if (this.isMapOrDetailsMode()) {
               if (keyChar == this.nextKeyCode) {
                  index = Math.min( index + 1, this.model.getWidth() - 1 );
               } else {
                  index = Math.max( index - 1, 0 );
               }
            }

            this.selectStep( index, true, true );
            return true;
         }
      }

      return false;
   }

   public final void onRouteChanged(final Sizable points) {
      if (points == this.model && this.controller.getActiveScreen() != null) {
         this.updateState();
      } else {
         this.controller.statusText = null;
         final Route route = (Route) points;

         if (points.getWidth() != 0) {
            boolean complete = true;

            if (points instanceof DirectionsData) {
               complete = ( (DirectionsData) points ).isFinished();
            }

            this.setModel(points);
            int nearestIndex;

            if (!complete) {
               nearestIndex = this.findNearestIndex( this.appState.getPosition() );
            } else {
               nearestIndex = 0;
            }

            final LayoutHost host = (LayoutHost) points;
            final ZoomLevel zoom = host.createEntry( this.appState );
            final boolean zoomedOut = this.appState.getZoom().level < 14;

            if (zoom.isFinerThan(this.appState.getZoom()) || zoomedOut) {
               this.appState.setZoom(zoom);
            }

            final int legIndex = ( (Route) host ).legIndex;

            if (legIndex != -1) {
               this.enterMapMode();
               this.selectStep( legIndex, complete, false );
            } else if (nearestIndex >= 0) {
               this.selectStep( nearestIndex, complete, true );
            }

            // The leg stays selected: the panel paints its steps and line through
            // getCurrentLeg, which a leg index of -1 would break.
         }
      }
   }

   public final void onModelChanged( final Sizable points ) {
      this.model = points;

      if (points != null) {
         this.controller.setActiveScreen(this);
         this.updateState();
         this.layoutButtons();
         this.maxStepWidth = this.computeBottomY();
         final ListItem[] items;
         if (this.isStreetViewRoute()) {
            final RecordEntry entry = (RecordEntry) this.model;

            if (entry != null) {
               final int legCount = entry.getLegCount();
               items = new ListItem[legCount - 1];

               for (int i = 0; i < legCount - 1; ++i) {
                  items[i] = new VectorShape(entry, VectorShape
                          .selectFlag( entry.hasFlag(i) ),
                          i, i + 1);
                  ((VectorShape) items[i]).kind = VectorShape
                          .boolToInt(entry.hasFlag(i));
               }
            } else {
               items = null;
            }
         } else if (!(this.model instanceof TrailerMessage)) {
            final DirectionsData stops = (DirectionsData) this.model;
            items = new ListItem[1];
            items[0] = new FixedVector(stops);
         } else {
            final TrailerMessage trailer = (TrailerMessage) this.model;
            final FixedVector item = new FixedVector(trailer);
            item.displayMode = 1;
            item.sortKey = -1475408113;
            items = new ListItem[1];
            items[0] = item;
         }

         this.listener.setItems( items );

         if (( (Route) points ).legIndex == -1) {
            this.enterListMode();
         }
      }
   }

   public final void clearNetworkState() {
      this.maxStepWidth = this.computeBottomY();
      this.currentText = this.uiHelper.createLayoutWith(false, true, LocationReporter
              .requiresSignIn());
      this.currentScroll = (ScrollPane) this.currentText.getContent();
      final Route route = (Route) this.model;
      this.subtitleWidget = addLabel( StyleFactory.boldHeadingStyle(),
         this.getStopTitle(), this.currentScroll );
      addDefaultLabel(StringUtil.formatMessage(LABEL_START, DirectionsWizard.placeLabel(
              route.startPoint)), this.currentScroll);
      addDefaultLabel(StringUtil.formatMessage(LABEL_END, DirectionsWizard.placeLabel(route.endPoint)),
              this.currentScroll);
      final ScrollPane pane = this.currentScroll;

      if (!this.isStreetViewRoute()) {
         String lengthText = null;
         final Route directions = this.getDirectionsRoute();

         if (directions.isClosed()) {
            lengthText = DistanceFormat.formatDistance(directions.getLength(), directions.unitCode);
         }

         String waitText = null;

         if (directions.isHidden()) {
            waitText = StringUtil.formatMessage(FORMAT_WAIT,
                    TimeUtil.formatDuration(directions.getDuration()));
         }

         if (lengthText != null) {
            if (waitText != null) {
               addDefaultLabel(StringUtil.formatMessage(FORMAT_LEG_DETAIL, lengthText, waitText), pane);
            } else {
               addDefaultLabel(lengthText, pane);
            }
         } else if (waitText != null) {
            addDefaultLabel(waitText, pane);
         }

         if (directions.isHidden() && this.isStopRoute()) {
            this.waitSeconds = this.getStopRoute().getDirectionsCount();

            if (this.waitSeconds != -1) {
               if (this.waitSeconds >= 60) {
                  final int arrival = this.waitSeconds + directions.getDuration();
                  addDefaultLabel(StringUtil.formatMessage(FORMAT_ARRIVAL, TimeUtil.formatDuration(arrival)), pane);
               }
            } else {
               addDefaultLabel(StringUtil.formatMessage(FORMAT_ARRIVAL,
                       StringUtil.formatMessage(FORMAT_ELLIPSIS, "...")), pane);
            }
         }
      } else {
         final RecordEntry entry = this.getRecordEntry();
         addDefaultLabel(entry.getDescription(), pane);
         final ProtoMessage metadata = entry.getMetadata();

         if (metadata != null && TimeUtil.isDayChanged(metadata)) {
            addLabel(this.boldFont, StringUtil.formatMessage(
                    FORMAT_DATE, TimeUtil.formatDate(metadata)), pane);
         }
      }

      if (this.hasStartMarker()) {
         final CanvasFont iconFont = TrafficSession.wrap(
            StyleFactory.blackStyle( true ), ICON_LABEL,
            1, 1 );
         final String iconLabel = ICON_LABEL;
         final MultiLineLabel iconButton = FormScreen.addStyledButton( this.currentScroll, iconLabel,
            false, iconFont, this.uiHelper.glyphFont );
         iconButton.ready = true;
         iconButton.setColors( -5636096, -5636096 );
         iconButton.setPadding(4);
      }

      if (this.isOffline()) {
         final MultiLineLabel stepListButton = createTextLayer(TARGET_STEP_LIST, this.currentScroll);
         stepListButton.setColors( -5636096, -5636096 );
         stepListButton.setPadding(4);
      }

      final ScrollPane listPane = this.currentScroll;
      final int itemIndent = this.maxStepWidth + 8;

      for (int i = 0; i < this.model.getWidth(); ++i) {
         final VectorShape stepWidget = (VectorShape) this.model.getItem( i );

         if (i != 0) {
            this.model.getItem( i - 1 );
         }

         if (stepWidget.kind == 1 && this.model instanceof RecordEntry) {
            final boolean wasExpanded = stepWidget.expanded;
            stepWidget.markDirty();
            createLabelMarker( this.buildStepRow( i, FormScreen.getContainerWidth( listPane ), false )
               , listPane );
            if (!wasExpanded) {
               stepWidget.markClean();
            }

            if (!stepWidget.expanded) {
               addTextItem(ACTION_ENTER_BACK, listPane, itemIndent);
               createLabelMarker( this.buildStepRow( i, FormScreen.getContainerWidth( listPane ), false )
                  , listPane );
            } else {
               addTextItem(ACTION_ENTER_FORWARD, listPane, itemIndent);
            }
         } else {
            createLabelMarker( this.buildStepRow( i, FormScreen.getContainerWidth( listPane ), false )
               , listPane );
         }
      }

      if (( (Route) this.model ).hasAnyMarker()) {
         createTextLayer(ACTION_VIEW, this.currentScroll);
      }

      createTextLayer(ACTION_EDIT, this.currentScroll);
      this.titleWidget = createTextLayer( ( (TreeNode) this.model ).getStatusLabel(), this.currentScroll);
      this.currentScroll.selectFirstClickable();
      this.currentScroll.expandToContent();
   }
}
