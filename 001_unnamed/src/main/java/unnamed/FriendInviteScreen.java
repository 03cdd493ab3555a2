/*
 * Walks the user through a list of invites one page at a time, recording the choice made for each.
 * The collected choices go out in one background job when the list ends or the back key is
 * pressed. open supplies the invite vector and its source session before show, because onShow
 * builds the first page from them. A set of user ids is persisted under the store key
 * FRIENDS_INVITE_REJECTED. It is read on show, updated in submitResults, decides whether a fourth
 * choice is offered, and is written back on hide.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class FriendInviteScreen extends UiComponent
{

    public final Mode getHoverCursor()
    {
        return null;
    }

    public final Mode getCursor()
    {
        return ConfigKeys.MODE_DEFAULT;
    }

    public final void onShow()
    {
        // A missing or unreadable record starts an empty set rather than failing the show.
        byte data[] = LocationReporter.getInstance().getStore().read("FRIENDS_INVITE_REJECTED");
        if(data == null)
        {
            saved = new LongList();
        } else
        {
            try
            {
                saved = LongList.fromByteArray(data);
            }
            catch(IOException e)
            {
                saved = new LongList();
            }
        }
        stage = 0;
        inviteIndex = 0;
        results = new Vector();
        buildPage();
    }

    public final void onHide()
    {
        stage = -1;
        page = null;
        scrollPane = null;
        results = null;
        inviteIndex = 0;
        // Invites become an empty vector, so the next show needs open to supply a list before
        // buildPage reads element 0.
        invites = new Vector();
        try
        {
            // A failed write is ignored, and the id changes of this visit are then not kept.
            byte data[] = saved.toByteArray();
            LocationReporter.getInstance().getStore().store("FRIENDS_INVITE_REJECTED", data);
        }
        catch(IOException e) { }
        saved = null;
    }

    private void submitResults()
    {
        Vector origItems = new Vector();
        LongList added = new LongList();
        LongList removed = new LongList();
        LongList modified = new LongList();
        LongList failed = new LongList();
        boolean changed = false;
        int i = 0;
        // Each result's size field holds the index of the choice picked for that invite, and each
        // of choices 0 to 3 marks a change.
        for(int numResults = results.size(); i < numResults; i++)
        {
            PlayerSession entry = (PlayerSession)results.elementAt(i);
            long userId = entry.origin.getUserId();
            switch(entry.size)
            {
            // Choices 0 and 1 take the user id out of the saved set, choice 2 adds it once, and
            // choice 3 leaves it as is.
            case 0:
                added.add(userId);
                origItems.addElement(entry.origin);
                changed = true;
                saved.removeValue(userId);
                break;

            case 1:
                removed.add(userId);
                origItems.addElement(entry.origin);
                changed = true;
                saved.removeValue(userId);
                break;

            case 2:
                modified.add(userId);
                origItems.addElement(entry.origin);
                changed = true;
                if(!saved.contains(userId))
                    saved.add(userId);
                break;

            case 3:
                failed.add(userId);
                changed = true;
                origItems.addElement(entry.origin);
                break;
            }
        }

        // Only when something was chosen is the job with the four id lists submitted and the
        // decided entries removed from the source session; the session reference is dropped either
        // way.
        if(changed)
        {
            MapTileManager.getInstance().submit(new TextField(added, null, null, removed, modified, failed, null, null, canvas, null));
            sourceSession.removeEntries(origItems);
        }
        inviteIndex = 0;
        sourceSession = null;
    }

    private void buildPage()
    {
        page = helper.createLayout(false, false);
        scrollPane = (ScrollPane)page.getFirstElement();
        FontRenderer headerFont = ColorFactory.createTitleStyle();
        FontRenderer bodyFont = ColorFactory.createBodyStyle(false);
        // With several invites the header shows the position, e.g. the second of three formats "2"
        // and "3"; a single invite uses a separate header.
        if(invites.size() != 1)
        {
            String label = TextUtil.formatMessage(LocationReporter.getStringById(191), new String[] {
                (new StringBuffer()).append(inviteIndex + 1).toString(), (new StringBuffer()).append(invites.size()).toString()
            });
            ItemListScreen.addLabel(scrollPane, label, headerFont);
        } else
        {
            ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(222), headerFont);
        }
        PlayerSession session = (PlayerSession)invites.elementAt(inviteIndex);
        String labelName = session.place.getLabelOrEmpty();
        ItemListScreen.addLabel(scrollPane, TextUtil.formatMessage(LocationReporter.getStringById(193), new String[] {
            labelName, session.getRecord()
        }), bodyFont);
        // All choice buttons share one selector, whose selected index becomes the recorded choice
        // when next is pressed.
        selector = new TextField(false);
        DropDown addBtn = addButton(scrollPane, LocationReporter.getStringById(195), selector, bodyFont);
        addButton(scrollPane, LocationReporter.getStringById(196), selector, bodyFont);
        addButton(scrollPane, LocationReporter.getStringById(197), selector, bodyFont);
        // The fourth choice is offered only when this user's id is in the saved set.
        if(saved.contains(session.getUserId()))
            addButton(scrollPane, LocationReporter.getStringById(192), selector, bodyFont);
        addBtn.open();
        addBtn.tryRemove();
        // On the last invite, e.g. index 2 of three, the next button gets a different label.
        boolean isLastPage = inviteIndex >= invites.size() - 1;
        if(isLastPage)
            nextButton = ItemListScreen.addToggle(scrollPane, LocationReporter.getStringById(141));
        else
            nextButton = ItemListScreen.addToggle(scrollPane, LocationReporter.getStringById(189));
        scrollPane.updateContentHeight();
    }

    public final int handleEvent(KeyPress event)
    {
        // Key codes 5 and 8 end the walk early, and only choices already recorded are submitted.
        if(event.sourceCode == 5 || event.sourceCode == 8)
        {
            submitResults();
            return 1;
        }
        Widget w = page.getAttached();
        // Code 7 on the next button records the choice, then builds the next invite page or, after
        // the last one, submits everything and returns 1.
        if(event.sourceCode == 7 && w == nextButton)
        {
            PlayerSession pending = (PlayerSession)invites.elementAt(inviteIndex);
            results.addElement(new PlayerSession(pending, selector.getSelectedIndex()));
            inviteIndex++;
            if(inviteIndex < invites.size())
            {
                buildPage();
                return 3;
            } else
            {
                submitResults();
                return 1;
            }
        } else
        {
            page.findKeyHit(event);
            return 3;
        }
    }

    public final int pollEvent(PointerEvent state)
    {
        // A page result of -3 becomes a synthetic key press with code 7 for handleEvent; every
        // other result leaves the screen open with 3.
        return page.handleMouse(state) != -3 ? 3 : handleEvent(KeyPress.createFromCode(7));
    }

    public final boolean update(boolean flag)
    {
        return updateModel(page);
    }

    public final void render(GraphicsContext g)
    {
        page.render(g, 0, 0);
    }

    public final void open(Vector source, PlayerSession session)
    {
        invites = source;
        sourceSession = session;
        super.show();
    }

    public FriendInviteScreen(ScreenManager nav, GameCanvas canvas)
    {
        super(nav, canvas);
        stage = -1;
    }

    private static DropDown addButton(ScrollPane scrollPane, String label, TextField selector, FontRenderer font)
    {
        DropDown button = ItemListScreen.createInputField(scrollPane, label, selector, font);
        button.setWidth(scrollPane.getItemWidth());
        return button;
    }

    public final void onRefresh()
    {
        if(active)
        {
            int idx = -1;
            if(scrollPane != null)
                idx = scrollPane.indexOf(scrollPane.getSelected());
            // Only stage 0, set while shown, rebuilds the page; stage -1 after hide leaves it
            // alone.
            switch(stage)
            {
            case 0:
                buildPage();
                break;
            }
            if(idx != -1)
                scrollPane.selectAndReveal(scrollPane.getChild(idx));
        }
    }

    private Vector invites;
    private int inviteIndex;
    private PlayerSession sourceSession;
    private BorderedWidget page;
    private ScrollPane scrollPane;
    private ThemedLabel nextButton;
    private TextField selector;
    private Vector results;
    private LongList saved;
    private int stage;
}
