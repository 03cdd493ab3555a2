package unnamed;

import java.util.Vector;

public final class DirectionStepsPanel extends NavigationController {
   private static final String stepTimeFormat          = LocationReporter.getStringById(483);
   private static final String intervalFormat          = LocationReporter.getStringById(56);
   private static final String lastStepPrefix          = LocationReporter.getStringById(534);
   private static final String clearAction             = LocationReporter.getStringById(273);
   private static final String transitSuffix           = LocationReporter.getStringById(412);
   private static final String firstTransitPrefix      = LocationReporter.getStringById(413);
   private static final String firstStepPrefix         = LocationReporter.getStringById(532);
   private static final String indentText              = LocationReporter.getStringById(14);
   private static final String defaultStepTitle        = LocationReporter.getStringById(77);
   private static final String defaultRecordTitle      = LocationReporter.getStringById(580);
   private static final String emptyStopName           = LocationReporter.getStringById(539);
   private static final String originLabel              = LocationReporter.getStringById(479);
   private static final String hashAction              = LocationReporter.getStringById(411);
   private static final String footerFormat            = LocationReporter.getStringById(62);
   private static final String titleFormat             = LocationReporter.getStringById(535);
   private static final String namedFormat             = LocationReporter.getStringById(530);
   private static final String scheduleFormat          = LocationReporter.getStringById(487);
   private static final String timeFormat              = LocationReporter.getStringById(484);
   private static final String detailFormat            = LocationReporter.getStringById(488);
   private static final String detailTimeFormat        = LocationReporter.getStringById(485);
   private static final String detailFallbackFormat    = LocationReporter.getStringById(486);
   private static final String elapsedFormat           = LocationReporter.getStringById(8);
   private static final String emptyStatus             = LocationReporter.getStringById(410);
   private static final String middleSeparator         = LocationReporter.getStringById(414);
   private static final String lastTransitSeparator    = LocationReporter.getStringById(415);
   private static final String destinationLabel        = LocationReporter.getStringById(90);
   private static final String stepDistanceFormat      = LocationReporter.getStringById(279);
   private static final String dateLabelFormat         = LocationReporter.getStringById(51);
   private static final String avoidAction             = LocationReporter.getStringById(6);
   private static final String rerouteAction           = LocationReporter.getStringById(257);
   private static final String viewStepsTag            = LocationReporter.getStringById(291);
   private static final String arrivalFormat           = LocationReporter.getStringById(529);
   private static final String unknownTimeText         = LocationReporter.getStringById(293);
   private static final String legTypeFormat           = LocationReporter.getStringById(79);
   private static final String durationAndTypeFormat   = LocationReporter.getStringById(67);
   private static final String enterAction             = LocationReporter.getStringById(459);
   private static final String stepPrefixFormat        = LocationReporter.getStringById(60);
   private static final String stepNameFormat          = LocationReporter.getStringById(582);
   private static final String favoriteSuffix          = LocationReporter.getStringById(436);
   private static final String favoriteLabel            = new StringBuffer(String.valueOf(UIHelper.makeSeparator('\ued3f'))).append(" ").append(DirectionStepsPanel.favoriteSuffix).toString();

   private int leftPadding = 0;

   public WrappedTextWidget nameWidget;
   // The action rows, told apart by widget: their hidden labels are all alike.
   private Widget hashRow, favoriteRow, avoidRow, rerouteRow;
   private final Vector enterRows = new Vector(), clearRows = new Vector();
   public TextLabel subtitleLabel;
   private int stopCount;
   private boolean refreshPending = false;

   public DirectionStepsPanel(MapScreen var1, MapTileManager var2, LocationReporter var3, PlayerSession var4) {
      super(var1, var2, var3, var4);
   }

   public final void drawAllMarkers(GraphicsContext var1) {
   }
   public final void postTimerIfAbsent() {
   }
   public final void stopNavigation() {
   }

   // ─── Small helpers ───────────────────────────────

   private static void appendNewline(StringBuffer var0) {
      var0.append("\n").append(indentText);
   }

   public static void logDirectionAction(String var0) {
      EventLogger.recordEvent((short)4, "da", var0);
   }
   public static void logVariantAction(String var0) {
      EventLogger.recordEvent((short)4, "al", var0);
   }
   private static void logValueAction(String var0, String var1) {
      String[] var2 = new String[]{new StringBuffer("v=").append(var0).toString(), new StringBuffer("s=").append(var1).toString()};
      EventLogger.recordEvent((short)4, "v", EventLogger.joinPipeDelimited(var2));
   }
   public final boolean onReset() {
      if (LocationReporter.isAllowed()) {
         this.handleEvent(new KeyPress(56, 56, 13, false));
         return true;
      } else {
         this.handleEvent(new KeyPress(35, 35, 13, false));
         return true;
      }
   }

