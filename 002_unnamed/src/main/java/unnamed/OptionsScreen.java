package unnamed;

/**
 * Form with an option list. state 0 shows a message, 1 the form, 2 the option list; while task is
 * set the fields are disabled.
 */
public final class OptionsScreen extends MenuListScreen implements ActionHandler {
    public DateInputForm task;
    private final AppConfig appConfig;
    public int state;
    public MenuList listForm;
    public WrappedLabel[] optionButtons;
    public WrappedLabel optionLabel;
    public WrappedLabel firstWidget;
    public WrappedLabel secondWidget;
    public WrappedLabel thirdWidget;
    public ButtonItem toggleWidget;
    public ImageBox logoWidget;
    private boolean loaded;
    public ImageWrapper image;
    public String extraValue;
    public String firstValue;
    public String secondValue;
    public String thirdValue;
    public final String[] optionNames;
    public final int[] optionValues;
    public int selectedOption;
    public final TextEntryScreen firstInput;
    public final TextEntryScreen secondInput;
    public final TextEntryScreen thirdInput;
    public boolean initialized;

    /**
     * Leaving also requires loaded, which becomes true only after an OK in handleAction.
     */
    public final boolean canLeave(final boolean b) {
        return super.canLeave(b) && this.loaded;
    }

    public final MenuCommand getSecondaryCommand() {
        return null;
    }

    private void setFieldsEnabled(final boolean b) {
        this.optionLabel.active = b;
        this.firstWidget.active = b;
        this.secondWidget.active = b;
        this.thirdWidget.active = b;
        this.toggleWidget.enabled = b;
        // The last assignment wins. The toggle needs enabled input, every value filled in and no
        // task pending.
        this.toggleWidget.enabled = (b && this.isComplete() && !this.hasTask());
    }

    public final MenuCommand getPrimaryCommand() {
        // In the option list the primary command is BACK, elsewhere DONE.
        return (this.state != 2) ? ServiceTable.DONE : ServiceTable.BACK;
    }

    private void setState(final int state) {
        this.state = state;
        switch (this.state) {
            case 1: {
                this.view.replaceContent(this.widget);
                break;
            }
            case 2: {
                this.view.replaceContent(this.listForm);
                // Focus moves to the current choice only when one was made; with -1 the list keeps
                // its default focus.
                if (this.selectedOption >= 0) {
                    this.optionButtons[this.selectedOption].requestFocus();
                    break;
                }
                break;
            }
        }
    }

    private void refreshWidgets() {
        // Empty values show their prompt strings instead, and a selectedOption of -1 shows string
        // 553.
        this.optionLabel.onTextChanged((this.selectedOption >= 0) ? this.optionNames[this.selectedOption] : AppConfig.getString(553));
        this.firstWidget.onTextChanged((!TextUtil.isEmpty(this.firstValue)) ? this.firstValue : AppConfig.getString(58));
        this.secondWidget.onTextChanged((!TextUtil.isEmpty(this.secondValue)) ? this.secondValue : AppConfig.getString(85));
        this.thirdWidget.onTextChanged((!TextUtil.isEmpty(this.thirdValue)) ? this.thirdValue : AppConfig.getString(27));
        this.logoWidget.setImage(this.image);

        if (this.image != null) {
            this.logoWidget.fitTo(this.image.getImageWidth(), this.image.getImageHeight());
        }

        // Fields stay disabled while a task is set.
        this.setFieldsEnabled(!this.hasTask());
    }

    /**
     * Null yields "". The Japanese conversion runs only when b is true and the language is ja;
     * normalising happens in both cases.
     */
    private static String normalizeText(String s, final boolean b) {
        if (s != null) {
            if (b && "ja".equals(AppConfig.getLanguage())) {
                s = LayoutListener.convertForJapanese(s);
            }
            s = TextUtil.normalize(s, true, true, false);
        } else {
            s = "";
        }
        return s;
    }

    private static void setFieldText(final TextEntryScreen tf, final String s) {
        // Empty or null values open the entry with empty text.
        if (TextUtil.isEmpty(s)) {
            tf.setText("");
        } else {
            tf.setText(s);
        }

        tf.show();
    }

    public final void handleAction(final MenuCommand cmd, final Object arg1) {
        if (cmd == ServiceTable.OK) {
            final WrappedLabel item = (WrappedLabel) this.widget.getActiveChild();
            if (item == this.firstWidget) {
                this.firstValue = normalizeText(this.firstInput.getText(), false);
            } else if (item == this.secondWidget) {
                this.secondValue = normalizeText(this.secondInput.getText(), true);
            } else if (item == this.thirdWidget) {
                this.thirdValue = normalizeText(this.thirdInput.getText(), true);
            }
            this.refreshWidgets();
            // Any OK marks the screen loaded, which canLeave requires.
            this.loaded = true;
        }
    }

