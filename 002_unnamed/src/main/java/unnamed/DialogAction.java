package unnamed;

/**
 * One answer of a two-answer dialog: its label and the id the listener gets back.
 */
public class DialogAction {
	public final String label;
	public final int id;

	public DialogAction(String label, int id) {
		this.label = label;
		this.id = id;
	}
}