   public final Mode getStartStyle() {
      if (LocationReporter.isAllowed() && !LocationReporter.isTestMode()) {
         return !this.isRouteActive() ? ConfigKeys.altStartStyle : ConfigKeys.startStyle;
      } else {
         return super.getStartStyle();
      }
   }

   private static String formatStartTime(AuthManager var0) {
      String var1 = TimeUtil.formatStoredTime(var0.getStartRecord());
      return TextUtil.isEmpty(var1) && var0.hasStartInterval() ? TextUtil.formatOneArg(intervalFormat, TimeUtil.formatDuration(var0.getStartDuration())) : var1;
   }
   private static String formatEndTime(AuthManager var0) {
      String var1 = TimeUtil.formatStoredTime(var0.getEndRecord());
      return TextUtil.isEmpty(var1) && var0.hasEndInterval() ? TextUtil.formatOneArg(elapsedFormat, TimeUtil.formatDuration(var0.getEndDuration())) : var1;
   }
   public final int getOffsetX(Column var1) {
      return this.getItemWidth(var1) / 3;
   }
   public final int getOffsetY(Column var1) {
      return -this.getItemHeight(var1) / 2;
   }
   public final int getItemWidth(Column var1) {
      return this.uiHelper.getMarkerWidth(var1.getKind());
   }
   public final int getItemHeight(Column var1) {
      return this.uiHelper.getMarkerHeight(var1.getKind());
   }

   private Coordinate getStepCoordinate(int var1) {
      return this.model.getItemAt(var1).getCoordinate();
   }

   public final ChoiceGroup getCurrentView() {
      String var1 = BoxWidget.getEllipsis();
      BoxWidget.setEllipsis(viewStepsTag);
      Object var2 = this.model.getSelectedItem();
      var2 = this.buildStepRow(this.model.getSelectedIndex(), this.uiHelper.getInnerWidth(), true);
      var2 = this.uiHelper.createLayoutForOption((Widget)var2);
      BoxWidget.setEllipsis(var1);
      return (ChoiceGroup)var2;
   }

   private boolean isLastStepFlagged() {
      return ((VectorPath)this.model.getSelectedItem()).hasName();
   }

   public final ItemList getCurrentItem() {
      return this.model;
   }
   private RecordItem asStreetViewItem() {
      return (RecordItem)this.model;
   }
   private Directions asRouteItem() {
      return (Directions)this.model;
   }
   private DirectionsResponse asTransitItem() {
      return (DirectionsResponse)this.model;
   }
   private boolean isStreetViewItem() {
      return this.model instanceof RecordItem;
   }
   private boolean isTransitItem() {
      return this.model instanceof DirectionsResponse;
   }
   private boolean hasNavigationHeader() {
      return ((Directions)this.model).getCurrentLeg().isLegacy();
   }
   private int getLeadingSlots() {
      return ((Directions)this.model).hasDisplayName() ? (!this.isLastStepFlagged() ? 1 : 0) : 2;
   }

   private int getMaxStepIndex() {
      int var1 = 0;

      for(int var2 = 0; var2 < this.model.getItemCount(); ++var2) {
         int var3 = this.bodyFont.getStringWidth(((Directions)this.model).getStopTypeText(var2, this.uiHelper.inputSource));
         if (var3 > var1) {
            var1 = var3;
         }
      }

      return var1;
   }

   public final void onResume() {
      if (this.model != null) {
         int var1 = this.findNearestIndex(this.mapTileManager.getCenter());
         if (var1 >= 0) {
            this.selectStep(var1, false, false);
            return;
         }

         this.model.setMode((byte)0);
      }

   }
   public final void reloadRoute() {
      if (this.model instanceof RecordItem) {
         ((Directions)this.model).setLegIndex(-1);
      }

      this.mapScreen.showDialog((Context)this.model);
      this.mapScreen.setCurrentScreen(null);
      this.model = null;
   }
   public final void drawCurrentTarget(GraphicsContext var1) {
      Column var2 = this.model.getSelectedItem();
      if (var2 != null && this.model.getMode() == 1 && var2.getKind() != 0) {
         this.drawRouteStep(var1, var2);
      }
   }
   public final Mode getEndStyle() {
      return this.model.getMode() == 3 ? ConfigKeys.endStyle : null;
   }
   public final String getCurrentUrl() {
      MenuNode var2 = (MenuNode)this.model;
      // The status row, told by widget: a step row's empty label matched the hidden status text.
      return var2 != null && this.routeWidget != null && this.routeScroll.getAttached() == this.nameWidget ? new StringBuffer("favorite:").append(var2.getLabel()).toString() : null;
   }

