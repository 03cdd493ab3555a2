package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A two-answer question shown as a platform Alert with two commands. Answering returns to the
 * screen that was shown before and tells the listener.
 */
public class NativeDialogScreen implements CommandListener {
	private final Display display;
	private final DialogListener listener;
	private final Alert alert;
	private final Command firstCommand;
	private final Command secondCommand;
	private final DialogAction first;
	private final DialogAction second;
	private Displayable previous;

	public NativeDialogScreen(Display display, DialogListener listener, String text,
			DialogAction first, DialogAction second) {
		this.display = display;
		this.listener = listener;
		this.first = first;
		this.second = second;
		alert = new Alert(null, text, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		firstCommand = new Command(first.label, Command.OK, 1);
		alert.addCommand(firstCommand);
		if (second != null) {
			secondCommand = new Command(second.label, Command.CANCEL, 2);
			alert.addCommand(secondCommand);
		} else {
			secondCommand = null;
		}
		alert.setCommandListener(this);
	}

	public void show() {
		previous = display.getCurrent();
		display.setCurrent(alert);
	}

	public void commandAction(Command c, Displayable d) {
		if (previous != null) {
			display.setCurrent(previous);
		}
		listener.onDialogAction((c == firstCommand) ? first : second);
	}
}