    public final int handleKey(final InputEvent inputEvent) {
        final int a = this.view.hitTest(inputEvent);
        return (a == -3) ? this.handleEvent(KeyPress.ofCode(7)) : ((a == -2) ? 3 : 4);
    }

    public final int handleEvent(final KeyPress keyPress) {
        // While initialized is true, every event returns 1 at once. The constructor sets it and
        // onEnter clears it.
        if (!this.initialized) {
            switch (this.state) {
                case 0: {
                    // While loading, only key 8 is handled, and it reaches the final return 1.
                    if (keyPress.code != 8) {
                        return 4;
                    }
                    break;
                }
                case 1: {
                    final int firstFocused = this.widget.findFirst(keyPress);
                    if (firstFocused == -3) {
                        final PaddedItem paddedItem = (PaddedItem) this.widget.getActiveChild();
                        if (paddedItem == this.optionLabel) {
                            this.setState(2);
                            return 3;
                        }
                        if (paddedItem == this.firstWidget) {
                            setFieldText(this.firstInput, this.firstValue);
                            return 3;
                        }
                        if (paddedItem == this.secondWidget) {
                            setFieldText(this.secondInput, this.secondValue);
                            return 3;
                        }
                        if (paddedItem == this.thirdWidget) {
                            setFieldText(this.thirdInput, this.thirdValue);
                            return 3;
                        }
                        if (paddedItem == this.toggleWidget) {
                            // isComplete guarantees selectedOption >= 0 before both arrays are
                            // indexed. A pending task blocks a second submission.
                            if (this.task == null && this.isComplete()) {
                                this.task = DateInputForm.createSubmission(this, PageFactory.getClientId(), PageFactory.getUserId(), PageFactory.getSessionKey(), this.optionValues[this.selectedOption], this.optionNames[this.selectedOption], this.secondValue, this.firstValue, this.extraValue, this.thirdValue);
                                TileMapController.current().submit(this.task);
                                this.setFieldsEnabled(false);
                            }
                            return 3;
                        }
                    } else if (firstFocused == -2) {
                        return 3;
                    }
                    if (keyPress.code != 8) {
                        return 4;
                    }
                    break;
                }
                case 2: {
                    final int firstFocused2 = this.listForm.findFirst(keyPress);
                    if (firstFocused2 == -3) {
                        final PaddedItem paddedItem2 = (PaddedItem) this.listForm.getActiveChild();
                        // Stays -1 when the focused item is not one of the option buttons.
                        int selectedOption = -1;
                        for (int n = 0; n < this.optionButtons.length; ++n) {
                            if (this.optionButtons[n] == paddedItem2) {
                                selectedOption = n;
                                break;
                            }
                        }
                        this.selectedOption = selectedOption;
                        this.refreshWidgets();
                        this.setState(1);
                        return 3;
                    }
                    if (firstFocused2 == -2) {
                        return 3;
                    }
                    // Back returns to the form without changing the selection.
                    if (keyPress.code == 8) {
                        this.setState(1);
                        return 3;
                    }
                    return 4;
                }
                default:
                    return 4;
            }
        }
        return 1;
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, false);
        this.widget = (MenuList) this.view.getContent();
        final MenuList menuList = this.widget;
        MapScreen.addLabel(menuList, AppConfig.getString(396), this.titleStyle);

        // In state 0 the form rows are not created, so refreshWidgets and setFieldsEnabled must
        // not run there.
        if (this.state != 0) {
            final String k = PageFactory.getNoticeText();
            if (!TextUtil.isEmpty(k)) {
                MapScreen.addLabel(menuList, k, this.bodyStyle);
            }

            MapScreen.addLabel(menuList, "", this.bodyStyle);

            this.optionLabel = this.createWidget(menuList, "");
            this.firstWidget = this.createWidget(menuList, "");
            this.secondWidget = this.createWidget(menuList, "");
            this.thirdWidget = this.createWidget(menuList, "");
            MapScreen.attachVisible(menuList, this.logoWidget = new ImageBox(null));
            this.toggleWidget = MapScreen.addButton(menuList, AppConfig.getString(508));
            this.refreshWidgets();
        } else {
            MapScreen.addLabel(menuList, AppConfig.getString(578), this.bodyStyle);
        }

        // The list page is always built, so optionButtons matches optionNames one to one.
        this.listForm = PageFactory.createPage(this.view);
        final MenuList listForm = this.listForm;
        MapScreen.addLabel(listForm, AppConfig.getString(553), this.titleStyle);
        this.optionButtons = new WrappedLabel[this.optionNames.length];

        for (int i = 0; i < this.optionNames.length; ++i) {
            this.optionButtons[i] = this.createWidget(listForm, this.optionNames[i]);
        }