   public final String getSubtitle() {
      if (!LocationReporter.isAllowed()) {
         StringBuffer var1 = new StringBuffer();
         if (this.model.getMode() == 0) {
            var1.append(emptyStatus);
         } else {
            if (this.model.getMode() == 3) {
               return null;
            }

            this.appendStepPrefix(var1, this.model.getSelectedIndex());
         }

         appendNewline(var1);
         return var1.toString();
      } else {
         return null;
      }
   }
   private Widget wrapInSlots(Widget var1, int var2, int var3) {
      GridLayout var4 = GridLayout.ofSpacing(0);
      var4.add(var1);
      Object var5;
      if (var3 == 0) {
         TextLabel var6 = new TextLabel(0, 0, var2, this.bodyFont, LocationReporter.getStringById(LocationReporter.isAllowed() ? 542 : 125));
         var5 = var6;
      } else {
         var5 = new TextLabel(0, 0, var2, ColorFactory.createDarkStyle(false), LocationReporter.getStringById(506));
      }

      var4.add((Widget)var5);
      var4.onVerticalChange(var2, Integer.MAX_VALUE);
      return var4;
   }

   private void appendStepPrefix(StringBuffer var1, int var2) {
      boolean var3;
      if (var2 == this.model.getItemCount() - 1) {
         var3 = true;
      } else {
         var3 = false;
      }

      if (var2 > 0) {
         String var4;
         if (var3) {
            var4 = !this.isTransitItem() ? lastStepPrefix : lastTransitSeparator;
         } else {
            var4 = middleSeparator;
         }

         var1.append(var4);
      }

      if (!var3) {
         if (var1.length() > 0) {
            var1.append("   ");
            var1.append(transitSuffix);
         } else {
            var1.append(this.isTransitItem() ? firstTransitPrefix : firstStepPrefix);
         }

      }
   }
   public final boolean isOverlayVisible() {
      if (this.model != null && this.nameWidget != null) {
         MenuNode var1 = (MenuNode)this.model;
         if (!var1.getStatusText().equals(this.nameWidget.getText()) || !this.getTitleText().equals(this.subtitleLabel.lines)) {
            this.nameWidget.setText(var1.getStatusText());
            this.subtitleLabel.setText(this.getTitleText());
         }
      }

      if (this.refreshPending) {
         this.refreshPending = false;
      } else if (!(this.model instanceof DirectionsResponse) || this.asTransitItem().getDistance() == this.stopCount) {
         return false;
      }

      return true;
   }

