package unnamed;

import com.google.googlenav.GoogleNav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class NavigationView implements Storable, TagListener {
    public GoogleNav googleNav;
    public Controller controller;
    private Tag okTag;
    private Tag cancelTag;
    private LocationReporter locationReporter;
    private AppState appState;
    public SearchResultsView searchView;
    private String pendingQuery;
    private FixedVector pendingFrom;
    private FixedVector pendingTo;
    private long deadline;
    public Bounds targetBounds;
    public int scrollPeriod;
    private int directionUp;
    public int state;
    public int initStage;
    private static int padding = 10;
    public GameImage splashIcon;
    public byte[] imageData;
    public GameImage footerImage;
    public String statusText;
    public String label;
    private GameImage splashText;
    private SplashProgressBar progressBar;
    private GameCanvas canvas;
    public String locationName;
    public Coordinate location;
    public Coordinate pointA;
    public Coordinate pointB;
    private int scrollWidth;
    private CanvasFont grayStyle;
    public Bounds viewBounds;
    private CanvasFont blackStyle;
    public SlotPanel slotPanel;
    public LocationHistoryPanel historyPanel;
    public DirectionsPanel directionsPanel;
    public FavoritesPanel favoritesPanel;

    public void clearDeadline() {
        deadline = 0L;
    }

    public void clearPending() {
        pendingFrom = null;
        pendingTo = null;
        pendingQuery = null;
        deadline = 0L;
    }

    public void startQuery(String query, FixedVector kind, int x, int y) {
        saveQueryMemory(kind);
        pendingQuery = null;
        RecentStrings.obtain("queryMemory").addString(query);
        if(x != 0 || y != 0) {
            appState.setPosition(x, y);
        }

        switch(kind.kind) {
        case 0:
            query += " loc: " + kind.name;
            saveQueryMemory(kind);
            break;
        case 1:
            controller.showLocation(kind.coordinate);
            break;
        case 2:
            if(locationReporter.hasSource()) {
                if(!locationReporter.hasPreciseFix()) {
                    pendingQuery = query;
                    deadline = System.currentTimeMillis() + 12000L;
                    controller.sendQuery(LocationReporter.getLocaleString(579), 2);
                } else {
                    appState.showLocation(locationReporter.getLocation());
                }
            } else {
                controller.sendQuery(LocationReporter.getLocaleString(329), 2);
            }
        }

        if(pendingQuery == null) {
            sendQuery(query, 2);
        }
    }

    public void routeBetween(FixedVector from, FixedVector to) {
        boolean skip = pendingFrom != null;
        clearPending();
        if(!skip) {
            saveLocationMemory(from);
            saveLocationMemory(to);
        }

        FixedVector type;
        if(locationReporter.hasSource() && (!skip || locationReporter.hasPreciseFix())) {
            type = from;
        } else {
            if(from.kind == 2) {
                from = new FixedVector(4, false);
            }

            if(to.kind == 2) {
                to = new FixedVector(4, false);
            }

            type = from;
        }

        if(!locationReporter.hasPreciseFix() && (type.kind == 2 || to.kind == 2)) {
            // Wait for a fix only when just one end is the current location
            if(type.kind != 2 || to.kind != 2) {
                pendingFrom = type;
                pendingTo = to;
                deadline = System.currentTimeMillis() + 12000L;
            }
        } else if(type.kind != 4 && to.kind != 4) {
            DateInputScreen datePicker = new DateInputScreen(this.resolveLocation(type), this.resolveLocation(to));
            controller.show(datePicker, true);
        } else {
            controller.routeBetween(type, to);
        }

    }

    public boolean setLocationInfo(FixedVector kind, String locationName, String label, String statusText, int x, int y) {
        if(x != 0 || y != 0) {
            appState.setPosition(x, y);
        }

        Coordinate coord;
        switch(kind.kind) {
        case 0:
            this.locationName = locationName;
            this.label = label;
            this.statusText = statusText;
            sendQuery(kind.name, 1);
            return true;
        case 1:
            coord = kind.coordinate;
            break;
        case 2:
            if(locationReporter.hasSource()) {
                if(locationReporter.hasPreciseFix()) {
                    coord = locationReporter.getLocation();
                    break;
                }

                this.locationName = locationName;
                this.label = label;
                this.statusText = statusText;
                deadline = System.currentTimeMillis() + 12000L;
                return true;
            }
        default:
            return false;
        case 3:
            coord = appState.getPosition();
        }

        searchView.addSearch(locationName, label, null, statusText, coord, x, y);
        clearStrings();
        return true;
    }

    public void handleResult(UiHelper result, NavigationView navBar) {
        if(result.callback == null) {
            if(result.version != 7) {
                searchView.pushResult(result);
            }

            boolean insert = result.getWidth() == 1 && navBar.locationName != null && navBar.deadline == 0L;
            if(!result.isKindThree()) {
                String title;
                if(insert) {
                    Place newPoi = (Place)result.getItem(0);
                    boolean cantModify = StringUtil.isNullOrEmpty(navBar.label);
                    String name = cantModify?newPoi.getTitle():navBar.label;
                    title = cantModify?newPoi.getBreadcrumb():null;
                    navBar.searchView.addSearch(navBar.locationName, name, title, navBar.statusText, newPoi.getLocation(), 0, 0);
                } else if(result.getWidth() > 0 || result.isKindSix()) {
                    if(result.version != 7) {
                        boolean isNotCenter = !result.isKindSix();
                        if(isNotCenter) {
                            if(result.hasImageUrl() && !result.limited) {
                                dispatchRoute(result, 0);
                            } else {
                                showRoute(result, true);
                            }
                        }
                    } else {
                        historyPanel.setList(result, true);
                    }
                }
            } else {
                dispatchRoute(result, 0);
            }

            if(result.getWidth() == 1 && ((Place) result.getItem(0)).placeType == 10) {
                saveLocation((Place)result.getItem(0));
            }

            navBar.clearStrings();
        } else {
            LocationCommandHandler h = (LocationCommandHandler) result.callback;
            slotPanel.open(result, h, 4);
        }

    }

    public void handleEvent(Controller nav) {
        switch(slotPanel.mode) {
        case 0:
            UiHelper result = slotPanel.getGroup();
            result.tagSet = slotPanel.getViewport().tagSet;
            if(result.version != 7) {
                searchView.pushResult(result);
            }

            int version = result.version;
            String name = null;
            if(result.isKindThree()) {
                if(StringUtil.isNullOrEmpty(result.caption)) {
                    name = slotPanel.getCurrentName();
                    int fetchIdx = slotPanel.getGroup().selectedIndex;
                    Place p = (Place)result.getItem(fetchIdx);
                    TagSet tagSet = result.tagSet;
                    UiHelper resultSingle = new UiHelper(new Place[]{p}, tagSet.lookup(p.getLocation()), result.originX, result.barHeight);
                    showRoute(resultSingle, true);
                    saveLocation(p);
                } else {
                    name = slotPanel.getDescription();
                    nav.sendRequest(name, version, 4, -1, result.tagSet, "o", null);
                }
            } else if(result.hasImageUrl()) {
                name = slotPanel.getCurrentName();
                searchView.clearSelection();
                nav.sendRequest(name, version, 5, -1, result.tagSet, "o", null);
            }

            String newName = result.label;
            RecentStrings recentList = RecentStrings.obtain("queryMemory");
            recentList.removeString(newName);
            recentList.addString(name);
            break;
        case 1:
            nav.show(this.slotPanel.route, true);
        }

    }

    public void handleInput(StateController cls) {
        switch(slotPanel.mode) {
        case 0:
            if(!slotPanel.isLocked()) {
                cls.setShareText("o");
            } else {
                showRoute(slotPanel.getGroup(), true);
            }
            break;
        case 1:
            cls.removeDirectionsStop(this.slotPanel.route);
            break;
        case 2:
        case 3:
            cls.removeRerouteEntry(this.slotPanel.route);
        }

    }

    public void scrollToward(int dir, Bounds target) {
        if(dir == directionUp) {
            int i = maxOfThree(target == null?Integer.MIN_VALUE:target.getY(), viewBounds.yPos - viewBounds.height + percentOf(viewBounds.height), targetBounds.yPos);
            if(i < viewBounds.yPos) {
                viewBounds.yPos = i;
            }
        } else if(dir == state) {
            int i = minOfThree(target == null?Integer.MAX_VALUE:target.getBottom(), viewBounds.getBottom() + viewBounds.height - percentOf(viewBounds.height), targetBounds.getBottom());
            if(i > viewBounds.getBottom()) {
                viewBounds.yPos = i - viewBounds.height;
            }
        } else if(dir == scrollWidth) {
            int i = maxOfThree(target == null?Integer.MIN_VALUE:target.getX(), viewBounds.xPos - viewBounds.width + percentOf(viewBounds.width), targetBounds.xPos);
            if(i < viewBounds.xPos) {
                viewBounds.xPos = i;
            }
        } else {
            if(dir != initStage) {
                throw new RuntimeException("Unsupported direction: " + dir);
            }

            int i1 = minOfThree(target == null?Integer.MAX_VALUE:target.getRight(), viewBounds.getRight() + viewBounds.width - percentOf(viewBounds.width), targetBounds.getRight());
            if(i1 > viewBounds.getRight()) {
                viewBounds.xPos = i1 - viewBounds.width;
            }
        }

    }

    public boolean isEdgeReached(int dir) {
        if(dir == directionUp) {
            return viewBounds.yPos == targetBounds.yPos;
        } else if(dir == state) {
            return viewBounds.getBottom() >= targetBounds.getBottom();
        } else if(dir == initStage) {
            return viewBounds.getRight() >= targetBounds.getRight();
        } else if(dir == scrollWidth) {
            return viewBounds.xPos == targetBounds.xPos;
        } else {
            throw new RuntimeException("Unsupported direction: " + dir);
        }
    }

    public boolean canScrollTo(Bounds target, int dir) {
        if(dir == directionUp) {
            return target.getBottom() < viewBounds.yPos;
        } else if(dir == state) {
            return target.getY() > viewBounds.getBottom();
        } else if(dir == scrollWidth) {
            return target.getRight() < viewBounds.xPos;
        } else if(dir == initStage) {
            return target.getX() > viewBounds.getRight();
        } else {
            throw new RuntimeException("Unsupported direction: " + dir);
        }
    }

    public NavigationView(GameCanvas loadingCanvas) {
        this.statusText = "";
        this.label = "";
        this.canvas = loadingCanvas;
        this.blackStyle = StyleFactory.blackStyle(false);
        this.grayStyle = StyleFactory.createStyleFull(1, true, -5592406);
        LocationReporter lc = LocationReporter.getInstance();
        this.label = "v" + lc.getVersion();

        try {
            this.splashIcon = lc.getDeviceStore().loadImage("/splash_screen_icon.png");
            this.splashText = lc.getDeviceStore().loadImage("/splash_screen_text.png");
        } catch (IOException e) {
            throw new RuntimeException("/splash_screen_icon.png or /splash_screen_text.png");
        }

        int barHeight = this.blackStyle.getAscent() / 3;
        this.progressBar = new SplashProgressBar(0, 0, 0, 0, this.blackStyle, this.blackStyle, this.splashText.getWidth(), barHeight, "");
        this.progressBar.style = 1;
        this.progressBar.setColors(-16777216, -16777216);
        FixedVector splashVars = FixedVector.getConfig();
        if(splashVars.isTestVersion()) {
            this.statusText = "TEST VERSION - DO NOT DISTRIBUTE";
        }

        if(splashVars.isSplashAvailable()) {
            this.footerImage = splashVars.getSplashImage();
        }

    }

    public void paintSplash(GraphicsCanvas g) {
        int clipWidth = canvas.getViewWidth();
        int clipHeight = canvas.getViewHeight();
        g.setGraphicsColor(-1);
        g.fillRect(0, 0, clipWidth, clipHeight);
        g.setGraphicsColor(-16777216);
        String[] statuses = StringUtil.split(statusText, '\n');
        int statusSpacing = blackStyle.getAscent() + 4;

        int requiredHeight;
        int totalHeight;
        for(int offset = 0; offset < statuses.length; offset = offset + 1) {
            g.drawText(statuses[offset], 0, offset * statusSpacing);
        }

        totalHeight = splashIcon.getHeight() + splashText.getHeight() + this.progressBar.height + blackStyle.getAscent();
        requiredHeight = padding * 3;
        totalHeight += requiredHeight;
        int startY = (clipHeight - totalHeight) / 2;
        g.drawImage(this.splashIcon, (clipWidth - this.splashIcon.getWidth()) / 2, startY);
        startY += this.splashIcon.getHeight() + padding;
        g.drawImage(this.splashText, (clipWidth - this.splashText.getWidth()) / 2, startY);
        startY += splashText.getHeight() + padding;
        this.progressBar.paintAt(g, (clipWidth - this.progressBar.width) / 2, startY);
        startY += this.progressBar.height + padding;
        g.setFont(this.grayStyle);
        g.drawText(this.label, (clipWidth - grayStyle.stringWidth(this.label)) / 2, startY);
        if(footerImage != null) {
            g.drawImage(this.footerImage, (clipWidth - footerImage.getWidth()) / 2, clipHeight - this.footerImage.getHeight() - padding);
        }

    }

    public void paintVersionScroll(GraphicsCanvas g, int x, int baselineY) {
        long time = System.currentTimeMillis();
        if(deadline == 0L) {
            deadline = time + 500L;
        }

        int phase;
        if(time >= deadline) {
            phase = (int)((time - deadline) % (long)scrollPeriod);
        } else {
            phase = 0;
        }

        int offset = scrollWidth * phase / scrollPeriod;
        g.setGraphicsColor(state);
        int oldClipX = g.getClipX();
        int oldClipWidth = g.getClipWidth();
        g.setClip(x, g.getClipY(), initStage, g.getClipHeight());
        grayStyle.drawString(g, label, x - offset, baselineY);
        grayStyle.drawString(g, label, x + scrollWidth - offset, baselineY);
        g.setClip(oldClipX, g.getClipY(), oldClipWidth, g.getClipHeight());
    }

    public boolean readFrom(DataInput in) throws IOException {
        Date expiry = null;
        int kind = in.readUnsignedByte();
        if(kind == 2) {
            expiry = new Date(in.readLong());
        }

        if(kind == 3) {
            String title = in.readUTF();
            String text = in.readUTF();
            boolean restricted = in.readBoolean();
            Tag[] notice = restricted ? null : new Tag[]{cancelTag};
            if(text.length() <= 0) {
                return true;
            }

            controller.mainCanvas.showAlert(title, text, true, notice, this);
        } else if(kind != 0) {
            boolean expired = false;
            String platformId = in.readUTF();
            String version = in.readUTF();
            pendingQuery = in.readUTF();
            String expiryDate = LocationReporter.getLocaleString(568);
            if(kind == 2) {
                expiryDate = StringUtil.formatMessage(LocationReporter.getLocaleString(569), expiry.toString());
                Date now = new Date();
                expired = now.getTime() >= expiry.getTime();
            }

            Tag[] tags = null;
            if(pendingQuery != null) {
                tags = expired?new Tag[]{okTag}:new Tag[]{okTag, cancelTag};
            }

            String warning = LocationReporter.getLocaleString(565);
            if(pendingQuery != null) {
                String prompt = LocationReporter.getLocaleString(570);
                String accept = LocationReporter.getLocaleString(571);
                warning = StringUtil.formatMessage(prompt, accept);
            }

            String text = LocationReporter.getLocaleString(563);
            String[] vars = new String[]{expiryDate, LocationReporter.getInstance().getVersion(), platformId, version, warning};
            text = StringUtil.formatMessage(text, vars);
            String title = LocationReporter.getLocaleString(572);
            controller.mainCanvas.showAlert(title, text, expired, tags, this);
        }

        return true;
    }

    public NavigationView(Coordinate loc, String name, String info, String status, Coordinate a, Coordinate b) {
        this.location = loc;
        this.locationName = name;
        this.label = info;
        this.statusText = status;
        this.pointA = a;
        this.pointB = b;
    }

    public NavigationView(LocationReporter locationReporter, AppState appState, SearchResultsView searchView, Controller controller) {
        this.locationReporter = locationReporter;
        this.appState = appState;
        this.searchView = searchView;
        this.controller = controller;
    }

    public static NavigationView deserialize(String src) {
        String[] fields = StringUtil.split(src, '\u0004');
        Coordinate loc = Coordinate.parse(fields[0]);
        String name = fields.length > 1?fields[1]:"";
        String info = fields.length > 2?fields[2]:"";
        String status = fields.length > 3?fields[3]:"";
        Coordinate a = fields.length > 4?Coordinate.parse(fields[4]):null;
        Coordinate b = fields.length > 5?Coordinate.parse(fields[5]):null;
        return new NavigationView(loc, name, info, status, a, b);
    }

    public void ensureVisible(int x, int y, int width, int height) {
        boolean updateSelection = false;
        int wantedBottom = y + height;
        int wantedRight = x + width;
        if(viewBounds.height > height || viewBounds.yPos < y || viewBounds.getBottom() > wantedBottom) {
            if(y < viewBounds.yPos) {
                viewBounds.yPos = Math.max(y, wantedBottom - viewBounds.height);
                updateSelection = true;
            } else if(wantedBottom > viewBounds.getBottom()) {
                updateSelection = true;
                viewBounds.yPos = Math.min(y, wantedBottom - viewBounds.height);
            }
        }

        if(viewBounds.width > width || viewBounds.xPos < x || viewBounds.getRight() > wantedRight) {
            if(x < viewBounds.xPos) {
                updateSelection = true;
                viewBounds.xPos = Math.max(x, wantedRight - viewBounds.width);
            } else if(wantedRight > viewBounds.getRight()) {
                updateSelection = true;
                viewBounds.xPos = Math.min(x, wantedRight - viewBounds.width);
            }
        }

        if(updateSelection) {
            this.clampViewport();
        }

    }

    private void clampViewport() {
        int minX = targetBounds.xPos;
        int maxX = targetBounds.getRight();
        int minY = targetBounds.yPos;
        int maxY = targetBounds.getBottom();
        if(viewBounds.getRight() > maxX) {
            viewBounds.xPos = maxX - viewBounds.width;
        }

        if(viewBounds.xPos < minX) {
            viewBounds.xPos = minX;
        }

        if(viewBounds.getBottom() > maxY) {
            viewBounds.yPos = maxY - viewBounds.height;
        }

        if(viewBounds.yPos < minY) {
            viewBounds.yPos = minY;
        }

    }

    public boolean setViewOffset(int width, int height) {
        if(viewBounds.width != width || viewBounds.height != height) {
            viewBounds.width = width;
            viewBounds.height = height;
            this.clampViewport();
            return true;
        } else {
            return false;
        }
    }

    public final GameImage getIconImage(int width) {
        this.initStage = width;
        if(splashIcon == null && imageData != null) {
            byte[] raw = FixedVector.decodeBytes(imageData);
            this.splashIcon = LocationReporter.getInstance().getDeviceStore().createImage(raw, 0, raw.length);
        }

        return splashIcon;
    }

    public final void setImageData(byte[] data) {
        imageData = data;
        if(data == null) {
            if(state != 2) {
                state = 0;
            }
        } else {
            state = 3;
            footerImage = null;
        }

    }

    public MapScreen getActivePanel() {
        return slotPanel.hasModel()?slotPanel:(searchView.hasModel()?searchView:(historyPanel.hasModel()?historyPanel:(directionsPanel.hasModel()?directionsPanel:(favoritesPanel.hasModel()?favoritesPanel:null))));
    }

    public void deactivateOthers(MapScreen nav) {
        if(favoritesPanel != nav) {
            favoritesPanel.clearSelection();
        }

        if(searchView != nav) {
            searchView.clearSelection();
        }

        if(historyPanel != nav && slotPanel != nav) {
            historyPanel.clearSelection();
            slotPanel.clearSelection();
        }

        if(directionsPanel != nav) {
            directionsPanel.clearSelection();
        }

    }

    public Waypoint resolveLocation(FixedVector kind) {
        switch(kind.kind) {
        case 1:
            return Waypoint.fromQueryAndCoordinates(kind.name, kind.coordinate);
        case 2:
            return Waypoint.fromCoordinatesAlt(locationReporter.getLocation());
        case 3:
            return Waypoint.fromCoordinates(appState.getPosition());
        default:
            return null;
        }
    }

    public void onChange(Tag tag, Object obj) {
        if(tag.equals(okTag)) {
            try {
                googleNav.handleUrl(pendingQuery);
                Thread.yield();
            } catch (IOException e) {
                String error = LocationReporter.getLocaleString(567);
                String title = LocationReporter.getLocaleString(318);
                controller.mainCanvas.showAlert(title, error, true, null, this);
                return;
            }
        } else if(tag.equals(cancelTag)) {
            controller.refreshModel();
            return;
        }

        controller.showDialog();
    }

    // Dereferences null on purpose, so this always throws a NullPointerException.
    public boolean alwaysFails() {
        int length = ((Object[]) null).length;
        return false;
    }

    public boolean checkDeadline() {
        if(deadline != 0L && (locationReporter.hasPreciseFix() || System.currentTimeMillis() > deadline)) {
            if(pendingQuery != null) {
                if(locationReporter.hasPreciseFix()) {
                    appState.showLocation(locationReporter.getLocation());
                }

                sendQuery(pendingQuery, 2);
            } else if(pendingFrom != null) {
                routeBetween(pendingFrom, pendingTo);
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean canScrollDown() {
        return targetBounds.height > viewBounds.height;
    }

    public boolean canScrollUp() {
        return targetBounds.width > viewBounds.width;
    }

    public boolean isEnabled() {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    public boolean overlaps(int x, int y, int width, int height) {
        return y + height >= viewBounds.yPos && y <= viewBounds.getBottom() && x + width >= viewBounds.xPos && x <= viewBounds.getRight();
    }

    public boolean isActive() {
        return false;
    }

    public boolean isBusy() {
        MapScreen nav = this.getActivePanel();
        return nav != null?nav.isCompact():false;
    }

    public void paintActive(GraphicsCanvas g) {
        MapScreen nav = this.getActivePanel();
        if(nav != null) {
            nav.paint(g);
        }

    }

    public int getKind() {
        return 4;
    }

    public void paintPanels(GraphicsCanvas g) {
        MapScreen nav = this.getActivePanel();
        if(nav != null) {
            nav.drawOverlay(g);
            if(nav != favoritesPanel && favoritesPanel != null) {
                favoritesPanel.drawAllItems(g);
            }

            nav.drawAllItems(g);
        }

    }

    public NavigationView(Controller controller, ItemListMenu store, AppState appState, LocationReporter reporter, Listener loader,
            LocationReporter secondaryReporter, Listener secondaryLoader, MainCanvas mainCanvas, HintController context) {
        searchView = new SearchResultsView(controller, appState, reporter, loader);
        slotPanel = new SlotPanel(controller, appState, reporter, loader);
        historyPanel = new LocationHistoryPanel(controller, store, appState, reporter, mainCanvas, loader, secondaryReporter, secondaryLoader, context);
        secondaryReporter.interactable = historyPanel;
        directionsPanel = new DirectionsPanel(controller, appState, reporter, loader);
        favoritesPanel = new FavoritesPanel(controller, appState, reporter);
        favoritesPanel.setModel(TreeNode.getInstance());
    }

    public void clearStrings() {
        locationName = null;
        statusText = null;
        label = null;
    }

    public final void clearImages() {
        this.splashIcon = null;
        this.footerImage = null;
    }

    public final void clearAll() {
        this.clearImages();
        setImageData(null);
    }

    public void advanceInitStage() {
        ++initStage;
        this.progressBar.setPercent(100 * initStage / 10);
        this.canvas.requestRepaint();
    }

    public void recordError(Exception e) {
        this.statusText = "Error: \n";
        this.statusText = this.statusText + e.getMessage();
        this.statusText = this.statusText + "\n";
        this.statusText = this.statusText + "Exception: \n";
        this.statusText = this.statusText + e.getClass().toString();
        this.statusText = this.statusText + "\n";
        this.statusText = this.statusText + "Init Stage: " + initStage;
    }

    public void scrollEdge(int dir) {
        this.scrollToward(dir, null);
    }

    public boolean isVisibleIn(Bounds target) {
        return this.overlaps(target.getX(), target.getY(), target.getWidth(), target.getHeight());
    }

    public void ensureVisibleRect(Bounds box) {
        this.ensureVisible(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeUTF(googleNav.getPlatformId());
        out.writeUTF(LocationReporter.getInstance().getVersion());
    }

    private void sendQuery(String kind, int width) {
        controller.sendRequest(kind, width, 2, -1, null, "o", null);
    }

    private void dispatchRoute(UiHelper result, int nav) {
        slotPanel.applyGroup(result, true, nav);
    }

    private void showRoute(UiHelper result, boolean navigating) {
        searchView.showResult(result, navigating);
    }

    private static int maxOfThree(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    private static int minOfThree(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }

    private int percentOf(int value) {
        return value * scrollPeriod / 100;
    }

    public void refreshPanels(int width, int height) {
        searchView.refreshAll();
        historyPanel.refreshAll();
        directionsPanel.refreshAll();
        favoritesPanel.refreshAll();
        slotPanel.refreshAll();
    }

    public NavigationView(GoogleNav genericNav, Controller mainScreen) {
        this.googleNav = genericNav;
        this.controller = mainScreen;
        this.okTag = Tag.create(LocationReporter.getLocaleString(571), Tag.KIND_FOUR, 1);
        this.cancelTag = Tag.create(LocationReporter.getLocaleString(43), Tag.KIND_THREE, 2);
    }

    public boolean handleKey(short typeId) {
        return searchView.sendEvent(typeId);
    }

    public void serialize(StringBuffer buf) {
        buf.append(location.toString());
        buf.append('\u0004');
        buf.append(StringUtil.nullToEmpty(locationName));
        buf.append('\u0004');
        buf.append(StringUtil.nullToEmpty(label));
        buf.append('\u0004');
        buf.append(StringUtil.nullToEmpty(statusText));
        buf.append('\u0004');
        if(pointA != null) {
            buf.append(pointA.toString());
        }

        buf.append('\u0004');
        if(pointB != null) {
            buf.append(pointB.toString());
        }

    }

    private static void saveLocationMemory(FixedVector where) {
        RecentList locationMemory = RecentList.getOrCreate("locationMemory");
        if(where.name != null) {
            locationMemory.addEntry(Waypoint.fromQuery(where.name));
        }

    }

    private static void saveQueryMemory(FixedVector kind) {
        RecentStrings recentList = RecentStrings.obtain("queryMemory");
        if(kind.name != null) {
            recentList.addString(kind.name);
        }

    }

    public final void promoteState() {
        if(state != 3) {
            state = 2;
        }

    }

    public final void demoteState() {
        if(state == 1) {
            state = 0;
        }

    }

    public final void startState() {
        if(state == 0) {
            state = 1;
        }

    }

    public boolean hasOrigin() {
        return !StringUtil.isNullOrEmpty(locationName);
    }

    public boolean isNotFavoritesPanel() {
        return this.getActivePanel() != favoritesPanel;
    }

    public boolean isActivePanelReady() {
        MapScreen active = this.getActivePanel();
        return active.isReady();
    }

    public void onHide() {
        searchView.restoreState();
    }

    public void reloadView() {
        searchView.saveState();
    }

    public NavigationView() {
    }

    public NavigationView(int dir, int state, int paintWidth, int paintHeight) {
        this.targetBounds = new Bounds();
        this.viewBounds = new Bounds();
        this.scrollPeriod = 25;
        this.directionUp = dir;
        this.state = state;
        this.scrollWidth = paintWidth;
        this.initStage = paintHeight;
    }

    public void setTargetBounds(int x, int y, int width, int height) {
        targetBounds.xPos = x;
        targetBounds.yPos = y;
        targetBounds.width = width;
        targetBounds.height = height;
        this.clampViewport();
    }

    public void setViewOrigin(int x, int y) {
        viewBounds.xPos = x;
        viewBounds.yPos = y;
    }

    public NavigationView(CanvasFont grayFont, String query, int initStage, int height) {
        this.grayStyle = grayFont;
        this.state = height;
        this.label = query;
        this.initStage = initStage;
        this.scrollPeriod = (query.length() + "       ".length()) * 1000 / 8;
        this.scrollWidth = grayFont.stringWidth(query) + grayFont.stringWidth("       ");
    }

    public void handleDragEnd(Route overlay) {
        slotPanel.setState(overlay, 2);
    }

    public void handleDragStart(Route overlay) {
        slotPanel.setState(overlay, 1);
    }

    public void handleDragMove(Route overlay) {
        slotPanel.setState(overlay, 3);
    }

    private static void saveLocation(Place place) {
        RecentList.getOrCreate("locationMemory").addEntry(Waypoint.fromPlace(place));
    }
}
