package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ListMenu extends Widget
{
	public int background;
	private final int itemHeight;
	private int padding;
	private Vector items;
	private Vector keys;
	private Hashtable disabled;
	private String title;
	private int alignFlags;
	private int anchorX;
	private int unselectedColor;
	private int anchorY;
	public int foreground;
	public CanvasFont selectedFont;
	private boolean fancyBorder;
	private int borderColor;
	public int selected;
	public int selectedColor;
	public int focusColor;
	public CanvasFont font;

	/** Pointer input reaches the items only while the menu is not cancelled. */
	private boolean interactive = true;

	public final void setCancelled(boolean cancelled)
	{
		interactive = !cancelled;
	}

	@Override
	public final boolean isReady()
	{
		return true;
	}

	public final int size()
	{
		return items.size();
	}

	public final void insertItem(Tag tag, Character key, int index)
	{
		items.insertElementAt(tag, index);
		keys.insertElementAt(key, index);

		if (index <= selected && size() > 1)
		{
			++selected;
		}

		setHeight(font.getAscent() + itemHeight + height);
		layoutY();
		int requiredWidth = font.stringWidth(getItemText(index)) + padding + 8;

		if (width < requiredWidth)
		{
			setWidth(requiredWidth);
			layoutX();
		}
	}

	@Override
	public final void draw(GraphicsCanvas graphicsCanvas, int offsetX, int offsety)
	{
		CanvasFont prevFont = graphicsCanvas.getCurrentFont();
		int prevColor = graphicsCanvas.getColor();
		graphicsCanvas.setGraphicsColor(background);
		graphicsCanvas.fillRect(offsetX, offsety, width, height);
		graphicsCanvas.setGraphicsColor(foreground);
		int x = 4 + offsetX;
		graphicsCanvas.drawRect(offsetX, offsety, width - 1, height - 1);
		int startY = offsety + height;
		int row = size();

		while (row-- != 0)
		{
			String rowText = getItemText(row);
			CanvasFont matchedFont;

			if (row != selected)
			{
				matchedFont = font;
			}
			else
			{
				matchedFont = selectedFont;
			}

			startY -= matchedFont.getAscent() + itemHeight;
			int someColor;

			if (row == selected)
			{
				if (!fancyBorder)
				{
					graphicsCanvas.setGraphicsColor(borderColor);
					graphicsCanvas.fillRect(x - 4 + 1, startY - (itemHeight >> 1) + 1, width - 2, font.getAscent() + itemHeight - 2);
				}
				else
				{
					HtmlBox.drawFrameWithFill(graphicsCanvas, x - 4 + 1, startY - (itemHeight >> 1), width - 2, font.getAscent() + itemHeight);
				}

				someColor = focusColor;
			}
			else if (isSelectable(row))
			{
				someColor = selectedColor;
			}
			else
			{
				someColor = unselectedColor;
			}

			graphicsCanvas.setGraphicsColor(someColor);
			graphicsCanvas.setFont(matchedFont);
			graphicsCanvas.drawText(rowText, x, startY);
			int centerX = x + width - 8 - padding;
			Character keyChar = (Character)keys.elementAt(row);

			if (keyChar != null)
			{
				font.drawString(graphicsCanvas, new StringBuffer().append('\u0001').append(keyChar.toString()).toString(), centerX + 4, startY);
			}
		}

		String title = this.title;
		graphicsCanvas.setGraphicsColor(prevColor);
		graphicsCanvas.setFont(prevFont);
	}

	@Override
	public final int handleEvent(KeyPress keyPress)
	{
		switch (keyPress.keyCode)
		{
			case 8:
			{
				setCancelled(false);
				return -2;
			}

			case 10:
			case 2:
			{
				int initialSelected = selected;

				do
				{
					int nextSelected;

					if (selected >= size() - 1)
					{
						nextSelected = 0;
					}
					else
					{
						nextSelected = selected + 1;
					}

					setSelectedIndex(nextSelected);
				}
				while(!isSelectable(selected) && selected != initialSelected);

				break;
			}

			case 1:
			case 9:
			{
				int initialSelected = selected;

				do
				{
					int nextSelected;

					if (selected <= 0)
					{
						nextSelected = size() - 1;
					}
					else
					{
						nextSelected = selected - 1;
					}

					setSelectedIndex(nextSelected);

					if (isSelectable(selected))
					{
						return -2;
					}
				}
				while(selected != initialSelected);

				return -2;
			}

			case 7:
			{
				setCancelled(true);
				return -3;
			}

			default:
			{
				int index = 0;

				while (true)
				{
					if (index >= keys.size())
					{
						index = -1;
						break;
					}

					Character keyChar = (Character)keys.elementAt(index);

					if (keyChar != null && keyChar.charValue() == keyPress.keyChar && isSelectable(index))
					{
						break;
					}

					index++;
				}

				if (index == -1)
				{
					return super.handleEvent(keyPress);
				}

				setSelectedIndex(index);
				return -3;
			}
		}

		return -2;
	}

	@Override
	public final int optionAt(InputEvent inputEvent, int eventX, int eventY)
	{
		if (interactive)
		{
			if (eventX >= 0 && eventX < width)
			{
				int h = height;
				String t = title;
				int selectedIndex = eventY >= 0 && eventY < h && size() > 0 ? (eventY << 8) / ((h << 16) / (size() << 8)) : -1;

				if (selectedIndex >= 0 && isSelectable(selectedIndex))
				{
					setSelectedIndex(selectedIndex);

					if (inputEvent.isActivation())
					{
						setCancelled(true);
						return -3;
					}

					return -2;
				}
			}
		}

		return -1;
	}

	public final boolean isSelectable(int index)
	{
		return !disabled.containsKey(getItem(index));
	}

	public final void setSelectedIndex(int selected)
	{
		if (this.selected != selected)
		{
			this.selected = selected;
			cacheBounds();
		}
	}

	public final void disableItem(Tag item)
	{
		if (items.indexOf(item) != -1)
		{
			disabled.put(item, item);
		}
	}

	public final void replaceItem(Tag oldItem, Tag newItem)
	{
		int index = items.indexOf(oldItem);

		if (index != -1)
		{
			items.removeElementAt(index);
			items.insertElementAt(newItem, index);
			disabled.remove(oldItem);
		}
	}

	public final void enableItem(Tag item)
	{
		disabled.remove(item);
	}

	private Tag getItem(int index)
	{
		return (Tag)items.elementAt(index);
	}

	public final String getItemText(int index)
	{
		return getItem(index).label;
	}

	public final Tag getSelectedItem()
	{
		return getItem(selected);
	}

	private void layoutX()
	{
		if ((alignFlags & 4) == 0)
		{
			if ((alignFlags & 2) != 0)
			{
				setX(anchorX - (width >> 1));
			}
			else
			{
				setX(anchorX);
			}
		}
		else
		{
			setX(anchorX - width);
		}
	}

	private void layoutY()
	{
		if ((alignFlags & 32) == 0)
		{
			if ((alignFlags & 16) != 0)
			{
				setY(anchorY - (height >> 1));
			}
			else
			{
				setY(anchorY);
			}
		}
		else
		{
			setY(anchorY - height);
		}
	}

	public ListMenu(CanvasFont baseFont, String title, CanvasFont font, int anchorY, int anchorX, int alignFlags, int itemHeight, int padding)
	{
		this(baseFont, title, font, alignFlags, anchorX, anchorY, itemHeight);
		this.items = new Vector();
		this.keys = new Vector();
		this.disabled = new Hashtable();
		this.padding = padding;
	}

	public ListMenu(CanvasFont baseFont, String title, CanvasFont font, int alignFlags, int anchorX, int anchorY, int itemHeight)
	{
		this.background = 16777215;
		this.foreground = -11842741;
		this.selectedColor = -16777216;
		this.unselectedColor = -3618616;
		this.focusColor = -1;
		this.borderColor = -4860423;
		this.fancyBorder = true;
		this.itemHeight = itemHeight;
		this.setHeight(itemHeight);
		this.font = font;
		this.title = title;
		this.selectedFont = font;
		this.alignFlags = alignFlags;
		this.anchorY = anchorY;
		this.anchorX = anchorX;
		this.layoutX();
		this.layoutY();
	}
}