   private int computeCurrentStepIndex() {
      int var1 = this.getCurrentStepIndex();
      var1 -= !this.hasNavigationHeader() ? 0 : 1;
      var1 -= !NavigationController.isOffline() ? 0 : 1;
      if (var1 < 0) {
         return -1;
      } else {
         int var2;
         for(var2 = 0; var2 < this.model.getItemCount(); ++var2) {
            VectorPath var3 = (VectorPath)this.asRouteItem().getItemAt(var2);
            if (var3.isFailed() && var3.width == 1 && var1 > 0) {
               --var1;
               if (!var3.loaded) {
                  --var1;
               }
            }

            if (var1 <= 0) {
               break;
            }

            --var1;
         }

         return var2;
      }
   }
   private boolean moveToNextStep(boolean var1) {
      int var2 = this.computeCurrentStepIndex();
      if (this.model != null) {
         int var3 = this.model.getItemCount();
         if (var2 >= 0 && var2 < var3 && (!var1 || ((VectorPath)this.model.getItemAt(var2)).authManager.hasName())) {
            logValueAction("m", String.valueOf(var2));
            this.selectStep(var2, true, false);
            this.startNavigation();
            return true;
         }
      }

      return false;
   }
   private void selectStep(int var1, boolean var2, boolean var3) {
      Directions var4 = (Directions)this.model;
      if (var1 >= 0 && var1 < this.model.getItemCount() && var2) {
         if (var3) {
            int var5 = this.model.getSelectedIndex();
            int var6 = 0;
            int var7 = 0;
            if (var5 != -1) {
               var7 = var4.getPointValue(var5);
               var6 = var4.getPointValue(var1);
            }

            if (var7 != var6) {
               this.mapScreen.showRoute(var4.getAllLegs(), var7, var6, Math.abs(var5 - var1));
            } else {
               this.mapScreen.moveToPoint(this.getStepCoordinate(var1));
            }
         } else {
            this.mapScreen.moveToPoint(this.getStepCoordinate(var1));
         }

         EventLogger.recordEvent((short)18, "dd", String.valueOf(var1));
      }

      this.model.setSelectedIndex(var1);
      this.refreshState();
   }
   public final void handleExternalLink() {
      // The rows are told apart by widget: their hidden labels all matched the first action's.
      Widget var1 = this.routeScroll.getAttached();
      if (var1 != this.hashRow) {
         if (!this.enterRows.contains(var1)) {
            if (!this.clearRows.contains(var1)) {
               if (var1 != this.avoidRow) {
                  if (var1 != this.favoriteRow) {
                     Object var2;
                     Directions var4;
                     if (var1 == this.rerouteRow) {
                        logDirectionAction("r");
                        var4 = (Directions)this.model;
                        DateFieldScreen var5 = new DateFieldScreen(var4.toPlace, var4.fromPlace, var4.options);
                        if (var4 instanceof RecordItem) {
                           RecordItem var3 = new RecordItem(var5, this.uiHelper.inputSource);
                           var3.timestamp = var4.timestamp;
                           var3.version = var4.version;
                           var2 = var3;
                        } else if (!(var4 instanceof DataRecord)) {
                           var2 = new DirectionsResponse(var5);
                        } else {
                           var2 = new DataRecord(var5);
                        }

                        this.mapScreen.setCurrentScreen(null);
                        this.model = null;
                        this.mapScreen.setDirections((Context)var2, true);
                     } else {
                        this.moveToNextStep(false);
                        super.handleExternalLink();
                     }
                     return;
                  }

                  logVariantAction("va");
                  Directions var4 = (Directions)this.model;
                  this.mapScreen.addToRouteList(var4);
                  return;
               }

               logDirectionAction("av");
               this.mapScreen.showPlace((Directions)this.model);
               return;
            }

            this.asStreetViewItem().clearLegOffset(this.computeCurrentStepIndex());
            this.refreshPending = true;
            int var17 = this.getCurrentStepIndex();
            this.refreshState();
            this.routeScroll.selectAndReveal(ItemListScreen.findVisibleChild(this.routeScroll, var17));
            return;
         }

         this.asStreetViewItem().setLegOffset(this.computeCurrentStepIndex());
         int var16 = this.getCurrentStepIndex();
         this.refreshPending = true;
         this.refreshState();
         this.routeScroll.selectAndReveal(ItemListScreen.findVisibleChild(this.routeScroll, var16));
         return;
      }

      logValueAction("m", "#");
      this.startNavigation();
      this.refreshState();
   }
   private String getTitleText() {
      if (this.model instanceof RecordItem) {
         RecordItem var1 = this.asStreetViewItem();
         String var2 = titleFormat;
         String var3;
         if (var1.hasLabel()) {
            var3 = new StringBuffer(String.valueOf(var1.getLabelOrEmpty())).append(" ").toString();
         } else {
            var3 = emptyStopName;
         }

         return TextUtil.formatTwoArgs(var2, var3, String.valueOf(this.asStreetViewItem().legIndex + 1)).trim();
      } else if (!(this.model instanceof DataRecord)) {
         DirectionsResponse var4 = this.asTransitItem();
         return var4.hasLabel() ? var4.getLabel() : defaultStepTitle;
      } else {
         DataRecord var5 = (DataRecord)this.model;
         return var5.hasLabel() ? var5.getLabel() : defaultRecordTitle;
      }
   }

   private String getStepLabel(VectorPath var1) {
      AuthManager var2 = var1.authManager;
      if (var2 != null) {
         StringBuffer var3 = new StringBuffer();
         if (!var1.isRunning()) {
            if (var2.getDistance() > 0) {
               int var6 = this.asRouteItem().distanceUnits;
               var3.append(TextUtil.formatTwoArgs(stepDistanceFormat, var2.getDisplayName(), DistanceFormat.formatDistance(var2.getDistance(), var6)));
            } else {
               var3.append(var2.getDisplayName());
            }
         } else {
            var3.append(var2.getDetail());
         }

         String var4 = var3.toString();
         return var4;
      } else {
         return "";
      }
   }

