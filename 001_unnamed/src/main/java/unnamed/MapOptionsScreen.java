package unnamed;

/**
 * The map options: switch between map and satellite tiles, and turn the traffic layer on or off.
 * A choice is applied at once and the screen closes.
 */
public final class MapOptionsScreen extends UiComponent {

    private final MapScreen mapScreen;
    private BorderedWidget borderedWidget;
    private ScrollPane scrollPane;
    private WrappedTextWidget layerField;
    private WrappedTextWidget trafficField;

    public MapOptionsScreen(ScreenManager screenManager, MapScreen mapScreen) {
        super(screenManager, mapScreen.canvas);
        this.mapScreen = mapScreen;
    }

    public final boolean update(boolean flag) {
        return updateModel(borderedWidget);
    }

    public final void onShow() {
        buildScreen();
    }

    private void buildScreen() {
        borderedWidget = helper.createLayout(false, true);
        scrollPane = (ScrollPane) borderedWidget.getFirstElement();
        Mode layer = mapScreen.isAlternateView() ? ActionBar.routingAltOffOption : ActionBar.routingAltOption;
        Mode traffic = mapScreen.hasTraffic() ? ActionBar.trafficOffOption : ActionBar.trafficOnOption;
        layerField = ItemListScreen.createTextField(scrollPane, layer.name, false, helper.textStyle);
        trafficField = ItemListScreen.createTextField(scrollPane, traffic.name, false, helper.textStyle);
        scrollPane.syncScrollPosition();
    }

    public final void onRefresh() {
        buildScreen();
    }

    public final void onHide() {
        borderedWidget = null;
    }

    public final int pollEvent(PointerEvent pointerEvent) {
        if (borderedWidget.handleMouse(pointerEvent) == -3) {
            return handleEvent(KeyPress.createFromCode(7));
        }
        return 3;
    }

    public final int handleEvent(KeyPress keyPress) {
        if (scrollPane.findKeyHit(keyPress) == -3) {
            Object field = borderedWidget.getAttached();
            if (field == layerField) {
                mapScreen.setRouting(!mapScreen.isAlternateView());
                return 1;
            }
            if (field == trafficField) {
                mapScreen.toggleTraffic();
                return 1;
            }
            return 3;
        }
        if (keyPress.sourceCode == 6 || keyPress.sourceCode == 8) {
            return 1;
        }
        return 3;
    }

    public final void render(GraphicsContext g) {
        borderedWidget.render(g, 0, 0);
    }
}
