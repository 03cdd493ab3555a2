package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The page the app opens on until its terms are accepted: the terms HTML page, with
 * decline and accept on the two soft keys. The answer waits until the dispatcher takes it.
 */
public final class MainTask extends MenuScreen2 implements PacketListener {
    private final String startUrl;
    private String url;
    private HtmlPage page;
    private Boolean result;
    public boolean awaitingInput;

    /**
     * The start page is the terms page (as the other builds name it), not the string handed in:
     * Engine passes the help tags there, as the help screen of the other builds takes them.
     */
    public MainTask(TaskDispatcher dispatcher, String helpTags, AppConfig config) {
        super(dispatcher);
        this.startUrl = "http://www.google.com/gmm/terms.html?ver=3";
        this.url = this.startUrl;
    }

    /** Waits for a new answer, starting again from the start page. */
    public final void markPending() {
        this.result = null;
        this.awaitingInput = true;
        this.url = this.startUrl;
        this.page = null;
    }

    /** TRUE for accept, FALSE for decline, null while there is no answer; handed out once. */
    public final Boolean takePendingResult() {
        Boolean answer = this.result;
        if (answer != null) {
            this.result = null;
            this.awaitingInput = false;
        }
        return answer;
    }

    /** Shows the page at url; reload fetches it again even when it is the page shown. */
    public final void showPage(String url, boolean reload) {
        if (reload || !url.equals(this.url)) {
            this.page = null;
        }
        this.url = url;
        this.onRefresh();
    }

    /**
     * Shows the page, loading it first: the waiting text stands in until the server sends the
     * page (request type 39).
     */
    public final void rebuild() {
        this.view = this.ui.createPanel(false, false);
        if (this.page == null) {
            MenuList list = PageFactory.createPage(this.view);
            this.page = new HtmlPage(list.getViewHeight(), this, this.url, list, false);
            this.page.hovered = true;
            try {
                byte[] bytes = new StringBuffer("<html><body>").append(AppConfig.getString(578)).append("</body></html>").toString().getBytes("UTF-8");
                this.page.loadHtml(new ByteArrayInputStream(bytes), "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            list.addChild(this.page);
            TileMapController.current().push(new AppConfig(this.page, this.url, 1));
        }
        this.view.replaceContent(this.page.linkHandler);
        this.widget = this.page.linkHandler;
    }

    /** Links open in this screen; the resources of the page are asked from the server. */
    public final void onPacket(HtmlPage source, int mode, String url, int kind, byte[] data) {
        if (kind == 1) {
            this.showPage(url, mode == 2);
        } else {
            TileMapController.current().push(new AppConfig(source, url, kind));
        }
    }

    /** Decline on the left soft key. */
    public final Command2 getTheme() {
        return ServiceTable.CANCEL;
    }

    /** Accept on the right soft key. */
    public final Command2 getBackTheme() {
        return ServiceTable.CONFIRM;
    }

    /** The right soft key accepts; the left one and back decline. Other keys scroll the page. */
    public final int handleEvent(KeyPress key) {
        if (key.code == 6) {
            this.result = Boolean.TRUE;
            return 1;
        }
        if (key.code == 5 || key.code == 8) {
            this.result = Boolean.FALSE;
            return 1;
        }
        this.widget.findFirst(key);
        return 3;
    }
}