   private String getStepDescription(VectorPath var1, boolean var2) {
      AuthManager var3 = var1.authManager;
      if (var3 == null) {
         return "";
      } else {
         AuthManager var4 = var1.authManager;
         if (!var1.loaded) {
            boolean var5 = this.isStreetViewItem() && LocationReporter.getLocale().startsWith("ja");
            String var14;
            if (var5 && (var1.isQueued() || var1.isBuilt())) {
               var4 = var1.authManager;
               StringBuffer var11 = new StringBuffer();
               if (var1.isQueued()) {
                  var11.append(var4.getDisplayName());
                  if (!TextUtil.isEmpty(var4.getFooter())) {
                     var11.append('\n');
                     var11.append(TextUtil.formatOneArg(footerFormat, var4.getFooter()));
                  }

                  var11.append('\n');
                  String var17 = formatStartTime(var4);
                  if (!TextUtil.isEmpty(var17)) {
                     var11.append(TextUtil.formatTwoArgs(detailFormat, var17, var4.getDetail()));
                  } else {
                     var11.append(TextUtil.formatOneArg(detailFallbackFormat, var4.getDetail()));
                  }
               } else if (var1.isBuilt()) {
                  String var15 = formatEndTime(var4);
                  if (TextUtil.isEmpty(var15)) {
                     var11.append(TextUtil.formatOneArg(stepTimeFormat, var4.getTimeText()));
                     if (var4.getDistance() > 0) {
                        var11.append('\n');
                        var11.append(DistanceFormat.formatDistance(var4.getDistance(), this.asStreetViewItem().distanceUnits));
                     }
                  } else {
                     var11.append(TextUtil.formatTwoArgs(detailTimeFormat, var15, var4.getTimeText()));
                  }
               }

               var14 = var11.toString();
            } else {
               var5 = !var2;
               var4 = var1.authManager;
               StringBuffer var6 = new StringBuffer();
               if (var1.isQueued() || var1.isIdle() || var1.isFailed()) {
                  if (!TextUtil.isEmpty(var4.getDetail()) && var1.isQueued()) {
                     var6.append(TextUtil.formatTwoArgs(namedFormat, var4.getDisplayName(), var4.getDetail()));
                  } else {
                     var6.append(var4.getDisplayName());
                  }

                  if (!TextUtil.isEmpty(var4.getFooter())) {
                     var6.append('\n');
                     var6.append(TextUtil.formatOneArg(footerFormat, var4.getFooter()));
                  }
               }

               switch(var1.state) {
               case 1:
                  String var13 = formatStartTime(var4);
                  if (!TextUtil.isEmpty(var13)) {
                     var6.append('\n');
                     var6.append(TextUtil.formatOneArg(scheduleFormat, var13));
                  }
                  break;
               case 2:
                  String var7 = formatEndTime(var4);
                  if (TextUtil.isEmpty(var7)) {
                     if (var4.getDistance() > 0 && var5) {
                        var6.append(DistanceFormat.formatDistance(var4.getDistance(), this.asStreetViewItem().distanceUnits));
                     }
                  } else {
                     var6.append(TextUtil.formatOneArg(timeFormat, var7));
                  }

                  if (var6.length() > 0) {
                     var6.append('\n');
                  }

                  var6.append(var4.getTimeText());
                  break;
               case 3:
                  var6.append(var4.getDetail());
                  break;
               case 4:
                  if (var1.needsLoad() && var4.getDistance() > 0 && var5) {
                     var6.append(" - ");
                     var6.append(DistanceFormat.formatDistance(var4.getDistance(), this.asStreetViewItem().distanceUnits));
                  }
                  break;
               default:
                  if (var5) {
                     if (!var4.hasEndInterval()) {
                        if (var4.getDistance() > 0) {
                           var6.append('\n');
                           var6.append(DistanceFormat.formatDistance(var4.getDistance(), this.asStreetViewItem().distanceUnits));
                        }
                     } else {
                        var6.append('\n');
                        var6.append(TimeUtil.formatDuration(var4.getEndDuration()));
                     }
                  }
               }

               var14 = var6.toString();
            }

            return var1.needsLoad() && !var2 ? TextUtil.formatTwoArgs(stepPrefixFormat, (new StringBuffer()).append(var1.width).toString(), var14) : var14;
         } else {
            String var12 = TextUtil.formatOneArg(stepNameFormat, var4.getDetail());
            if (var1.slope > 0) {
               return (new StringBuffer(String.valueOf(var12))).append('\n').append(TimeUtil.formatDuration(var1.slope)).toString();
            } else {
               return var1.fixedPos > 0 ? (new StringBuffer(String.valueOf(var12))).append('\n').append(DistanceFormat.formatDistance(var1.fixedPos, this.asStreetViewItem().distanceUnits)).toString() : var12;
            }
         }
      }
   }

