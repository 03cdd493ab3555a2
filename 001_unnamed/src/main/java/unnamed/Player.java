/*
 * Lists files from a FileBrowser in a scroll pane and lets the user move between directories or
 * hand a chosen file's bytes to a PlayerSession. The view is built by buildContent when shown and
 * dropped on hide, and update moves entries that collect in the FileBrowser's items vector into
 * the scroll pane. Key codes 7 and 8 drive navigation; other keys go to the page view.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Player extends ContentScreen
{

    public final Mode getCursor()
    {
        return ConfigKeys.browseMode;
    }

    public final void onShow()
    {
        buildContent();
    }

    public Player(ScreenManager screenManager)
    {
        super(screenManager);
    }

    public final void  setListener(PlayerSession playerSession)
    {
        session = playerSession;
        show();
    }

    public final void render(GraphicsContext g)
    {
        pageView.paint(g, 0, 0);
    }

    public final void onHide()
    {
        pageView = null;
        scrollPane = null;
    }

    public final void buildContent()
    {

        // Each call creates a fresh view and FileBrowser, so any earlier listing is lost; the
        // title label becomes child 0, which update keeps when clearing.
        pageView = this.helper.createLayout(false, false);
        scrollPane = (ScrollPane)pageView.getFirstElement();
        ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(241), ColorFactory.createTitleStyle());
        fileBrowser = new FileBrowser(ItemListScreen.getWidth(scrollPane));
    }

    public final Mode getHoverCursor()
    {
        Widget widget = scrollPane.getSelected();
        if(widget != null && (widget instanceof FileEntry))
            return ((FileEntry)widget).isSingleLineMode() ? ConfigKeys.openMode : ConfigKeys.selectMode;
        else
            return null;
    }

    public final void onRefresh()
    {
        // Keeps the focused position across the rebuild when the rebuilt view still has it. If the
        // view was already dropped, nothing is restored.
        if(active)
        {
            int i = -1;
            if(scrollPane != null)
                i = scrollPane.indexOf(scrollPane.getSelected());
            buildContent();
            if(i != -1 && i < scrollPane.getChildCount())
                scrollPane.selectAndReveal(scrollPane.getChild(i));
        }
    }

    public final int pollEvent(PointerEvent pointerEvent)
    {
        // A pointer result of -3 is turned into a key event with code 7, so it is handled like
        // that key; every other result reports 3.
        switch(pageView.handleMouse(pointerEvent))
        {
        case -3:
            return handleEvent(KeyPress.createFromCode(7));

        default:
            return 3;
        }
    }

    public final int handleEvent(KeyPress keyPress)
    {
        // Code 8 moves up: with several roots it reloads unless a single-line entry is selected,
        // with no root it opens the current entry's parent if there is one, and every other case
        // returns 2.
        if(keyPress.targetCode == 8)
        {
            if(!fileBrowser.isSingleRoot())
            {
                if(fileBrowser.isMultiRoot())
                {
                    Widget widget = scrollPane.getSelected();
                    if(!(widget instanceof FileEntry))
                    {
                        fileBrowser.load();
                        return 3;
                    }
                    if(!((FileEntry)widget).isSingleLineMode())
                    {
                        fileBrowser.load();
                        return 3;
                    }
                } else
                if(fileBrowser.isNoRoot())
                {
                    FileEntry fileEntry = fileBrowser.currentEntry;
                    if(fileEntry != null)
                    {
                        fileEntry = fileEntry.parent;
                        if(fileEntry != null)
                        {
                            fileBrowser.open(fileEntry);
                            return 3;
                        }
                    }
                }
            }
            return 2;
        } else
        {
        if(keyPress.targetCode == 7)
        {
            Widget widget1 = scrollPane.getSelected();
            if(widget1 != null && (widget1 instanceof FileEntry))
            {
                FileEntry fileEntry1 = (FileEntry)widget1;
                if(fileEntry1.isSingleLineMode())
                {
                    FileEntry fileEntry2 = fileBrowser.currentEntry;
                    // Selecting the entry already open, matched by path, goes to its parent; any
                    // other single-line entry is opened.
                    if(fileEntry2 != null && fileEntry2.getPath().equals(fileEntry1.getPath()))
                       fileBrowser.open(fileEntry1.parent);
                    else
                        fileBrowser.open(fileEntry1);
                    return 3;
                } else
                {
                    // Other entries are read as bytes and handed to the session, and the screen
                    // reports 1.
                    PlayerSession playerSession = session;
                    widget1 = scrollPane.getSelected();
                    if(widget1 instanceof FileEntry)
                        fileEntry1 = (FileEntry)widget1;
                    else
                        fileEntry1 = null;
                    playerSession.uploadAvatar(fileEntry1.readFileBytes());
                    return 1;
                }
            }
        }
            // Reached for every other key and for code 7 when no FileEntry is selected.
            pageView.findKeyHit(keyPress);
            return 3;
        }
    }

    public final boolean update(boolean flag)
    {
        if(fileBrowser.loading)
        {
            // A pending load removes every row except index 0, the title label, and clears the
            // flag before any new items are added.
            for(int i = scrollPane.getChildCount() - 1; i > 0; i--)
                scrollPane.removeItemAt(i);

            fileBrowser.loading = false;
            return true;
        }
        // Locked on the shared vector so copying and clearing happen as one step against other
        // code holding the same lock.
        synchronized(fileBrowser.items)
        {
            if(!fileBrowser.items.isEmpty())
            {
                for(Enumeration enumeration = fileBrowser.items.elements(); enumeration.hasMoreElements(); scrollPane.add((Widget)enumeration.nextElement()));
                fileBrowser.items.removeAllElements();
                return true;
            }
        }
        return updateModel(pageView);
    }

    private PlayerSession session;
    private FileBrowser fileBrowser;
    private BorderedWidget pageView;
    private ScrollPane scrollPane;
}
