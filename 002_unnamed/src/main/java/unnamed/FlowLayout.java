package unnamed;

/**
 * Lays its children out in one row (horizontal) or one column, with a fixed gap between
 * neighbours, and sizes itself to them.
 */
public class FlowLayout extends WidgetContainer
{
	private final boolean horizontal;
	private final int gap;
	/**
	 * While set, onChildChanged skips relayout, so layout and alignment work does not re-enter
	 * layoutItems.
	 */
	private boolean adjusting;
	public boolean alignChildren = false;
	
	public FlowLayout(boolean horizontal){
		this(horizontal, 0);
	}
	
	public FlowLayout(boolean horizontal, int i) {
		this.adjusting = false;
		this.horizontal = horizontal;
		this.gap = i;
	}
	
	public final void onChildChanged(Widget child)
	{
		if (!this.adjusting) this.layoutItems();
	}
	
	public final boolean removeChildAt(int index) {
	   if (super.removeChildAt(index)) {
	      this.layoutItems();
	      return true;
	   } else
	      return false;
	}
	
	public final boolean insertChild(Widget child, int index) {
		if (super.insertChild(child, index)) {
			// Lays out first so the new child's position is known before stretching it, then lays
			// out again for its new size.
			this.layoutItems();
			if (this.alignChildren) {
				this.alignItem(child);
				this.layoutItems();
			}
			return true;
		} else
			return false;
	}
	
	public final void onSizeChanged(int i, int j) {
		if (this.alignChildren) {
			// Every child is re-stretched only when alignChildren is set, and then positions are
			// recomputed.
			for (int index = 0;index < this.childCount();index++) this.alignItem(this.childAt(index));
			this.layoutItems();
		}
	}

	
	  public final int findNextIndex(int direction, int source) {
	      boolean wrap = (false);
	      if (wrap) {
	         int count = this.childCount();
	         switch(direction) {
	         case 1:
	            return (source + count - 1) % count;
	         case 2:
	            return (source + 1) % count;
	         default:
	            return -1;
	         }
	      } else {
	         return super.findNextIndex(direction, source);
	      }
	   }
	  
	private void alignItem(Widget component) {
		this.adjusting = true;
		// Stretches the child from its own position to the panel's far edge.
		if (this.horizontal) component.setHeight(height - component.y);
		else component.setWidth(width - component.x);
		this.adjusting = false;
	}
	
	private void layoutItems() {
		int contentWidth = 0;
		int contentHeight = 0;
		this.adjusting = true;
		if (this.horizontal) {
			for (int i = 0;i < this.childCount();i++) {
				// The gap goes only between neighbors: three children 10 long with gap 4 span 38.
				if (i != 0) contentHeight += this.gap;
				Widget component = this.childAt(i);
				component.setX(contentHeight);
				contentHeight += component.width;
				contentWidth = Math.max(contentWidth, component.getBottom());
			}
			boolean center = false;
			if (center && this.parent != null) {
				int diff = (this.parent.width - contentHeight) / 2;
				if (diff > 0) {
					for (int i = 0;i < this.childCount();i++) {
						Widget component = this.childAt(i);
						component.setX(component.x + diff);
					}
				}
				contentHeight += diff;
			}
		} else {
			for (int i = 0;i < this.childCount();i++) {
				if (i != 0) contentWidth += this.gap;
				Widget component = this.childAt(i);
				component.setY(contentWidth);
				contentWidth += component.height;
				contentHeight = Math.max(contentHeight, component.getRight());
			}
		}
		// The panel is resized to its content, so with no children it becomes 0 by 0.
		this.setBounds(this.x, this.y, contentHeight, contentWidth);
		this.adjusting = false;
	}

	/** Space kept around the children, in pixels. */
	private int padding;

	public final void setPadding(int padding) {
		this.padding = padding;
		this.layoutItems();
	}

	public int getInsetLeft() {
		return padding;
	}

	public int getInsetTop() {
		return padding;
	}
}
