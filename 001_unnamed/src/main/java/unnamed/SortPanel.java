/*
 * A form screen that collects one sort option and three text values, submits them as a request and
 * reacts to the reply. reset clears the inputs, submits a first DateFieldScreen request through
 * MapTileManager and builds the content; onResponse then uses the reply's count and index to go
 * idle, show the form or move focus to a field. Mode 0 shows only a message, mode 1 shows the form
 * in scrollPane, and mode 2 swaps in listPane with ten option buttons; setMode does the swap on
 * page. Edited text comes back through onAction, is normalised by formatText and written to the
 * labels by updateWidgets. While request is non-null the search button stays inactive and no new
 * search is sent.
 */
package unnamed;

public final class SortPanel extends ContentScreen implements Callback {
   /**
    * Receives the setTargetUrl calls made in onResponse; the fieldFactory argument only builds the
    * three text fields.
    */
   private final LocationReporter reporter;
   /**
    * Parallel to itemValues and sortButtons: index i in all three describes the same sort option.
    */
   public final String[] itemNames;
   public final int[] itemValues;
   public final TextField nameField;
   public final TextField numberField;
   public final TextField urlField;
   /**
    * Set after a text edit or a handled reply and cleared by render, so update reports a change
    * only once per edit.
    */
   private boolean dirty;
   /**
    * -1 means no option chosen; otherwise 0 to 9, an index into itemNames, itemValues and
    * sortButtons.
    */
   public int selectedIndex;
   public String name;
   public String number;
   public String url;
   /**
    * Starts true, so render hides the screen until reset clears it; onResponse sets it again for
    * several outcomes.
    */
   public boolean idle;
   /**
    * The pending request, or null when none; onResponse ignores any reply that does not equal it.
    */
   public DateFieldScreen request;
   public int mode;
   public ScrollPane listPane;
   public WrappedTextWidget[] sortButtons;
   public ModelWidget modelWidget;
   public WrappedTextWidget sortLabel;
   public WrappedTextWidget nameLabel;
   public WrappedTextWidget numberLabel;
   public WrappedTextWidget urlLabel;
   public ThemedLabel searchButton;
   public ImageWrapper image;
   /**
    * Taken from a reply together with image and sent back with the next search.
    */
   public String placeName;

   public SortPanel(ScreenManager controller, LocationReporter reporter, LocationReporter fieldFactory) {
      super(controller);
      this.idle = true;
      this.reporter = reporter;
      this.selectedIndex = -1;
      // Each field is created with this screen as its callback, so its text changes arrive in
      // onAction.
      this.nameField = fieldFactory.createListDisplayable(this, "", ConfigKeys.MODE_TEXT_CHANGED, ConfigKeys.MODE_TEXT_INPUT);
      this.urlField = fieldFactory.createListDisplayable(this, "", ConfigKeys.MODE_TEXT_CHANGED, ConfigKeys.MODE_TEXT_INPUT);
      this.urlField.setConstraints(4);
      this.numberField = fieldFactory.createListDisplayable(this, "", ConfigKeys.MODE_TEXT_CHANGED, ConfigKeys.MODE_TEXT_INPUT);
      this.numberField.setConstraints(2);
      // Ten options: values 1 to 9 for the first nine entries and 0 for the last, so itemValues[3]
      // is 4.
      this.itemNames = new String[10];
      this.itemValues = new int[10];
      this.itemNames[0] = LocationReporter.getStringById(20);
      this.itemValues[0] = 1;
      this.itemNames[1] = LocationReporter.getStringById(21);
      this.itemValues[1] = 2;
      this.itemNames[2] = LocationReporter.getStringById(394);
      this.itemValues[2] = 3;
      this.itemNames[3] = LocationReporter.getStringById(395);
      this.itemValues[3] = 4;
      this.itemNames[4] = LocationReporter.getStringById(393);
      this.itemValues[4] = 5;
      this.itemNames[5] = LocationReporter.getStringById(344);
      this.itemValues[5] = 6;
      this.itemNames[6] = LocationReporter.getStringById(434);
      this.itemValues[6] = 7;
      this.itemNames[7] = LocationReporter.getStringById(100);
      this.itemValues[7] = 8;
      this.itemNames[8] = LocationReporter.getStringById(276);
      this.itemValues[8] = 9;
      this.itemNames[9] = LocationReporter.getStringById(350);
      this.itemValues[9] = 0;
   }

   public final boolean isAlwaysReady() {
      return true;
   }

   public final Mode getCursor() {
      return null;
   }

   /**
    * Appends a text row with the given text to pane, drawn with the helper's iconLayers; both the
    * form rows and the option list are built this way.
    */
   private WrappedTextWidget createButton(ScrollPane pane, String text) {
      return ItemListScreen.createTextField(pane, text, false, this.helper.iconLayers);
   }

