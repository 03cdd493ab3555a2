package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Native single-choice list dialog with OK and cancel commands. The choice is reported to the
 * owner with the tag of the command that closed the list.
 */
public final class NativeList implements CommandListener {

	private final Display display;
	private final TagListener owner;
	private final String title;
	private final Tag okTag;
	private final Tag cancelTag;
	private final Command okCommand;
	private final Command cancelCommand;
	private final Vector items = new Vector();
	private List list;
	private Displayable previous;
	private int selectedIndex = -1;

	public NativeList(Display display, TagListener owner, String title, Tag okTag, Tag cancelTag) {
		this.display = display;
		this.owner = owner;
		this.title = title;
		this.okTag = okTag;
		this.cancelTag = cancelTag;
		this.okCommand = new Command(okTag.label, 4, okTag.level);
		this.cancelCommand = new Command(cancelTag.label, 3, cancelTag.level);
	}

	public final void addItem(String item) {
		items.addElement(item);
		if (list != null)
			list.append(item, null);
	}

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
		if (list != null && index >= 0 && index < list.size())
			list.setSelectedIndex(index, true);
	}

	/**
	 * Index chosen with OK, or -1.
	 */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void show() {
		Displayable current = display.getCurrent();
		if (current != list || list == null)
			previous = current;
		if (list == null) {
			list = new List(title, List.IMPLICIT);
			for (int i = 0; i < items.size(); i++)
				list.append((String) items.elementAt(i), null);
			list.addCommand(okCommand);
			list.addCommand(cancelCommand);
			list.setCommandListener(this);
		}
		if (selectedIndex >= 0 && selectedIndex < list.size())
			list.setSelectedIndex(selectedIndex, true);
		display.setCurrent(list);
	}

	/**
	 * Selecting an item counts as OK. The previous screen comes back before the owner is told.
	 */
	public void commandAction(Command command, Displayable displayable) {
		Tag tag;
		if (command == cancelCommand) {
			tag = cancelTag;
		} else {
			tag = okTag;
			selectedIndex = list.getSelectedIndex();
		}
		display.setCurrent(previous);
		owner.onChange(tag, this);
	}
}
