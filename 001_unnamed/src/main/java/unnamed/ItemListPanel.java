package unnamed;

public final class ItemListPanel extends ContentScreen implements Callback {

   private static final String labelRemove;
   private static final String labelSelect;
   private static final String labelMore;
   private static final String labelEmpty;
   private TextField textField;
   private MenuNode menuNode;
   private AuthManager items;
   private int mode;
   private String prompt;
   private int promptOffset;
   private int result;
   public String output;
   /** Text of the row chosen last. */
   private String selectedText;
   /** The select, move and remove rows of a favourite's page. */
   private WrappedTextWidget selectRow;
   private WrappedTextWidget moreRow;
   private WrappedTextWidget removeRow;


   public final void showAddMode() {
      this.mode = 1;
      this.prompt = LocationReporter.getStringById(116);
      this.promptOffset = 2;
      this.show();
   }

   public final void showDefaultMode() {
      this.mode = 0;
      this.prompt = LocationReporter.getStringById(419);
      this.promptOffset = 1;
      this.show();
   }

   public final void setPrompt(String text) {
      this.mode = 3;
      this.prompt = text;
      this.promptOffset = 1;
      // Shown inside the screen that asks (the directions form's states 5 and 6, the search page's
      // state 4), which draws the list and hands it its keys, so that screen stays the active one:
      // the list is made active and built as show() does.
      this.active = true;
      this.onShow();
   }

   public final void buildContent() {
      this.page = this.helper.createLayout(true, true);
      this.scrollPane = (ScrollPane)this.page.getFirstElement();
      ItemListScreen.addLabel(this.scrollPane, this.prompt, this.titleFont);
      if(this.mode != 1) {
         if(this.mode == 2) {
            ItemListScreen.addLabel(this.scrollPane, LocationReporter.getStringById(33), this.bodyFont);
         }

         if(this.items.size() != 0) {
            int index = 0;

            while(true) {
               if(index >= this.items.size()) {
                  break;
               }

               String label;
               MenuNode child = this.menuNode.getChild(index, false);

               if(child instanceof Directions) {
                  label = (new StringBuffer("\u0001\ued16 ")).append(child.getLabelOrEmpty()).toString();
               } else {
                  label = child.getLabelOrEmpty();
               }

               boolean directions = this.menuNode.getChild(index, false) instanceof Directions;
               ScrollPane pane = this.scrollPane;
               boolean mode = this.mode == 0;
               WrappedTextWidget allow = ItemListScreen.addTextInput(pane, label, mode, LinkLabel.getLinkIndent(this.bodyFont), this.helper.iconLayers);

               if(this.mode == 3 && directions) {
                  allow.enabled = false;
               }

               ++index;
            }
         } else {
            ItemListScreen.addLabel(this.scrollPane, LocationReporter.getStringById(4), this.bodyFont);
            ItemListScreen.addLabel(this.scrollPane, "", this.bodyFont);
            ItemListScreen.addLabel(this.scrollPane, LocationReporter.getStringById(105), this.bodyFont);
            ItemListScreen.addLabel(this.scrollPane, "", this.bodyFont);
            this.addTextButton(labelEmpty, 4);
         }
      } else {
         MenuNode child = this.menuNode.getSelectedChildNode();
         ItemListScreen.addLabel(this.scrollPane, child.getLabelOrEmpty(), this.bodyFont);
         this.selectRow = this.addTextButton(labelSelect, 4);
         this.moreRow = this.addTextButton(labelMore, 4);
         this.removeRow = this.addTextButton(labelRemove, 4);
      }

      this.scrollPane.selectFirstMatch();
      this.scrollPane.updateContentHeight();
   }

   public final int handleEvent(KeyPress keyPress) {
      if(keyPress.targetCode == 8) {
         return 2;
      } else {
         int action;
         action = this.scrollPane.findKeyHit(keyPress);
         WrappedTextWidget selected = (WrappedTextWidget)this.scrollPane.getSelected();
         this.selectedText = selected.getText();
         this.stage = this.scrollPane.indexOf(selected) - this.promptOffset;
         switch(action) {
         case -4:
            this.menuNode.setIndex(this.stage);
            this.onHide();
            this.showAddMode();
            break;
         case -3:
            if(this.mode == 1) {
               // The rows are told apart by widget too: without the string table their texts
               // are alike.
               if(selected == this.removeRow
                     || selected != this.selectRow && selected != this.moreRow
                     && this.selectedText.equals(labelRemove)) {
                  if(this.items.removeAt(this.menuNode.selectedIndex)) {
                     this.output = LocationReporter.getStringById(107);
                     this.menuNode.setIndex(-1);
                     this.menuNode.save();
                  }

                  this.result = 1;
                  break;
               }

               if(selected == this.moreRow
                     || selected != this.selectRow && !this.selectedText.equals(labelSelect)) {
                  if(selected != this.moreRow && !this.selectedText.equals(labelMore)) {
                     break;
                  }

                  this.onHide();
                  this.mode = 2;
                  this.prompt = LocationReporter.getStringById(310);
                  this.promptOffset = 2;
                  this.onRefresh();
                  break;
               }

               this.textField.setText(this.menuNode.getSelectedChildNode().getLabelOrEmpty());
               this.textField.showTextBox();
               break;
            }

            if(this.mode == 2) {
               if(this.items.replaceAt(this.menuNode.selectedIndex, this.stage)) {
                  this.menuNode.setIndex(this.stage);
                  this.output = LocationReporter.getStringById(114);
                  this.menuNode.save();
               }

               this.result = 1;
               break;
            }

            if(this.items.size() == 0 && this.selectedText.equals(labelEmpty)) {
               this.result = 17;
               break;
            }

            if(this.menuNode.getSelectedMenu() != null) {
               EventLogger.recordEvent((short)9, this.menuNode.getSelectedMenu().getLabel().toString(), String.valueOf(this.menuNode.selectedIndex));
            }

            this.items.addItem("v", this.stage);
            this.menuNode.setIndex(this.stage);
            this.result = 1;
            break;
         default:
            break;
         }

         return this.result;
      }
   }

   public final void onAction(Mode mode, Object payload) {
      if(mode.equals(ConfigKeys.MODE_SUBMIT)) {
         String text = this.textField.getText().trim();
         if(text.length() > 0) {
            this.menuNode.getSelectedChildNode().setLabel(text);
            if(this.items.renameAt(text, this.menuNode.selectedIndex)) {
               this.output = LocationReporter.getStringById(118);
               this.menuNode.save();
            }

            this.result = 1;
         }
      }

   }

   public ItemListPanel(ScreenManager controller) {
      super(controller);
      this.menuNode = MenuNode.getSharedEmpty();
      this.prompt = LocationReporter.getStringById(419);
      this.promptOffset = 0;
      this.items = this.menuNode.children;
      this.textField = LocationReporter.getInstance().getSecondary().createListDisplayable(this, LocationReporter.getStringById(552), ConfigKeys.MODE_SUBMIT, ConfigKeys.MODE_CANCEL);
   }

   public final void onShow() {
      super.onShow();
      this.output = null;
      this.result = 3;
   }

   public final boolean isDone() {
      return this.result == 1;
   }

   public final boolean isDefaultDone() {
      return this.isDone() && this.mode == 0;
   }

   static {
      labelRemove = LocationReporter.getStringById(106);
      labelSelect = LocationReporter.getStringById(117);
      labelMore = LocationReporter.getStringById(113);
      labelEmpty = LocationReporter.getStringById(305);
   }

   /** Shows a query as the prompt of the list. */
   public final void setQuery(String text) {
      this.setPrompt(text);
   }
}