   /**
    * Labels simply follow enabled, while the search button ends active only on the single path
    * where enabled, complete input and no request all hold. Example: enabled true with url empty
    * leaves the labels enabled and the button inactive.
    */
   private void setButtonsEnabled(boolean enabled) {
      this.sortLabel.enabled = enabled;
      this.nameLabel.enabled = enabled;
      this.numberLabel.enabled = enabled;
      this.urlLabel.enabled = enabled;
      this.searchButton.active = enabled;
      ThemedLabel button = this.searchButton;
      // The search button also needs complete input and no pending request.
      if(enabled) {
         boolean valid = this.isSearchValid();
         enabled = valid;
         if(valid && !this.hasRequest()) {
            enabled = true;
            button.active = enabled;
            return;
         }
      }

      enabled = false;
      button.active = enabled;
   }

   public final Mode getHoverCursor() {
      // Only the option list (mode 2) gets the active colour.
      return this.mode != 2?ConfigKeys.COLOUR_DEFAULT:ConfigKeys.COLOUR_ACTIVE;
   }

   public final boolean update(boolean state) {
      // Requires both the base class change and a pending dirty flag.
      return super.update(state) && this.dirty;
   }

   private boolean hasRequest() {
      return this.request != null;
   }

   private boolean isSearchValid() {
      // placeName and image are not checked, so a search can be sent before any reply has supplied
      // them.
      return this.selectedIndex >= 0 && !TextUtil.isEmpty(this.name) && !TextUtil.isEmpty(this.number) && !TextUtil.isEmpty(this.url);
   }

   public final void onRefresh() {
      this.buildContent();
   }

   /**
    * Drops every widget reference; mode, selectedIndex, request and the three text values survive,
    * so onRefresh can rebuild the same form, while image is cleared with the widgets.
    */
   public final void onHide() {
      this.page = null;
      this.scrollPane = null;
      this.listPane = null;
      this.sortButtons = null;
      this.modelWidget = null;
      this.sortLabel = null;
      this.nameLabel = null;
      this.numberLabel = null;
      this.urlLabel = null;
      this.searchButton = null;
      this.image = null;
   }

   public final void reset() {
      // Mode 0 makes buildContent show only the waiting message until onResponse picks an outcome.
      this.mode = 0;
      this.idle = false;
      this.dirty = false;
      this.request = null;
      this.url = null;
      this.image = null;
      this.selectedIndex = -1;
      this.name = null;
      this.number = null;
      // The new request is stored before submission so that its reply passes the equals check in
      // onResponse.
      this.request = DateFieldScreen.create(this);
      MapTileManager.getInstance().submit(this.request);
      this.buildContent();
   }

   /**
    * Returns an empty string for null; otherwise, when localize is set and the locale is ja, the
    * text first goes through LineLayout.toKey, then TextUtil collapses its whitespace. name is
    * formatted with localize false, number and url with true.
    */
   private static String formatText(String text, boolean localize) {
      if(text != null) {
         if(localize && "ja".equals(LocationReporter.getLocale())) {
            text = LineLayout.toKey(text);
         }

         return TextUtil.collapseWhitespace(text, true, true, false);
      } else {
         return "";
      }
   }

   /**
    * Preloads the field with the stored value, empty when null or empty, then opens its text box;
    * the edited result returns through onAction.
    */
   private static void setFieldText(TextField field, String text) {
      if(TextUtil.isEmpty(text)) {
         field.setText("");
      } else {
         field.setText(text);
      }

      field.showTextBox();
   }

   /**
    * Needs page, scrollPane and listPane from buildContent. Mode 2 also calls tryRemove on the
    * button of the current choice; mode 0 or any other value only stores the number.
    */
   private void setMode(int newMode) {
      this.mode = newMode;
      switch(this.mode) {
      case 1:
         this.page.replaceWith(this.scrollPane);
         break;
      case 2:
         this.page.replaceWith(this.listPane);
         if(this.selectedIndex >= 0) {
            this.sortButtons[this.selectedIndex].tryRemove();
         }
      }

   }

   public final int pollEvent(PointerEvent state) {
      // A -3 result is replayed as key code 7 through handleEvent, so a click follows the same
      // path as that key; -2 maps to 3 and anything else to 4.
      switch(this.page.handleMouse(state)) {
      case -3:
         return this.handleEvent(KeyPress.createFromCode(7));
      case -2:
         return 3;
      default:
         return 4;
      }
   }

   public final void render(GraphicsContext g) {
      // An idle screen hides itself rather than drawing.
      if(!this.idle) {
         this.dirty = false;
         this.page.render(g, 0, 0);
      } else {
         this.hide();
      }

   }

