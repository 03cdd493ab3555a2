/*
 * Builds a scrolling list of the notices attached to a Directions object's legs and turns the
 * selected entry into a pending map action. setItemList must run before the list is built, because
 * buildLinkMenu reads directions. onShow and onRefresh rebuild the list, and onHide drops the
 * widgets. Each notice shows its leg distance with primaryUrl, plus an optional phone line and an
 * optional link. Key code 7, or a pointer hit reported as -3, sets a tel: action for a phone line
 * or the link's website otherwise.
 */
package unnamed;

public final class PlaceInfoScreen extends UiComponent {
    private BorderedWidget content;
    private Directions directions;
    private ScrollPane scrollPane;
    private MapScreen mapScreen;

    private static final FontRenderer titleFont = ColorFactory.createTitleStyle();
    private static final FontRenderer bodyFont = ColorFactory.createBodyStyle(false);
    private static final String phoneFormat = LocationReporter.getStringById(22);

    private static final String sectionTitle = LocationReporter.getStringById(5);

    public void onRefresh() {
        buildLinkMenu();
    }

    public void onShow() {
        buildLinkMenu();
    }

    private void buildLinkMenu() {
        // Until loaded, the previous widgets are kept as they are, or an empty layout is made.
        if (!directions.loaded) {
            if (content == null) {
                content = helper.createLayout(false, true);
                scrollPane = (ScrollPane) content.getFirstElement();
            }
            return;
        }
        content = helper.createLayout(false, true);
        scrollPane = (ScrollPane) content.getFirstElement();

        // One flag per notice index, so a notice shared by several legs is listed once, at the
        // first leg that refers to it.
        boolean[] notices = new boolean[directions.getNoticeCount()];
        ItemListScreen.addLabel(scrollPane, sectionTitle, titleFont);
        for (int i = 0; i < directions.getPointCount(); i++) {
            int j = directions.getLegAt(i).getNoticeIndex();
            LocationReporter info = directions.getNotice(j);
            if (info == null || notices[j]) {
                continue;
            }
            notices[j] = true;

            String s1 = UIHelper.formatText(DistanceFormat.formatDistance(directions.getLegAt(i).getPosition(), directions.distanceUnits));
            // The wrapped font is built from the distance text alone, before primaryUrl is
            // appended.
            FontRenderer font = TrafficConnection.createWrapped(bodyFont, s1, 1, 1);
            s1 = new StringBuffer().append(s1).append(" ").append(info.primaryUrl).toString();
            scrollPane.add(new TextLabel(4, 0, getMenuIndex(), font, s1));
            if (!TextUtil.isEmpty(info.secondaryUrl)) {
                s1 = TextUtil.formatOneArg(phoneFormat, info.secondaryUrl);
                ItemListScreen.createTextField(scrollPane, s1, false, helper.textStyle);
            }
            if (!TextUtil.isEmpty(info.targetUrl)) {
                String s = info.targetUrl;
                if (!TextUtil.isEmpty(s)) {
                    String lower = s.toLowerCase();
                    if (!lower.startsWith("http:") && !lower.startsWith("https:")) {
                        s = "http://".concat(s);
                    }

                    String[] a = PlaceResultPanel.splitUrl(s);
                    LinkLabel label = new LinkLabel(4, 0, getMenuIndex(), bodyFont, a[1], a[0], 4);
                    label.clickable = true;
                    scrollPane.add(label);
                }
            }
            ItemListScreen.addSpacer(scrollPane, 4);
        }

        // Selection is set only after every entry exists; the unloaded path returns earlier and
        // leaves the selection as it was.
        scrollPane.selectFirstMatch();
    }

    public int handleEvent(KeyPress key) {
        // Key code 8 returns 1 at once, without forwarding the key to content.
        if (key.targetCode == 8) {
            return 1;
        }

        if (key.targetCode == 7) {
            Widget ui = content.getFirstElement().getAttached();
            // The text stays empty when the attached widget is not a ListItemBase.
            String itemText = "";
            if (ui instanceof ListItemBase) {
                itemText = ((ListItemBase) ui).getText();
            }
            Widget uiLink = scrollPane.getAttached();
            String s;
            // the selected item is a phone line when it starts with the phone label prefix
            if (itemText.startsWith(phoneFormat.substring(0, phoneFormat.length() - 4))) {
                DirectionStepsPanel.logDirectionAction("ac");
                s = itemText;
                // The tel: action carries only the digits extracted from the phone line.
                mapScreen.setPendingAction(new StringBuffer().append("tel:").append(Place.extractPhoneDigits(s)).toString());
            } else if (uiLink instanceof LinkLabel) {
                DirectionStepsPanel.logDirectionAction("al");
                LinkLabel label = (LinkLabel) uiLink;
                mapScreen.setPendingAction(label.website);
            }

        }
        // Every other key, including code 7, is still forwarded to content, and 3 is returned.
        content.findKeyHit(key);
        return 3;
    }

    public int pollEvent(PointerEvent event) {
        int code = content.findHit(event);
        // -1 and unknown codes give 4, and -2 gives 3. -3 is replayed as key code 7, so a pointer
        // activation takes the same path as the key.
        switch (code) {
        case -1:
            return 4;
        case -3:
            return handleEvent(KeyPress.createFromCode(7));
        case -2:
            return 3;
        }
        return 4;
    }

    public boolean update(boolean force) {
        // The force flag is not used.
        return updateModel(content);
    }

    public void setItemList(Directions shoppingList) {
        directions = shoppingList;
        super.show();
    }

    public void render(GraphicsContext g) {
        content.render(g, 0, 0);
    }

    public void onHide() {
        // With content null, the next buildLinkMenu makes a fresh layout even before directions
        // load.
        content = null;
        scrollPane = null;
    }

    private int getMenuIndex() {
        // The scroll pane's item width is passed as the third argument of every TextLabel and
        // LinkLabel.
        return scrollPane.getItemWidth();
    }

    public Mode getHoverCursor() {
        if (!LocationReporter.isAllowed()) {
            // Offline mode is returned only while LocationReporter.isAllowed is false; otherwise
            // there is no hover cursor.
            return ConfigKeys.offlineMode;
        }
        return null;
    }

    public Mode getCursor() {
        return ConfigKeys.browseMode;
    }

    public PlaceInfoScreen(ScreenManager navController, MapScreen mapScreen) {
        super(navController, null);
        this.mapScreen = mapScreen;
    }
}