   private Widget buildStepRow(int var1, int var2, boolean var3) {
      if (this.model instanceof RecordItem) {
         RecordItem var10 = this.asStreetViewItem();
         VectorPath var16 = (VectorPath)var10.getItemAt(var1);
         String var9 = this.asStreetViewItem().describeItem(var1, this.uiHelper.inputSource, var3);
         var1 = this.leftPadding + 1;
         FlowLayout var5 = new FlowLayout(true, 4);
         FlowLayout var6 = new FlowLayout(false, 4);
         TextLabel var14 = new TextLabel(0, 2, var1, this.bodyFont, var9);
         var14.alignment = 2;
         var5.add(var14);
         boolean var7 = false;
         int var8 = var2 - 16 - var1;
         if (var16.isQueued() && var16.authManager.record.has(17)) {
            var7 = true;
            var9 = new StringBuffer(String.valueOf(UIHelper.makeSeparator('\ued3f'))).append(" ").toString();
            WireMessage var18 = var10.getExtension(var16.authManager.record.getEnumInt(17, 0));
            if (var18.has(1)) {
               var9 = new StringBuffer(String.valueOf(var9)).append(var18.getString(1)).toString();
            } else {
               var9 = new StringBuffer(String.valueOf(var9)).append(var18.getString(2)).toString();
            }

            FontRenderer var17 = TrafficConnection.createWrapped(ColorFactory.createBodyStyle(false), var9, 1, 1);
            var14 = new TextLabel(0, 1, var8, var17, var9, true);
            var14.color = -5636096;
            var6.add(var14);
         }

         var1 = 2;
         TextLabel var13 = new TextLabel(0, 1, var8, this.bodyFont, this.getStepDescription(var16, false));
         if (var3) {
            var8 = this.uiHelper.getHalfWidthTiles() / this.bodyFont.getFontHeight();
            var1 = this.getLeadingSlots();
            if (var1 != 2) {
               --var8;
            }

            if (var7) {
               --var8;
            }

            var13.setMaxLines(var8);
         }

         var13.setWidth(var13.getMaxLineWidth());
         if (!var16.isBuilt()) {
            var13.color = -14006936;
         } else {
            var13.color = -7566196;
         }

         var6.add(var13);
         var5.add(var6);
         return var1 != 2 ? this.wrapInSlots(var5, var2, var1) : var5;
      } else {
         int var4 = 2;
         VectorPath var17 = (VectorPath)this.model.getItemAt(var1);
         var2 -= 12;
         String var13 = this.asRouteItem().getStopTypeText(var1, this.uiHelper.inputSource);
         TextLabel var18 = new TextLabel(0, 0, var2, this.bodyFont, (new StringBuffer(String.valueOf(var13))).append(" ").append(this.getStepLabel(var17)).toString());
         if (var3) {
            var1 = this.uiHelper.getHalfWidthTiles() / this.bodyFont.getFontHeight();
            var4 = this.getLeadingSlots();
            if (var4 != 2) {
               --var1;
            }

            var18.setMaxLines(var1);
         }

         var18.setWidth(var18.getMaxLineWidth());
         var18.color = -14006936;
         return (var4 != 2 ? this.wrapInSlots(var18, var2, var4) : var18);
      }
   }
   private boolean exportDirectionSteps() {
      if (this.isLastStepFlagged()) {
         AuthManager.prepareExport();
         StringBuffer var7 = new StringBuffer();
         var7.append("streetview_directionstep:");
         var7.append((new StringBuffer()).append(this.model.getSelectedIndex()).toString());
         Coordinate[] var8 = ((Directions)this.model).getAllLegs();
         int var2 = this.model.getItemCount();

         for(int var3 = 0; var3 < var2; ++var3) {
            // each step record is preceded by a U+0003 separator
            var7.append('\u0003');
            VectorPath var5 = (VectorPath)this.model.getItemAt(var3);
            int var4 = var5.fixedPos;
            Coordinate var6 = null;
            Coordinate var9 = null;
            if (var4 + 1 < var8.length) {
               var6 = var8[var5.fixedPos + 1];
            }

            if (var4 - 1 >= 0) {
               var9 = var8[var5.fixedPos - 1];
            }

            StringBuffer var11 = new StringBuffer();
            if (!LocationReporter.isAllowed()) {
               this.appendStepPrefix(var11, var3);
               appendNewline(var11);
            }

            new NavController(var5.origin, var5.name, this.getStepDescription(var5, true), var11.toString(), var9, var6).appendTo(var7);
         }

         this.mapScreen.pendingText = var7.toString();
         return true;
      } else {
         return false;
      }
   }