   public final void onAction(Mode action, Object source) {
      if(action == ConfigKeys.MODE_TEXT_CHANGED) {
         // The row attached in scrollPane tells which field was edited, and only that value is
         // reformatted; if none of the three labels is attached, no value changes but the labels
         // still refresh and dirty is set.
         WrappedTextWidget attached = (WrappedTextWidget)this.scrollPane.getAttached();
         if(attached != this.nameLabel) {
            if(attached != this.numberLabel) {
               if(attached == this.urlLabel) {
                  this.url = formatText(this.urlField.getText(), true);
               }
            } else {
               this.number = formatText(this.numberField.getText(), true);
            }
         } else {
            this.name = formatText(this.nameField.getText(), false);
         }

         this.updateWidgets();
         this.dirty = true;
      }

   }

   public final void onResponse(DateFieldScreen response) {
      // Clearing request on a matching reply lets the search button become active again.
      if(response.equals(this.request)) {
         this.request = null;
         if(response.isComplete()) {
            this.reporter.setTargetUrl(LocationReporter.getStringById(452), 0);
            this.idle = true;
         } else {
            // count and index pick the outcome: 0 goes idle; 1 switches to the form and keeps the
            // reply's image and name; 2 with index 0 or 1 goes idle (index 0 also sets a target
            // url), with index 2 it sets one and focuses numberLabel; 3 keeps the image, sets a
            // target url, clears url and focuses urlLabel. Any other count only sets dirty.
            int count = response.getCount();
            int index = response.getIndex();
            boolean hasImage = false;
            WrappedTextWidget focus = null;
            switch(count) {
            case 0:
               this.idle = true;
               break;
            case 1:
               this.mode = 1;
               hasImage = true;
               // buildContent rebuilds the form widgets first, so the updateWidgets call below
               // fills the new ones with the image stored after the switch.
               this.buildContent();
               break;
            case 2:
               switch(index) {
               case 0:
                  this.idle = true;
                  this.reporter.setTargetUrl(LocationReporter.getStringById(509), 2);
                  break;
               case 1:
                  this.idle = true;
                  break;
               case 2:
                  this.reporter.setTargetUrl(LocationReporter.getStringById(86), 2);
                  focus = this.numberLabel;
               }
               break;
            case 3:
               hasImage = true;
               this.reporter.setTargetUrl(LocationReporter.getStringById(370), 2);
               focus = this.urlLabel;
               this.url = null;
            }

            if(hasImage) {
               this.image = response.getImageData();
               this.placeName = response.getName();
            }

            // Skipped when idle, since render will hide the screen; the focus widget gets
            // tryRemove only after its label text is refreshed.
            if(!this.idle) {
               this.updateWidgets();
               if(focus != null) {
                  focus.tryRemove();
               }
            }

            this.dirty = true;
         }
      }

   }

   /**
    * Needs the mode-1 widgets from buildContent. Each label shows its value or a placeholder
    * string when unset; sortLabel shows the chosen option's name, e.g. selectedIndex 3 shows
    * itemNames[3]. The model widget is then sized from the image when one is present, and the
    * button state is recomputed with labels enabled only while no request is pending.
    */
   private void updateWidgets() {
      WrappedTextWidget label = this.sortLabel;
      String text;
      if(this.selectedIndex >= 0) {
         text = this.itemNames[this.selectedIndex];
      } else {
         text = LocationReporter.getStringById(553);
      }

      label.setText(text);
      label = this.nameLabel;
      if(!TextUtil.isEmpty(this.name)) {
         text = this.name;
      } else {
         text = LocationReporter.getStringById(58);
      }

      label.setText(text);
      label = this.numberLabel;
      if(!TextUtil.isEmpty(this.number)) {
         text = this.number;
      } else {
         text = LocationReporter.getStringById(85);
      }

      label.setText(text);
      label = this.urlLabel;
      if(!TextUtil.isEmpty(this.url)) {
         text = this.url;
      } else {
         text = LocationReporter.getStringById(27);
      }

      label.setText(text);
      this.modelWidget.setModel(this.image);
      if(this.image != null) {
         this.modelWidget.onVerticalChange(this.image.getWidth(), this.image.getHeight());
      }

      this.setButtonsEnabled(!this.hasRequest());
   }

