package unnamed;

/**
 * Sign-in screen. The account and the password are typed in native text dialogs; the submit item
 * logs in through the SessionManager. In view state 1 the captcha the service asked for is shown
 * above the fields: its image and an item for the answer, which goes with the login and its token.
 * The fields stand in an outlined box, the submit item below it.
 */
public final class LoginPage extends ContentScreen implements TagListener {

	private static final String SIGN_IN_LABEL = LocationReporter.getLocaleString(461);

	private final SessionManager session;
	/** Runs the tasks that deliver server data to this page on the UI thread. */
	public final MainCanvas worker;
	private final TextField userField;
	private final TextField passwordField;
	private final TextField captchaField;
	private String user = "";
	private String password = "";
	private String captcha = "";
	private GameImage logo;
	/** The token of the captcha shown (the fetch hands it as the message). */
	private String captchaToken;
	private int viewState;
	private MultiLineLabel captchaItem;
	private MultiLineLabel userItem;
	private MultiLineLabel passwordItem;
	private MultiLineLabel submitItem;

	public LoginPage(StateController stateController, SessionManager session, MainCanvas canvas,
			LocationReporter dialogs) {
		super(stateController);
		this.session = session;
		this.worker = canvas;
		this.userField = dialogs.createDialog(this, SIGN_IN_LABEL, StyleTable.TAG_OK, StyleTable.TAG_BACK);
		this.passwordField = dialogs.createDialog(this, SIGN_IN_LABEL, StyleTable.TAG_OK, StyleTable.TAG_BACK);
		this.passwordField.setConstraints(TextField.INPUT_PASSWORD);
		this.captchaField = dialogs.createDialog(this, SIGN_IN_LABEL, StyleTable.TAG_OK, StyleTable.TAG_BACK);
		session.loginPage = this;
	}

	public static void setLogoImage(LoginPage page, GameImage image) {
		page.logo = image;
	}

	public static void setMessage(LoginPage page, String message) {
		page.captchaToken = message;
	}

	public static void setViewState(LoginPage page, int state) {
		page.viewState = state;
	}

	/** Shows the page again, closed since its submit, with the captcha. */
	public static void rebuildLoginView(LoginPage page) {
		if (page.active)
			page.relayout();
		else
			page.show();
	}

	/**
	 * The password is shown as one '*' per character.
	 */
	private String maskedPassword() {
		StringBuffer masked = new StringBuffer();
		for (int i = 0; i < password.length(); i++)
			masked.append('*');
		return masked.toString();
	}

	public final void buildContent() {
		panel = uiHelper.createLayout(false, true);
		scrollPane = (ScrollPane) panel.getContent();
		FormScreen.addText(scrollPane, SIGN_IN_LABEL, headingFont);
		if (viewState == 1 && logo != null)
			FormScreen.attach(scrollPane, new SpriteComponent(4, 0, logo));
		OutlinedBox fields = new OutlinedBox(this, false, 2);
		if (viewState == 1)
			captchaItem = addField(fields, captcha);
		userItem = addField(fields, user);
		passwordItem = addField(fields, maskedPassword());
		FormScreen.attach(scrollPane, fields);
		submitItem = FormScreen.addButton(scrollPane, SIGN_IN_LABEL, false, 4, uiHelper.glyphFont);
		submitItem.ready = user.length() > 0;
		scrollPane.tryScrollToChild(fields.getChild(0));
	}

	/** A field's item, made as the page's buttons are, in the fields' box. */
	private MultiLineLabel addField(OutlinedBox fields, String text) {
		MultiLineLabel item = FormScreen.addButton(scrollPane, text, false, 4, uiHelper.glyphFont);
		scrollPane.removeChild(item);
		fields.appendChild(item);
		return item;
	}

	/**
	 * Key 8 closes the page (1). Key 7 opens the dialog of the focused field, or logs in from the
	 * submit item and closes the page. Other keys go to the panel (3).
	 */
	public final int handleKey(KeyPress key) {
		if (key.keyCode == 8)
			return 1;
		if (key.keyCode == 7 && scrollPane != null) {
			Widget focused = scrollPane.asTopLevel();
			if (focused == userItem) {
				userField.setText(user);
				userField.show();
				return 3;
			}
			if (focused == passwordItem) {
				passwordField.setText(password);
				passwordField.show();
				return 3;
			}
			if (focused == captchaItem && viewState == 1) {
				captchaField.setText(captcha);
				captchaField.show();
				return 3;
			}
			if (focused == submitItem && user.length() > 0) {
				session.login(user, password, viewState == 1 ? captcha : null,
						viewState == 1 ? captchaToken : null);
				viewState = 0;
				captcha = "";
				return 1;
			}
		}
		if (panel != null)
			panel.handleEvent(key);
		return 3;
	}

	/**
	 * A confirmed dialog stores its text and rebuilds the page.
	 */
	public final void onChange(Tag tag, Object source) {
		if (tag == StyleTable.TAG_OK) {
			if (source == userField)
				user = userField.getText().trim();
			else if (source == passwordField)
				password = passwordField.getText();
			else if (source == captchaField)
				captcha = captchaField.getText().trim();
			relayout();
		}
	}
}