   public final boolean handleInput(KeyPress var1) {
      if (var1.getChar() == '#') {
         if (this.model.getMode() != 3) {
            logValueAction("l", "#");
            this.startBrowsing();
            int var6 = this.model.getSelectedIndex();
            ScrollPane var7 = this.routeScroll;
            ScrollPane var8 = this.routeScroll;
            int var2 = var6 + (!this.hasNavigationHeader() ? 0 : 1) + (!NavigationController.isOffline() ? 0 : 1);
            int var3 = 0;

            while(true) {
               if (var3 > var6) {
                  var7.selectAndReveal(ItemListScreen.findVisibleChild(var8, var2));
                  return true;
               }

               VectorPath var5 = (VectorPath)this.asRouteItem().getItemAt(var3);
               if (var5.isFailed() && var5.width == 1 && (var3 != var6 || !var5.loaded)) {
                  ++var2;
                  if (!var5.loaded) {
                     ++var2;
                  }
               }

               ++var3;
            }
         } else {
            logValueAction("m", "#");
            if (!this.moveToNextStep(false)) {
               this.startNavigation();
               this.refreshState();
               return true;
            } else {
               return true;
            }
         }
      } else if (var1.getChar() != '8') {
         if (!this.isRouteActive() && this.findNearestIndex(this.mapTileManager.getCenter()) >= 0 && var1.targetCode == 7) {
            return true;
         }
      } else {
         if (this.model.getMode() != 3) {
            return this.exportDirectionSteps();
         }

         if (this.moveToNextStep(true)) {
            return this.exportDirectionSteps();
         }
      }

      if (this.model.getMode() != 3) {
         int var2 = var1.keyChar;
         if (var2 == this.nextKeyCode || var2 == this.prevKeyCode) {
            int var4 = this.model.getSelectedIndex();
            if (this.isRoutingMode()) {
               if (var2 == this.nextKeyCode) {
                  var4 = Math.min(var4 + 1, this.model.getItemCount() - 1);
               } else {
                  var4 = Math.max(var4 - 1, 0);
               }
            }

            this.selectStep(var4, true, true);
            return true;
         }
      }

      return false;
   }
   public final void onModelChanged(ItemList var1) {
      if (var1 == this.model && this.mapScreen.getActiveMenu() != null) {
         this.refreshState();
      } else {
         this.mapScreen.pendingTitle = null;
         Directions var2 = (Directions)var1;
         // clearRoute hands null when another panel takes the map.
         if (var1 != null && var1.getItemCount() != 0) {
            boolean var3 = true;
            if (var1 instanceof DirectionsResponse) {
               var3 = ((DirectionsResponse)var1).hasValidEndpoint();
            }

            this.setModel(var1);
            int var4;
            if (!var3) {
               var4 = this.findNearestIndex(this.mapTileManager.getCenter());
            } else {
               var4 = 0;
            }

            Directions var5 = (Directions)var1;
            ZoomLevel var6 = var5.createLegPath(this.mapTileManager);
            boolean var7;
            if (this.mapTileManager.getLevel().level < 14) {
               var7 = true;
            } else {
               var7 = false;
            }

            if (var6.isCoarserThan(this.mapTileManager.getLevel()) || var7) {
               this.mapTileManager.moveToLevel(var6);
            }

            int var8 = var5.durationSeconds;
            if (var8 != -1) {
               this.startNavigation();
               this.selectStep(var8, var3, false);
            } else if (var4 >= 0) {
               this.selectStep(var4, var3, true);
            }

            var2.durationSeconds = -1;
         }
      }

   }
   public final void setItemFromController(ItemList var1) {
      this.model = var1;
      if (var1 != null) {
         this.mapScreen.setCurrentScreen(this);
         this.refreshState();
         this.layoutButtons();
         this.leftPadding = this.getMaxStepIndex();
         Overlay[] var4;
         if (this.isStreetViewItem()) {
            RecordItem var5 = (RecordItem)this.model;
            if (var5 != null) {
               int var3 = var5.getPointCount();
               var4 = new Overlay[var3 - 1];

               for(int var8 = 0; var8 < var3 - 1; ++var8) {
                  var4[var8] = new VectorPath(var5, VectorPath.boolToFlag(var5.hasPointFlag(var8)), var8, var8 + 1);
                  ((VectorPath)var4[var8]).width = VectorPath.boolToInt(var5.hasPointFlag(var8));
               }
            } else {
               var4 = null;
            }
         } else if (!(this.model instanceof DataRecord)) {
            DirectionsResponse var7 = (DirectionsResponse)this.model;
            var4 = new Overlay[]{new AuthManager(var7)};
         } else {
            AuthManager var6 = new AuthManager((DataRecord)this.model);
            var6.kind = 1;
            var6.stateFlags = -1475408113;
            var4 = new Overlay[]{var6};
         }

         this.playerSession.setPathSet(var4);
         if (((Directions)var1).durationSeconds == -1) {
            this.startBrowsing();
         }

      }
   }
   public final void onTermsFailed() {
      this.leftPadding = this.getMaxStepIndex();
      this.routeWidget = this.uiHelper.createLayoutWithOptions(false, true, LocationReporter.isTestMode());
      this.routeScroll = (ScrollPane)this.routeWidget.getFirstElement();
      Directions var6 = (Directions)this.model;
      this.subtitleLabel = this.createLabel(ColorFactory.createTitleStyle(), this.getTitleText(), this.routeScroll);
      this.createDefaultLabel(TextUtil.formatOneArg(originLabel, DirectionsWizard.placeLabel(var6.fromPlace)), this.routeScroll);
      this.createDefaultLabel(TextUtil.formatOneArg(destinationLabel, DirectionsWizard.placeLabel(var6.toPlace)), this.routeScroll);
      ScrollPane var3 = this.routeScroll;
      if (!this.isStreetViewItem()) {
         String var13 = null;
         Directions var4 = this.asRouteItem();
         if (var4.isLegRestricted()) {
            var13 = DistanceFormat.formatDistance(var4.getLegDuration(), var4.distanceUnits);
         }

         String var5 = null;
         if (var4.isLegFerry()) {
            var5 = TextUtil.formatOneArg(legTypeFormat, TimeUtil.formatDuration(var4.getLegType()));
         }

         if (var13 != null) {
            if (var5 != null) {
               this.createDefaultLabel(TextUtil.formatTwoArgs(durationAndTypeFormat, var13, var5), var3);
            } else {
               this.createDefaultLabel(var13, var3);
            }
         } else if (var5 != null) {
            this.createDefaultLabel(var5, var3);
         }

         if (var4.isLegFerry() && this.isTransitItem()) {
            this.stopCount = this.asTransitItem().getDistance();
            if (this.stopCount != -1) {
               if (this.stopCount >= 60) {
                  int var7 = this.stopCount + var4.getLegType();
                  this.createDefaultLabel(TextUtil.formatOneArg(arrivalFormat, TimeUtil.formatDuration(var7)), var3);
               }
            } else {
               this.createDefaultLabel(TextUtil.formatOneArg(arrivalFormat, TextUtil.formatOneArg(unknownTimeText, "...")), var3);
            }
         }
      } else {
         RecordItem var16 = this.asStreetViewItem();
         this.createDefaultLabel(var16.getDescription(), var3);
         WireMessage var8 = var16.getLegNode();
         if (var8 != null && TimeUtil.isNewDay(var8)) {
            this.createLabel(this.darkFont, TextUtil.formatOneArg(dateLabelFormat, TimeUtil.formatStoredDate(var8)), var3);
         }
      }

      if (this.hasNavigationHeader()) {
         FontRenderer var12 = TrafficConnection.createWrapped(ColorFactory.createBodyStyle(true), favoriteLabel, 1, 1);
         WrappedTextWidget var20 = ItemListScreen.createTextInput(this.routeScroll, favoriteLabel, false, var12, this.uiHelper.iconLayers);
         var20.hasSolidEdge = true;
         var20.setColors(-5636096, -5636096);
         var20.setLeftPad(4);
         this.favoriteRow = var20;
      }

      if (NavigationController.isOffline()) {
         WrappedTextWidget var22 = this.createTextMarker(hashAction, this.routeScroll);
         var22.setColors(-5636096, -5636096);
         var22.setLeftPad(4);
         this.hashRow = var22;
      }

      var3 = this.routeScroll;
      int var23 = this.leftPadding + 8;
      this.enterRows.removeAllElements();
      this.clearRows.removeAllElements();

      for(int var27 = 0; var27 < this.model.getItemCount(); ++var27) {
         VectorPath var26 = (VectorPath)this.model.getItemAt(var27);
         if (var27 != 0) {
            this.model.getItemAt(var27 - 1);
         }

         if (var26.width == 1 && this.model instanceof RecordItem) {
            boolean var28 = var26.loaded;
            var26.markLoaded();
            int var30 = ItemListScreen.getWidth(var3);
            NavigationController.createPointMarker(this.buildStepRow(var27, var30, false), var3);
            if (!var28) {
               var26.markUnloaded();
            }

            if (!var26.loaded) {
               this.clearRows.addElement(this.createIconLabel(clearAction, var3, var23));
               var30 = ItemListScreen.getWidth(var3);
               NavigationController.createPointMarker(this.buildStepRow(var27, var30, false), var3);
            } else {
               this.enterRows.addElement(this.createIconLabel(enterAction, var3, var23));
            }
         } else {
            int var29 = ItemListScreen.getWidth(var3);
            NavigationController.createPointMarker(this.buildStepRow(var27, var29, false), var3);
         }
      }

      if (var6.hasPointsWithValue()) {
         this.avoidRow = this.createTextMarker(avoidAction, this.routeScroll);
      }

      this.rerouteRow = this.createTextMarker(rerouteAction, this.routeScroll);
      this.nameWidget = this.createTextMarker(((MenuNode)this.model).getStatusText(), this.routeScroll);
      this.routeScroll.selectFirstMatch();
      this.routeScroll.updateContentHeight();
   }
}
