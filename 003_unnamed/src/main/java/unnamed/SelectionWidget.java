package unnamed;

public final class SelectionWidget extends ContentScreen implements TagListener
{
   private static final String DELETE_LABEL = LocationReporter.getLocaleString(106);
   private static final String EDIT_LABEL = LocationReporter.getLocaleString(117);
   private static final String ADD_LABEL = LocationReporter.getLocaleString(113);
   private static final String EMPTY_LABEL = LocationReporter.getLocaleString(305);
   private TextField input;
   private TreeNode tree;
   private FixedVector items;
   private int mode;
   private String title;
   private int stateOffset;
   private int result;
   public String message;
   /** Label of the item chosen last. */
   private String selectedLabel;
   /** The edit, add and delete items of the favourite's page, told apart by widget. */
   private MultiLineLabel editItem;
   private MultiLineLabel addItem;
   private MultiLineLabel deleteItem;

   public SelectionWidget( StateController host )
   {
      super(host);
      title = LocationReporter.getLocaleString(419);
      stateOffset = 0;
      tree = TreeNode.getInstance();
      items = tree.children;
      input = LocationReporter.getInstance().getChild().createDialog(this, LocationReporter.getLocaleString(552), StyleTable.ACCEPT_TAG, StyleTable.CANCEL_TAG);
   }

   public final void showAddMode()
   {
      mode = 1;
      title = LocationReporter.getLocaleString(116);
      stateOffset = 2;
      show();
   }

   public final void showDefaultMode()
   {
      mode = 0;
      title = LocationReporter.getLocaleString(419);
      stateOffset = 1;
      show();
   }

   public final void showCustomTitle( String customTitle )
   {
      mode = 3;
      title = customTitle;
      stateOffset = 1;
      show();
   }

   public final void buildContent()
   {
      panel = uiHelper.createLayout(true, true);
      scrollPane = (ScrollPane)panel.getContent();
      FormScreen.addText(scrollPane, title, headingFont);
      if (mode != 1)
      {
         if (mode == 2)
         {
            FormScreen.addText(scrollPane, LocationReporter.getLocaleString(33), bodyFont);
         }

         if (items.size() != 0)
         {
            for (int i = 0; i < items.size(); ++i)
            {
               TreeNode node = tree.childAt(i, false);
               String label;
               if (node instanceof Route)
               {
                  label = "\u0001\ued16 " + node.getText();
               }
               else
               {
                  label = node.getText();
               }

               boolean folder = tree.childAt(i, false) instanceof Route;
               boolean selectable = mode == 0;
               MultiLineLabel button = FormScreen.addButton(scrollPane, label, selectable, TruncatedLabel.measureHint(bodyFont), uiHelper.glyphFont);
               if (mode == 3 && folder)
               {
                  button.ready = false;
               }
            }
         }
         else
         {
            FormScreen.addText(scrollPane, LocationReporter.getLocaleString(4), bodyFont);
            FormScreen.addText(scrollPane, "", bodyFont);
            FormScreen.addText(scrollPane, LocationReporter.getLocaleString(105), bodyFont);
            FormScreen.addText(scrollPane, "", bodyFont);
            addLabel(EMPTY_LABEL, 4);
         }
      }
      else
      {
         TreeNode selectedNode = tree.getCurrentChild();
         FormScreen.addText(scrollPane, selectedNode.getText(), bodyFont);
         editItem = addLabel(EDIT_LABEL, 4);
         addItem = addLabel(ADD_LABEL, 4);
         deleteItem = addLabel(DELETE_LABEL, 4);
      }

      scrollPane.selectFirstClickable();
      scrollPane.expandToContent();
   }

   public final int handleKey( KeyPress key )
   {
      if (key.keyCode == 8)
      {
         return 2;
      }
      else
      {
         int action = scrollPane.handleEvent(key);
         MultiLineLabel selected = (MultiLineLabel)scrollPane.getActiveChild();
         selectedLabel = selected.getLabel();
         delay = scrollPane.indexOfChild(selected) - stateOffset;
         switch (action)
         {
            case -4:
               tree.setSpacing(delay);
               hide();
               showAddMode();
               break;
            case -3:
               if (mode != 1)
               {
                  if (mode != 2)
                  {
                     if (items.size() == 0 && selectedLabel.equals(EMPTY_LABEL))
                     {
                        result = 17;
                     }
                     else
                     {
                        if (tree.getSlotAtIndex() != null)
                        {
                           EventLogger.appendEvent((short)9, tree.getCurrentChild().getText(), String.valueOf(tree.index));
                        }

                        items.replaceValue("v", delay);
                        tree.setSpacing(delay);
                        result = 1;
                     }
                  }
                  else
                  {
                     boolean redraw = items.moveTo(tree.index, delay);
                     if (redraw)
                     {
                        tree.setSpacing(delay);
                        message = LocationReporter.getLocaleString(114);
                        tree.save();
                     }

                     result = 1;
                  }
               }
               else if (selected == deleteItem)
               {
                  boolean deleted = items.isDeletable(tree.index);
                  if (deleted)
                  {
                     message = LocationReporter.getLocaleString(107);
                     tree.setSpacing(-1);
                     tree.save();
                  }

                  result = 1;
               }
               else if (selected == editItem)
               {
                  input.setText(tree.getCurrentChild().getText());
                  input.show();
               }
               else if (selected == addItem)
               {
                  hide();
                  mode = 2;
                  title = LocationReporter.getLocaleString(310);
                  stateOffset = 2;
                  show();
               }
            default:
               break;
         }

         return result;
      }
   }

   public final void onChange( Tag source, Object data )
   {
      if (source.equals(StyleTable.ACCEPT_TAG))
      {
         String name = input.getText().trim();
         if (name.length() > 0)
         {
            tree.getCurrentChild().setText(name);
            boolean redraw = items.insertItem(name, tree.index);
            if (redraw)
            {
               message = LocationReporter.getLocaleString(118);
               tree.save();
            }

            result = 1;
         }
      }
   }

   public final void onShow()
   {
      super.onShow();
      message = null;
      result = 3;
   }

   public final boolean isDone()
   {
      return (result == 1);
   }

   public final boolean isDoneDefault()
   {
      return isDone() && mode == 0;
   }
}
