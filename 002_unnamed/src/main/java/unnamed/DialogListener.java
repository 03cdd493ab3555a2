package unnamed;

/**
 * Hears which answer the user picked in a dialog.
 */
public interface DialogListener {
	void onDialogAction(DialogAction action);
}