   /**
    * Rebuilds the page from scratch, so every widget field is replaced. The title always comes
    * first; mode 0 adds one message, any other mode adds the optional subtitle, a blank row, the
    * four labels, the model widget and the search toggle, then fills them through updateWidgets.
    */
   public final void buildContent() {
      this.page = this.helper.createLayout(false, false);
      this.scrollPane = (ScrollPane)this.page.getFirstElement();
      ScrollPane pane = this.scrollPane;
      ItemListScreen.addLabel(pane, LocationReporter.getStringById(396), this.titleFont);
      if(this.mode != 0) {
         String subtitle = UIHelper.getCurrentSubtitle();
         if(!TextUtil.isEmpty(subtitle)) {
            ItemListScreen.addLabel(pane, subtitle, this.bodyFont);
         }

         ItemListScreen.addLabel(pane, "", this.bodyFont);
         this.sortLabel = this.createButton(pane, "");
         this.nameLabel = this.createButton(pane, "");
         this.numberLabel = this.createButton(pane, "");
         this.urlLabel = this.createButton(pane, "");
         ModelWidget model = new ModelWidget(null);
         this.modelWidget = model;
         ItemListScreen.addComponent(pane, model);
         this.searchButton = ItemListScreen.addToggle(pane, LocationReporter.getStringById(508));
         this.updateWidgets();
      } else {
         ItemListScreen.addLabel(pane, LocationReporter.getStringById(578), this.bodyFont);
      }

      this.listPane = UIHelper.createStyledPanel(this.page);
      ScrollPane list = this.listPane;
      int i = 0;
      ItemListScreen.addLabel(list, LocationReporter.getStringById(553), this.titleFont);
      // Buttons are added in index order, so sortButtons[i] shows itemNames[i]; handleEvent relies
      // on this to turn a picked button back into selectedIndex.
      this.sortButtons = new WrappedTextWidget[10];

      while(true) {
         for(; i < 10; ++i) {
            WrappedTextWidget button = this.createButton(list, this.itemNames[i]);
            this.sortButtons[i] = button;
         }

         // A nonzero mode is reapplied so the rebuilt page shows the same pane as before.
         if(this.mode != 0) {
            this.setMode(this.mode);
            return;
         }

         return;
      }
   }

   /**
    * Returns 1 whenever idle. Mode 0 returns 1 for key code 8 and 4 for any other key. In mode 1 a
    * -3 hit acts on the attached row: sortLabel opens the option list, a text label opens its
    * field, and the search button may send a request.
    */
   public final int handleEvent(KeyPress key) {
      if(this.idle) {
         return 1;
      } else {
         WrappedTextWidget button;
         ListItemBase attached;
         int result;
         int index;
         int listResult;
         switch(this.mode) {
         case 0:
            if(key.targetCode != 8) {
               return 4;
            }
            break;
         case 1:
            result = this.scrollPane.findKeyHit(key);
            if(result == -3) {
               attached = (ListItemBase)this.scrollPane.getAttached();
               if(attached == this.sortLabel) {
                  this.setMode(2);
                  return 3;
               }

               if(attached == this.nameLabel) {
                  setFieldText(this.nameField, this.name);
                  return 3;
               }

               if(attached == this.numberLabel) {
                  setFieldText(this.numberField, this.number);
                  return 3;
               }

               if(attached == this.urlLabel) {
                  setFieldText(this.urlField, this.url);
                  return 3;
               }

               if(attached == this.searchButton) {
                  if(this.request == null && this.isSearchValid()) {
                     // The option's value and name travel with the three text values, placeName
                     // and the current name, location and frame counter from UIHelper.
                     this.request = DateFieldScreen.createWithTree(this, UIHelper.getCurrentName(), UIHelper.getCurrentLocation(), UIHelper.getFrameCounter(), this.itemValues[this.selectedIndex], this.itemNames[this.selectedIndex], this.number, this.name, this.placeName, this.url);
                     MapTileManager.getInstance().submit(this.request);
                     // Buttons stay disabled until onResponse clears request and updateWidgets
                     // runs again.
                     this.setButtonsEnabled(false);
                     return 3;
                  }

                  return 3;
               }
            } else if(result == -2) {
               return 3;
            }

            // Keys the form did not handle: code 8 falls through to return 1, any other code
            // returns 4.
            if(key.targetCode != 8) {
               return 4;
            }
            break;
         case 2:
            listResult = this.listPane.findKeyHit(key);
            if(listResult == -3) {
               // Find the sort option that was picked; -1 if none matches.
               index = 0;
               attached = (ListItemBase)this.listPane.getAttached();

               while(true) {
                  if(index >= 10) {
                     index = -1;
                     break;
                  }

                  button = this.sortButtons[index];
                  if(button == attached) {
                     break;
                  }

                  ++index;
               }

               // If no button matches, index -1 clears the choice, so sortLabel shows its
               // placeholder and search stays disabled. Picking the fourth button gives 3, and a
               // later search sends itemValues[3], which is 4.
               this.selectedIndex = index;
               this.updateWidgets();
               this.setMode(1);
               return 3;
            } else if(listResult == -2) {
               return 3;
            }

            // Key code 8 in the list returns to the form and keeps the previous choice.
            if(key.targetCode != 8) {
               return 4;
            }

            this.setMode(1);
            return 3;
         default:
            return 4;
         }

         return 1;
      }
   }
}
