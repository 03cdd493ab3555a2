package unnamed;

/**
 * Lists the links attached to the places of a Directions source, with a heading for each place.
 */
public final class LinkListScreen extends BaseScreen {
    private final static String headerText;
    private final static TextPainter bodyFont;
    private final static TextPainter headerFont;
    private final static TextPainter linkFont;
    private final static TextPainter titleFont;
    private OutlinedPanel delegate;
    private MenuList form;
    private Directions source;
    private Engine navigator;

    private void buildLinkList() {

        // Nothing is built while the screen is not active.
        if (this.active) {

            // mf records that a place was already added, so spacers go between places but never
            // before the first.
            boolean mf = false;

            this.delegate = this.ui.createPanel(false, true);

            this.form = (MenuList) this.delegate.getContent();

            MapScreen.addLabel(this.form, LinkListScreen.headerText, LinkListScreen.titleFont);

            EmptyTile storedPlaceList = this.source.getPlaces();

            for (int i = 0; i < storedPlaceList.size(); ++i) {
                VectorPath pl = (VectorPath) storedPlaceList.get(i);
                // Only shown or highlighted places that have field 17 get a section.
                if (pl.isShown() || pl.isHighlighted()) {
                    DataRecord rec = pl.renderer.data;

                    if (!rec.has(17)) {
                        continue;
                    }

                    if (mf) {
                        MapScreen.addSpacer(this.form, 4);
                    } else {
                        mf = true;
                    }

                    String typeContentDescription = pl.renderer.getCategory();
                    typeContentDescription = this.ui.icons.lookup(typeContentDescription);
                    typeContentDescription = PageFactory.formatLabel(typeContentDescription);

                    TextPainter f = LinkListScreen.headerFont;
                    f = CaptchaLoader.fitFont(f, typeContentDescription, 1, 1);
                    String accessibilityLabel = typeContentDescription + " " + pl.renderer.getLabel();
                    MapScreen.addSizedLabel(this.form, accessibilityLabel, -16777216, f, true);

                    // iterate through the links
                    for (int j = 0; j < rec.count(17); ++j) {
                        // Field 17 holds indexes of link records, which are read from the source.
                        DataRecord linkRec = this.source.getBlob(rec.getIndex(17, j));

                        // add the label
                        if (linkRec.has(1)) {
                            MapScreen.addLabelWithIndex(this.form, linkRec.getString(1), -5636096, LinkListScreen.linkFont);
                        }

                        if (linkRec.has(2)) {
                            MapScreen.addText(this.form, linkRec.getString(2));
                        }

                        // the hyperlink
                        if (linkRec.has(3)) {
                            String req = linkRec.getString(3);
                            if (!TextUtil.isEmpty(req)) {
                                if (!req.toLowerCase().startsWith("http:") && !req.toLowerCase().startsWith("https:")) {
                                    req = "http://" + req;
                                }

                                String[] sa = PlaceLinkHandler.parseHttpUrl(req);
                                LabelledField link = new LabelledField(4, 0, this.getFormWidth(), LinkListScreen.bodyFont, sa[1], sa[0], 4);
                                link.hovered = true;
                                this.form.addChild(link);
                            }
                        }
                    }
                }
            }

            this.form.fitHeightToContent();
        }
    }

    private int getFormWidth() {
        return this.form.getViewHeight();
    }

    public final boolean canLeave(boolean forward) {
        return recordFrame(this.delegate);
    }

    public final int handleKey(InputEvent ev) {
        int result = this.delegate.hitTest(ev);
        switch(result) {
            case -3:
                return handleEvent(KeyPress.ofCode(7));
            case -2:
                return 3;
        }
        return 4;
    }

    public final int handleEvent(KeyPress ev) {
        if (ev.code == 8) {
            return 1;
        }

        // Key 7 on a link reports "cl" and opens its path. The key is still passed on to the panel
        // afterwards.
        if (ev.code == 7) {
            Widget hl = this.form.getActiveChild();
            if(hl instanceof LabelledField) {
                LabelledField link = (LabelledField)hl;
                DirectionStepsView.reportMode("cl");
                this.navigator.openLink(link.path);
            }
        }

        this.delegate.findFirst(ev);
        return 3;
    }

    public final MenuCommand getBackCommand() {
        return !(AppConfig.hideBackCommand()) ? ServiceTable.EXIT : null;
    }

    public final void onActivate() {
        this.buildLinkList();
    }

    public final void onRefresh() {
        this.buildLinkList();
    }

    public final MenuCommand getActionCommand() {
        return ServiceTable.BACK;
    }

    /** The places' links, drawn over the map. */
    public final MarkerFrame frame() {
        return (MarkerFrame) this.delegate;
    }

    public final void onDeactivate() {
        this.delegate = null;
        this.form = null;
    }

    /**
     * The source is stored before enter so that onEnter builds from it.
     */
    public final void setSource(Directions s) {
        this.source = s;
        super.enter();
    }

    public LinkListScreen(TaskDispatcher tc, Engine p) {
        super(tc, null);
        this.navigator = p;
    }

    static {
        // Fonts and header text are shared by all instances and read once, when the class is
        // initialised.
        bodyFont = PaintFactory.blackPaint(false);
        headerFont = PaintFactory.blackBoldPaint(false);
        linkFont = PaintFactory.blackBoldPaint(false);
        titleFont = PaintFactory.smallBoldPaint();
        headerText = AppConfig.getString(7);
    }
}