        // State 0 keeps the panel just created; other states show their content again after a
        // rebuild.
        if (this.state != 0) {
            this.setState(this.state);
        }
    }

    public final void onEnter() {
        this.state = 0;
        this.initialized = false;
        this.loaded = false;
        this.task = null;
        this.secondValue = null;
        this.thirdValue = null;
        this.image = null;
        this.selectedOption = -1;
        this.firstValue = null;
        // onEnter starts in state 0 with a fresh task submitted, so hasTask is true from here on.
        this.task = DateInputForm.create(this);
        TileMapController.current().submit(this.task);
        this.rebuild();
    }

    private boolean hasTask() {
        return this.task != null;
    }

    /**
     * The reply to the pending request: the report was taken (the form closes), or the step the
     * form is at: 0 nothing to do, 1 the form with a CAPTCHA, 2 a field is wrong, 3 the CAPTCHA
     * answer is wrong (a new CAPTCHA comes with it).
     */
    public final void onResponse(final DateInputForm reply) {
        if (reply != this.task) {
            return;
        }
        this.task = null;
        if (reply.isReportDone()) {
            this.appConfig.setTarget(AppConfig.getString(452), 0);
            this.initialized = true;
            return;
        }
        boolean hasImage = false;
        WrappedLabel focus = null;
        switch (reply.getReportStep()) {
            case 0:
                this.initialized = true;
                break;
            case 1:
                this.state = 1;
                hasImage = true;
                this.rebuild();
                break;
            case 2:
                switch (reply.getReportProblem()) {
                    case 0:
                        this.initialized = true;
                        this.appConfig.setTarget(AppConfig.getString(509), 2);
                        break;
                    case 1:
                        this.initialized = true;
                        break;
                    case 2:
                        this.appConfig.setTarget(AppConfig.getString(86), 2);
                        focus = this.secondWidget;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                hasImage = true;
                this.appConfig.setTarget(AppConfig.getString(370), 2);
                focus = this.thirdWidget;
                this.thirdValue = null;
                break;
            default:
                break;
        }
        if (hasImage) {
            this.image = reply.getCaptchaImage();
            this.extraValue = reply.getCaptchaToken();
        }
        if (!this.initialized) {
            this.refreshWidgets();
            if (focus != null) {
                focus.requestFocus();
            }
        }
        this.loaded = true;
    }

    private boolean isComplete() {
        return this.selectedOption >= 0 && !TextUtil.isEmpty(this.firstValue) && !TextUtil.isEmpty(this.secondValue) && !TextUtil.isEmpty(this.thirdValue);
    }

    private WrappedLabel createWidget(final MenuList list, final String s) {
        return MapScreen.addDefaultTextLine(list, s, false, this.ui.icons);
    }

    public final void rebuildView() {
        this.rebuild();
    }

    public final void releaseView() {
        this.view = null;
        this.widget = null;
        this.listForm = null;
        this.optionButtons = null;
        this.logoWidget = null;
        this.optionLabel = null;
        this.firstWidget = null;
        this.secondWidget = null;
        this.thirdWidget = null;
        this.toggleWidget = null;
        this.image = null;
    }

    public OptionsScreen(final TaskDispatcher taskDispatcher, final AppConfig cfg, final AppConfig appConfig) {
        super(taskDispatcher);
        this.initialized = true;
        this.appConfig = cfg;
        this.selectedOption = -1;
        this.firstInput = appConfig.createTextEntry(this, "", ServiceTable.OK, ServiceTable.CANCEL);
        this.thirdInput = appConfig.createTextEntry(this, "", ServiceTable.OK, ServiceTable.CANCEL);
        this.thirdInput.setConstraints(4);
        this.secondInput = appConfig.createTextEntry(this, "", ServiceTable.OK, ServiceTable.CANCEL);
        this.secondInput.setConstraints(2);
        // '\n' is char 10, so both arrays hold ten parallel entries. The value is index + 1,
        // except index 9, which maps to 0.
        this.optionNames = new String[10];
        this.optionValues = new int['\n'];
        this.optionNames[0] = AppConfig.getString(20);
        this.optionValues[0] = 1;
        this.optionNames[1] = AppConfig.getString(21);
        this.optionValues[1] = 2;
        this.optionNames[2] = AppConfig.getString(394);
        this.optionValues[2] = 3;
        this.optionNames[3] = AppConfig.getString(395);
        this.optionValues[3] = 4;
        this.optionNames[4] = AppConfig.getString(393);
        this.optionValues[4] = 5;
        this.optionNames[5] = AppConfig.getString(344);
        this.optionValues[5] = 6;
        this.optionNames[6] = AppConfig.getString(434);
        this.optionValues[6] = 7;
        this.optionNames[7] = AppConfig.getString(100);
        this.optionValues[7] = 8;
        this.optionNames[8] = AppConfig.getString(276);
        this.optionValues[8] = 9;
        this.optionNames[9] = AppConfig.getString(350);
        this.optionValues[9] = 0;
    }
}
